/*
 * Test host: a phone with Google Play services. Robolectric's device has neither the Play Store nor
 * Play services, so the real GoogleApiAvailability (play-services-base) would answer SERVICE_INVALID
 * and the app would leave Smart Lock out; this shadow (registered in robolectric.properties) answers
 * SUCCESS as such a phone does. The Play services APIs themselves are the stubs/ stand-ins.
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
