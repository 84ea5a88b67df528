/*
 * Handles scheduled parking alarms: each broadcast carries a coupon receipt and a
 * NOTIFICATION_TYPE, and the receiver posts, replaces or cancels that coupon's notification. The
 * coupon is looked up in CurrentParkingHelper; if it is not there, the app data is downloaded
 * under a wake lock and goAsync(), and the lookup is retried. loadCouponNotification then
 * dispatches by type to the expired, warning and start-stop methods, each with an Oreo-and-later
 * channel path and an older NotificationCompat path. Every notification for a coupon uses its
 * receipt as the tag, with id 1 for start-stop, 2 for the warning and 3 for the expiry, so each
 * later stage cancels the earlier ones.
 */
package nz.co.norrivio.paymypark.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.utils.AreaHelper;
import nz.co.norrivio.paymypark.utils.BayHelper;
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Shared formatters: sdf parses the coupon's local end date string, nice turns it into a clock
     * time such as 15:05:00 → 3:05PM, and nicem into a day number with a short month name for
     * coupons that run over days.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
    private static SimpleDateFormat nice = new SimpleDateFormat("h:mma");
    private static SimpleDateFormat nicem = new SimpleDateFormat("d MMM");
    /**
     * Set by onReceive from the channel importance on Oreo and later, and read by the show methods
     * to decide whether to play the sound by hand; below Oreo it is never assigned and stays
     * false.
     */
    private boolean importanceIsDefault;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Key for the coupon lookup; the same receipt later tags every notification posted for
        // this coupon.
        final String receiptId = intent.getStringExtra("COUPON_RECEIPT");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = notificationManager.getNotificationChannel(context.getResources().getString(R.string.notification_channel_id)).getImportance();
            // Low and min importance channels make no sound, so the sound is played manually
            importanceIsDefault = importance == NotificationManager.IMPORTANCE_LOW || importance == NotificationManager.IMPORTANCE_MIN;
        }

        // The coupon may not be cached yet, for example after the process was killed, so the app
        // data, with the user's parking, is downloaded first and the lookup is retried.
        final Coupon coupon = CurrentParkingHelper.getCoupon(receiptId);
        if(coupon == null) {
            // The 30-second timed wake lock keeps the CPU running for the download; each callback
            // releases it if it is still held, and otherwise it lapses by itself.
            final PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PayMyPark::NotificationNetworkWakeLock");
            wakeLock.acquire(TimeUnit.SECONDS.toMillis(30));
            // Keeps the broadcast, and with it the process, alive until a callback has run.
            final PendingResult pendingResult = goAsync();

            // new Handler() binds to the looper of the thread running onReceive. All four
            // callbacks end by calling pendingResult.finish(), which the goAsync() broadcast needs
            // before it counts as done.
            CommunicationsInterface.downloadAppData(context, false, true, false, new CommunicationsInterface.AppDataDownloadCallback() {

                @Override
                public void onAppDataDownloadSuccess() {
                    // Second lookup after the download has refreshed the cached parking; if the
                    // coupon is still unknown, nothing is posted for this alarm.
                    Coupon coupon = CurrentParkingHelper.getCoupon(receiptId);
                    if(coupon != null) {
                        loadCouponNotification(context, intent, coupon);
                    }
                    if(wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    pendingResult.finish();
                }

                @Override
                public void onAppDataDownloadFailed(String message, boolean maxLimit) {
                    // loadDataFailedNotification has an empty body, so a failed download drops
                    // this alarm silently.
                    loadDataFailedNotification(message);
                    if(wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    pendingResult.finish();
                }

                @Override
                public void onAppBelowMinVersion(String minVersion, String newestVersion) {
                    // Guarded like the releases above, as releasing an expired timed lock throws.
                    if(wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    pendingResult.finish();
                }

                @Override
                public void onAppMaintenanceMode(String message) {
                    if(wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    pendingResult.finish();
                }
            }, new Handler(), false, false);
        } else {
            // The cached coupon is dispatched straight away, with no wake lock or goAsync needed.
            loadCouponNotification(context, intent, coupon);
        }
    }

    /**
     * Removes only the start-stop notification (id 1) for the coupon; a null coupon is ignored.
     */
    private void cancelStartStopNotification(Context context, Coupon coupon) {
        if(coupon == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(coupon.receipt, 1);
    }

    /**
     * Same cancel as above, then hands the coupon to NotificationHelper.cancelStartStopRepeatAlarm
     * to stop its repeating alarm.
     */
    private void cancelStartStopRepeatNotification(Context context, Coupon coupon) {
        if(coupon == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(coupon.receipt, 1);

        NotificationHelper.cancelStartStopRepeatAlarm(context, coupon);
    }

    /**
     * Builds the label from licPlate, and the bay wins over the area; with both numbers 0 it is
     * just the plate. With plate ABC123: bay 42 with no description gives "ABC123 (Bay 42)"; area
     * 7 named "Central" gives "ABC123 (Central)"; a name of three characters or fewer, say "CBD",
     * gives "ABC123 (Area CBD)"; no name gives "ABC123 (Area 7)".
     */
    private String getBayAreaText(Context context, Coupon coupon) {
        String text = coupon.licPlate;
        if(coupon.bayNumber != 0) {
            String bayName = BayHelper.getDesc(coupon.bayNumber);
            text = coupon.licPlate + " (Bay " + (bayName == null ? coupon.bayNumber : bayName) + ")";
        } else if(coupon.areaNumber != 0) {
            String areaName = null;
            if(AreaHelper.getAreaSummary(context, coupon.areaNumber) != null) {
                areaName = AreaHelper.getAreaSummary(context, coupon.areaNumber).name;
            }
            if(areaName != null && areaName.length() > 3) {
                text = coupon.licPlate + " (" + areaName + ")";
            } else {
                text = coupon.licPlate + " (Area " + (areaName == null ? coupon.areaNumber : areaName)+ ")";
            }
        }
        return text;
    }

    /**
     * Builds a back stack ending in BaseActivity. With buyAgain it only sets the BUY_AGAIN extra
     * and ignores coupon, which may then be null; otherwise a VIEW intent carries the receipt to
     * open that coupon.
     */
    private TaskStackBuilder getNotificationStackBuilder(Context context, boolean buyAgain, Coupon coupon) {
        Intent notificationIntent = new Intent(context, BaseActivity.class);

        if(buyAgain) {
            notificationIntent.putExtra("BUY_AGAIN", true);
        } else {
            notificationIntent.setAction(Intent.ACTION_VIEW);
            notificationIntent.putExtra("COUPON_RECEIPT", coupon.receipt);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(BaseActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        return stackBuilder;
    }

    /**
     * Pre-Oreo warning builder: with no channel to carry it, the sound comes from
     * NotificationHelper's preference on each notification. High priority and the Buy again action
     * are added only for coupons that are neither hourly nor manual timers.
     */
    private NotificationCompat.Builder getWarningBuilderBelowOreo(Context context, Coupon coupon, PendingIntent parkerIntent) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setContentTitle(getWarningContentTitle(coupon));
        notificationBuilder.setContentText(getWarningText(context, coupon));

        notificationBuilder.setSmallIcon(R.drawable.icon_notification_car);
        notificationBuilder.setColor(context.getResources().getColor(R.color.iconic_orange));
        notificationBuilder.setSound(NotificationHelper.getPrefSoundResourceId(context, coupon, null));
        notificationBuilder.setAutoCancel(true);

        if(!coupon.isHourlyRate() && !coupon.isManualTimer) {
            // Buy again is no VIEW intent, so this PendingIntent stays apart from the coupons'
            // content intents and their extras don't overwrite each other.
            notificationBuilder.addAction(R.drawable.ic_sidebar_parking, "Buy again", getNotificationStackBuilder(context, true, null).getPendingIntent(1, 0));
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }

        notificationBuilder.setContentIntent(parkerIntent);

        return notificationBuilder;
    }

    /**
     * Channel-based warning builder that returns null below Oreo, so callers must check the SDK
     * first, as showWarningNotification does. The channel supplies sound and importance, so
     * neither is set here.
     */
    private Notification.Builder getWarningBuilderEqualOrAboveOreo(Context context, Coupon coupon, PendingIntent parkerIntent) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder notificationBuilder = new Notification.Builder(context, context.getResources().getString(R.string.notification_channel_id));

            notificationBuilder.setContentTitle(getWarningContentTitle(coupon));
            notificationBuilder.setContentText(getWarningText(context, coupon));

            notificationBuilder.setSmallIcon(R.drawable.icon_notification_car);
            notificationBuilder.setColor(context.getResources().getColor(R.color.iconic_orange));
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setChannelId(context.getString(R.string.notification_channel_id));

            if(!coupon.isHourlyRate() && !coupon.isManualTimer) {
                notificationBuilder.addAction(R.drawable.ic_sidebar_parking, "Buy again", getNotificationStackBuilder(context, true, null).getPendingIntent(1, 0));
            }

            notificationBuilder.setContentIntent(parkerIntent);

            return notificationBuilder;
        } else {
            return null;
        }
    }

    /**
     * Manual timers and hourly coupons show the end time; other coupons show the end day. An end
     * date that fails to parse leaves the title null.
     */
    private String getWarningContentTitle(Coupon coupon) {
        String contentTitle = null;

        try {
            if(coupon.isManualTimer) {
                contentTitle = "Parking timer expiring at " + nice.format(sdf.parse(coupon.getLocalEndDate()));
            } else if(coupon.isHourlyRate()) {
                contentTitle = "Parking expiring at " + nice.format(sdf.parse(coupon.getLocalEndDate()));
            } else {
                contentTitle = "Coupon expiring on " + nicem.format(sdf.parse(coupon.getLocalEndDate()));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return contentTitle;
    }

    /**
     * Starts from the bay/area label and appends the expiry. The ParseException is thrown before
     * += assigns, so on failure the bare label is returned.
     */
    private String getWarningText(Context context, Coupon coupon) {
        String text = null;
        try {
            text = getBayAreaText(context, coupon);

            if(coupon.isHourlyRate()) {
                text += " expiring at " +  nice.format(sdf.parse(coupon.getLocalEndDate()));
            } else {
                // getTimeLeft is used as milliseconds. One minute is added and hours are truncated
                // before dividing by 24: 47h59m30s = 172770000 ms becomes 172830000, which is 48
                // hours and so 2 days; without the minute it would be 47 hours and 1 day. Under 24
                // hours gives 0, so the end time is shown instead, and exactly 1 gives "1 day".
                Date dateLeft = new Date(coupon.getTimeLeft());
                int daysLeft = (int)((dateLeft.getTime() + 60 * 1000) / 1000 / 60 / 60) / 24; // Give 1 minute buffer time
                String remainingTime = daysLeft + (daysLeft > 1 ? " days" : " day");
                text += daysLeft > 0 ? " expiring in " + remainingTime : " expiring at " +  nice.format(sdf.parse(coupon.getLocalEndDate()));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return text;
    }

    private void loadCouponNotification(Context context, Intent intent, Coupon coupon) {
        // The receipt's hash is the request code, so each coupon gets its own content
        // PendingIntent; with flags 0, an existing matching one is returned unchanged.
        PendingIntent parkerIntent = getNotificationStackBuilder(context, false, coupon).getPendingIntent(coupon.receipt.hashCode(), 0);

        String notificationType = intent.getStringExtra("NOTIFICATION_TYPE");
        // Types other than these five match no case and post nothing.
        switch(notificationType) {
            case "EXPIRED":
                showExpiredNotification(context, coupon, parkerIntent);
                break;
            case "WARN":
                showWarningNotification(context, coupon, parkerIntent);
                break;
            case "STARTSTOP":
                showStartStopNotification(context, coupon, parkerIntent, intent);
                break;
            case "STARTSTOPCANCEL":
                cancelStartStopNotification(context, coupon);
                break;
            case "STARTSTOP_REPEAT_CANCEL":
                cancelStartStopRepeatNotification(context, coupon);
                break;
        }
    }

    private void loadDataFailedNotification(String errorMessage) {
        // No notification is shown when the app data download fails
    }

    /**
     * The expiry replaces the start-stop (1) and warning (2) notifications with id 3. The Oreo
     * branch leaves the sound to the channel and plays it by hand only for low or min importance.
     * The older branch sets the sound on the builder and, for coupons that can be bought again,
     * high priority.
     */
    private void showExpiredNotification(Context context, Coupon coupon, PendingIntent parkerIntent) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder notificationBuilder = new Notification.Builder(context, context.getResources().getString(R.string.notification_channel_id));

            notificationBuilder.setContentTitle(coupon.licPlate + " parking expired");
            try {
                notificationBuilder.setContentText("PayMyPark: " + coupon.licPlate + " expired at " + nice.format(sdf.parse(coupon.getLocalEndDate())));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            notificationBuilder.setContentIntent(parkerIntent);
            notificationBuilder.setSmallIcon(R.drawable.icon_notification_car);
            if(!coupon.isHourlyRate() && !coupon.isManualTimer) {
                notificationBuilder.addAction(R.drawable.ic_sidebar_parking, "Buy again", getNotificationStackBuilder(context, true, null).getPendingIntent(1, 0));
            }
            notificationBuilder.setColor(context.getResources().getColor(R.color.iconic_red));
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setChannelId(context.getString(R.string.notification_channel_id));

            if(importanceIsDefault) {
                triggerOreoNotificationSound(context, coupon);
            }

            Notification notification = notificationBuilder.build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(coupon.receipt, 1);
            notificationManager.cancel(coupon.receipt, 2);
            notificationManager.notify(coupon.receipt, 3, notification);
        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

            notificationBuilder.setContentTitle(coupon.licPlate + " parking expired");
            try {
                notificationBuilder.setContentText("PayMyPark: " + coupon.licPlate + " expired at " + nice.format(sdf.parse(coupon.getLocalEndDate())));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            notificationBuilder.setContentIntent(parkerIntent);
            notificationBuilder.setSmallIcon(R.drawable.icon_notification_car);
            if(!coupon.isHourlyRate() && !coupon.isManualTimer) {
                notificationBuilder.addAction(R.drawable.ic_sidebar_parking, "Buy again", getNotificationStackBuilder(context, true, null).getPendingIntent(1, 0));
                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            }
            notificationBuilder.setColor(context.getResources().getColor(R.color.iconic_red));
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(NotificationHelper.getPrefSoundResourceId(context, coupon, null));

            Notification notification = notificationBuilder.build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(coupon.receipt, 1);
            notificationManager.cancel(coupon.receipt, 2);
            notificationManager.notify(coupon.receipt, 3, notification);
        }
    }

    /**
     * Posts or refreshes id 1 only while the coupon is not EXPIRED, and cancels nothing, so
     * repeated broadcasts update the same entry.
     */
    private void showStartStopNotification(Context context, Coupon coupon, PendingIntent parkerIntent, Intent intent) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(coupon.getState() != Coupon.State.EXPIRED) {
                Notification.Builder notificationBuilder = new Notification.Builder(context, context.getResources().getString(R.string.notification_channel_id));

                notificationBuilder.setContentTitle("Start-stop parking in progress");
                notificationBuilder.setContentText(getBayAreaText(context, coupon) + " parking in progress");

                notificationBuilder.setSmallIcon(R.drawable.icon_notification_car);
                notificationBuilder.setColor(context.getResources().getColor(R.color.iconic_green));

                notificationBuilder.setContentIntent(parkerIntent);
                notificationBuilder.setChannelId(context.getString(R.string.notification_channel_id));

                Notification notification = notificationBuilder.build();
                // With the "Ongoing" preference, the flags are replaced outright, discarding
                // whatever the builder set, so the entry is pinned as ongoing and survives
                // clear-all.
                if(PreferenceManager.getDefaultSharedPreferences(context).getString("start_stop_notification", "").equals("Ongoing")) {
                    notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
                }

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Sound plays only when the broadcast sets PLAY_SOUND (default false), and here
                // only by hand for low or min channel importance.
                if(importanceIsDefault && intent.getBooleanExtra("PLAY_SOUND", false)) {
                    triggerOreoNotificationSound(context, coupon);
                }

                notificationManager.notify(coupon.receipt, 1, notification);
            }
        } else {
            if(coupon.getState() != Coupon.State.EXPIRED) {
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

                notificationBuilder.setContentTitle("Start-stop parking in progress");
                notificationBuilder.setContentText(getBayAreaText(context, coupon) + " parking in progress");

                notificationBuilder.setSmallIcon(R.drawable.icon_notification_car);
                notificationBuilder.setColor(context.getResources().getColor(R.color.iconic_green));

                notificationBuilder.setContentIntent(parkerIntent);

                if(intent.getBooleanExtra("PLAY_SOUND", false)) {
                    notificationBuilder.setSound(NotificationHelper.getPrefSoundResourceId(context, coupon, null));
                }

                if(PreferenceManager.getDefaultSharedPreferences(context).getString("start_stop_notification", "").equals("Ongoing")) {
                    // Pre-Oreo, an ongoing entry also gets low priority.
                    notificationBuilder.setPriority(Notification.PRIORITY_LOW);
                }

                Notification notification = notificationBuilder.build();
                if(PreferenceManager.getDefaultSharedPreferences(context).getString("start_stop_notification", "").equals("Ongoing")) {
                    notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
                }

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(coupon.receipt, 1, notification);
            }
        }
    }

    /**
     * The warning replaces the start-stop entry (1) with id 2 under the same receipt tag;
     * showExpiredNotification later cancels it.
     */
    private void showWarningNotification(Context context, Coupon coupon, PendingIntent notificationIntent) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = getWarningBuilderEqualOrAboveOreo(context, coupon, notificationIntent).build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(coupon.receipt, 1);
            if(importanceIsDefault) {
                triggerOreoNotificationSound(context, coupon);
            }
            notificationManager.notify(coupon.receipt, 2, notification);
        } else {
            Notification notification = getWarningBuilderBelowOreo(context, coupon, notificationIntent).build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(coupon.receipt, 1);
            notificationManager.notify(coupon.receipt, 2, notification);
        }
    }

    /**
     * Plays the preferred sound as a Ringtone. Any failure, such as getRingtone returning null, is
     * printed and swallowed, so the caller still posts its notification.
     */
    private void triggerOreoNotificationSound(Context context, Coupon coupon) {
        try {
            Uri notification = NotificationHelper.getPrefSoundResourceId(context, coupon, null);
            Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
            ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
