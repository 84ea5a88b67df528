/*
 * Gathers app-wide helpers: a lazily created singleton that holds the application Context, and
 * static utilities. The utilities cover a double-click guard, a password rule, a connectivity
 * check, handling of an expired token, an app restart, colour parsing with a fallback, and a
 * forced-update dialog.
 */
package nz.co.norrivio.paymypark.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.norrivio.paymypark.PayMyParkApplication;

public class AppHelper {
    private volatile static AppHelper mInstance;

    public static AppHelper getInstance() {
        if (mInstance == null) {
            synchronized (AppHelper.class) {
                if (mInstance == null) {
                    mInstance = new AppHelper();
                }
            }
        }
        return mInstance;
    }

    /**
     * Shared by every caller because it is static; it starts at 0, so the first call to
     * isMultipleClick returns false.
     */
    private static long lastClickTime;
    private static final int MIN_CLICK_DELAY_TIME = 1000;

    public static boolean isMultipleClick() {
        long currentTime = System.currentTimeMillis();
        // Clicks at 5000 and 5600 ms differ by 600, which is under 1000, so the second click
        // counts as multiple. The time is updated even for rejected clicks, so a steady run of
        // quick clicks keeps being rejected.
        boolean isMultipleClick = (currentTime - lastClickTime) < MIN_CLICK_DELAY_TIME;
        lastClickTime = currentTime;
        return isMultipleClick;
    }

    /**
     * Stays null until init is called.
     */
    private Context mContext;

    public Context getApplicationContext()
    {
        return mContext;
    }

    public void init(PayMyParkApplication context)
    {
        mContext = context;
    }

    /**
     * A password passes only with at least 6 characters, at least one digit, and at least one
     * character that changes when lowercased, such as an uppercase letter. "abc123" fails and
     * "Abc123" passes.
     */
    public static boolean meetsPasswordPolicy(String password)
    {
        if(password.length() < 6)
            return false;

        Pattern alphaNumeric = Pattern.compile(".*\\d+.*");
        Matcher alphaNumericMatcher = alphaNumeric.matcher(password);
        if (!alphaNumericMatcher.find())
            return false;

        // A password equal to its lowercase form contains no uppercase letter.
        if(password.equals(password.toLowerCase()))
            return false;

        return true;
    }

    public static boolean checkInternetConnection(Activity activity)
    {
        if (activity == null)
        {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is read once, so both checks see the same state; a null manager or
        // a null active network gives false.
        NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
    }

    /**
     * Only RESULT_INVALID_AUTH_TOKEN is handled and every other code is ignored. The stored token
     * is removed before the dialog appears, and Ok finishes the screen only when the context is an
     * Activity.
     */
    public static void handleStatusCode(int statusCode, final Context context)
    {
        if(statusCode == Constants.GenStatus.RESULT_INVALID_AUTH_TOKEN.ordinal())
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().remove("authentication_token").commit();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setTitle("Session timed out");
            builder.setMessage("Your session has timed out. Please exit the app and log back in.");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    if(context instanceof Activity)
                        ((Activity)context).finish();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    public static void restartApp(Context context)
    {
        try
        {
            // Schedules the app's launch intent through AlarmManager 100 ms ahead, then ends the
            // process, so the app starts again. If any step throws, the stack trace is printed and
            // the process keeps running.
            Context applicationContext = (PayMyParkApplication) context.getApplicationContext();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(applicationContext.getPackageName());
            PendingIntent mPendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, 0);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            Runtime.getRuntime().exit(0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Any value Color.parseColor rejects, including null, returns defaultColour.
     */
    public static int getColour(String colourString, int defaultColour)
    {
        //valid strings include: "red", "#f0f", "#ff00ff" and "#ff00ff00" (alpha first)
        try
        {
            return Color.parseColor(colourString);
        }
        catch(Exception e)
        {
            return defaultColour;
        }
    }

    /**
     * The dialog appears only for a live activity, and it cannot be cancelled, so the only way out
     * is Update now. A null updateUrl falls back to the fixed store page, and the activity
     * finishes after the viewer is launched.
     */
    public static void handleMinVersion(final Activity activity, final String message, final String updateUrl)
    {
        if(activity != null && !activity.isDestroyed())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setTitle("Below minimum version");
            builder.setMessage(message);
            builder.setPositiveButton("Update now", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    Intent i = null;
                    if(null != updateUrl)
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                    else
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=nz.co.norrivio.paymypark&hl=en"));
                    activity.startActivity(i);
                    activity.finish();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }
}
