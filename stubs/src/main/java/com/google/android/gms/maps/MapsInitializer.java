/*
 * Stand-in for Google Play services Maps (play-services-maps), whose map is drawn by the Google Play
 * services app, absent here: only the members this app calls. The maps here need no setup.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
