/*
 * Turns each coupon's end time and the user's preferences into AlarmManager broadcasts to
 * NotificationReceiver. These are an expiry alarm, a warning alarm offset before expiry, and, for
 * on-demand hourly coupons, a start/stop reminder that is one-shot, ongoing or repeating.
 * createNotificationIfNotExist is the entry point, called from initialiseNotifications and from
 * NotificationHelper when a mute flag changes. It both sets and cancels alarms, so it can be run
 * repeatedly for the same coupon. Times are parsed from the "HH:mm:ss dd-MM-yyyy" strings on the
 * coupon, and expiry and warning times are moved out of the 22:00 to 08:00 quiet window.
 */
package nz.co.norrivio.paymypark.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.models.CouponType;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.ParkingHelper;

public class NotificationInterface {
    /**
     * Quiet-window bounds as local hours of the day; times after 22:00 or before 08:00 are moved
     * to 08:00.
     */
    private static final int MIDNIGHT_START_HOUR = 22;
    private static final int MIDNIGHT_END_HOUR = 8;
    private static final String TAG = "NotificationInterface";


    /**
     * couponList must not be null; coupons without a local end date are skipped inside the call.
     */
    public static void initialiseNotifications(List<Coupon> couponList, Context context, boolean playSound) {
        for (Coupon coupon : couponList) {
            createNotificationIfNotExist(coupon, context, playSound);
        }
    }

