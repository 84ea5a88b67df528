/*
 * Walks the app's launch path under Robolectric, from the launcher intent through the network,
 * version, maintenance and download checks to the screen where each test ends, against the test
 * server held by the base class. Most tests either edit the server's seed with reseed or call
 * firstRun first so that a region is already stored. They then launch with the same launcher
 * intent and answer the dialog that comes up, found by its title. Shared preferences, PMPCache and
 * the files directory carry state from one step to the next, so the order of calls inside a test
 * matters.
 */
package nz.co.norrivio.paymypark.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import nz.co.norrivio.paymypark.HomeActivity;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.DynamicLaunchActivity;
import nz.co.norrivio.paymypark.app.IntroductionActivity;
import nz.co.norrivio.paymypark.registration.LoginActivity;
import nz.co.norrivio.paymypark.registration.SignupActivity;
import nz.co.norrivio.paymypark.utils.PMPCache;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1 (launch), job 2 (environment), job 6 (region and its data) and job 8 (home screen). */
public class LaunchFlowTest extends FlowTestCase {
    /**
     * The MAIN/LAUNCHER intent, which is what a tap on the app icon sends, so each launch starts
     * where a user's would.
     */
    private final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Test
    public void firstRunPicksARegionAndLoadsItsData() {
        HomeActivity home = firstRun("Riverbend");
        // Picking Riverbend must store region id 14; because getInt falls back to 0, a missing key
        // fails here rather than passing.
        assertEquals(14, prefs().getInt("region_id", 0));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_buttons).getVisibility());
        // The background image is named after the region id, so only the image for region 14 ends
        // the wait, and an image left by another region would not.
        waitUntil(() -> new File(context.getFilesDir(), "home_background_14.png").exists());
        // The area list for the region has to be in the cache by the end of the first run, not
        // only fetched.
        assertNotNull(PMPCache.get(context).getAsString("GetAreaList"));
    }

    @Test
    public void storedRegionDownloadsItsDataAndOpensTheMainScreen() {
        // Runs a first run to store a region, so the launch below takes the path for a returning
        // user.
        firstRun("Harbour City");
        DynamicLaunchActivity launch = launch(launcher);
        open(BaseActivity.class);
        // The launch screen must be finishing once the main screen is up.
        assertTrue(launch.isFinishing());
        assertNotNull(PMPCache.get(context).getAsString("data_last_updated"));
    }

    @Test
    public void withoutInternetItAsksToRetry() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the real network info so it can be put back later; setting null makes the device
        // look offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        launch(launcher);
        // This first retry happens while the device is still offline, so the same dialog has to
        // come back for the next tap.
        tap(alert("No internet connection"), DialogInterface.BUTTON_POSITIVE);
        // The network returns only now, so the second tap is the one that gets through to the
        // introduction.
        shadowOf(cm).setActiveNetworkInfo(network);
        tap(alert("No internet connection"), DialogInterface.BUTTON_POSITIVE);
        open(IntroductionActivity.class);
    }

    @Test
    public void aBypassableOsWarningLetsTheUserGoOn() throws Exception {
        // A warning level of 99 is above any SDK level Robolectric runs, so the warning always
        // shows.
        reseed(seed -> settings(seed).addProperty("osWarnBelowVersion", 99));
        launch(launcher);
        AlertDialog warning = alert("Version warning");
        assertEquals("Support for this version of Android will end soon. Some features may not work.", message(warning));
        tap(warning, DialogInterface.BUTTON_POSITIVE);
        open(IntroductionActivity.class);
    }

    @Test
    public void anUnsupportedOsSendsTheUserToTheWebSite() throws Exception {
        // Raising the minimum to 99 makes the running SDK level unsupported; the positive button
        // opens the server's base URL in a browser and closes the launch screen.
        reseed(seed -> settings(seed).addProperty("osMinimumVersion", 99));
        DynamicLaunchActivity launch = launch(launcher);
        tap(alert("Version not supported"), DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(launch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl(), browser.getDataString());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void maintenanceModeShowsTheMessageAndCloses() throws Exception {
        firstRun("Harbour City");
        reseed(seed -> settings(seed).addProperty("maintenanceMessage", "Back at 6am."));
        DynamicLaunchActivity launch = launch(launcher);
        AlertDialog down = alert("Unavailable");
        // The dialog shows the server's maintenance text exactly as it was seeded.
        assertEquals("Back at 6am.", message(down));
        tap(down, DialogInterface.BUTTON_POSITIVE);
        assertTrue(launch.isFinishing());
    }

    @Test
    public void anAppBelowTheMinimumVersionOffersTheUpdate() throws Exception {
        firstRun("Harbour City");
        // Level 999 in the seeded appVersion puts the installed app below the minimum.
        reseed(seed -> settings(seed).getAsJsonObject("appVersion").addProperty("level", 999));
        DynamicLaunchActivity launch = launch(launcher);
        AlertDialog update = alert("Below minimum version");
        assertEquals("A newer version of PayMyPark is needed. Please update to continue.", message(update));
        tap(update, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=nz.co.norrivio.paymypark&hl=en",
                shadowOf(launch).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFailedDownloadStillLeadsHome() {
        firstRun("Harbour City");
        // The server is stopped only after the first run, so the region is already stored and the
        // download that follows fails.
        server.stop();
        launch(launcher);
        tap(alert("Data download failed"), DialogInterface.BUTTON_POSITIVE);
        open(HomeActivity.class);
    }

    @Test
    public void theChosenEnvironmentIsStored() {
        // Removes both stored URL overrides so this launch starts with no environment chosen.
        prefs().edit().remove("url_override").remove("web_url_override").commit();
        // Both properties for index 1 point at the test server, so choosing that list entry can be
        // checked against known URLs.
        System.setProperty("paymypark.commUrl.1", server.baseUrl());
        System.setProperty("paymypark.webUrl.1", server.baseUrl() + "/web");
        launch(launcher);
        ListView environments = alert("Select environment").getListView();
        assertEquals("Test", environments.getAdapter().getItem(1));
        // Clicks position 1, the entry labelled Test, which must then be written into both
        // overrides.
        environments.performItemClick(null, 1, 1);
        assertEquals(server.baseUrl(), prefs().getString("url_override", null));
        assertEquals(server.baseUrl() + "/web", prefs().getString("web_url_override", null));
        open(IntroductionActivity.class);
    }

    @Test
    public void homeButtonsFollowTheLoginState() {
        HomeActivity home = firstRun("Harbour City");
        // With nobody logged in, the current-parking button is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.current_parking).getVisibility());
        clickText(home, "Log in");
        open(LoginActivity.class);
        clickText(home, "Sign up");
        open(SignupActivity.class);
        clickText(home, "Pay for parking");
        assertTrue(open(BaseActivity.class).getIntent().getBooleanExtra("BUY_PARKING", false));
        // Stores a token and then builds a new HomeActivity; with the token present, home_buttons
        // must be hidden and Current parking must open the main screen with CURRENT_PARKING set.
        prefs().edit().putString("authentication_token", "token").commit();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.home_buttons).getVisibility());
        clickText(again, "Current parking");
        assertTrue(open(BaseActivity.class).getIntent().getBooleanExtra("CURRENT_PARKING", false));
    }
}
