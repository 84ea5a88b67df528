/*
 * Checks the device clock against network time from an NTP server and warns the user when they
 * differ by more than 15 seconds. It also computes minute differences between timestamps and logs
 * debug timing intervals. checkTime returns at once unless a preference opts out, runs
 * getNetworkTime on a new thread, and posts any warning dialog back to the activity's UI thread.
 * getNetworkTime returns 0 when the query fails, and checkTime treats 0 as "no network time".
 * printInterval keeps its state in the static lastPrintTime.
 */
package nz.co.norrivio.paymypark.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nz.co.norrivio.paymypark.R;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class TimeHelper {

    /**
     * Default NTP host, used only when the system property paymypark.ntpHost is not set.
     */
    public static final String TIME_SERVER = "time.nist.gov";

    /**
     * Wall-clock milliseconds of the previous printInterval call, where 0 means no call yet, so
     * the first call logs nothing and returns 0.
     */
    public static long lastPrintTime = 0;

    public static void checkTime(final Activity activity) {

        // Don't check time if the user has overriden it or if using hard time override
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("use_phone_time_toggle", false) ||
                PreferenceManager.getDefaultSharedPreferences(activity).getString("tardis_current_time", null) != null) {
            return;
        }

        // The NTP query is blocking network I/O, which Android does not allow on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                long timeNow = getNetworkTime(activity);

                // A value of 0 is getNetworkTime's failure result, so a failed lookup skips the
                // check without telling the user.
                if (timeNow != 0) {
                    // The absolute difference is truncated to whole seconds: 16,500 ms gives 16,
                    // which exceeds the limit, while 15,999 ms gives 15, which does not.
                    long timeDiff = (Math.abs(timeNow - System.currentTimeMillis())/1000);

                    // Allowed difference between device and network time, in seconds
                    if (timeDiff > 15) {
                        // Dialogs must be built and shown on the UI thread, and this code runs on
                        // the worker thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    //show incorrect time warning
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                                    alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                                    alertDialogBuilder.setTitle("Device Time Incorrect");
                                    alertDialogBuilder
                                            .setMessage(activity.getString(R.string.network_time_warning));

                                    // The button opens the system Date & Time settings screen so
                                    // the user can correct the clock.
                                    alertDialogBuilder.setPositiveButton("Date & Time Settings", new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
                                        }
                                    });

                                    // With a null listener, Ignore only dismisses the dialog.
                                    alertDialogBuilder.setNegativeButton("Ignore", null);

                                    //Show Dialog
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    // Neither the back button nor a touch outside closes the
                                    // dialog, so the user must choose one of the two buttons.
                                    alertDialog.setCancelable(false);
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.show();

                                } catch (Exception ex) {
                                    // Showing can fail, for example when the activity has finished
                                    // while the query ran; the error is printed and no dialog is
                                    // shown.
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Parses both strings as yyyy-MM-dd HH:mm:ss in the default time zone and returns the minutes
     * from the first to the second, rounded up. It returns -1 when either string is null or does
     * not match the pattern.
     */
    public static int getMinutesDiff(String dateString1, String dateString2) {

        long minutes = -1;

        try {
            SimpleDateFormat sdfSimplified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date1 = sdfSimplified.parse(dateString1);
            Date date2 = sdfSimplified.parse(dateString2);

            long diff = date2.getTime() - date1.getTime();


            // Math.ceil rounds toward positive infinity: 61 s gives 1.017, which becomes 2; -61 s
            // gives -1.017, which becomes -1; exactly 120 s gives 2.
            minutes = (long) Math.ceil((double) diff / 1000 / 60);

        } catch (ParseException e) {
            // ignore the parse error or check the format matches the pattern above.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A return inside finally becomes the result even after a caught exception, and it
            // discards any throwable not caught above, so the method always returns a value.
            return (int) minutes;
        }
    }

    /**
     * Applies the same ceiling rounding as the String overload, without parsing; a null date
     * throws NullPointerException.
     */
    public static int getMinutesDiff(Date date1, Date date2) {

        long diff = date2.getTime() - date1.getTime();

        long minutes = (long) Math.ceil((double) diff / 1000 / 60);

        return (int) minutes;

    }

    /**
     * Blocks for up to the 10 s timeout. It returns the server's transmit timestamp in epoch
     * milliseconds, or 0 on any IOException, such as an unknown host or a timeout.
     */
    public static long getNetworkTime(Context ctx) {

        NTPUDPClient timeClient = null;

        try {

            timeClient = new NTPUDPClient();
            timeClient.setDefaultTimeout(10000);
            // The JVM system properties paymypark.ntpHost and paymypark.ntpPort can override the
            // host and port; the defaults are TIME_SERVER and the standard NTP port.
            InetAddress inetAddress = InetAddress.getByName(System.getProperty("paymypark.ntpHost", TIME_SERVER));
            TimeInfo timeInfo = timeClient.getTime(inetAddress, Integer.getInteger("paymypark.ntpPort", NTPUDPClient.DEFAULT_PORT));

            //get the time
            return timeInfo.getMessage().getTransmitTimeStamp().getTime();

        } catch (IOException ex) {
            ex.printStackTrace();
            // Don't return, just use device time
        } finally {
            // The finally block closes the UDP socket on the success path too, after the return
            // value has been computed.
            if (timeClient != null) {
                timeClient.close();
            }
        }

        return 0;
    }

    /**
     * Debug timer that logs and returns the milliseconds since the previous call; the first call
     * only records the current time.
     */
    public static long printInterval(String printMessage) {

        long currentTime = System.currentTimeMillis();

        long interval = 0;
        if (currentTime != 0 && lastPrintTime != 0) {
            interval = (System.currentTimeMillis() - lastPrintTime);
            Log.d("printInterval", "********** " + printMessage + " ********** interval = " + interval);
        }

        // The timestamp is updated after every call, so each interval is measured from the call
        // just before it.
        lastPrintTime = System.currentTimeMillis();

        return interval;
    }
}
