/*
 * Base fragment for payment screens that prompts a user who stays too long without paying. onStart
 * starts a two-minute countdown if none is pending. When it ends, the fragment shows an in-app
 * alert, posts a high-priority notification whose tap broadcasts "MoveToFront" to
 * AlertNotificationReceiver, and logs the event. onStop cancels the countdown unless the
 * application reports being in the background, so leaving the app keeps it running while stopping
 * within the app resets it. setNotShowAlert switches all of this off, but only for onStart and
 * onStop calls made after it.
 */
package nz.co.norrivio.paymypark.purchases;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import nz.co.norrivio.paymypark.PayMyParkApplication;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.NotificationHelper;
import nz.co.norrivio.paymypark.utils.ADREventLogger;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.UserInterEvent;

public class BaseAlertPaymentFragment extends Fragment {

    /**
     * Null when no countdown is pending; onStart creates a timer only while this is null, so a
     * running one is never restarted.
     */
    private CountDownTimer mTimer = null;

    private boolean notShowAlert;

    public static final String ALERT_TITLE = "Continue your payment";
    public static final String ALERT_MESSAGE = "You’ve been on this screen for a while, and your payment has not yet been completed. Your vehicle may remain unpaid. Please continue to finalise your payment.";

    /**
     * Static entry point that the anonymous timer uses to reach the private sendNotification.
     */
    public static void sendNotificationFrom(BaseAlertPaymentFragment notificationActivity) {
        notificationActivity.sendNotification();
    }

    private void sendNotification() {
        try {
            // Explicit broadcast to AlertNotificationReceiver carrying "MoveToFront", so tapping
            // the notification brings the app's task forward.
            Intent intent = new Intent(getContext(), AlertNotificationReceiver.class);
            intent.putExtra("NOTIFICATION_TYPE", "MoveToFront");

            PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
            final String body = "Your payment has not yet been completed.";

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext(), getString(R.string.notification_channel_id_1))
                    .setContentTitle(ALERT_TITLE)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(ALERT_MESSAGE))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.icon_notification_car)
                    .setColor(getResources().getColor(R.color.iconic_blue))
                    .setWhen(System.currentTimeMillis());

            // From Android O a notification needs a channel; the same channel id is already passed
            // to the builder's constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(getString(R.string.notification_channel_id_1));
            }

            NotificationHelper.setNotificationSound(getContext(), notificationBuilder);

            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id, so each new alert replaces the previous notification instead of adding
            // another.
            notificationManager.notify(80008001 /* ID of notification */, notificationBuilder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when no timer is pending, so it can be called repeatedly; after it runs, the
     * next onStart begins a full new countdown.
     */
    public void invalidAlertTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        AdrSessionTracker.getInstance().log(new UserInterEvent("[onStart]"));

        if (notShowAlert) {
            return;
        }

        if (mTimer == null) {
            // 120000 ms in total with a tick each second; onTick is empty, and only onFinish acts.
            mTimer = new CountDownTimer(2 * 60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // If the fragment is no longer attached when the timer ends, getContext can
                    // return null; the resulting exception is caught and printed below.
                    try {
                        new AlertDialog.Builder(getContext())
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle(ALERT_TITLE)
                                .setMessage(ALERT_MESSAGE)
                                .setPositiveButton("OK", null)
                                .create().show();
                        sendNotificationFrom(BaseAlertPaymentFragment.this);
                        AdrSessionTracker.getInstance().log(new UserInterEvent("Continue Payment notified"));

                        // The event text includes the stored email address, or an empty string if
                        // none is saved.
                        ADREventLogger.getInstance().logEvent("Continue_payment", "User: " + PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("emailAddress", "") + " 's payment has not yet been completed");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            mTimer.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AdrSessionTracker.getInstance().log(new UserInterEvent("[onStop]"));

        if (notShowAlert) return;

        try {
            // While the app is in the background the timer keeps running, so the notification can
            // still fire while the user is away.
            if (((PayMyParkApplication) getActivity().getApplicationContext()).isInBackground()) {
                return;
            }
            invalidAlertTimer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Read only in onStart and onStop; a timer that is already running is not cancelled by setting
     * this.
     */
    public void setNotShowAlert(boolean notShowAlert) {
        this.notShowAlert = notShowAlert;
    }
}
