/*
 * Builds broadcast PendingIntents for a coupon's repeating start/stop reminder, turns a chosen
 * tone name into a raw-resource URI, and keeps a per-coupon mute map in PMPCache under
 * "COUPON_NOTIFICATION". The repeat alarm uses request code coupon id + 4000 and its cancel alarm
 * id + 4010, both aimed at NotificationReceiver. Creation, lookup and cancellation must therefore
 * rebuild the same action and code. Changing a mute flag reruns
 * NotificationInterface.createNotificationIfNotExist for that coupon. Tones are played directly on
 * Android O and later, and attached to the builder before that.
 */
package nz.co.norrivio.paymypark.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.utils.PMPCache;

public class NotificationHelper {

    /**
     * Fixed ids not derived from a coupon; clearDeliveredNotification removes such a notification
     * by id alone when given an empty receipt.
     */
    public static final int NOTIFICATION_ID_PAYMENT_NOT_FINISHED = 80008001;
    public static final int NOTIFICATION_ID_NOT_LOGGED_IN = 80008002;

    /**
     * Alarm that ends the repeating reminder. Request code id + 4010 and its own action keep it
     * apart from the repeat alarm, and the receipt extra tells the receiver which coupon to stop.
     */
    public static PendingIntent getRepeatCancelPendingIntent(Coupon coupon, Context appContext) {
        Intent broadcastIntentCancel = new Intent(appContext, NotificationReceiver.class);
        broadcastIntentCancel.setAction("STARTSTOP_REPEAT_CANCEL");
        broadcastIntentCancel.putExtra("NOTIFICATION_TYPE", "STARTSTOP_REPEAT_CANCEL");
        broadcastIntentCancel.putExtra("COUPON_RECEIPT", coupon.receipt);
        return PendingIntent.getBroadcast(appContext, coupon.id + 4010, broadcastIntentCancel, 0);
    }

    /**
     * Shared by creation and lookup. PendingIntent matching compares action and target class but
     * not extras, so both must build this same intent for the request code to find the alarm.
     */
    private static Intent getRepeatIntent(Coupon coupon, Context appContext) {
        Intent broadcastIntent = new Intent(appContext, NotificationReceiver.class);
        broadcastIntent.setAction("STARTSTOP_REPEAT");
        broadcastIntent.putExtra("NOTIFICATION_TYPE", "STARTSTOP");
        broadcastIntent.putExtra("COUPON_RECEIPT", coupon.receipt);
        broadcastIntent.putExtra("PLAY_SOUND", true);
        return broadcastIntent;
    }