    /**
     * Used for the expiry alarm. A time after 22:00 moves to 08:00 and then one day on; a time
     * before 08:00 moves to 08:00 that day. Example: 23:30 Monday becomes 08:00 Tuesday, 06:15
     * Tuesday becomes 08:00 Tuesday, and 15:00 is unchanged.
     */
    public static Calendar adjustMidnightNextDay(Calendar c) {
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(c.getTime());
        Calendar adjustedCalendar = adjustMidnightTime(c);
        Calendar todayLastTimeCalendar = getCalendar(nowCalendar, MIDNIGHT_START_HOUR);
        if (nowCalendar.after(todayLastTimeCalendar)) {
            adjustedCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return adjustedCalendar;
    }

    /**
     * Clamps within the same calendar day only, so a late-evening time lands on 08:00 that
     * morning. The warning path checks afterwards that the result is still in the future.
     */
    private static Calendar adjustMidnightTime(Calendar c) {
        Calendar lastOfTheDay = getCalendar(c, MIDNIGHT_START_HOUR);
        Calendar firstOfTheDay = getCalendar(c, MIDNIGHT_END_HOUR);
        // When no clamp applies, the caller's own Calendar is returned, not a copy.
        Calendar utcCalendar = c;
        if (c.after(lastOfTheDay)) {
            utcCalendar = getCalendar(c, MIDNIGHT_END_HOUR);
        } else if (c.before(firstOfTheDay)) {
            utcCalendar = getCalendar(c, MIDNIGHT_END_HOUR);
        }
        return utcCalendar;
    }

    /**
     * Copies c before setting hour, minute and second so the caller's Calendar is left unchanged;
     * milliseconds are carried over from c.
     */
    private static Calendar getCalendar(Calendar c, int HOUR_OF_THE_DAY) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(c.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, HOUR_OF_THE_DAY);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    /**
     * One flag suppresses both the expiry and the warning alarm.
     */
    private static boolean getCancelWarningExpiryFlag(SharedPreferences sp, Coupon coupon) {
        // user choice with that preference
        boolean reminderUnlessCouponExpireAtEndOfDay = sp.getBoolean("end_of_day_notification", false);
        // current coupon is end of the day valid
        boolean isCurrentCouponValidUntilEndOfTheDay = coupon.status.PeriodStatus == Constants.PeriodStatus.RESULT_EOD.ordinal();
        // cancel if the user has not chosen that preference and the coupon status is EOD (valid until the end of the day)
        return !reminderUnlessCouponExpireAtEndOfDay && isCurrentCouponValidUntilEndOfTheDay;
    }

    /**
     * Schedules the expiry, warning and start/stop alarms for one coupon, cancelling any that no
     * longer apply. Request codes are id, id + 1000, id + 2000 and id + 3000, so each alarm type
     * can be cancelled on its own; each type also has its own action, so two coupons whose ids
     * differ by 1000 never share an alarm. A coupon without a local end date is skipped.
     */
    public static void createNotificationIfNotExist(Coupon coupon, Context appContext, boolean playSound) {
        if (coupon.getLocalEndDate() == null) {
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intent intentWarn = new Intent(appContext, NotificationReceiver.class);
        Intent intentExpiry = new Intent(appContext, NotificationReceiver.class);
        Intent intentStartStop = new Intent(appContext, NotificationReceiver.class);
        intentWarn.setAction("NOTIFICATION_WARN");
        intentWarn.putExtra("NOTIFICATION_TYPE", "WARN");
        intentWarn.putExtra("COUPON_RECEIPT", coupon.receipt);
        intentExpiry.setAction("NOTIFICATION_EXPIRED");
        intentExpiry.putExtra("NOTIFICATION_TYPE", "EXPIRED");
        intentExpiry.putExtra("COUPON_RECEIPT", coupon.receipt);
        intentStartStop.setAction("NOTIFICATION_STARTSTOP");
        intentStartStop.putExtra("NOTIFICATION_TYPE", "STARTSTOP");
        intentStartStop.putExtra("COUPON_RECEIPT", coupon.receipt);
        intentStartStop.putExtra("PLAY_SOUND", playSound);
        // FLAG_ONE_SHOT: each of these PendingIntents can be sent once, after which the system
        // drops it.
        PendingIntent pendingWarn = PendingIntent.getBroadcast(appContext, coupon.id, intentWarn, PendingIntent.FLAG_ONE_SHOT);
        PendingIntent pendingExpire = PendingIntent.getBroadcast(appContext, coupon.id + 1000, intentExpiry, PendingIntent.FLAG_ONE_SHOT);
        // Checked before the next line registers this same PendingIntent. When one already
        // existed, the one-shot start/stop alarms further down are not set again.
        boolean startStopRepeatExisted = PendingIntent.getBroadcast(appContext, coupon.id + 2000, intentStartStop, PendingIntent.FLAG_NO_CREATE) != null;
        PendingIntent pendingStartStop = PendingIntent.getBroadcast(appContext, coupon.id + 2000, intentStartStop, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Calendar endDate = getEndDate(appContext, coupon, alarmManager);
        boolean cancelWarningExpiry = getCancelWarningExpiryFlag(sp, coupon);
        // May be null; the warning offsets below then apply only through coupon.isHourlyRate().
        CouponType couponType = ParkingHelper.getCouponWithId(appContext, coupon.couponTypeId, coupon.regionId);
        // Expiry alarm
        if (!cancelWarningExpiry && (sp.getBoolean("parking_expired_notification", false) && coupon.getState() != Coupon.State.EXPIRED && endDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis() && !coupon.alreadyExtended)) {
            Log.d(TAG, "Setting expired alarm for " + new SimpleDateFormat("HH:mm:ss dd-MM-yyyy").format(endDate.getTime()) + " receipt: " + coupon.receipt);
            // The alarm is set for the quiet-window-adjusted time, not the raw end time logged
            // above.
            endDate = adjustMidnightNextDay(endDate);
            Log.d(TAG, "Setting updated expired alarm for " + new SimpleDateFormat("HH:mm:ss dd-MM-yyyy").format(endDate.getTime()) + " receipt: " + coupon.receipt);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setAlarm(endDate.getTimeInMillis(), pendingExpire, alarmManager);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, endDate.getTimeInMillis(), pendingExpire);
            }
        } else {
            pendingExpire.cancel();
            alarmManager.cancel(pendingExpire);
        }

        // Warning time before expiry, depending on the coupon type
        Calendar endDateWarning = getEndDate(appContext, coupon, alarmManager);
        if (!coupon.isManualTimer) {
            // Short coupons take minute offsets from "notification_less_1_day", monthly ones day
            // offsets from "notification_more_1_day", and day/week coupons a one-day offset. A
            // value matching no branch leaves the warning at the end time itself. Example: end
            // 14:00 with "10" gives 13:50.
            if (coupon.isHourlyRate() || (couponType != null && (couponType.isDaily() || couponType.isHoursCoupon()))) {
                if (sp.getString("notification_less_1_day", "").equals("false")) {
                    pendingWarn.cancel();
                    alarmManager.cancel(pendingWarn);
                } else if (sp.getString("notification_less_1_day", "").equals("5")) {
                    endDateWarning.add(Calendar.MINUTE, -5);
                } else if (sp.getString("notification_less_1_day", "").equals("10")) {
                    endDateWarning.add(Calendar.MINUTE, -10);
                } else if (sp.getString("notification_less_1_day", "").equals("15")) {
                    endDateWarning.add(Calendar.MINUTE, -15);
                }
            } else if (couponType != null && (couponType.isCalendarMonthly() || couponType.isMonthly())) {
                if (sp.getString("notification_more_1_day", "").equals("false")) {
                    pendingWarn.cancel();
                    alarmManager.cancel(pendingWarn);
                } else if (sp.getString("notification_more_1_day", "").equals("1")) {
                    endDateWarning.add(Calendar.DAY_OF_YEAR, -1);
                } else if (sp.getString("notification_more_1_day", "").equals("3")) {
                    endDateWarning.add(Calendar.DAY_OF_YEAR, -3);
                } else if (sp.getString("notification_more_1_day", "").equals("5")) {
                    endDateWarning.add(Calendar.DAY_OF_YEAR, -5);
                }
            } else if (couponType != null && couponType.isDaysOrWeeksCoupon()) {
                if (sp.getString("notification_weekly_coupon_expiry", "").equals("false")) {
                    pendingWarn.cancel();
                    alarmManager.cancel(pendingWarn);
                } else if (sp.getString("notification_weekly_coupon_expiry", "").equals("1")) {
                    endDateWarning.add(Calendar.DAY_OF_YEAR, -1);
                }
            }
        } else {
            // The lead time is stored in minutes as digits. "30" becomes -30, so an end of 14:00
            // warns at 13:30; a non-numeric value throws NumberFormatException.
            if (coupon.manualTimerExpiryTime != null) {
                endDateWarning.add(Calendar.MINUTE, Integer.parseInt("-" + coupon.manualTimerExpiryTime));
            }
        }

        // Warn alarm
        if (cancelWarningExpiry || (coupon.getState() == Coupon.State.EXPIRED || endDateWarning.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis() || coupon.alreadyExtended)) {
            pendingWarn.cancel();
            alarmManager.cancel(pendingWarn);
        } else {
            Log.d(TAG, "Setting warning alarm for " + new SimpleDateFormat("HH:mm:ss dd-MM-yyyy").format(endDateWarning.getTime()) + " receipt: " + coupon.receipt);
            endDateWarning = adjustMidnightTime(endDateWarning);
            Log.d(TAG, "Setting updated warning alarm for " + new SimpleDateFormat("HH:mm:ss dd-MM-yyyy").format(endDateWarning.getTime()) + " receipt: " + coupon.receipt);
            // The quiet-window clamp can move the time to 08:00 that morning, before now, so the
            // alarm is set only if still ahead.
            if (endDateWarning.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    setAlarm(endDateWarning.getTimeInMillis(), pendingWarn, alarmManager);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, endDateWarning.getTimeInMillis(), pendingWarn);
                }
            }
        }

