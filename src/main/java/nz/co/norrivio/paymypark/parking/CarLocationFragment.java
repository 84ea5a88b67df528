/*
 * Shows where a parked car is on a map, using the location in a Coupon, and can also show the
 * user's own position. setDetails supplies the coupon before the view is built. onCreateView runs
 * a stored-consent check that may start GPS updates, ask for location permission or show a consent
 * dialog. Once the map has loaded, a car marker is placed along with a "you" marker if a position
 * is known, and the camera is fitted around them. From then on, each location update replaces the
 * "you" marker at the front of the shared markers list and fits the camera again.
 */
package nz.co.norrivio.paymypark.parking;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.utils.Crashlytics;

public class CarLocationFragment extends Fragment implements OnMapReadyCallback {

    private View rootview;
    private MapView mMapView;
    private GoogleMap googleMap;
    /**
     * Request code sent with both location permission requests made by this fragment.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 101;

    private Coupon coupon;

    private BitmapDescriptor youIcon;
    private Marker youMarker;
    private LatLng currUserPosition;
    private Location mLocation;
    private LocationManager mLocationManager;
    /**
     * Created in onMapLoaded, holding the user's marker at index 0 when there is one and the car
     * marker after it. The camera bounds are computed from every entry.
     */
    private ArrayList<Marker> markers;

    /**
     * Stays false until onMapLoaded has built the markers, so location updates that arrive earlier
     * only store the fix.
     */
    private Boolean hasSetUpMap;


    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            try {
                // Saved before the hasSetUpMap check so that a fix arriving before the map loads
                // can still be used as the user's position in onMapLoaded.
                mLocation = location;
                if (hasSetUpMap) {
                    //update user position
                    currUserPosition = new LatLng(mLocation.getLatitude(),mLocation.getLongitude());

                    // Remove user's marker and add it on the 1st position
                    if (youMarker != null) {
                        youMarker.remove();
                        // Only reached when a "you" marker exists, which is then the first entry,
                        // so [you, car] becomes [car]. If no position was known at load, the list
                        // was just [car] and the new marker is only inserted.
                        markers.remove(0);
                    }
                    youMarker = googleMap.addMarker(new MarkerOptions()
                            .title(getActivity().getResources().getString(R.string.youMarkerTitle))
                            .position(currUserPosition).icon(youIcon));
                    // Put back at the front, giving [you, car] again, so the next update can
                    // remove index 0 once more.
                    markers.add(0, youMarker);

                    updateCamera();
                }

            }catch(Exception e) {
                // Any exception stops only this marker update, and the fix is already kept in
                // mLocation.
                e.printStackTrace();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate and return the layout
        rootview = inflater.inflate(R.layout.fragment_find_car_map, container,
                false);

        // Fetched before handleConsentFlow, which may call requestLocationUpdates on it right
        // away.
        mLocationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // Handle Consent Flow early
        handleConsentFlow();



        mMapView = (MapView) rootview.findViewById(R.id.find_car_map);
        // MapView needs its host's lifecycle calls forwarded, and this pairs with onResume,
        // onPause, onLowMemory and onDestroyView below.
        mMapView.onCreate(savedInstanceState);



        // Resumes the map here so it is live as soon as the view is created.
        mMapView.onResume();

        // The title is set only if setDetails was called before the view was created.
        if (coupon != null) {
            getActivity().setTitle(new StringBuilder().append("Location for ").append(coupon.licPlate).toString());
        }

        // Reset on each view creation so the listener leaves markers alone until the new map has
        // loaded.
        hasSetUpMap = false;
        // onMapReady receives the map later, and marker placement waits further for the map-loaded
        // callback.
        mMapView.getMapAsync(this);

        return rootview;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        if (mLocationManager != null) {
            // Updates are requested again by handleConsentFlow when the view is recreated.
            mLocationManager.removeUpdates(locationListener);
        }
        // Ends the MapView's lifecycle together with the fragment's view, to match
        // mMapView.onCreate in onCreateView.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also removes the listener here, covering the fragment being destroyed.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onDetach() {
        // restore the activity's title back to Parking
        getActivity().setTitle("Parking");
        super.onDetach();
    }


    /**
     * Builds the smallest bounds that hold every marker position. LatLngBounds.Builder.build
     * throws IllegalStateException when nothing was included, so the list must hold at least one
     * marker.
     */
    private LatLngBounds getBoundsForZoom(ArrayList<Marker> markers) {
        // bounds that contain all markers
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for(Marker marker : markers){
            builder.include(marker.getPosition());
        }

        LatLngBounds bounds = builder.build();
        return bounds;
    }

    /**
     * Handles three cases and does nothing otherwise. With stored consent and a granted
     * permission, it starts updates. With stored consent but no permission, it asks for
     * permission. If the user was never asked and the permission is already granted or needs a
     * rationale, it shows the dialog. For example, a user who declined before (asked true, granted
     * false) gets no dialog and no updates.
     */
    private void handleConsentFlow() {
        // Consent Flow Begins
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // These preference keys are written by onConsentResponse, and onMapLoaded reads the
        // granted key again.
        boolean userGaveConsent = preferences.getBoolean("user_consent_granted_current_location_find_car", false);
        boolean userAskedForConsent = preferences.getBoolean("user_consent_asked_current_location_find_car", false);
        boolean userAccessLocationIsR = ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean shouldExplainForLocationPermission = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);

