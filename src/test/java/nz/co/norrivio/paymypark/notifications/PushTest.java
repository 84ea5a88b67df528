/*
 * Drives the app's Firebase messaging service directly with Robolectric, as a push and a new
 * device token would reach it, and checks what the user and the server end up with. Before each
 * test, WorkManager's process-wide instance is cleared and built again through its initializer
 * provider, and its old records are pruned. Then the service is created and a user signed in. The
 * push helper lays a message out in FCM's bundle format. The tests read the NotificationManager's
 * active notifications, WorkManager's records, the default preferences and the server store's
 * received settings. One test starts the main screen from a notification's tap intent, which
 * closeTapped winds down afterwards.
 */
package nz.co.norrivio.paymypark.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.List;

import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.communications.fcm.FirebaseMessageWorker;
import nz.co.norrivio.paymypark.communications.fcm.PMPFirebaseMessagingService;
import nz.co.norrivio.paymypark.currentparking.SignedInTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 78-79: a push as Firebase hands it to PMPFirebaseMessagingService, a new token, and the push's tap. */
public class PushTest extends SignedInTestCase {
    /**
     * Built anew before each test through the service's create lifecycle, so it is never shared
     * between tests.
     */
    private PMPFirebaseMessagingService service;
    private NotificationManager notifications;
    /**
     * Only the tap test assigns this, so the after-method uses null to mean there is no activity
     * to stop.
     */
    private ActivityController<BaseActivity> tapped;
    /**
     * Numbers the pushes within one test; JUnit makes a new instance per test, so each test's
     * first message id is "0:1".
     */
    private int sent;

    @Before
    public void startPushService() throws Exception {
        // The manifest's WorkManager initializer starts as the system starts providers (once a process).
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Running the provider under the manifest's authority does what the system would do at
        // process start, since that start happens only once per process.
        Robolectric.setupContentProvider(WorkManagerInitializer.class, "nz.co.norrivio.paymypark.workmanager-init");
        // Finished work records are pruned, and get() blocks until that is done, so the worker
        // test's count of exactly one run sees only work from its own test.
        WorkManager.getInstance(context).pruneWork().getResult().get();
        service = Robolectric.buildService(PMPFirebaseMessagingService.class).create().get();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Signing in comes after the service exists; the token test relies on the signed-in state
        // to upload, and the logged-out test removes the token again.
        signIn();
    }

    @After
    public void closeTapped() {
        // Takes the activity started from the tap through pause, stop and destroy, so it does not
        // outlive its test.
        if (tapped != null) tapped.pause().stop().destroy();
    }

    /** A message as FCM delivers it: the notification under gcm.n., the data as plain keys. */
    private RemoteMessage push(String title, String body, String... data) {
        Bundle b = new Bundle();
        b.putString("from", "100000000000");
        // The pre-increment gives each message its own id: "0:1", then "0:2", and so on.
        b.putString("google.message_id", "0:" + ++sent);
        // The gcm.n. keys carry the notification part that RemoteMessage exposes as its
        // notification, separate from the plain data keys.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", title);
        b.putString("gcm.n.body", body);
        b.putString("gcm.n.click_action", "PUSH_ACTION_PARKING");
        // The varargs are read as key, value pairs, so the count must be even; an odd count makes
        // data[i + 1] run past the array's end.
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        return new RemoteMessage(b);
    }

