/*
 * Drives account flows through the app against the test server: signing up, logging out, editing
 * the profile, changing the password and opening history from a web link. Screens are reached and
 * operated with FlowTestCase helpers. Outcomes are checked both in the UI (alerts, toasts, drawer
 * rows) and on the server, through its store's outbox or by asking it directly with ask. The
 * sign-up test finds SAM already registered, and the other tests sign in as SAM, so they rely on
 * that account being on the server from the start.
 */
package nz.co.norrivio.paymypark.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.EditTextPreference;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.DynamicLaunchActivity;
import nz.co.norrivio.paymypark.communications.PasswordEncryptOr;
import nz.co.norrivio.paymypark.history.HistoryFragment;
import nz.co.norrivio.paymypark.registration.SettingsActivity;
import nz.co.norrivio.paymypark.registration.SettingsFragment;
import nz.co.norrivio.paymypark.registration.SignupActivity;
import nz.co.norrivio.paymypark.start.FlowTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 11 (sign up), job 13 (log out), job 15 (profile), job 16 (password) and job 3 (the history link). */
public class AccountTest extends FlowTestCase {
    private static final String SAM = "sam@example.com";

    /** What the server answers to a request of its own (a JSON body is POSTed). */
    private JsonObject ask(String path, String body) throws Exception {
        // The connection goes straight to the server, bypassing the app. With a body it becomes a
        // POST via setDoOutput, without one a GET. getInputStream throws on an HTTP error status,
        // so a refused request fails the test rather than parsing an error body.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream())) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private void fill(View form, String text, int... ids) {
        // Sets one text in every listed field, for the pairs the form expects to match (email and
        // confirmation, password and confirmation).
        for (int id : ids) ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void signsUpWithANewEMailAndAPasswordMeetingThePolicy() {
        clickText(firstRun("Harbour City"), "Sign up");
        SignupActivity signup = open(SignupActivity.class);
        View form = signup.findViewById(R.id.container);
        fill(form, "Robin", R.id.first_name_text, R.id.last_name_text);
        fill(form, SAM, R.id.email_text, R.id.confirm_email_text);
        fill(form, "parking1", R.id.password_text, R.id.password_confirmation_text);
        // This first password differs from the later one only in its capital P, and the toast
        // shows it fails the policy before anything is sent.
        form.findViewById(R.id.signup_button).performClick();
        assertEquals("Password does not meet password requirements.", ShadowToast.getTextOfLatestToast());
        fill(form, "Parking1", R.id.password_text, R.id.password_confirmation_text);
        // The second password passes the policy and reaches the server, which refuses SAM as an
        // address already registered.
        form.findViewById(R.id.signup_button).performClick();
        AlertDialog taken = alert("Registration failed");
        assertEquals("Failed to register user: An account already exists for sam@example.com.", message(taken));
        // After the refusal the form stays filled; only the email pair is changed before the
        // retry, and names and password carry over.
        tap(taken, DialogInterface.BUTTON_POSITIVE);
        fill(form, "robin@example.com", R.id.email_text, R.id.confirm_email_text);
        form.findViewById(R.id.signup_button).performClick();
        tap(alert("Registration successful"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(signup.isFinishing());
        // The confirmation mail recorded in the server's outbox is the evidence that the new
        // account was created.
        assertEquals("robin@example.com", server.store().outbox().get(0).to);
    }

    @Test
    public void aSignUpAnsweredAfterTheFormIsGoneIsLeftAlone() throws Exception {
        clickText(firstRun("Harbour City"), "Sign up");
        SignupActivity signup = open(SignupActivity.class);
        View form = signup.findViewById(R.id.container);
        fill(form, "Robin", R.id.first_name_text, R.id.last_name_text);
        fill(form, "robin@example.com", R.id.email_text, R.id.confirm_email_text);
        fill(form, "Parking1", R.id.password_text, R.id.password_confirmation_text);
        form.findViewById(R.id.signup_button).performClick();
        // Removing the form fragment right after the click leaves the sign-up request in flight
        // with no fragment to receive its answer.
        signup.getSupportFragmentManager().beginTransaction()
                .remove(signup.getSupportFragmentManager().findFragmentById(R.id.container)).commitNow();
        // Mail in the outbox means the server has handled the request. The sleep and a settle
        // whose condition is always true then run the main looper at least once, so the late
        // answer is delivered to the app with the form already gone.
        waitUntil(() -> !server.store().outbox().isEmpty());
        Thread.sleep(500);
        settle(() -> true);
        assertEquals("robin@example.com", server.store().outbox().get(0).to);
    }

    @Test
    public void logsOutAndRebuildsTheDrawer() {
        BaseActivity main = signIn(SAM, "Parking#2024");
        // Logged in, the drawer has 12 rows; logout must rebuild it to 7 and swap the visible
        // login and logout buttons.
        assertEquals(12, ((ListView) main.findViewById(R.id.nav_drawer_list)).getAdapter().getCount());
        main.findViewById(R.id.logout_button).performClick();
        tap(alert("Log out"), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "Logged out".equals(ShadowToast.getTextOfLatestToast()));
        // Logout must clear the token, the email and the balance from the default preferences, not
        // just the UI.
        assertNull(prefs().getString("authentication_token", null));
        assertNull(prefs().getString("emailAddress", null));
        assertNull(prefs().getString("balance", null));
        assertEquals(7, ((ListView) main.findViewById(R.id.nav_drawer_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.logout_button).getVisibility());
    }

    private SettingsFragment openSettings(BaseActivity main) {
        tapRow(main.findViewById(R.id.nav_drawer_list), "Settings");
        SettingsActivity settings = open(SettingsActivity.class);
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        // Waiting for first_name to become enabled is the sign used here that the settings screen
        // has its data.
        waitUntil(() -> fragment.findPreference("first_name").isEnabled());
        return fragment;
    }

    /** Back, "Save changes?", Save, then the password asked for. */
    private void saveWithPassword(SettingsFragment settings, String password) {
        // Leaving settings with edits pending is what raises the save prompt, and then the
        // password prompt.
        settings.getActivity().onBackPressed();
        tap(alert("Save changes"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog ask = alert("Enter password");
        ((EditText) ask.findViewById(R.id.editText)).setText(password);
        tap(ask, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void editsTheNameOnceThePasswordIsRight() throws Exception {
        SettingsFragment settings = openSettings(signIn(SAM, "Parking#2024"));
        EditTextPreference first = (EditTextPreference) settings.findPreference("first_name");
        assertEquals("Sam", first.getSummary());
        // callChangeListener runs the fragment's listener as a user's edit would, and the text is
        // set only if the listener accepts it.
        if (first.callChangeListener("Samuel")) first.setText("Samuel");
        // A wrong password leaves the edit pending, so the same save path can be run again with
        // the right one.
        saveWithPassword(settings, "wrong");
        assertEquals("Failed to change user details: Invalid password entered. Please try again", message(alert("Change details failed")));
        saveWithPassword(settings, "Parking#2024");
        waitUntil(() -> settings.getActivity().isFinishing());
        // The new name is checked on the server, using the token the login stored, rather than in
        // the screen.
        JsonObject user = ask("/GetUserDetails?authenticationToken=" + prefs().getString("authentication_token", null), null);
        assertEquals("Samuel", user.get("firstName").getAsString());
        assertEquals(SAM, user.get("emailAddress").getAsString());
    }

    @Test
    public void anEMailEditedBeforeTheNameIsSavedToo() throws Exception {
        SettingsFragment settings = openSettings(signIn(SAM, "Parking#2024"));
        EditTextPreference email = (EditTextPreference) settings.findPreference("email");
        // The email is edited before the name, and after one save the server holds the new email
        // too, so an earlier edit must survive a later one.
        if (email.callChangeListener("sam.new@example.com")) email.setText("sam.new@example.com");
        EditTextPreference first = (EditTextPreference) settings.findPreference("first_name");
        if (first.callChangeListener("Samuel")) first.setText("Samuel");
        saveWithPassword(settings, "Parking#2024");
        waitUntil(() -> settings.getActivity().isFinishing());
        JsonObject user = ask("/GetUserDetails?authenticationToken=" + prefs().getString("authentication_token", null), null);
        assertEquals("sam.new@example.com", user.get("emailAddress").getAsString());
    }

    @Test
    public void changesThePasswordWhenTheNewOneIsConfirmedAndMeetsThePolicy() throws Exception {
        SettingsFragment settings = openSettings(signIn(SAM, "Parking#2024"));
        // Each row holds the new password, its confirmation and the alert title expected: a
        // mismatch, then one the policy rejects, then a valid one with no alert. The old password
        // stays the same in each row because the first two rows never change it.
        String[][] tries = {{"Parking2", "Parking3", "Password mismatch"}, {"parking2", "parking2", "Password change failed"},
                {"Parking2", "Parking2", null}};
        for (String[] t : tries) {
            settings.findPreference("change_password").performClick();
            AlertDialog change = alert("Change password");
            ((EditText) change.findViewById(R.id.editText)).setText("Parking#2024");
            ((EditText) change.findViewById(R.id.editText2)).setText(t[0]);
            ((EditText) change.findViewById(R.id.editText3)).setText(t[1]);
            tap(change, DialogInterface.BUTTON_POSITIVE);
            if (t[2] != null) tap(alert(t[2]), DialogInterface.BUTTON_POSITIVE);
        }
        waitUntil(() -> "Successfully changed password".equals(ShadowToast.getTextOfLatestToast()));
        // A direct login with the new password, encrypted as the app encrypts it, checks what the
        // server stored; the test expects GenStatus 0 for it.
        JsonObject login = ask("/LoginUser", "{\"user\":{\"emailAddress\":\"" + SAM + "\",\"password\":\""
                + PasswordEncryptOr.getEncryptedPassword("Parking2") + "\"}}");
        assertEquals(0, login.getAsJsonObject("status").get("GenStatus").getAsInt());
    }

    @Test
    public void theHistoryLinkOpensHistory() {
        signIn(SAM, "Parking#2024");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.invalid/androidHistory"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The link must be taken by the launcher activity, which then has to route it to the main
        // screen showing history.
        assertEquals(DynamicLaunchActivity.class.getName(), linkTaker(link));
        launch(link);
        BaseActivity main = open(BaseActivity.class);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HistoryFragment);
        assertEquals("History", main.getTitle().toString());
    }
}
