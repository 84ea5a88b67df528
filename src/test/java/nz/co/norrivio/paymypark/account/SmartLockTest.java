/*
 * Tests Smart Lock in three parts: keeping the password at log in, offering it as a "Found
 * Account" prompt on the next LoginActivity, and switching it on and off in Settings behind a
 * password check. A credential that the server refuses is expected to be deleted. Each later log
 * in is simulated by building a fresh LoginActivity. showing() checks for a prompt's absence after
 * idling the main looper.
 */
package nz.co.norrivio.paymypark.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.preference.SwitchPreference;

import com.google.gson.JsonElement;

import java.time.Duration;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.communications.PasswordEncryptOr;
import nz.co.norrivio.paymypark.registration.LoginActivity;
import nz.co.norrivio.paymypark.registration.SettingsActivity;
import nz.co.norrivio.paymypark.registration.SettingsFragment;
import nz.co.norrivio.paymypark.start.FlowTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 10: Smart Lock keeps the password at log in, offers it at the next, and is switched in Settings. */
public class SmartLockTest extends FlowTestCase {
    /**
     * The seeded account's email is used to log in, to match the prompt text and to find the user
     * in the seed data.
     */
    private static final String SAM = "sam@example.com";

    @Test
    public void savedAtTheFirstLogInAndOfferedAtTheNext() {
        saveAtFirstLogIn();
        // A fresh LoginActivity stands for the next launch, and the kept credential should make it
        // show the prompt at once.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog found = alert("Found Account");
        assertEquals("Are you sure you want to log in as user account: " + SAM, message(found));
        tap(found, DialogInterface.BUTTON_POSITIVE);
        open(BaseActivity.class);
        assertTrue(again.isFinishing());
        assertEquals("Logged in", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSavedPasswordTheServerRefusesIsDeleted() throws Exception {
        saveAtFirstLogIn();
        // Replaces SAM's stored password on the server with a different encrypted one, so the
        // password Smart Lock kept no longer matches.
        reseed(seed -> {
            for (JsonElement user : seed.getAsJsonArray("users")) {
                if (SAM.equals(user.getAsJsonObject().get("email").getAsString())) {
                    user.getAsJsonObject().addProperty("password", PasswordEncryptOr.getEncryptedPassword("Changed#2025"));
                }
            }
        });
        // The first relaunch offers the stale credential and accepting it gives Incorrect
        // password; the second relaunch checks that no prompt appears, so the credential was
        // removed.
        Robolectric.buildActivity(LoginActivity.class).setup();
        tap(alert("Found Account"), DialogInterface.BUTTON_POSITIVE);
        alert("Incorrect password");
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertFalse(showing("Found Account"));
    }

    @Test
    public void settingsSwitchItAfterThePasswordIsChecked() {
        signIn(SAM, "Parking#2024");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings fragment is added after setup, so wait for it in the container before
        // reading the preference.
        waitUntil(() -> settings.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        SettingsFragment page = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        SwitchPreference toggle = (SwitchPreference) page.findPreference("smart_lock_toggle");
        assertTrue(toggle.isEnabled());

        toggle.performClick();
        confirm("Enable Smart Lock", "Wrong#2024");
        alert("Enable Smart Lock failed");
        assertFalse(toggle.isChecked());

        // With the right password the switch turns on once the check completes, and a new login
        // screen offers the account; the negative button declines it.
        toggle.performClick();
        confirm("Enable Smart Lock", "Parking#2024");
        waitUntil(toggle::isChecked);
        Robolectric.buildActivity(LoginActivity.class).setup();
        tap(alert("Found Account"), DialogInterface.BUTTON_NEGATIVE);

        toggle.performClick();
        confirm("Disable Smart Lock", "Parking#2024");
        waitUntil(() -> !toggle.isChecked());
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertFalse(showing("Found Account"));
    }

    /** The first log in, agreeing to keep the password with Smart Lock. */
    private void saveAtFirstLogIn() {
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.email_text)).setText(SAM);
        ((EditText) login.findViewById(R.id.password_text)).setText("Parking#2024");
        login.findViewById(R.id.login_button).performClick();
        tap(alert("Allow to save password to your Google account"), DialogInterface.BUTTON_POSITIVE);
        open(BaseActivity.class);
        // Drops the token this log in stored, so the test continues signed out with only the Smart
        // Lock credential kept.
        prefs().edit().remove("authentication_token").commit();
    }

    private void confirm(String title, String password) {
        AlertDialog dialog = alert(title);
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Whether a dialog with this title shows once the app has had a second to answer. */
    private boolean showing(String title) {
        // Idling a simulated second lets delayed main-thread work run first; otherwise a prompt
        // posted a moment later would be missed and the absence check would pass wrongly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Shown dialogs stay in the list after dismissal, so only a still-showing AlertDialog
            // with exactly this title counts.
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return true;
        }
        return false;
    }
}
