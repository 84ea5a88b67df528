/*
 * Stand-in for Google Play services fused location (play-services-location), which the Google Play
 * services app provides, absent here: only the members this app calls.
 */
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
