/*
 * Checks the parking alarms and the notifications they post for a signed-in user. Each test buys
 * parking and finds the matching AlarmManager alarm by the receipt and type extras saved in its
 * PendingIntent. It either fires that alarm or sends the broadcast straight to
 * NotificationReceiver, then reads the notification posted with the receipt as its tag. In these
 * tests expiry, warning and start-stop alerts appear under ids 3, 2 and 1. A tap is imitated by
 * building BaseActivity from the notification's content intent, and closeTapped destroys that
 * activity after each test.
 */
package nz.co.norrivio.paymypark.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.NotificationInterface;
import nz.co.norrivio.paymypark.app.NotificationReceiver;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.currentparking.SignedInTestCase;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Job 77: the expiry, warning and start-stop alarms of the current parking, and the alerts they post. */
public class ParkingAlertsTest extends SignedInTestCase {
    /**
     * Parses the coupon's local date strings in the device's default time zone, so millis() and
     * the alarm times share one zone.
     */
    private static final SimpleDateFormat LOCAL = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
    private AlarmManager alarms;
    private NotificationManager notifications;
    private ActivityController<BaseActivity> tapped;

    @Before
    public void signInSam() {
        signIn();
        alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void closeTapped() {
        if (tapped != null) tapped.pause().stop().destroy();
    }

    /** The scheduled alarm of this kind for the receipt, or null (one with a cancelled intent never goes off). */
    private ScheduledAlarm alarm(String receipt, String type) {
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Skipping cancelled entries lets a test see an alarm as gone once it is cancelled,
            // which the start-stop test relies on after turning alerts off.
            if (shadowOf(a.operation).isCanceled()) continue;
            if (receipt.equals(i.getStringExtra("COUPON_RECEIPT")) && type.equals(i.getStringExtra("NOTIFICATION_TYPE"))) return a;
        }
        return null;
    }

    /** The alarm goes off: AlarmManager sends its broadcast to NotificationReceiver. */
    private void fire(ScheduledAlarm a) throws PendingIntent.CanceledException {
        // Sending the PendingIntent delivers the same broadcast the alarm would, without moving
        // the clock to its trigger time.
        a.operation.send();
    }

