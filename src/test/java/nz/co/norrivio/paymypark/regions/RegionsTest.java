/*
 * Robolectric tests of changing region: by long press on the region name, from the settings list,
 * and from the device's location. They also cover refreshing the region data when the app starts
 * and reloading all data from settings. They use the inherited helpers: `start`, `settle`,
 * `dialogTitled`, `click`, `prefs`, `page`, `controller` and `server`. In these tests region 12 is
 * Harbour City and region 14 is Riverbend. `home` tells whether an activity has opened the home
 * screen, and `requests` counts the calls made to the test server by name.
 */
package nz.co.norrivio.paymypark.regions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import nz.co.norrivio.paymypark.HomeActivity;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.mainscreen.MainScreenSteps;
import nz.co.norrivio.paymypark.occupancy.OccupancyFragment;
import nz.co.norrivio.paymypark.registration.SettingsActivity;
import nz.co.norrivio.paymypark.utils.PMPCache;
import nz.co.norrivio.paymypark.utils.RegionUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Jobs 25-28: switching region by hand and by location, the background region refresh and reloading all data. */
public class RegionsTest extends MainScreenSteps {
    /**
     * A point the tests treat as inside region 14 (Riverbend).
     */
    private static final double[] RIVERBEND = {-39.0556, 174.0752};

