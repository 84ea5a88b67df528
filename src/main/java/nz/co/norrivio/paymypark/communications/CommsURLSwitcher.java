/*
 * Lets a build that offers several server environments ask the user once which one to use. The
 * chosen comms and web URLs are saved to the default shared preferences. The caller's callback
 * runs after a choice is stored, or at once when no choice is needed.
 */
package nz.co.norrivio.paymypark.communications;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import nz.co.norrivio.paymypark.R;

public class CommsURLSwitcher {
    public interface CommsURLCallback {
        void onCommsUrlSet();
    }

    public static void overrideCommsURL(final Context context, final CommsURLCallback callback) {

        // The dialog appears only when the resource flag is true and no url_override is saved yet,
        // so after the first choice every later call goes straight to the callback.
        if (context.getResources().getBoolean(R.bool.multiple_urls_available) && PreferenceManager.getDefaultSharedPreferences(context).getString("url_override", null) == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Select environment");

            // Store the chosen environment's comms and web URLs, then notify the caller
            builder.setItems(R.array.comm_url_options_names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The same index "which" reads both URL arrays, so they must list environments
                    // in the same order as the names array and be at least as long, or the lookup
                    // throws ArrayIndexOutOfBoundsException. commit writes synchronously, so the
                    // callback can read the new values.
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putString("url_override",environmentUrls(context.getResources(), R.array.comm_url_options, "paymypark.commUrl.")[which])
                            .putString("web_url_override",environmentUrls(context.getResources(), R.array.web_url_options, "paymypark.webUrl.")[which])
                            .commit();
                    callback.onCommsUrlSet();
                }
            });

            Dialog dlg = builder.create();
            // Without these settings the user could dismiss the dialog, and the callback would
            // then never run.
            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        }
        else {
            callback.onCommsUrlSet();
        }
    }

    /**
     * The environments' server (or web site) addresses: each is a setting, the System property
     * prefix + index, defaulting to the resource.
     */
    public static String[] environmentUrls(Resources resources, int arrayId, String prefix) {
        String[] urls = resources.getStringArray(arrayId);
        for (int i = 0; i < urls.length; i++) {
            urls[i] = System.getProperty(prefix + i, urls[i]);
        }
        return urls;
    }
}
