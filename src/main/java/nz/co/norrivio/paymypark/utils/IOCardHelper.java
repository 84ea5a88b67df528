/*
 * Starts a card-scanning screen that lives in an on-demand Play feature module, downloading that
 * module first when it is missing. scanCard is the entry point: it checks the fragment and its
 * activity, builds a PMPAppBundleManager bound to that activity, and either launches the scanner
 * at once or asks the user before calling loadModule. When the install finishes, the manager's
 * onSuccess callback runs startScanCard, which goes to startScanCardActivity; that method opens
 * the scanner and then queues every installed module for deferred removal. Scan results return to
 * the fragment under SCAN_CARD_REQUEST, while the Play confirmation dialog uses
 * APP_BUNDLE_REQUEST.
 */
package nz.co.norrivio.paymypark.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import nz.co.norrivio.paymypark.R;

public class IOCardHelper {

    private static final String TAG = IOCardHelper.class.getSimpleName();
    /**
     * Request code under which the fragment receives the scanner's result in onActivityResult.
     */
    public static final int SCAN_CARD_REQUEST = 5;
    private static final String IOCARD = "iocard";
    /**
     * Passed to loadModule and from there to the Play confirmation dialog, so the hosting activity
     * sees that dialog's result under 501.
     */
    public static final int APP_BUNDLE_REQUEST = 501;


    /**
     * Extra keys put on the scanner intent in startScanCardActivity; EXTRA_LANGUAGE_OR_LOCALE and
     * EXTRA_SCAN_RESULT are not set there.
     */
    public static final String EXTRA_REQUIRE_EXPIRY = "io.card.payment.requireExpiry";
    public static final String EXTRA_REQUIRE_CVV = "io.card.payment.requireCVV";
    public static final String EXTRA_REQUIRE_POSTAL_CODE = "io.card.payment.requirePostalCode";
    public static final String EXTRA_HIDE_CARDIO_LOGO = "io.card.payment.hideLogo";
    public static final String EXTRA_USE_PAYPAL_ACTIONBAR_ICON = "io.card.payment.intentSenderIsPayPal";
    public static final String EXTRA_SCAN_INSTRUCTIONS = "io.card.payment.scanInstructions";
    public static final String EXTRA_LANGUAGE_OR_LOCALE = "io.card.payment.languageOrLocale";
    public static final String EXTRA_SCAN_RESULT = "io.card.payment.scanResult";
    public static final String EXTRA_SUPPRESS_CONFIRMATION = "io.card.payment.suppressConfirmation";

    private static void startScanCardActivity(@NonNull Fragment fragment, @Nullable PMPAppBundleManager manager) {
        Intent scanCardIntent = null;
        try {
            scanCardIntent = new Intent();
            // The scanner is addressed by explicit class name inside this app's package, so the
            // intent resolves only when that class is present; otherwise startActivityForResult
            // throws ActivityNotFoundException, which the catch below turns into a toast.
            scanCardIntent.setClassName("nz.co.norrivio.paymypark", "io.card.payment.CardIOActivity");
            scanCardIntent.putExtra(EXTRA_REQUIRE_EXPIRY, true);
            scanCardIntent.putExtra(EXTRA_REQUIRE_CVV, true);
            scanCardIntent.putExtra(EXTRA_REQUIRE_POSTAL_CODE, false);
            scanCardIntent.putExtra(EXTRA_HIDE_CARDIO_LOGO, true);
            scanCardIntent.putExtra(EXTRA_USE_PAYPAL_ACTIONBAR_ICON, false);
            scanCardIntent.putExtra(EXTRA_SCAN_INSTRUCTIONS, fragment.getString(R.string.card_scan_prompt));
            scanCardIntent.putExtra(EXTRA_SUPPRESS_CONFIRMATION, true);


            fragment.startActivityForResult(scanCardIntent, SCAN_CARD_REQUEST);
            // Removal is queued only after the scanner has been started; deferred uninstall lets
            // Play remove modules later, so a later scanCard call may find the module gone and ask
            // to download it again.
            if (manager != null) {
                manager.deferredUninstallAllModules();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The fragment's activity can be null once it is detached, so the toast is shown only
            // when both the fragment and its activity are present.
            if (fragment != null && fragment.getActivity() != null) {
                Toast.makeText(fragment.getActivity(), "Scan card does not support this device.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void startScanCard(@NonNull Fragment fragment,
                                     @Nullable PMPAppBundleManager manager) {
        startScanCardActivity(fragment, manager);
    }

    /**
     * A null fragment, or one with no activity, only logs and returns, because the manager and the
     * dialog both need an Activity.
     */
    public static void scanCard(Fragment fragment) {
        if (null == fragment) {
            Log.e(TAG, "Scan card parameter error!");
            return;
        }

        Activity activity = fragment.getActivity();

        if (null == activity) {
            Log.e(TAG, "Scan card parameter error!");
            return;
        }

        // Each call gets a new manager; its callback captures this fragment and activity, so the
        // scan starts from the fragment that asked, once the download finishes.
        PMPAppBundleManager manager = new PMPAppBundleManager(activity);
        manager.setAppBundleCallback(new PMPAppBundleManager.PMPAppBundleCallback() {
            @Override
            public void onSuccess() {
                startScanCard(fragment, manager);
            }

            @Override
            public void onCanceled() {
                Toast.makeText(activity, "The download has been cancelled.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailed() {
                Toast.makeText(activity, "Start scan card module failed.", Toast.LENGTH_SHORT).show();
            }
        });

        // The check is by the exact module name "iocard"; when it is missing, nothing is
        // downloaded unless the user picks Continue, and Cancel only closes the dialog.
        if (!manager.moduleHasInstalled(IOCARD) ) {
            // Ask the user before downloading the scan card module.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Install \"Scan Card\" module");
            builder.setMessage("PayMyPark uses Android App Bundle to install dynamic modules on demand. Would you like to download and install \"Scan Card\" module right now?");
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // loadModule shows its own progress dialog and reports the outcome through the
                    // callback set above.
                    manager.loadModule(IOCARD, APP_BUNDLE_REQUEST);
                }
            });
            builder.setNeutralButton("Cancel", null);
            builder.create().show();
        } else {
            // The module is already present, so the scanner launches directly without going
            // through the callback.
            startScanCardActivity(fragment, manager);
        }
    }
}
