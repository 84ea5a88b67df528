/*
 * Exercises the login screen against the test server. It covers a successful login, the
 * wrong-password countdown ending in a lock that a reset clears, a local refusal of an empty
 * password and the server's refusal of an unknown email. It also covers resending an activation
 * mail, the forgotten-password reminder, the not-logged-in notification and a link that prefills
 * the email. Mails the server sends are read from its store's outbox. One test adds an unactivated
 * user through reseed before logging in as that user.
 */
package nz.co.norrivio.paymypark.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.google.gson.JsonObject;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.registration.LoginActivity;
import nz.co.norrivio.paymypark.start.FlowTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 9 (log in and its answers), job 12 (reset), job 14 (the reminder) and job 3 (the login link). */
public class LoginTest extends FlowTestCase {
    private static final String SAM = "sam@example.com";

    @Test
    public void logsInAndOpensTheMainScreen() {
        LoginActivity login = openLogin();
        logIn(login, SAM, "Parking#2024");
        BaseActivity main = open(BaseActivity.class);
        assertTrue(login.isFinishing());
        assertEquals("Logged in", ShadowToast.getTextOfLatestToast());
        assertEquals(SAM, prefs().getString("emailAddress", null));
        // The stored balance is the seeded account's, kept as formatted text.
        assertEquals("40.00", prefs().getString("balance", null));
        assertTrue(prefs().getString("authentication_token", "").length() > 0);
        assertEquals(SAM, ((android.widget.TextView) main.findViewById(R.id.drawer_username)).getText().toString());
    }

    @Test
    public void aWrongPasswordCountsDownThenLocksAndResetUnlocks() {
        LoginActivity login = openLogin();
        // Four wrong tries report one fewer attempt each time, 4 down to 1; the negative button
        // dismisses the alert and keeps the login screen for the next try.
        for (int left = 4; left > 0; left--) {
            logIn(login, SAM, "parking#2024");
            AlertDialog wrong = alert("Incorrect password");
            assertEquals("Incorrect password. " + left + " attempts remaining.", message(wrong));
            tap(wrong, DialogInterface.BUTTON_NEGATIVE);
        }
        // The fifth wrong try locks the account. The lock alert's positive button sends the reset,
        // after which the right password logs in again.
        logIn(login, SAM, "parking#2024");
        AlertDialog locked = alert("Account locked");
        tap(locked, DialogInterface.BUTTON_POSITIVE);
        alert("Reset successful");
        assertEquals("Password reset", server.store().outbox().get(0).subject);
        logIn(login, SAM, "Parking#2024");
        open(BaseActivity.class);
    }

    @Test
    public void anEmptyPasswordIsNotSentAndAnUnknownEMailIsRefused() {
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.email_text)).setText("nobody@example.com");
        // With an email but no password, the click is stopped by an alert and nothing is sent.
        login.findViewById(R.id.login_button).performClick();
        tap(alert("Please enter your password"), DialogInterface.BUTTON_POSITIVE);
        logIn(login, "nobody@example.com", "Parking#2024");
        // An unknown email also counts attempts, starting from 4 as a wrong password does.
        assertEquals("Incorrect email. 4 attempts remaining.", message(alert("Login failed")));
    }

    @Test
    public void anAccountNotActivatedCanHaveTheActivationSentAgain() throws Exception {
        // The added user has activated set to false, so correct credentials bring the activation
        // prompt instead of a login.
        reseed(seed -> {
            JsonObject user = new JsonObject();
            user.addProperty("id", 7);
            user.addProperty("email", "new@example.com");
            user.addProperty("password", nz.co.norrivio.paymypark.communications.PasswordEncryptOr.getEncryptedPassword("Newbie#1"));
            user.addProperty("activated", false);
            seed.getAsJsonArray("users").add(user);
        });
        logIn(openLogin(), "new@example.com", "Newbie#1");
        tap(alert("Activate your account"), DialogInterface.BUTTON_POSITIVE);
        alert("Activation email sent");
        assertEquals("Activate your account", server.store().outbox().get(0).subject);
    }

    @Test
    public void forgotPasswordSendsTheReset() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.btn_forgot_password).performClick();
        // The reminder button exists only once the forgot-password view has replaced the login
        // form, so it is waited for.
        waitUntil(() -> login.findViewById(R.id.reminder_button) != null);
        ((EditText) login.findViewById(R.id.email_text)).setText("not-an-email");
        // An address that is not an email is refused locally; only the valid one leads to the
        // reset mail.
        login.findViewById(R.id.reminder_button).performClick();
        tap(alert("Please enter a valid email address"), DialogInterface.BUTTON_POSITIVE);
        ((EditText) login.findViewById(R.id.email_text)).setText(SAM);
        login.findViewById(R.id.reminder_button).performClick();
        alert("Reset successful");
        assertEquals(SAM, server.store().outbox().get(0).to);
    }

    @Test
    public void theReminderNotificationOpensTheLogin() throws Exception {
        clickText(firstRun("Harbour City"), "Pay for parking");
        open(BaseActivity.class);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder appears after paying is chosen without logging in, read by the id the test
        // looks it up under; a login that reaches the main screen must remove it.
        android.app.Notification reminder = shadowOf(nm).getNotification(80008002);
        assertEquals("Not logged in", shadowOf(reminder).getContentTitle());
        reminder.contentIntent.send();
        logIn(open(LoginActivity.class), SAM, "Parking#2024");
        open(BaseActivity.class);
        assertNull(shadowOf(nm).getNotification(80008002));
    }

    @Test
    public void theLoginLinkFillsInTheEMail() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://test.example.invalid/activate?email=new%40example.com"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(LoginActivity.class.getName(), linkTaker(link));
        // The activity is built with the link as its intent, so the decoded email query parameter
        // fills the email field directly.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        assertEquals("new@example.com", ((EditText) login.findViewById(R.id.email_text)).getText().toString());
    }
}
