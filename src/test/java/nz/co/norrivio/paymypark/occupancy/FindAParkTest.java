/*
 * Tests Find a park in region 12: the car park map, the drive-safely warning, hand-off to Google
 * Maps, the mobility filter, a region's own map URL and the location permission prompt. Each test
 * resets the app's statics and selects the region. Tests that need the map log in, start the main
 * screen, open the drawer item and wait until OccupancyFragment's map has markers. Markers are
 * compared by title, which shows vacant over total bays.
 */
package nz.co.norrivio.paymypark.occupancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.MainScreenTestCase;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.parking.ParkingSelectionContainerFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 69 in Harbour City, whose four car parks have 40, 25, 100 and 6 (mobility) bays and no parking
 * bought: three close together show as one cluster, the stadium's on its own.
 */
public class FindAParkTest extends MainScreenTestCase {
    /**
     * Set by each test when it starts the main screen; page() and map() read through it.
     */
    private BaseActivity main;

    @Before
    public void harbourCity() throws ReflectiveOperationException {
        resetAppStatics();
        selectRegion(12);
    }

    private Fragment page() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private GoogleMap map() {
        // The map is reached through the fragment's static accessor; the cast throws
        // ClassCastException if another screen is showing.
        return OccupancyFragment.getGoogleMap((OccupancyFragment) page());
    }

    private List<String> markers() {
        List<String> titles = new ArrayList<>();
        for (Marker m : map().getMarkers()) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    private void openMap() {
        logIn("sam@example.com", "Parking#2024");
        main = startMain();
        tapDrawer(main, "Find a park");
        // Waits until three things hold: the screen has switched, the map exists and markers have
        // been placed, because the map loads after the screen is shown.
        waitUntil(() -> page() instanceof OccupancyFragment && map() != null && !map().getMarkers().isEmpty());
    }

    @Test
    public void theMapShowsVacanciesAndLeadsToAParkInGoogleMaps() {
        openMap();
        AlertDialog warning = alert("Drive safely");
        // Ticking the checkbox before OK is what makes the warning remember not to show again.
        viewOfType(warning.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that OK's click posted, before the preference is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dontShowWarningDialog", false));
        // The cluster's title adds the three close car parks: 40 + 25 + 6 = 71; the stadium shows
        // on its own as 100.
        assertEquals(List.of("71/71", "100/100"), markers());

        // Marker 1 is the stadium's 100-bay car park, selected so the navigation buttons act on
        // it.
        map().performMarkerClick(map().getMarkers().get(1));
        page().getView().findViewById(R.id.nav_direction).performClick();
        // No activity can handle the request yet, so the app offers an alert, which is dismissed.
        alert("Google Maps not installed").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Registers a Maps activity with a VIEW filter for http and geo, so the next taps resolve
        // to it instead of showing the alert.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("geo");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(maps, view);
        shadowOf(Looper.getMainLooper()).idle();
        page().getView().findViewById(R.id.nav_direction).performClick();
        // Directions hand the selected marker's coordinates to Maps as the destination.
        assertEquals("http://maps.google.com/maps?daddr=-41.273,174.786", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(Looper.getMainLooper()).idle();
        page().getView().findViewById(R.id.nav_pin).performClick();
        // The pin's geo URI carries the same coordinates twice, as centre and as query; any zoom
        // value is accepted.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().matches("geo:-41\\.273,174\\.786\\?z=[0-9.]+&q=-41\\.273,174\\.786"));

        shadowOf(Looper.getMainLooper()).idle();
        page().getView().findViewById(R.id.nav_my_location).performClick();
        // My location moves the camera to this exact point.
        assertEquals(new LatLng(-41.2866, 174.7756), map().getCameraPosition().target);
    }

    @Test
    public void theMobilityFilterKeepsOnlyMobilityParks() {
        openMap();
        page().getView().findViewById(R.id.btn_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView filters = page().getView().findViewById(R.id.filter_collection);
        // The filter list's first row is the mobility option, so tapping it keeps only mobility
        // bays.
        filters.findViewHolderForAdapterPosition(0).itemView.performClick();
        page().getView().findViewById(R.id.btn_filter_confirm).performClick();
        // Only the 6-bay mobility car park is left, so the wait ends on its single marker, "6/6".
        waitUntil(() -> markers().equals(List.of("6/6")));
    }

    @Test
    public void aRegionsOwnParkingMapIsOpenedInstead() {
        // No login is needed here, because the region's map URL is used before the map screen.
        main = startMain();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With map_url set, the drawer item tries to open that address instead of the app's map;
        // nothing handles it, so a toast is expected.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("map_url", "https://www.example.org/parking%20map").commit();
        tapDrawer(main, "Find a park");
        assertEquals("There is no available app to open this url", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVisitorIsAskedForLocationAndADriverIsSentBack() {
        main = startMain();
        tapDrawer(main, "Find a park");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The permission result is delivered by hand with request code 1 and a denial, as the
        // system would deliver it.
        main.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        // When location is refused, the user goes back to Buy parking.
        waitUntil(() -> page() instanceof ParkingSelectionContainerFragment);

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tapDrawer(main, "Find a park");
        waitUntil(() -> page() instanceof OccupancyFragment);
        // Choosing the negative button on the warning also goes back to Buy parking, even with
        // permission granted.
        alert("Drive safely").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> page() instanceof ParkingSelectionContainerFragment);
    }

}