        // Start/stop notification option
        if (!coupon.onDemand || !coupon.isHourlyRate()) {
            return;
        }

        NotificationManager mNotifyMgr = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Off: the ongoing notification (receipt tag, id 1), the repeating reminder and the
        // one-shot alarm are all removed.
        if (sp.getString("start_stop_notification", "").equals("Off")) {
            mNotifyMgr.cancel(coupon.receipt,1);
            NotificationHelper.cancelStartStopRepeatAlarm(appContext, coupon);
            pendingStartStop.cancel();
            alarmManager.cancel(pendingStartStop);
            return;
        }

        Calendar purchaseChainStartDate = getSSPurchaseChainStartDate(coupon);

        // Nothing to schedule when the coupon has expired or its purchase chain starts at or after
        // its end. Only expiry also clears the current notification and alarm.
        if (coupon.getState() == Coupon.State.EXPIRED || purchaseChainStartDate.getTimeInMillis() >= endDate.getTimeInMillis()) {
            if (coupon.getState() == Coupon.State.EXPIRED) {
                mNotifyMgr.cancel(coupon.receipt,1);
                pendingStartStop.cancel();
                alarmManager.cancel(pendingStartStop);
            }
            return;
        }

        if (sp.getString("start_stop_notification", "").equals("Every x mins")) {
            // Interval in minutes; zero or less returns and leaves all existing start/stop state
            // untouched.
            int notifActivationXMinutes = sp.getInt("start_stop_every_x_mins_notification", 0);
            if (notifActivationXMinutes <= 0)
                return;

            mNotifyMgr.cancel(coupon.receipt,1);
            pendingStartStop.cancel();
            alarmManager.cancel(pendingStartStop);

            Calendar startCalendar = Calendar.getInstance();
            // The first reminder comes X minutes after the later of now and the chain start.
            // Example: chain start 10:00, now 10:20 and X = 15 give 10:35, then one every 900000
            // ms. startCalendar may alias purchaseChainStartDate, which matters little since this
            // branch returns.
            if (startCalendar.before(purchaseChainStartDate)) {
                startCalendar = purchaseChainStartDate;
            }
            startCalendar.add(Calendar.MINUTE, notifActivationXMinutes);

            PendingIntent repeatPendingIntent = NotificationHelper.getRepeatPendingIntent(coupon, appContext);

            // RTC rather than RTC_WAKEUP, so repeats are delivered only while the device is awake.
            // The FLAG_UPDATE_CURRENT intent replaces any earlier repeat for this coupon.
            alarmManager.setRepeating(AlarmManager.RTC,
                    startCalendar.getTimeInMillis(),
                    notifActivationXMinutes * 60 * 1000,
                    repeatPendingIntent);

            // A second alarm at the coupon end time sends the repeat-cancel broadcast, so the
            // reminders stop when the parking ends.
            PendingIntent cancelRepeatPendingIntent = NotificationHelper.getRepeatCancelPendingIntent(coupon, appContext);
            Calendar endCalendar = getEndDate(appContext, coupon, alarmManager);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setAlarm(endCalendar.getTimeInMillis(), cancelRepeatPendingIntent, alarmManager);
            } else {
                alarmManager.set(AlarmManager.RTC,
                        endCalendar.getTimeInMillis(), cancelRepeatPendingIntent);
            }
            return;
        } else {
            // Any other mode removes a repeat left by an earlier "Every x mins" setting.
            NotificationHelper.cancelStartStopRepeatAlarm(appContext, coupon);
        }

        // Ongoing fires at the chain start; any other mode, such as "2 hour warning", fires 120
        // minutes after it. Example: a chain started at 09:00 gets its reminder at 11:00.
        if (sp.getString("start_stop_notification", "").equals("Ongoing")) {
            mNotifyMgr.cancel(coupon.receipt,1);
            purchaseChainStartDate.add(Calendar.MINUTE, 0);
        } else {
            mNotifyMgr.cancel(coupon.receipt,1); // cancel if notification exist
            purchaseChainStartDate.add(Calendar.MINUTE, 120); // after 2 hours
        }

        Intent intentStartStopEnds = new Intent(appContext, NotificationReceiver.class);
        intentStartStopEnds.setAction("NOTIFICATION_STARTSTOPCANCEL");
        intentStartStopEnds.putExtra("NOTIFICATION_TYPE", "STARTSTOPCANCEL");
        intentStartStopEnds.putExtra("COUPON_RECEIPT", coupon.receipt);
        // Request code id + 3000 with its own action. It is scheduled only in Ongoing mode, to end
        // the ongoing reminder at the coupon end time.
        PendingIntent startStopEndsIntent = PendingIntent.getBroadcast(appContext, coupon.id + 3000, intentStartStopEnds, 0);

        // A start/stop alarm registered by an earlier call is left as it is rather than re-armed.
        if (startStopRepeatExisted) {
            return;
        }

        Calendar endCalendar = getEndDate(appContext, coupon, alarmManager);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Modes other than "2 hour warning" and "Ongoing" schedule nothing here.
            if (sp.getString("start_stop_notification", "").equals("2 hour warning")) {
                setAlarm(purchaseChainStartDate.getTimeInMillis(), pendingStartStop, alarmManager);
            } else if (sp.getString("start_stop_notification", "").equals("Ongoing")) {
                setAlarm(purchaseChainStartDate.getTimeInMillis(), pendingStartStop, alarmManager);
                setAlarm(endCalendar.getTimeInMillis(), startStopEndsIntent, alarmManager);
            }
        } else {
            // Before KitKat, plain set with RTC is used, which does not wake the device.
            if (sp.getString("start_stop_notification", "").equals("2 hour warning")) {
                alarmManager.set(AlarmManager.RTC, purchaseChainStartDate.getTimeInMillis(), pendingStartStop);
            } else if (sp.getString("start_stop_notification", "").equals("Ongoing")) {
                alarmManager.set(AlarmManager.RTC, purchaseChainStartDate.getTimeInMillis(), pendingStartStop);
                alarmManager.set(AlarmManager.RTC, endCalendar.getTimeInMillis(), startStopEndsIntent);
            }
        }

    }

    /**
     * Parses the coupon's local end date in the device's default time zone. If parsing fails, the
     * exception is printed and setTime receives null, which throws NullPointerException, so the
     * string must match the pattern.
     */
    private static Calendar getEndDate(Context appContext, Coupon coupon, AlarmManager alarmManager) {
        Date endDate = null;
        try {
            endDate = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy").parse(coupon.getLocalEndDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(endDate);
        return endCalendar;
    }

    /**
     * Same parsing and failure behaviour as getEndDate, applied to the purchase chain start
     * string.
     */
    private static Calendar getSSPurchaseChainStartDate(Coupon coupon) {
        Calendar startCalendar = Calendar.getInstance();
        Date startDate = null;
        try {
            startDate = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy").parse(coupon.getPurchaseChainStartDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        startCalendar.setTime(startDate);
        return startCalendar;
    }

    /**
     * Exact timing is used; on M and later the alarm also fires during Doze. RTC_WAKEUP wakes the
     * device.
     */
    private static void setAlarm(long time, PendingIntent intent, AlarmManager alarmManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, intent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, intent);
        }
    }

    /**
     * Removes every notification this app has posted; scheduled alarms stay set and can post
     * again.
     */
    public static void cancelAllNotification(Context appContext) {
        if (appContext == null) {
            return;
        }
        NotificationManager mNotifyMgr = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {
            mNotifyMgr.cancelAll();
        }
    }
}
