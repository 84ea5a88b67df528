/*
 * Installs a Play Feature Delivery module on demand for one Activity and reports the outcome
 * through PMPAppBundleCallback. loadModule stores the request code, registers the state listener,
 * shows a progress dialog and starts the install; the listener then updates the dialog text as the
 * session moves through its states. On CANCELED, INSTALLED or FAILED, the listener unregisters
 * itself, dismisses the dialog and calls onCanceled, onSuccess or onFailed. Set the callback
 * before loadModule; the static accessors let the anonymous listener reach this instance's fields.
 */
package nz.co.norrivio.paymypark.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.IntentSender;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nz.co.norrivio.paymypark.R;

public class PMPAppBundleManager {
    private static final String TAG = PMPAppBundleManager.class.getSimpleName();
    /**
     * Created once in the constructor for the given activity and reused by every load.
     */
    private SplitInstallManager mSplitInstallManager;
    /**
     * Null until loadModule runs; setProgressMessage checks for that.
     */
    private ProgressDialog mProgressDialog;
    private Activity mActivity;
    /**
     * Request code for the Play confirmation dialog, set by loadModule.
     */
    private int mRequsetCode;
    private PMPAppBundleCallback mAppBundleCallback;

    public interface PMPAppBundleCallback {
        void onSuccess();
        void onCanceled();
        void onFailed();
    }

    private SplitInstallStateUpdatedListener mSplitInstallStateUpdatedListener = new SplitInstallStateUpdatedListener() {

        @Override
        public void onStateUpdate(SplitInstallSessionState state) {

            // A FAILED state with a negative session id is only logged; the return skips the
            // FAILED case below, so no callback fires for it.
            if (state.status() == SplitInstallSessionStatus.FAILED && state.sessionId() < 0) {
                Log.d(getTag(), "Service process died");
                return;
            }

            switch (state.status()) {
                case SplitInstallSessionStatus.DOWNLOADING:
                    // Sizes are shown in whole megabytes, rounded down by toMegaBytes, through the
                    // setup_dialog_message_downloading string.
                    long totalBytes = state.totalBytesToDownload();
                    long progress = state.bytesDownloaded();

                    updateProgressMessage(PMPAppBundleManager.this, getActivity(PMPAppBundleManager.this)
                            .getString(R.string.setup_dialog_message_downloading, toMegaBytes(PMPAppBundleManager.this, progress), toMegaBytes(PMPAppBundleManager.this, totalBytes)));

                    break;
                case SplitInstallSessionStatus.CANCELED:
                    updateProgressMessage(PMPAppBundleManager.this, "download cancelled");

                    // Terminal states unregister first, so no later update reaches this listener;
                    // they then dismiss the dialog and report to the callback if one is set.
                    getSplitInstallManager(PMPAppBundleManager.this).unregisterListener(getSplitInstallStateListener(PMPAppBundleManager.this));
                    getProgressDialog(PMPAppBundleManager.this).dismiss();

                    if (getAppBundleCallback(PMPAppBundleManager.this) != null) {
                        getAppBundleCallback(PMPAppBundleManager.this).onCanceled();
                    }

                    break;
                // Not terminal: only the text changes, and the listener stays registered for the
                // install states that follow.
                case SplitInstallSessionStatus.DOWNLOADED:
                    updateProgressMessage(PMPAppBundleManager.this, "downloaded");

                    break;

                case SplitInstallSessionStatus.INSTALLED:
                    updateProgressMessage(PMPAppBundleManager.this, "installed successfully");

                    getSplitInstallManager(PMPAppBundleManager.this).unregisterListener(getSplitInstallStateListener(PMPAppBundleManager.this));
                    getProgressDialog(PMPAppBundleManager.this).dismiss();

                    if (getAppBundleCallback(PMPAppBundleManager.this) != null) {
                        getAppBundleCallback(PMPAppBundleManager.this).onSuccess();
                    }


                    break;


                case SplitInstallSessionStatus.FAILED:
                    getSplitInstallManager(PMPAppBundleManager.this).unregisterListener(getSplitInstallStateListener(PMPAppBundleManager.this));
                    getProgressDialog(PMPAppBundleManager.this).dismiss();

                    if (getAppBundleCallback(PMPAppBundleManager.this) != null) {
                        getAppBundleCallback(PMPAppBundleManager.this).onFailed();
                    }
                    break;

                case SplitInstallSessionStatus.INSTALLING:
                    updateProgressMessage(PMPAppBundleManager.this, "installing...");
                    break;

                // Nothing is updated while the request waits to start, so the dialog keeps its
                // initial text.
                case SplitInstallSessionStatus.PENDING:
                    break;

                case SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION:
                    // The progress dialog is dismissed so Play's confirmation screen can appear;
                    // the listener stays registered, so INSTALLED, CANCELED or FAILED after the
                    // user's choice still reaches the callback.
                    getProgressDialog(PMPAppBundleManager.this).dismiss();

                    try {
                        // The user's choice returns to the activity's onActivityResult under the
                        // stored request code, which is 501 when the load comes from IOCardHelper.
                        getSplitInstallManager(PMPAppBundleManager.this)
                                .startConfirmationDialogForResult(
                                        state,
                                        getActivity(PMPAppBundleManager.this),
                                        getRequestCode(PMPAppBundleManager.this));
                    } catch (IntentSender.SendIntentException e) {
                        // If the confirmation cannot be launched, the install is given up: the
                        // listener is unregistered and onFailed is reported; the dialog was
                        // already dismissed above.
                        getSplitInstallManager(PMPAppBundleManager.this).unregisterListener(getSplitInstallStateListener(PMPAppBundleManager.this));
                        if (getAppBundleCallback(PMPAppBundleManager.this) != null) {
                            getAppBundleCallback(PMPAppBundleManager.this).onFailed();
                        }
                    }
                    break;
            }
        }
    };

