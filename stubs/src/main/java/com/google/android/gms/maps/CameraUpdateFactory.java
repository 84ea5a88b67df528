/*
 * Stand-in for Google Play services Maps (play-services-maps), whose map is drawn by the Google Play
 * services app, absent here: only the members this app calls. The zoom for a LatLngBounds is the
 * largest at which the bounds fit the map (less the padding) in the Web Mercator projection, whose
 * world is 256 dp wide at zoom 0 and twice as wide at each level up.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate((camera, width, height, density) -> cameraPosition);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((camera, width, height, density) ->
                new CameraPosition(latLng, camera.zoom, camera.tilt, camera.bearing));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((camera, width, height, density) ->
                new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((camera, width, height, density) -> {
            if (width == 0 || height == 0) {
                throw new IllegalStateException("newLatLngBounds(LatLngBounds, int): the map has no size yet;"
                        + " wait until the map view has been laid out");
            }
            double west = bounds.southwest.longitude;
            double lngSpan = bounds.northeast.longitude - west;
            if (lngSpan < 0) lngSpan += 360.0;
            double south = mercatorY(bounds.southwest.latitude);
            double north = mercatorY(bounds.northeast.latitude);
            double worldAtZoom0 = 256.0 * density;
            double zoomX = log2((width - 2.0 * padding) / (worldAtZoom0 * lngSpan / 360.0));
            double zoomY = log2((height - 2.0 * padding) / (worldAtZoom0 * (north - south) / (2 * Math.PI)));
            LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh((south + north) / 2))), west + lngSpan / 2);
            return new CameraPosition(center, (float) Math.min(zoomX, zoomY), 0f, 0f);
        });
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
