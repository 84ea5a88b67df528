/*
 * Runs one in-app parking countdown and keeps the local "manual timer" rows and alarms behind such
 * timers. start() wraps an Android CountDownTimer whose ticks update timeRemaining and post tick
 * events on the default EventBus; its finish, or stop(), posts a finish event.
 * showFreeParkingDialog() collects an HH:MM period and a warning choice, checks them and then
 * calls start(). Static helpers build timer Coupons with timestamp-based ids, insert them into the
 * LocalPurchase table, and delete those rows while cancelling each row's two alarms. reloadTimer()
 * runs InProgressCouponSource on the io scheduler and hands its items, on the main thread, to a
 * CountdownStartConsumer holding this helper.
 */
package nz.co.norrivio.paymypark.parking;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.common.util.PaymentRequestHelper;

import app.parking.listener.CountdownStartConsumer;
import app.parking.listener.InProgressCouponSource;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import nz.co.norrivio.paymypark.PayMyParkApplication;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.NotificationHelper;
import nz.co.norrivio.paymypark.app.NotificationReceiver;
import nz.co.norrivio.paymypark.database.DatabaseGetter;
import nz.co.norrivio.paymypark.models.Coupon;

import org.greenrobot.eventbus.EventBus;

public class FreeParkCountdownHelper {

    /**
     * Static flag that stop() sets just before it calls onFinish(); onFinish() clears it again
     * right after posting the finish event.
     */
    public static boolean isChangeTime = false;
    /**
     * Posted once per tick, carrying the remaining time both as an HH:MM:SS string and as raw
     * milliseconds.
     */
    public static class FreeParkCountDownOnTickMessageEvent {
        private String time;
        private long millisLeft;

        public FreeParkCountDownOnTickMessageEvent(String time, long millisLeft) {
            this.time = time;
            this.millisLeft = millisLeft;
        }

        public long getMillisLeft() {
            return millisLeft;
        }

        public String getTime() {
            return time;
        }
    }

    /**
     * Posted with no payload, both when the timer runs out and when stop() forces onFinish().
     */
    public static class FreeParkCountDownOnFinishMessageEvent {

    }

    // Shared across calls so consecutive timestamps stay unique
    private static final AtomicLong LAST_TIME_MS = new AtomicLong();

    /**
     * The single active timer; start() cancels and replaces it, so at most one countdown from this
     * helper is live.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set true by each tick and false by onFinish(), so it stays false between start() and the
     * first tick.
     */
    private boolean running = false;
    private PayMyParkApplication payMyParkApplication;

    /**
     * Holds milliseconds, not seconds; each tick overwrites it, and formatTimeRemaining() reads
     * it.
     */
    public int timeRemaining = 0;
    private int totalTime = 0;

    public FreeParkCountdownHelper(PayMyParkApplication payMyParkApplication) {
        this.payMyParkApplication = payMyParkApplication;
    }

