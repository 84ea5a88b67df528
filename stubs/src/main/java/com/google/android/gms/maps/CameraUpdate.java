/*
 * Stand-in for Google Play services Maps (play-services-maps), whose map is drawn by the Google Play
 * services app, absent here: only the members this app calls. A camera move, made by
 * CameraUpdateFactory and applied by GoogleMap.moveCamera or animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        /** The camera after the move, from the camera before it and the map's size in pixels. */
        CameraPosition apply(CameraPosition camera, int width, int height, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