    private boolean home(Activity from) {
        // `getNextStartedActivity` takes intents off the queue, so those before HomeActivity are
        // used up and a later call will not see the same intent again; used inside `settle`, it
        // keeps polling until one shows up.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            // Intents with no component are skipped.
            if (next.getComponent() != null && HomeActivity.class.getName().equals(next.getComponent().getClassName())) return true;
        }
        return false;
    }

    /** The device reports a fix here, as its location provider would. */
    private void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix is stamped with the current time so it counts as a current location.
        location.setTime(System.currentTimeMillis());
        // Hands the fix to listeners registered on the shadow location manager.
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    private long requests(String name) {
        // Counts recorded requests whose name matches exactly, so "getregionlist" does not also
        // match longer names.
        return server.requests().stream().filter(name::equals).count();
    }

    // ---------------------------------------------------------------- job 25

    @Test
    public void longPressOnTheRegionNameSwitchesRegion() {
        selectRegion(12);
        BaseActivity activity = start(new Intent());
        // Region 14 must be in the cache before the long press, or the list would not offer it.
        settle(() -> RegionUtils.getRegionFromCache(context, 14) != null);
        TextView regionName = page(activity).getView().findViewById(R.id.tv_regionName);
        regionName.performClick();
        // A plain click only shows a hint.
        assertEquals("Long press to switch region", ShadowToast.getTextOfLatestToast());
        regionName.performLongClick();
        AlertDialog regions = dialogTitled("Region");
        shadowOf(regions).clickOnItem(0); // the region already chosen: nothing happens
        assertTrue(regions.isShowing());
        // Row 1 is Riverbend: the region id, name and map URL are stored, HomeActivity is started
        // and the activity finishes.
        shadowOf(regions).clickOnItem(1);
        settle(() -> home(activity));
        assertEquals(14, prefs().getInt("region_id", 0));
        assertEquals("Riverbend", prefs().getString("region_name", null));
        assertEquals("https://www.example.org/riverbend-parking-map", prefs().getString("map_url", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsRegionSwitchesRegionAndForgetsTheAutoSwitchChoice() {
        selectRegion(12);
        // Stored as false so the test can check afterwards that the key is removed and not just
        // reset.
        prefs().edit().putBoolean("SWITCH_REGION_AUTOMATICALLY", false).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        ListPreference region = (ListPreference) fragment.findPreference("region_name");
        // The preference is enabled only after the region list has loaded.
        settle(region::isEnabled);
        assertEquals("Harbour City", region.getSummary().toString());
        // As the list dialog does when Riverbend is picked.
        if (region.callChangeListener("Riverbend")) region.setValue("Riverbend");
        settle(() -> home(settings));
        assertEquals(14, prefs().getInt("region_id", 0));
        // `contains` is false, so the choice was deleted, not set to false.
        assertFalse(prefs().contains("SWITCH_REGION_AUTOMATICALLY"));
    }

    // ---------------------------------------------------------------- job 26

    @Test
    public void consentThenPermissionThenTheRegionTheDeviceIsInIsOffered() {
        selectRegion(12);
        // The platform will report that a rationale should be shown for fine location when this
        // test starts.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        BaseActivity activity = start(new Intent());
        click(dialogTitled("Switch region automatically?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("user_consent_granted_autoswitch_regions", false));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not call back after a permission request, so the granted result is
        // delivered by hand with request code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle(() -> page(activity) instanceof OccupancyFragment);
        // Destroys the first activity so the next `start` builds a fresh one.
        controller.pause().stop().destroy();

        // The next start asks for the device's region.
        BaseActivity next = start(new Intent());
        moveTo(RIVERBEND[0], RIVERBEND[1]);
        // The offer comes only after a fix arrives, so the test polls for the dialog.
        settle(() -> dialogTitled("Region Select") != null);
        click(dialogTitled("Region Select"), AlertDialog.BUTTON_POSITIVE);
        settle(() -> home(next));
        assertEquals(14, prefs().getInt("region_id", 0));
    }

    /** Location consent given earlier and the permission granted: each start looks for the device's region. */
    private BaseActivity startWithAutoSwitch(int regionId) {
        selectRegion(regionId);
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Consent already asked and already granted, so no consent dialog comes before the
        // location lookup.
        prefs().edit().putBoolean("user_consent_asked_autoswitch_regions", true)
                .putBoolean("user_consent_granted_autoswitch_regions", true).commit();
        return start(new Intent());
    }

    @Test
    public void nothingIsOfferedOutsideEveryRegion() {
        startWithAutoSwitch(12);
        moveTo(-45.87, 170.50); // far from both regions
        LocationManager locations = context.getSystemService(LocationManager.class);
        // The GPS request list empties once the app has taken its fix and stopped listening.
        settle(() -> shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()); // one fix taken
        // Extra settle rounds give any follow-up work time to run, because a missing dialog can
        // only be checked after that work is done.
        for (int i = 0; i < 10; i++) settle(() -> true);
        assertNull(dialogTitled("Region Select"));
        assertEquals(12, prefs().getInt("region_id", 0));
    }

    @Test
    public void alwaysSwitchesWithoutAsking() {
        // Stored before `startWithAutoSwitch` starts the activity, so a fix inside Riverbend
        // switches region at once.
        prefs().edit().putBoolean("SWITCH_REGION_AUTOMATICALLY", true).commit();
        BaseActivity activity = startWithAutoSwitch(12);
        moveTo(RIVERBEND[0], RIVERBEND[1]);
        settle(() -> home(activity));
        assertNull(dialogTitled("Region Select"));
        assertEquals(14, prefs().getInt("region_id", 0));
    }

    // ---------------------------------------------------------------- job 27

    @Test
    public void startRefreshesTheRegionsDataOnlyWhenTheServerUpdatedIt() {
        selectRegion(12);
        // A date far in the past, so the server's data counts as newer and a refresh runs.
        PMPCache.get(context).put("data_last_updated", "2000-01-01 00:00:00");
        start(new Intent());
        settle(() -> requests("getactivepaymentprovider") == 2); // the screen's download and the refresh's
        // The refresh stores the ids of both regions.
        assertEquals("[12,14]", prefs().getString("region_LIST", null));
        controller.pause().stop().destroy();

        // A date far in the future, so the server's data is not newer and no refresh download
        // follows.
        PMPCache.get(context).put("data_last_updated", "2999-01-01 00:00:00");
        // The count before the second start, so the wait below can see that the region list was
        // asked for again.
        long lists = requests("getregionlist");
        start(new Intent());
        settle(() -> requests("getregionlist") > lists && requests("getactivepaymentprovider") >= 3);
        for (int i = 0; i < 10; i++) settle(() -> true);
        // Exactly three: two from the first start and one for the second screen's own download; a
        // refresh would have made it four.
        assertEquals(3, requests("getactivepaymentprovider"));
    }

    // ---------------------------------------------------------------- job 28

    @Test
    public void settingsReloadsAllDataAndSaysWhenItFails() throws Exception {
        selectRegion(12);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        // A baseline, so the assertion shows that the reload fetched the top-up list again.
        long before = requests("gettopuplist");
        fragment.findPreference("refresh_data").performClick();
        settle(() -> dialogTitled("Refresh Data") != null);
        assertEquals("Refresh data succeed", shadowOf(dialogTitled("Refresh Data")).getMessage().toString());
        assertTrue(requests("gettopuplist") > before);
        click(dialogTitled("Refresh Data"), AlertDialog.BUTTON_POSITIVE);

        int port = server.port();
        // With the server stopped, the reload must fail.
        server.stop();
        fragment.findPreference("refresh_data").performClick();
        settle(() -> dialogTitled("Refresh Data") != null);
        // Restarted on the same port after the dialog appears, so the base URL used by the app
        // still points at it.
        server = StubServer.start(port);
        assertEquals("Refresh data failed", shadowOf(dialogTitled("Refresh Data")).getMessage().toString());
    }
}
