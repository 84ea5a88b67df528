/*
 * Test host: a phone with Google Play services. Robolectric's device has neither the Play Store nor
 * Play services, so the real GoogleApiAvailability (play-services-base) answers SERVICE_INVALID and
 * the app leaves Smart Lock out; test classes that run Smart Lock (job 10) take this shadow, which
 * answers SUCCESS as such a phone does. The credentials themselves are the stubs/ stand-in's.
 */
package stubs.gms;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
