/*
 * Stand-in for Google Play services Maps (play-services-maps), whose map is drawn by the Google Play
 * services app, absent here: only the members this app calls. An empty view holding a GoogleMap,
 * which exists from onCreate on and is handed to getMapAsync callbacks on the main thread. The
 * camera is kept across onSaveInstanceState / onCreate(savedInstanceState).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "com.google.android.gms.maps.MapView.camera";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waitingForMap = new ArrayList<>();
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap(this);
        double[] camera = savedInstanceState != null ? savedInstanceState.getDoubleArray(STATE_CAMERA) : null;
        if (camera != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                    new LatLng(camera[0], camera[1]), (float) camera[2], (float) camera[3], (float) camera[4])));
        }
        for (OnMapReadyCallback callback : waitingForMap) {
            getMapAsync(callback);
        }
        waitingForMap.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            waitingForMap.add(callback);
            return;
        }
        GoogleMap ready = map;
        mainHandler.post(() -> callback.onMapReady(ready));
    }

    // Nothing is drawn here, so the lifecycle below has nothing to start or stop.

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map == null) return;
        CameraPosition camera = map.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA, new double[]{
                camera.target.latitude, camera.target.longitude, camera.zoom, camera.tilt, camera.bearing});
    }

    boolean hasSize() {
        return isLaidOut() && getWidth() > 0 && getHeight() > 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (map != null && getWidth() > 0 && getHeight() > 0) {
            mainHandler.post(map::mapLoaded);
        }
    }
}