    public PMPAppBundleManager(Activity activity) {
        this.mActivity = activity;
        mSplitInstallManager = SplitInstallManagerFactory.create(activity);
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * This and the other static accessors take the manager explicitly, so the anonymous listener
     * reaches the fields and private methods through PMPAppBundleManager.this.
     */
    public static ProgressDialog getProgressDialog(PMPAppBundleManager appBundleManager) {
        return appBundleManager.mProgressDialog;
    }

    private  long bytesToMegaBytes(long bytes) {
        // Integer division rounds down twice; 5,500,000 bytes gives 5371 and then 5, and anything
        // under 1,048,576 bytes shows 0.
        return bytes / 1024 / 1024;
    }

    public static Activity getActivity(PMPAppBundleManager appBundleManager) {
        return appBundleManager.mActivity;
    }

    /**
     * Does nothing before loadModule has created the dialog.
     */
    private void setProgressMessage(String message) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(message);
        }
    }

    public static int getRequestCode(PMPAppBundleManager appBundleManager) {
        return appBundleManager.mRequsetCode;
    }

    public static SplitInstallManager getSplitInstallManager(PMPAppBundleManager appBundleManager) {
        return appBundleManager.mSplitInstallManager;
    }

    public static long toMegaBytes(PMPAppBundleManager appBundleManager, long bytes) {
        return appBundleManager.bytesToMegaBytes(bytes);
    }

    public static void updateProgressMessage(PMPAppBundleManager appBundleManager, String message) {
        appBundleManager.setProgressMessage(message);
    }

    public static SplitInstallStateUpdatedListener getSplitInstallStateListener(PMPAppBundleManager appBundleManager) {
        return appBundleManager.mSplitInstallStateUpdatedListener;
    }

    public static PMPAppBundleCallback getAppBundleCallback(PMPAppBundleManager appBundleManager) {
        return appBundleManager.mAppBundleCallback;
    }

    /**
     * Set this before loadModule; results that arrive while the callback is null are dropped,
     * because every report checks for null.
     */
    public void setAppBundleCallback(PMPAppBundleCallback callback) {
        this.mAppBundleCallback = callback;
    }

    public void deferredUninstallAllModules() {
        // Acts only when at least one module is installed; the set is copied into a List because
        // deferredUninstall takes a list, and Play removes the modules later rather than at once.
        if (mSplitInstallManager != null && mSplitInstallManager.getInstalledModules().size() > 0) {
            List<String> modulesToBeUninstall = new ArrayList(mSplitInstallManager.getInstalledModules());
            mSplitInstallManager.deferredUninstall(modulesToBeUninstall);
        }
    }

    public boolean moduleHasInstalled(String moduleName) {
        // Reflects the modules installed at the moment of the call, matched by exact name.
        Set<String> installedModules = mSplitInstallManager.getInstalledModules();
        return installedModules.contains(moduleName);

    }

    public void loadModule(String moduleName, final int requsetCode) {
        // Stored before the install starts because the listener reads it when the user must
        // confirm.
        this.mRequsetCode = requsetCode;

        // Registered before startInstall so that no early state update is missed.
        mSplitInstallManager.registerListener(mSplitInstallStateUpdatedListener);
        // Indeterminate and not cancelable by the user; only the state listener or the failure
        // handler below dismisses it.
        mProgressDialog = ProgressDialog.show(mActivity, "", "waiting for download", true, false);

        // Each request asks for exactly one module.
        SplitInstallRequest request = SplitInstallRequest.newBuilder().addModule(moduleName).build();
        // The success listener only logs the session id; the install's completion arrives later
        // through the state listener.
        mSplitInstallManager.startInstall(request)
                .addOnSuccessListener(new OnSuccessListener<Integer>() {
                    @Override
                    public void onSuccess(Integer integer) {
                        Log.d(getTag(), "onSuccess integer=" + integer);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failures of the start call itself unregister the listener, dismiss the dialog
                // and are reported through onFailed.
                Log.d(getTag(), "onFailure");
                mSplitInstallManager.unregisterListener(mSplitInstallStateUpdatedListener);
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (mAppBundleCallback != null) {
                    mAppBundleCallback.onFailed();
                }
            }
        });
    }
}
