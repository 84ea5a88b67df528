/*
 * Drives the main screen end to end under Robolectric against the stub server. Each test picks a
 * region, may log in, and starts BaseActivity through the shared start helper. It then settles
 * until a page, dialog or server request appears, and asserts what the user would see. Dialogs are
 * found by title and answered by button, and drawer rows are read or tapped. Activities the screen
 * launches are read back as the next started intent. Tests that start the screen a second time
 * destroy the first controller before doing so.
 */
package nz.co.norrivio.paymypark.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Clock;
import java.time.Duration;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.history.HistoryFragment;
import nz.co.norrivio.paymypark.parking.CurrentParkingContainerFragment;
import nz.co.norrivio.paymypark.parking.ParkingSelectionContainerFragment;
import nz.co.norrivio.paymypark.registration.SettingsActivity;
import nz.co.norrivio.paymypark.utils.OrgUtils;
import nz.co.norrivio.paymypark.widgets.LinkSpan;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Jobs 18-24: the main screen after start-up, its drawer, help and map, terms, invites and the clock and Wi-Fi checks. */
public class MainScreenTest extends MainScreenSteps {
    /**
     * Builds the row fresh from the list's adapter instead of reading a laid-out child, so it
     * works whether or not the drawer is open. It returns null when the chosen TextView is hidden,
     * which is how a drawer with no balance shows up.
     */
    private static String drawerRowText(BaseActivity activity, int position, int id) {
        ListView list = activity.findViewById(R.id.nav_drawer_list);
        View row = list.getAdapter().getView(position, null, list);
        TextView text = row.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    // ---------------------------------------------------------------- job 18

    @Test
    public void startOpensBuyParkingOrCurrentParkingByTheExtras() {
        selectRegion(12);
        assertTrue(page(start(new Intent().putExtra("BUY_PARKING", true))) instanceof ParkingSelectionContainerFragment);
        // The first screen is torn down before the second start, so the second controller holds
        // the only live activity and the page lookup cannot find the old one.
        controller.pause().stop().destroy();
        BaseActivity current = start(new Intent().putExtra("CURRENT_PARKING", true));
        assertTrue(page(current) instanceof CurrentParkingContainerFragment);
        assertEquals("Current parking", current.getTitle().toString());
    }

    @Test
    public void failedDownloadBlocksWithResetCacheThatDownloadsAgain() throws Exception {
        selectRegion(12);
        prefs().edit().putBoolean("use_phone_time_toggle", true).commit();
        int port = server.port();
        // The port is kept so the stub server can come back on the same address the app already
        // uses.
        server.stop();
        // Built directly instead of through start(), because start settles until a page exists and
        // a failed download never produces one.
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity activity = controller.get();
        settle(() -> dialogTitled("Data download failed") != null);
        // While the failure dialog is up the screen shows no page at all.
        assertNull(page(activity));
        server = StubServer.start(port);
        // The neutral button resets the cache and downloads again. With the server back up, that
        // download succeeds and the selection page appears.
        click(dialogTitled("Data download failed"), AlertDialog.BUTTON_NEUTRAL);
        settle(() -> page(activity) instanceof ParkingSelectionContainerFragment);
        // Recovering from the failure does not close the activity.
        assertFalse(activity.isFinishing());
    }

    // ---------------------------------------------------------------- job 19

    @Test
    public void drawerRowsOpenTheirScreensWithTheBalanceUnderBuyParking() {
        selectRegion(12);
        logIn("sam@example.com", "Parking#2024");
        BaseActivity activity = start(new Intent());
        // Row 0 carries the balance line under Buy parking, read through drawerRowText.
        assertEquals("Balance: $40.00", drawerRowText(activity, 0, R.id.buy_parking_balance));
        tapDrawer(activity, "History");
        settle(() -> page(activity) instanceof HistoryFragment);
        assertEquals("History", activity.getTitle().toString());
        tapDrawer(activity, "Settings");
        // Settings is a separate activity rather than a page, so it is checked as the next started
        // intent's component.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutDrawerHasNoBalanceAndItsOwnRows() {
        selectRegion(14);
        BaseActivity activity = start(new Intent());
        // Null here means the balance TextView is hidden.
        assertNull(drawerRowText(activity, 0, R.id.buy_parking_balance));
        tapDrawer(activity, "Settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void balanceBelowTenShowsAsLowBalance() {
        selectRegion(12);
        logIn("alex.admin@harbourcouriers.example", "Couriers#2024");
        BaseActivity activity = start(new Intent());
        // A balance below ten dollars gets the Low Balance prefix; a zero balance shows as $0.00.
        assertEquals("Low Balance: $0.00", drawerRowText(activity, 0, R.id.buy_parking_balance));
    }

    @Test
    public void backTwiceExits() {
        selectRegion(12);
        BaseActivity activity = start(new Intent());
        // The first back press only shows the toast and leaves the activity running; the second
        // one finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Click twice to exit PayMyPark", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // ---------------------------------------------------------------- job 20

    @Test
    public void helpOpensTheWebSitesHelpPage() {
        selectRegion(12);
        BaseActivity activity = start(new Intent());
        tapDrawer(activity, "Help");
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help address is built from the server base URL, so the check follows whatever port
        // the stub server runs on.
        assertEquals(server.baseUrl() + "/help.aspx", help.getDataString());
    }

    @Test
    public void findAParkOpensTheRegionsMapInMaps() {
        selectRegion(14);
        logIn("sam@example.com", "Parking#2024");
        // The Google Maps app is installed.
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "MapsActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.example.org/riverbend-parking-map")).setPackage(maps.activityInfo.packageName), maps);
        BaseActivity activity = start(new Intent());
        tapDrawer(activity, "Find a park");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.example.org/riverbend-parking-map", started.getDataString());
        assertEquals("com.google.android.apps.maps", started.getPackage());
    }

