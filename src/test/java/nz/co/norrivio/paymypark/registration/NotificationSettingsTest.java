/*
 * Robolectric tests of the notification settings screen for a logged-in Sam, opened from Settings
 * by `open`. `buyAnHourTomorrow` buys parking through the test server with its clock moved to
 * tomorrow at 11:00, so that the app has warning and expiry alarms scheduled. `alarm` reads those
 * alarms back from the shadow AlarmManager. The tests change a setting and then check its summary,
 * the stored value, the alarms, or the vibration pattern used as a sound preview.
 */
package nz.co.norrivio.paymypark.registration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.atomic.AtomicReference;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;
import nz.co.norrivio.paymypark.communications.payments.PurchaseResponse;
import nz.co.norrivio.paymypark.models.ApprovedPurchase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** Job 73: Sam's notification settings, each change setting his parking's alarms again. */
public class NotificationSettingsTest extends SettingsTestCase {
    /**
     * Set by `open`; null until a test calls it.
     */
    private NotificationsSettingsFragment screen;

    @Before
    public void sam() {
        logIn("sam@example.com", "Parking#2024");
    }

    private void open() {
        openSettings().findPreference("notification_settings").performClick();
        waitUntil(() -> page() instanceof NotificationsSettingsFragment);
        screen = (NotificationsSettingsFragment) page();
    }

    /** An hour on bay A1 from the balance, bought with the server's clock at 11:00 tomorrow (outside quiet hours). */
    private void buyAnHourTomorrow() {
        // 11:00 tomorrow in the device's time zone.
        Instant at = LocalDate.now().plusDays(1).atTime(11, 0).atZone(ZoneId.systemDefault()).toInstant();
        // The offset is the gap between now and that moment, so the server's clock reads 11:00
        // tomorrow while the purchase is made.
        server.store().clock = Clock.offset(Clock.systemUTC(), Duration.between(Instant.now(), at));
        // The token stored at login authenticates both calls.
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null);
        AtomicReference<ApprovedPurchase> approved = new AtomicReference<>();
        CommunicationsInterface.getCPInterface(context).getApprovedPurchase(0, 12, 60, "false", "1", token, "ABC123", "false", "false",
                null, "35", false, false, false, null, new Callback<ApprovedPurchase>() {
                    @Override
                    public void success(ApprovedPurchase a, Response r) {
                        approved.set(a);
                    }

                    @Override
                    public void failure(RetrofitError e) {
                        // A failed approval rethrows the error, so the test does not wait on a
                        // purchase that never comes.
                        throw e;
                    }
                });
        // The purchase below needs the approved net cost and offering id, so it waits for the
        // approval first.
        waitUntil(() -> approved.get() != null);
        AtomicReference<String> receipt = new AtomicReference<>();
        CouponPurchaseInterface.purchaseCouponWithBalance(context, null, new CouponPurchaseInterface.Callback() {
            @Override
            public void onCouponPurchaseSuccess(PurchaseResponse p) {
                receipt.set(p.receipt);
            }

            @Override
            public void onCouponPurchaseFailure(int code, String message) {
                throw new AssertionError(message);
            }
        }, "ABC123", "sam@example.com", approved.get().netCost, null, null, "1", null, false, approved.get().offeringId, 0, null, null, null, false);
        // A receipt arrives only when the balance purchase succeeds.
        waitUntil(() -> receipt.get() != null);
        // Puts the server's clock back to real time for the rest of the test.
        server.store().clock = Clock.systemUTC();
    }

    /** When the alarm of this type ("WARN", "EXPIRED") goes off, or 0 when none is set. */
    private long alarm(String type) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms are matched by the NOTIFICATION_TYPE extra in their saved intent; the first
            // match wins.
            if (type.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("NOTIFICATION_TYPE"))) {
                return alarm.getTriggerAtMs();
            }
        }
        return 0;
    }

    @Test
    public void aNewReminderLeadTimeMovesTheWarningOfCurrentParking() {
        buyAnHourTomorrow();
        open();
        assertEquals("10 minutes before", screen.findPreference("notification_less_1_day").getSummary());
        // Row 1 of the lead-time list is "5 minutes before".
        choose(screen, "notification_less_1_day", 1);
        assertEquals("5 minutes before", screen.findPreference("notification_less_1_day").getSummary());
        // Changing the lead time schedules the alarms again, so the test polls until both are set.
        waitUntil(() -> alarm("WARN") != 0 && alarm("EXPIRED") != 0);
        // 5 × 60 × 1000 = 300000 ms: the warning now goes off five minutes before expiry.
        assertEquals(5 * 60 * 1000, alarm("EXPIRED") - alarm("WARN"));
    }

    @Test
    public void everyXMinutesTakesFiveToOneHundredAndTwentyAndASoundIsPreviewed() {
        open();
        // Row 1 opens the "Every x mins" dialog.
        choose(screen, "start_stop_notification", 1);
        AlertDialog every = alert("Every x mins");
        ((EditText) every.findViewById(R.id.et_every_x_mins)).setText("121");
        every.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please type a value between 5-120", ShadowToast.getTextOfLatestToast());
        // After the rejection the dialog is looked up again, and the value is typed into the
        // dialog found then.
        AlertDialog again = alert("Every x mins");
        ((EditText) again.findViewById(R.id.et_every_x_mins)).setText("30");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Every 30 mins", screen.findPreference("start_stop_notification").getSummary());
        // The choice is stored as the int 30.
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(context).getInt("start_stop_every_x_mins_notification", 0));

        // Row 9 is Vibrate; picking it previews the sound by vibrating with the pattern checked
        // below.
        choose(screen, "notification_sounds", 9);
        assertEquals("Vibrate", screen.findPreference("notification_sounds").getSummary());
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[] {100, 200, 200, 200, 200, 200, 200}, shadowOf(vibrator).getPattern());
    }
}