    @Test
    public void job78_aPushShowsOnThePushChannelAndItsDataRunsTheWorker() throws Exception {
        service.onMessageReceived(push("Parking expiring", "ABC123 expires at 5:00pm", "ActionType", "STOP_PARKING", "Receipt", "R1"));
        // Only one push has been received in this test, so index 0 is the notification it
        // produced.
        Notification shown = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("Parking expiring", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ABC123 expires at 5:00pm", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("pmp_push_channel_0", shown.getChannelId());
        // The channel must exist with high importance, not just be named on the notification.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("pmp_push_channel_0").getImportance());

        WorkManager work = WorkManager.getInstance(context);
        // The worker is looked up by its tag, which is its class name; the wait ends once exactly
        // one run with that tag has succeeded.
        settle(() -> {
            try {
                List<WorkInfo> runs = work.getWorkInfosByTag(FirebaseMessageWorker.class.getName()).get();
                return runs.size() == 1 && runs.get(0).getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                // The future's checked exceptions cannot leave the lambda, so they are rethrown
                // unchecked and fail the test.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void job78_aNewTokenUploadsTheNotificationSettings() {
        // Every notification setting is written before the token arrives, because the upload is
        // built from these stored values.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("notification_sounds", "Bell")
                .putString("start_stop_notification", "Every x mins").putInt("start_stop_every_x_mins_notification", 15)
                .putString("notification_less_1_day", "5").putBoolean("parking_expired_notification", false).commit();
        service.onNewToken("device-token-2");
        settle(() -> !server.store().pushSettingsReceived().isEmpty());
        JsonObject sent = server.store().pushSettingsReceived().get(0);
        assertEquals("device-token-2", sent.get("deviceToken").getAsString());
        // The stored sound name "Bell" is sent as the file name "sound4.mp3".
        assertEquals("sound4.mp3", sent.get("sound").getAsString());
        assertEquals(15, sent.get("startStopWarningMinutes").getAsInt());
        // "5" is stored as a string but uploaded as the integer 5.
        assertEquals(5, sent.get("parkingExpiryMinutes").getAsInt());
        assertEquals(false, sent.get("parkingExpiryStatus").getAsBoolean());
        assertEquals("pmp_push_channel_0", sent.get("androidChannelId").getAsString());
    }

    @Test
    public void job78_aTokenWhileLoggedOutIsKeptAndNotSent() {
        // Removing the authentication token is how the test makes the user logged out.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("authentication_token").commit();
        service.onNewToken("device-token-3");
        settle(() -> true);
        // The token is still kept in preferences, under fcm_device_token, so it can be used later
        // even though nothing was uploaded.
        assertEquals("device-token-3", PreferenceManager.getDefaultSharedPreferences(context).getString("fcm_device_token", null));
        assertTrue(server.store().pushSettingsReceived().isEmpty());
    }

    @Test
    public void job79_aSecondPushOpensWithItsOwnData() {
        service.onMessageReceived(push("Buy again", "Park again in Kapiti Coast", "ActionType", "BUY_AGAIN", "RegionId", "14"));
        service.onMessageReceived(push("Buy again", "Park again in Harbour City", "ActionType", "BUY_AGAIN", "RegionId", "12"));
        // After two pushes with the same action, the first active notification must be showing the
        // second push's text.
        Notification shown = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("Park again in Harbour City", shown.extras.getString(Notification.EXTRA_TEXT));
        // The last of the saved intents is the one the tap finally opens, so it must carry
        // RegionId 12 and not the first push's 14.
        Intent[] tap = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals("12", tap[tap.length - 1].getStringExtra("RegionId"));
    }

    @Test
    public void job79_tappingAStopParkingPushOpensCurrentParking() {
        // Real parking is bought first, so the receipt in the push names parking that Current
        // parking can show.
        String receipt = buy(7, 0, true, "TRD456", 130);
        service.onMessageReceived(push("Start-stop parking", "TRD456 has parked for 2 hours", "ActionType", "STOP_PARKING",
                "Receipt", receipt, "RegionId", "12"));
        Notification shown = notifications.getActiveNotifications()[0].getNotification();
        Intent[] tap = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(receipt, tap[tap.length - 1].getStringExtra("Receipt"));

        // Builds the main screen from the tap's intent, as the system would, and keeps the
        // controller so the after-method can destroy it.
        tapped = Robolectric.buildActivity(BaseActivity.class, tap[tap.length - 1]).setup();
        // Assigning main makes row() and the title check look at this newly opened screen.
        main = tapped.get();
        assertNotNull(row("TRD456"));
        assertEquals(BaseActivity.CURRENT_PARKING, String.valueOf(main.getTitle()));
    }
}