    /**
     * totalTime is in milliseconds, so this divides by 1000 and returns seconds. For example,
     * 1800000 ms gives 1800.
     */
    public int getTotalTimeInSeconds() {
        return this.totalTime / 1000;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * The two alarms for a timer are the warning one, request code id, and the expiry one, id + 1000,
     * each with its own action. The Intent and flags must match the ones used when scheduling, or
     * cancel() will not find them.
     */
    public static void cancelTimerNotification(Context context, int id){
        Intent intentWarn = new Intent(context, NotificationReceiver.class).setAction("NOTIFICATION_WARN");
        Intent intentExpiry = new Intent(context, NotificationReceiver.class).setAction("NOTIFICATION_EXPIRED");
        PendingIntent pendingIntentRecurring = PendingIntent.getBroadcast(context, id, intentWarn, PendingIntent.FLAG_ONE_SHOT);
        PendingIntent pendingIntentExpire = PendingIntent.getBroadcast(context, id+1000, intentExpiry, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntentRecurring);
        manager.cancel(pendingIntentExpire);
    }

    /**
     * Reads the ids first because they can no longer be read once the rows are deleted; each id is
     * then used to cancel that timer's warning and expiry alarms and to clear its muted
     * notification flag.
     */
    public static void deleteTimerAndNotifications(Context context){

        SQLiteDatabase db = DatabaseGetter.getDatabaseInstance(context);
        ArrayList<Integer> antiDupe = new ArrayList<>();

        // isManualTimer is stored as the text 'true', matching the string writeTimerToDB() writes.
        Cursor c2 = db.rawQuery("SELECT * from LocalPurchase" +
                " WHERE isManualTimer = 'true'", null);

        try {
            if (c2.moveToFirst()) {
                do {
                    antiDupe.add(c2.getInt(c2.getColumnIndex("id")));
                } while (c2.moveToNext());
            }
        }
        finally {
            // Any error thrown while closing the cursor is swallowed so that the delete still
            // runs.
            if (c2 != null) {
                try {
                    c2.close();
                } catch (Throwable x) {
                }
            }
        }

        db.delete("LocalPurchase", "isManualTimer = 'true'", null);
        for(Integer coupon: antiDupe){
            FreeParkCountdownHelper.cancelTimerNotification(context, coupon);
            NotificationHelper.clearNotificationMuted(context, coupon);
        }
    }

    /**
     * Example: 5025000 ms is 5025 s, which gives 1 hour, 83 % 60 = 23 minutes and 45 seconds, so
     * "01:23:45"; hours are not wrapped, so 100 hours or more prints three digits.
     */
    private String formatTimeRemaining() {
        return String.format("%02d:%02d:%02d",
                timeRemaining / 1000 / 60 / 60,
                (timeRemaining / 1000 / 60) % 60,
                (timeRemaining / 1000) % 60);
    }

    /**
     * Scales the current millis by 1000, and if the last value handed out is the same or later,
     * uses last + 1 instead; the compareAndSet loop retries when another thread changed the value
     * meanwhile. The long values never repeat within a process, but the returned int keeps only
     * their low 32 bits, so it can be negative.
     */
    public static int getUniqueTimestamp() {
        long now = System.currentTimeMillis() * 1000;
        while (true) {
            long lastTime = LAST_TIME_MS.get();
            if (lastTime >= now)
                now = lastTime+1;
            if (LAST_TIME_MS.compareAndSet(lastTime, now))
                return (int) now;
        }
    }

    /**
     * Builds an unsaved timer Coupon with both dates in "yyyy-MM-dd HH:mm:ss". A manual timer gets
     * an expiry warning of "5"; otherwise the spinner text before its first space is used, so "10
     * minutes" gives "10". If the text has no "minutes", the field keeps its default. The spinner
     * is only read when isManual is false.
     */
    public static Coupon prepareTimerCoupon(Date startDate, Date endDate, boolean isManual, Spinner expirySpinner){

        Coupon coupon = new Coupon();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        String end = formatter.format(endDate);
        String start = formatter.format(startDate);
        coupon.id = getUniqueTimestamp();
        coupon.endDate = end;
        coupon.startDate = start;
        coupon.licPlate = "Parking Timer";
        coupon.isManualTimer = true;
        coupon.receipt = "timer";
        if(isManual){
            coupon.manualTimerExpiryTime = "5";
        } else {
            String expiryString = expirySpinner.getSelectedItem().toString();
            if(expiryString.contains("minutes")){
                int i = expiryString.indexOf(" ");
                coupon.manualTimerExpiryTime = expiryString.substring(0,i);
            }
        }

        return coupon;
    }

    /**
     * Shows the prompt only when the application reports a current activity; without one, nothing
     * is shown.
     */
    private void showDialogOnFinish() {
        Activity activity = payMyParkApplication.getCurrentActivity();

        if(activity == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Free Parking Countdown")
                .setMessage("Your free parking period has finished. Do you want to buy for the parking now?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton("No", null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * commit() writes synchronously, so the values are on disk when this returns; the expired
     * state is stored as a string.
     */
    public static void writeTimerDetailsToSP(Context context, int hour, int minute, String expiredBoolean){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("SET_HOUR", hour);
        editor.putInt("SET_MINUTE", minute);
        editor.putString("SET_EXPIRED", expiredBoolean);
        editor.commit();
    }

    /**
     * The returned Disposable belongs to the caller, who disposes it to stop delivery to the
     * consumer.
     */
    public Disposable reloadTimer(Context context){
        return Observable.create(new InProgressCouponSource(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CountdownStartConsumer(this));
    }

    /**
     * Returns without showing anything when there is no current activity, because the dialog needs
     * an activity context.
     */
    public void showFreeParkingDialog() {

        Activity activity = payMyParkApplication.getCurrentActivity();

        if(activity == null)
            return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Timer");

        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_free_park_countdown_set_info, null);

        builder.setView(view);

        // Given a null listener here because the real handler is attached in onShow(), so the
        // dialog stays open when input fails validation.
        builder.setPositiveButton("Start", null);

        // Set up the cancel button
        builder.setNegativeButton("Cancel", null);

        final EditText etPeriod = (EditText) view.findViewById(R.id.etPeriod);
        final Dialog dialog = builder.create();

        if (etPeriod != null) {
            // Masks the input as HH:MM from digits typed at the right. Typing "1" gives "0001",
            // then "00:01"; typing "2" next makes "00:012", which strips to "00012" and becomes
            // "00:12".
            etPeriod.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // nothing to do
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    etPeriod.setError(null);

                    if (charSequence.length() > 0) {
                        String s = charSequence.toString().replace(":", "");
                        // A fifth digit means one was added to a full HH:MM: the leading digit is
                        // dropped and the last four kept.
                        if (s.length() == 5)
                            s = s.substring(1, charSequence.length() - 1);
                        // Left-pads with zeros to four digits and cuts anything longer, so
                        // deleting back to "001" gives "00:01".
                        s = String.format("%4s", s).replace(' ', '0').substring(0, 4);
                        s = PaymentRequestHelper.concat(
                                s.substring(0, 2),
                                ":",
                                s.substring(2, 4));
                        // The listener is removed around setText() so that the programmatic change
                        // does not re-enter this method.
                        etPeriod.removeTextChangedListener(this);
                        etPeriod.setText(s);
                        etPeriod.setSelection(s.length());
                        etPeriod.addTextChangedListener(this);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // nothing to do
                }
            });
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // The button only exists once the dialog is shown, which is why the handler is
                // attached here.
                Button b = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Integer min = getPeriodInMinutes();
                        if (min == null) {
                            etPeriod.setError("Invalid period");
                            return;
                        } else {
                            if (!checkIfExpiryWarningFitsOnPeriod(min)) {
                                Toast.makeText(payMyParkApplication.getApplicationContext(), "Expiry warning is greater than period", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // The mask caps input at 99:59, which is 5999 minutes or 359940000 ms,
                            // within int range.
                            start(min * 60 * 1000 /* millis per min*/);

                            if (activity != null && activity instanceof BaseActivity) {
                                ((BaseActivity) activity).openCountdownFragment();
                            }

                            dialogInterface.dismiss();
                        }
                    }

                    // A warning equal to the whole period passes; only a longer one is rejected.
                    private boolean checkIfExpiryWarningFitsOnPeriod(Integer minutes) {
                        int time = getExpireWarningInMilliSeconds();

                        return time <= minutes * 60 * 1000; /*milliseconds in a minute*/
                    }

                    // Parses the first two characters of the spinner text, so "10 minutes" gives
                    // 10 and "5 minutes" gives "5 " trimmed to 5, that is 300000 ms. If parsing
                    // fails the result is 0, which always passes the fit check.
                    private int getExpireWarningInMilliSeconds() {
                        final Spinner spExpiryPeriod = (Spinner) view.findViewById(R.id.spExpiryWarning);

                        String selectedWarning = spExpiryPeriod.getSelectedItem().toString();

                        int time = 0;

                        try {
                            time = Integer.parseInt(selectedWarning.substring(0, 2).trim());
                        } catch (Exception ex) {
                        }

                        return time * 60 * 1000 /* milliseconds in a minute */;
                    }

                    // Returns null for empty or all-zero input, or minutes above 59; otherwise
                    // hours * 60 + minutes, so "01:30" gives 90.
                    private Integer getPeriodInMinutes() {
                        EditText etPeriod = (EditText) view.findViewById(R.id.etPeriod);

                        boolean unrealisticDuration = (etPeriod == null || etPeriod.getText().toString().isEmpty());

                        if (unrealisticDuration) {
                            return null;
                        }

                        if (etPeriod.getText().toString().replace("0", "").replace(":", "").equals("")) {
                            return null;
                        }

                        String[] parts = etPeriod.getText().toString().split(":");
                        Integer hours = Integer.parseInt(parts[0]);
                        Integer minutes = Integer.parseInt(parts[1]);
                        if (minutes > 59) {
                            return null;
                        }
                        return hours * 60 + minutes;
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Cancels the previous timer, if any, before replacing it. running becomes true only on
     * the first tick.
     */
    public FreeParkCountdownHelper start(int milliSeconds) {

        // Cancelled first so the old timer stops ticking and never posts its own finish event.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        this.totalTime = milliSeconds;
        this.timeRemaining = milliSeconds;

        // Counts down totalTime in 1000 ms steps, so subscribers get about one tick per second.
        countDownTimer = new CountDownTimer(this.totalTime, 1000) {

            @Override
            public void onFinish() {
                running = false;
                EventBus.getDefault().post(new FreeParkCountDownOnFinishMessageEvent());
                isChangeTime = false;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                running = true;
                // millisUntilFinished never exceeds the int passed to start(), so the narrowing
                // keeps its value.
                timeRemaining = Long.valueOf(millisUntilFinished).intValue();
                EventBus.getDefault().post(new FreeParkCountDownOnTickMessageEvent(formatTimeRemaining(), millisUntilFinished));
            }
        };

        countDownTimer.start();

        return this;
    }

    /**
     * Calls onFinish() itself so that running becomes false and the finish event is posted, then
     * cancels so the timer cannot finish a second time; does nothing if no timer was ever started.
     */
    public void stop(boolean isChangeTime) {
        if (countDownTimer != null) {
            this.isChangeTime = isChangeTime;
            countDownTimer.onFinish();
            countDownTimer.cancel();
        }
    }

    /**
     * Region id and name come from the default preferences, defaulting to 0 and "". isManualTimer
     * is written as the string "true" or "false", which deleteTimerAndNotifications() matches by
     * text. insertOrThrow throws if the insert fails.
     */
    public void writeTimerToDB(Context context, Coupon coupon){

        SQLiteDatabase db = DatabaseGetter.getDatabaseInstance(context);

        ContentValues cv = new ContentValues();
        cv.put("id", coupon.id);
        cv.put("startDate", coupon.startDate);
        cv.put("endDate", coupon.endDate);
        cv.put("licPlate", coupon.licPlate);
        cv.put("regionId", PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt("region_id", 0));
        cv.put("regionName", PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("region_name", ""));
        cv.put("receipt", coupon.receipt);
        cv.put("isManualTimer", coupon.isManualTimer ? "true" : "false");
        cv.put("manualTimerExpiryTime", coupon.manualTimerExpiryTime);

        Log.d("CPI", "CV for manual timer " + cv.toString());


        Log.d("CPI", "Insert result " + db.insertOrThrow("LocalPurchase", null, cv));

    }

}