    // ---------------------------------------------------------------- job 21

    @Test
    public void updatedTermsAreAskedOnTheNextStartUntilAccepted() {
        selectRegion(12);
        start(new Intent());
        // The first start only stores version 3 as the new terms version. The dialog asking for
        // acceptance comes on the next start, after this screen is destroyed.
        settle(() -> prefs().getInt("terms_and_conditions_ver_new", 0) == 3);
        controller.pause().stop().destroy();
        start(new Intent());
        settle(() -> dialogTitled("Terms and Conditions") != null);
        TextView message = dialogTitled("Terms and Conditions").findViewById(R.id.tv_message);
        Spanned text = (Spanned) message.getText();
        // The message text holds a LinkSpan whose intent opens the terms page on the stub server.
        assertEquals(server.baseUrl() + "/terms", text.getSpans(0, text.length(), LinkSpan.class)[0].getIntent().getDataString());
        click(dialogTitled("Terms and Conditions"), AlertDialog.BUTTON_POSITIVE);
        // Accepting copies the version into ver_current. That is the value later starts compare
        // against the new version.
        assertEquals(3, prefs().getInt("terms_and_conditions_ver_current", 0));
    }

    // ---------------------------------------------------------------- job 22

    @Test
    public void invitesAreAcceptedAndDeclinedOnTheServer() {
        selectRegion(12);
        logIn("sam@example.com", "Parking#2024");
        start(new Intent());
        // Two invites arrive under the same dialog title. The first is accepted, and once its rsvp
        // request reaches the server the second dialog appears and is declined.
        settle(() -> dialogTitled("Organisation invite") != null);
        click(dialogTitled("Organisation invite"), AlertDialog.BUTTON_POSITIVE);
        settle(() -> server.requests().contains("rsvp") && dialogTitled("Organisation invite") != null);
        click(dialogTitled("Organisation invite"), AlertDialog.BUTTON_NEGATIVE);
        // Accepting makes organisation 502's name known locally, while the declined 503 stays
        // unknown.
        settle(() -> OrgUtils.getNameForId(502) != null);
        settle(() -> server.requests().stream().filter("rsvp"::equals).count() == 2);
        assertNull(OrgUtils.getNameForId(503));
        // Both answered: the next start asks nothing.
        controller.pause().stop().destroy();
        // Only requests made after the restart are searched, so the invite fetch from the first
        // start cannot satisfy the check.
        int before = server.requests().size();
        start(new Intent());
        settle(() -> server.requests().subList(before, server.requests().size()).contains("getuserpendinginvites"));
        // Ten empty settles give any late dialog a chance to show before asserting that none did.
        for (int i = 0; i < 10; i++) settle(() -> true);
        assertNull(dialogTitled("Organisation invite"));
    }

    // ---------------------------------------------------------------- job 23

    @Test
    public void wrongDeviceClockIsWarned() {
        selectRegion(12);
        // The stub server's clock runs three minutes ahead of the device. The start-up check
        // reports that gap as an incorrect device time.
        server.store().clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(3));
        start(new Intent());
        settle(() -> dialogTitled("Device Time Incorrect") != null);
        click(dialogTitled("Device Time Incorrect"), AlertDialog.BUTTON_POSITIVE);
        // The positive button sends the user to the system date settings.
        assertEquals(android.provider.Settings.ACTION_DATE_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
    }

    // ---------------------------------------------------------------- job 24

    @Test
    public void captivePortalWifiIsWarned() {
        selectRegion(12);
        start(new Intent());
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // A portal answers the check with its own page instead of 204.
        System.setProperty("paymypark.connectivityCheckUrl", server.baseUrl() + "/terms");
        // Each registered network callback is told the active network is available, as the
        // platform would on joining Wi-Fi. This is what starts the connectivity check.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        settle(() -> dialogTitled("Internet Connection") != null);
    }
}
