/*
 * Exercises the settings screen for a visitor and for a logged-in user, the two location-consent
 * switches with their permission handling, and the debug screen's provider, clock and environment
 * overrides. Tests point environment URLs at the stub server through the system properties
 * paymypark.commUrl.N and paymypark.webUrl.N. The @After method removes those properties so they
 * cannot carry into later tests in the same JVM. Most steps click a preference, then idle the main
 * looper or poll with waitUntil. They then check the visible screen, the default shared
 * preferences, or the activity the app asked Robolectric to start.
 */
package nz.co.norrivio.paymypark.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.preference.SwitchPreference;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.text.SimpleDateFormat;
import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.DynamicLaunchActivity;
import nz.co.norrivio.paymypark.communications.payments.PaymentProviderFactory;
import nz.co.norrivio.paymypark.utils.TimeUtilityKt;

import org.junit.After;
import org.junit.Test;

/** Jobs 70, 74 and 75: the settings screen, location consents and the debug settings. */
public class SettingsTest extends SettingsTestCase {
    @After
    public void environmentsAsBuilt() {
        // Only these three keys are set by the tests below; clearing a key that was never set does
        // nothing.
        for (String key : new String[] {"paymypark.commUrl.0", "paymypark.commUrl.1", "paymypark.webUrl.1"}) {
            System.clearProperty(key);
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void aVisitorSeesNoAccountRowsAndAUserSeesTheirDetails() {
        // With no logIn yet this is a visitor, so account rows are absent (findPreference returns
        // null) while every general row is visible.
        SettingsFragment casual = openSettings();
        assertNull(casual.findPreference("first_name"));
        assertEquals("Harbour City", casual.findPreference("region_name").getSummary());
        for (String key : new String[] {"notification_settings", "refresh_data", "debug_settings", "reset_consents"}) {
            assertTrue(key, casual.findPreference(key).isVisible());
        }
        casual.findPreference("notification_settings").performClick();
        waitUntil(() -> page() instanceof NotificationsSettingsFragment);
        // The visitor's notification screen has no start/stop row.
        assertNull(((NotificationsSettingsFragment) page()).findPreference("start_stop_notification"));

        logIn("sam@example.com", "Parking#2024");
        SettingsFragment account = openSettings();
        // Account rows fill in after the user's data loads, so the first-name summary is awaited
        // before the other rows are read.
        waitUntil(() -> "Sam".equals(String.valueOf(account.findPreference("first_name").getSummary())));
        assertEquals("sam@example.com", account.findPreference("email").getSummary());
        assertEquals("1 saved card", account.findPreference("redacted_card_number").getSummary());
        assertTrue(account.findPreference("debug_settings").isVisible());
    }

    @Test
    public void aConsentSwitchedOnWithoutPermissionPointsToTheAppSettingsAndResetTurnsAllOff() {
        SettingsFragment screen = openSettings();
        SwitchPreference autoswitch = (SwitchPreference) screen.findPreference("user_consent_granted_autoswitch_regions");
        SwitchPreference findCar = (SwitchPreference) screen.findPreference("user_consent_granted_current_location_find_car");
        // Robolectric grants no runtime permissions unless told to, so switching the consent on
        // stores both the granted and the asked flags and still raises the permission snackbar.
        autoswitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("user_consent_granted_autoswitch_regions", false));
        assertTrue(prefs().getBoolean("user_consent_asked_autoswitch_regions", false));
        View snackbar = settings.findViewById(R.id.snackbar_action);
        assertEquals("This Feature Requires Location Permission to Function",
                ((TextView) settings.findViewById(R.id.snackbar_text)).getText().toString());
        // The snackbar action opens this app's system details page, addressed by a package: URI
        // built from the package name.
        snackbar.performClick();
        Intent appSettings = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals("package:nz.co.norrivio.paymypark", appSettings.getDataString());

        // once the user may be asked again, the permission itself is requested
        shadowOf(settings.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        findCar.performClick();
        // The request made is for ACCESS_FINE_LOCATION, read as the first entry of the requested
        // permissions.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);

        screen.findPreference("reset_consents").performClick();
        assertFalse(autoswitch.isChecked() || findCar.isChecked());
        // Passing true as the default proves the key is stored as false, rather than merely
        // absent.
        assertFalse(prefs().getBoolean("user_consent_granted_current_location_find_car", true));
    }

    private DebugSettingsFragment openDebugSettings() {
        openSettings().findPreference("debug_settings").performClick();
        waitUntil(() -> page() instanceof DebugSettingsFragment);
        return (DebugSettingsFragment) page();
    }

    @Test
    public void thePaymentProviderAndTheTimeCanBeOverridden() throws Exception {
        // Environment 0 points at the stub server, so the debug screen's Production entry talks to
        // it.
        System.setProperty("paymypark.commUrl.0", server.baseUrl());
        DebugSettingsFragment debug = openDebugSettings();
        assertEquals("Production", debug.findPreference("url_override").getSummary());
        assertEquals("SimplePay", debug.findPreference("payment_provider_override").getSummary());
        // Picking entry 0 of the provider list makes the factory's current provider PROVIDER_DPS.
        choose(debug, "payment_provider_override", 0);
        assertEquals(PaymentProviderFactory.PROVIDER_DPS, PaymentProviderFactory.getCurrentProviderId(context));

        // Switching the time override on opens a date-time picker rather than flipping at once;
        // the idle lets that dialog appear.
        debug.findPreference("tardis_toggle").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog picker = awaitAppCompatAlert("Select a DateTime to travel");
        // DatePicker months are zero-based, so month 2 is the third month, which the yyyy-MM-dd
        // format prints as 03.
        viewOfType(picker.getWindow().getDecorView(), DatePicker.class).updateDate(2027, 2, 14);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((SwitchPreference) debug.findPreference("tardis_toggle")).isChecked());
        // currentTime now follows the picked date instead of the device clock.
        assertEquals("2027-03-14", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(TimeUtilityKt.currentTime(context)));

        // Turning on phone time sends the user to the system date settings and drops the stored
        // override: the toggle goes off and tardis_current_time is removed.
        debug.findPreference("use_phone_time_toggle").performClick();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        assertFalse(((SwitchPreference) debug.findPreference("tardis_toggle")).isChecked());
        assertNull(prefs().getString("tardis_current_time", null));
    }

    @Test
    public void switchingEnvironmentLogsOutReloadsAndRestarts() {
        System.setProperty("paymypark.commUrl.0", server.baseUrl());
        // Environment 1 gets both an API URL and a web URL under the stub server, with different
        // suffixes, so the two stored overrides can be told apart.
        System.setProperty("paymypark.commUrl.1", server.baseUrl() + "/test");
        System.setProperty("paymypark.webUrl.1", server.baseUrl() + "/testweb");
        logIn("sam@example.com", "Parking#2024");
        DebugSettingsFragment debug = openDebugSettings();
        // Picking environment 1 ends the session: the token and region are removed and the new
        // URLs are stored.
        choose(debug, "url_override", 1);
        assertNull(prefs().getString("authentication_token", null));
        assertNull(prefs().getString("region_name", null));
        assertEquals(server.baseUrl() + "/test", prefs().getString("url_override", null));
        assertEquals(server.baseUrl() + "/testweb", prefs().getString("web_url_override", null));
        // The app then starts the launch activity and finishes settings.
        awaitStarted(settings, DynamicLaunchActivity.class);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void anEnvironmentThatCannotBeReachedRestartsTheAppWithoutARegion() {
        System.setProperty("paymypark.commUrl.0", server.baseUrl());
        // Port 1 on the loopback address, where the test expects no server, so requests to this
        // environment fail.
        System.setProperty("paymypark.commUrl.1", "http://127.0.0.1:1");
        DebugSettingsFragment debug = openDebugSettings();
        choose(debug, "url_override", 1);
        // Here a ProcessPhoenix restart is started instead; its phoenix_restart_intents extra
        // holds the launch activity as the first intent to open after the restart.
        Intent rebirth = awaitStarted(settings, ProcessPhoenix.class);
        assertEquals(DynamicLaunchActivity.class.getName(), ((Intent) rebirth.getParcelableArrayListExtra("phoenix_restart_intents").get(0)).getComponent().getClassName());
        // The region key is removed entirely, so the restarted app begins with no region.
        assertFalse(prefs().contains("region_id"));
    }
}