    /** The parking as the server lists it (getCoupons, as the current-parking download asks). */
    private Coupon serverCoupon(String receipt) {
        // The stored authentication token makes the coupon request as the signed-in user.
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null);
        for (Coupon c : CommunicationsInterface.getCPInterface(context).getCoupons(token, 0)) {
            if (receipt.equals(c.receipt)) return c;
        }
        // Failing here keeps a missing parking from surfacing later as a null.
        throw new AssertionError("no parking " + receipt);
    }

    private static long millis(String localDate) throws Exception {
        return LOCAL.parse(localDate).getTime();
    }

    private static String title(Notification n) {
        // String.valueOf turns an absent title into the string "null", so assertions still compare
        // strings.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void job77_theMainScreenSchedulesTheAlarmsAndTheExpiryAlertOpensCurrentParking() throws Exception {
        String receipt = buy(1, 60, false, "ABC123", 0);
        // As on a phone where the parking was bought elsewhere: only the main screen's download schedules.
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(a.operation);
        startMain();
        settle(() -> alarm(receipt, "EXPIRED") != null);
        Coupon coupon = CurrentParkingHelper.getCoupon(receipt);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(millis(coupon.getLocalEndDate()));
        // The expected trigger is the local end time passed through the quiet-hours shift. An end
        // at 23:30 would be expected at 8:00 the next day, while an afternoon end stays unchanged.
        assertEquals(NotificationInterface.adjustMidnightNextDay(end).getTimeInMillis(), alarm(receipt, "EXPIRED").getTriggerAtMs());

        fire(alarm(receipt, "EXPIRED"));
        // One settle lets the receiver's work run so the notification is posted.
        settle(() -> true);
        Notification expired = shadowOf(notifications).getNotification(receipt, 3);
        assertEquals("ABC123 parking expired", title(expired));
        assertEquals("PayMyPark: ABC123 expired at " + new SimpleDateFormat("h:mma").format(end.getTime()),
                String.valueOf(expired.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("paymypark_parking", expired.getChannelId());
        assertNull(expired.actions);

        // A content intent may hold a stack of intents; the last one is the activity that opens,
        // so that is the one built here.
        Intent[] tap = shadowOf(expired.contentIntent).getSavedIntents();
        tapped = Robolectric.buildActivity(BaseActivity.class, tap[tap.length - 1]).setup();
        // main is pointed at the tapped activity before row() and the title are checked.
        main = tapped.get();
        assertNotNull(row("ABC123"));
        assertEquals(BaseActivity.CURRENT_PARKING, String.valueOf(main.getTitle()));
    }

    @Test
    public void job77_eachParkingsAlertOpensItsOwnReceipt() {
        // Two parkings are bought so each alert must carry its own receipt.
        String[] receipts = {buy(1, 60, false, "ABC123", 0), buy(12, 60, false, "XYZ789", 0)};
        for (String receipt : receipts) {
            context.sendBroadcast(new Intent(context, NotificationReceiver.class).putExtra("NOTIFICATION_TYPE", "EXPIRED")
                    .putExtra("COUPON_RECEIPT", receipt));
            settle(() -> shadowOf(notifications).getNotification(receipt, 3) != null);
        }
        // Checked only after both alerts are posted, so if a later alert replaced an earlier one's
        // extras it would show up here.
        for (String receipt : receipts) {
            Intent[] tap = shadowOf(shadowOf(notifications).getNotification(receipt, 3).contentIntent).getSavedIntents();
            assertEquals(receipt, tap[tap.length - 1].getStringExtra("COUPON_RECEIPT"));
        }
    }

    @Test
    public void job77_aWarningAfterTheAppWasClosedDownloadsTheParkingFirst() throws Exception {
        startMain();
        String receipt = buy(1, 60, false, "ABC123", 0);
        // Clearing the app statics imitates a restarted process. The receiver has no parking in
        // memory and must download it before it can write the warning.
        resetAppStatics();
        context.sendBroadcast(new Intent(context, NotificationReceiver.class).putExtra("NOTIFICATION_TYPE", "WARN")
                .putExtra("COUPON_RECEIPT", receipt));
        settle(() -> shadowOf(notifications).getNotification(receipt, 2) != null);
        Notification warning = shadowOf(notifications).getNotification(receipt, 2);
        // The expected time is the coupon's local end date formatted as h:mma, and the same text
        // appears in both the title and the body.
        String at = new SimpleDateFormat("h:mma").format(LOCAL.parse(CurrentParkingHelper.getCoupon(receipt).getLocalEndDate()));
        assertEquals("Parking expiring at " + at, title(warning));
        assertEquals("ABC123 (Bay A1) expiring at " + at, String.valueOf(warning.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void job77_aStartStopIsAlertedTwoHoursAfterItsStartUntilTurnedOff() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("start_stop_notification", "2 hour warning").commit();
        startMain();
        String receipt = buy(7, 0, true, "TRD456", 30);
        Coupon coupon = serverCoupon(receipt);
        ScheduledAlarm alert = alarm(receipt, "STARTSTOP");
        // The alarm is due 120 minutes after the chain start. For a chain starting at 09:00 it
        // fires at 11:00.
        assertEquals(millis(coupon.getPurchaseChainStartDate()) + 120 * 60000L, alert.getTriggerAtMs());

        fire(alert);
        settle(() -> shadowOf(notifications).getNotification(receipt, 1) != null);
        Notification running = shadowOf(notifications).getNotification(receipt, 1);
        assertEquals("Start-stop parking in progress", title(running));
        assertEquals("TRD456 (Bay W1) parking in progress", String.valueOf(running.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // Setting the preference to Off and running createNotificationIfNotExist again removes the
        // posted notification and cancels the pending alarm.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("start_stop_notification", "Off").commit();
        NotificationInterface.createNotificationIfNotExist(coupon, context, false);
        assertNull(shadowOf(notifications).getNotification(receipt, 1));
        assertNull(alarm(receipt, "STARTSTOP"));
    }

    @Test
    public void job77_alertsTurnedOffScheduleNoAlarm() {
        // With the expiry alert off and the under-a-day warning set to "false", buying schedules
        // neither alarm.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("parking_expired_notification", false)
                .putString("notification_less_1_day", "false").commit();
        String receipt = buy(1, 60, false, "ABC123", 0);
        assertNull(alarm(receipt, "EXPIRED"));
        assertNull(alarm(receipt, "WARN"));
    }

    @Test
    public void quietHoursMoveAnAlertTo8am() {
        Calendar late = Calendar.getInstance();
        // 23:30 moves to 8:00 the next day, 06:00 moves to 8:00 the same day, and 15:10 is left as
        // it is. The fixed ":0" prefix is enough because the moved minute is always 0.
        late.set(2026, Calendar.MARCH, 3, 23, 30, 0);
        Calendar moved = NotificationInterface.adjustMidnightNextDay(late);
        assertEquals("4 8:00", moved.get(Calendar.DAY_OF_MONTH) + " " + moved.get(Calendar.HOUR_OF_DAY) + ":0" + moved.get(Calendar.MINUTE));
        late.set(2026, Calendar.MARCH, 3, 6, 0, 0);
        moved = NotificationInterface.adjustMidnightNextDay(late);
        assertEquals("3 8:00", moved.get(Calendar.DAY_OF_MONTH) + " " + moved.get(Calendar.HOUR_OF_DAY) + ":0" + moved.get(Calendar.MINUTE));
        late.set(2026, Calendar.MARCH, 3, 15, 10, 0);
        assertEquals(late.getTimeInMillis(), NotificationInterface.adjustMidnightNextDay(late).getTimeInMillis());
    }
}