    /**
     * FLAG_UPDATE_CURRENT reuses an existing PendingIntent for id + 4000 and replaces its extras,
     * so scheduling again overwrites the repeat alarm rather than adding one.
     */
    public static PendingIntent getRepeatPendingIntent(Coupon coupon, Context appContext) {
        Intent broadcastIntent = getRepeatIntent(coupon, appContext);
        return PendingIntent.getBroadcast(appContext, coupon.id + 4000, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static boolean isStartStopRepeatExisted(Context appContext, Coupon coupon) {
        Intent broadcastIntent = getRepeatIntent(coupon, appContext);
        // FLAG_NO_CREATE returns null instead of registering a new PendingIntent, so this only
        // reports whether a repeat was set up and not yet cancelled.
        return PendingIntent.getBroadcast(appContext, coupon.id + 4000, broadcastIntent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    public static void cancelStartStopRepeatAlarm(Context appContext, Coupon coupon) {
        if (appContext == null || coupon == null) {
            return;
        }
        // Checking first avoids creating a PendingIntent just to cancel it. Cancelling the
        // PendingIntent as well as the alarm makes later existence checks return false.
        if (isStartStopRepeatExisted(appContext, coupon)) {
            AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            PendingIntent repeatPendingIntent = getRepeatPendingIntent(coupon, appContext);
            repeatPendingIntent.cancel();
            am.cancel(repeatPendingIntent);
        }
    }

    /**
     * Plays at once, apart from any notification; the coupon is passed as null, so the mute map is
     * not consulted. Any exception, including a null Ringtone, is printed and swallowed.
     */
    public static void playNotificationSound(Context context, String identity) {
        try {
            Uri alarmSound = getPrefSoundResourceId(context, null, identity);
            Ringtone r = RingtoneManager.getRingtone(context, alarmSound);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setNotificationSound(Context context, NotificationCompat.Builder mBuilder) {
        setNotificationSound(context, mBuilder, null);
    }

    public static void setNotificationSound(Context context, NotificationCompat.Builder mBuilder, String identity) {
        try {
            Uri alarmSound = getPrefSoundResourceId(context, null, identity);
            // From Android O the channel decides a notification's sound and the builder sound is
            // not applied, so the tone is played directly; older versions let the notification
            // play it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Ringtone r = RingtoneManager.getRingtone(context, alarmSound);
                r.play();
            } else {
                mBuilder.setSound(alarmSound);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False for null arguments, a missing map or a coupon with no entry. Values are stored from a
     * primitive boolean, so the lookup never unboxes null.
     */
    public static boolean getNotificationMuted(Context applicationContext, Coupon coupon) {
        if (coupon == null || applicationContext == null) {
            return false;
        }
        HashMap<Integer, Boolean> couponNotificationMuted = (HashMap<Integer, Boolean>) PMPCache.get(applicationContext).cacheForKey("COUPON_NOTIFICATION", new TypeToken<HashMap<Integer, Boolean>>() {
        }.getType());
        if (couponNotificationMuted == null) {
            return false;
        }
        return couponNotificationMuted.containsKey(coupon.id) && couponNotificationMuted.get(coupon.id);
    }

    public static void setNotificationMuted(Context context, Coupon coupon, boolean muted) {
        if (coupon == null || context == null) {
            return;
        }
        // Read-modify-write of the one map shared by all coupons, so other coupons' entries are
        // kept.
        HashMap<Integer, Boolean> couponNotificationMuted = (HashMap<Integer, Boolean>) PMPCache.get(context).cacheForKey("COUPON_NOTIFICATION", new TypeToken<HashMap<Integer, Boolean>>() {
        }.getType());
        if (couponNotificationMuted == null) {
            couponNotificationMuted = new HashMap<>();
        }
        couponNotificationMuted.put(coupon.id, muted);
        PMPCache.get(context).setCacheForKey("COUPON_NOTIFICATION", couponNotificationMuted);
        // Reschedules this coupon's alarms once the flag is saved, with the start/stop sound off.
        NotificationInterface.createNotificationIfNotExist(coupon, context, false);
    }

    public static void clearNotificationMuted(Context applicationContext, int couponId) {
        if (applicationContext == null) {
            return;
        }
        HashMap<Integer, Boolean> couponNotificationMuted = (HashMap<Integer, Boolean>) PMPCache.get(applicationContext).cacheForKey("COUPON_NOTIFICATION", new TypeToken<HashMap<Integer, Boolean>>() {
        }.getType());
        if (couponNotificationMuted == null) {
            return;
        }
        if (!couponNotificationMuted.containsKey(couponId)) {
            return;
        }
        couponNotificationMuted.remove(couponId);
        PMPCache.get(applicationContext).setCacheForKey("COUPON_NOTIFICATION", couponNotificationMuted);
    }

    public static void clearDeliveredNotification(Context applicationContext, String receipt, int notificationId) {
        if (applicationContext == null) {
            return;
        }
        NotificationManager notificationManager = ((NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE));
        // A notification posted with the receipt as tag can only be removed with that tag; an
        // empty or null receipt falls back to cancelling by id.
        if (TextUtils.isEmpty(receipt)) {
            notificationManager.cancel(notificationId);
        } else {
            notificationManager.cancel(receipt, notificationId);
        }
    }

    /**
     * A muted coupon gets the silent resource at once. Example: "Bell" selects R.raw.sound4. An
     * empty identity reads the "notification_sounds" preference, whose default "Car Horn" matches
     * no branch and ends at R.raw.carhorn.
     */
    public static Uri getPrefSoundResourceId(Context context, Coupon coupon, String identity) {
        int resource = R.raw.silent;
        if (coupon != null && getNotificationMuted(context, coupon)) {
            return Uri.parse(new StringBuilder().append("android.resource://").append(context.getPackageName()).append("/").append(R.raw.silent).toString());
        }
        if (identity == null || identity.length() == 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            identity = sp.getString("notification_sounds", "Car Horn");
        }
        if (identity.equals("Ping")) {
            resource = R.raw.sound1;
        } else if (identity.equals("Fall & Rise")) {
            resource = R.raw.sound2;
        } else if (identity.equals("Whistle")) {
            resource = R.raw.sound3;
        } else if (identity.equals("Bell")) {
            resource = R.raw.sound4;
        } else if (identity.equals("High Beep")) {
            resource = R.raw.sound5;
        } else if (identity.equals("Low Bell")) {
            resource = R.raw.sound6;
        } else if (identity.equals("Boop")) {
            resource = R.raw.sound7;
        } else if (identity.equals("Harp")) {
            resource = R.raw.sound8;
        } else if (identity.equals("None")) {
            // keeps the silent sound
        } else if (identity.equals("Vibrate")) {
            // Vibrates here as a side effect; the returned URI stays silent.
            playCustomVibrateEffect(context);
        } else {
            // Any unrecognised name, including the default "Car Horn", gets the car horn.
            resource = R.raw.carhorn;
        }
        Uri alarmSound = Uri.parse(new StringBuilder().append("android.resource://").append(context.getPackageName()).append("/").append(resource).toString());
        return alarmSound;
    }

    public static void playCustomVibrateEffect(Context applicationContext) {
        if (applicationContext == null) {
            return;
        }
        Vibrator vibe = (Vibrator) applicationContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibe == null || !vibe.hasVibrator()) {
            return;
        }
        // wait 0.1 second, then alternate 0.2 second on and 0.2 second off
        long[] mVibratePattern = new long[]{100, 200, 200, 200, 200, 200, 200};
        // A repeat index of -1 plays the 1.3-second pattern once; VibrationEffect is used from O
        // and the array overload before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibe.vibrate(VibrationEffect.createWaveform(mVibratePattern, -1));
        } else {
            vibe.vibrate(mVibratePattern, -1);
        }
    }
}