        //case permission is granted and user gave previously
        if (userGaveConsent && userAccessLocationIsR) {
            // Asks for GPS fixes with no minimum time and at least 5 metres of movement, delivered
            // on the main looper so that the listener's map calls run on the UI thread.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 5, locationListener, Looper.getMainLooper());
        } else if (userGaveConsent && !userAccessLocationIsR) {
            //case user gave consent but permission is not granted
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);

        } else if (!userAskedForConsent && (userAccessLocationIsR || shouldExplainForLocationPermission)) {
            // case user has not been asked previously
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_request_permission_current_location_find_car_title);
            builder.setMessage(R.string.dialog_request_permission_current_location_find_car_message);

            // add the buttons
            builder.setNegativeButton(R.string.consent_response_denied, (DialogInterface.OnClickListener) (dialog, which) -> onConsentResponse(false));

            builder.setPositiveButton(R.string.consent_response_granted, (DialogInterface.OnClickListener) (dialog, which) -> onConsentResponse(true));

            // create and show the alert dialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    /**
     * The asked flag is always stored, so the dialog in handleConsentFlow is not shown again after
     * any answer. The granted flag records the choice.
     */
    private void onConsentResponse(boolean consent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("user_consent_asked_current_location_find_car", true);
        editor.putBoolean("user_consent_granted_current_location_find_car", consent);
        // apply() writes in the background. The values are already visible to later reads of the
        // same preferences.
        editor.apply();

        // On a decline nothing starts, and only the stored flags change.
        if (!consent) return;

        boolean userAccessLocationIsR = ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (userAccessLocationIsR) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 5, locationListener, Looper.getMainLooper());
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        }
    }

    /**
     * Fits all markers with 20 pixels of padding, then zooms out half a level, for example from 16
     * to 15.5. Both moves are instant. onMapLoaded does the same steps but animates the zoom.
     */
    private void updateCamera() {
        CameraUpdate updated = CameraUpdateFactory.newLatLngBounds(getBoundsForZoom(markers), 20);
        googleMap.moveCamera(updated);
        // Reads the zoom only after the first moveCamera has already applied the fitted bounds.
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom - 0.5f);
        googleMap.moveCamera(zoom);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;
        // Markers and the camera fit wait for the map to load, because newLatLngBounds with
        // padding needs the map view to be laid out.
        this.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

                // Without a coupon there is no car position. The map stays empty and hasSetUpMap
                // stays false, so later location updates draw nothing.
                if (coupon == null) {
                    Crashlytics.logException(new Exception("coupon in the map is null"));
                    return;
                }
                // position of the car
                LatLng meterPosition = new LatLng(coupon.latitude, coupon.longitude);
                // position of user
                currUserPosition = null;
                Log.d("myLocation", "In onMapReady, loaction position is: "
                        + coupon.latitude + ", " + coupon.longitude );

                // The fragment may have been detached by the time the map finishes loading, and
                // the calls below need its activity.
                if (getActivity() == null)
                    return;
                // Prefers the newest fix from the listener. Otherwise it uses the cached network
                // location, but only with a location permission and stored consent.
                if (mLocation != null) {
                    currUserPosition = new LatLng(mLocation.getLatitude(),mLocation.getLongitude());
                } else if ((ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getBoolean("user_consent_granted_current_location_find_car", false)) {
                    if (getActivity() == null)
                        return;
                    // This may be null when no cached network fix exists, and then only the car
                    // marker is shown.
                    Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if (location != null) {
                        currUserPosition = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                }

                // A fresh list for each load, with the "you" marker added first so that it is at
                // index 0, as the listener expects.
                markers = new ArrayList<>();

                if (currUserPosition != null) {
                    // Kept in a field so that the listener reuses this icon for each replacement
                    // marker.
                    youIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_you);
                    youMarker = googleMap.addMarker(new MarkerOptions()
                            .title(getActivity().getResources().getString(R.string.youMarkerTitle))
                            .position(currUserPosition).icon(youIcon));
                    markers.add(youMarker);
                }

                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_your_car);
                Marker carMarker = googleMap.addMarker(new MarkerOptions()
                        .title(getActivity().getResources().getString(R.string.carMarkerTitle))
                        .position(meterPosition).icon(icon));
                // The car marker is always added, so the list is never empty when the bounds are
                // built.
                markers.add(carMarker);

                CameraUpdate updated = CameraUpdateFactory.newLatLngBounds(getBoundsForZoom(markers), 20);
                googleMap.moveCamera(updated);
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom - 0.5f);
                // Unlike updateCamera, the half-level zoom out here is animated.
                googleMap.animateCamera(zoom);
                // Only now will the listener replace the "you" marker and move the camera.
                hasSetUpMap = true;
            }
        });
    }

    /**
     * Must be called before the view is created for the title to show, and before the map loads
     * for the car marker to appear.
     */
    public void setDetails(Coupon coupon) {
        this.coupon = coupon;
    }
}
