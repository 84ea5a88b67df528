/*
 * A base activity that stores, reads and deletes login credentials through the Google Play
 * services Credentials API for its subclasses. onCreate checks Play services availability and,
 * when it is present, builds an auto-managed GoogleApiClient whose connection callbacks record
 * their state in mConnectionStatus. Outcomes that need user interaction are launched as
 * resolutions under RC_SAVE or RC_READ, and their results return through onActivityResult to the
 * same abstract callbacks. Save failures reach onSaveFailed directly when saveFailureHandled is
 * set, or otherwise once the error dialog's Ok is pressed.
 */
package nz.co.norrivio.paymypark.registration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public abstract class PMPSmartLockActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = PMPSmartLockActivity.class.getSimpleName();

    /**
     * These are local codes for mConnectionStatus. onCreate can also store
     * ConnectionResult.SUCCESS there until the first connection callback. saveCredential proceeds
     * only on STATUS_CONNECTED.
     */
    private static final int STATUS_CONNECTED = 1;
    private static final int STATUS_SUSPENDED = 2;
    private static final int STATUS_CONNECT_FAILED = 3;
    private static final int STATUS_SERVICE_DISABLED = 9;

    /**
     * The requestCode this Activity is using in all CredentialsApi calls
     * and its overridden onActivityResult.
     */
    public static final int RC_SAVE = 1001;
    public static final int RC_READ = 1002;

    private GoogleApiClient mGoogleApiClient;

    private int mConnectionStatus;

    /**
     * Set this to true to skip the error dialog and have save failures go straight to
     * onSaveFailed.
     */
    public boolean saveFailureHandled = false;

    /**
     * Called when a credential has been successfully retrieved.  Subclasses
     * should override this and perform application logic like authenticating
     * with the server.
     */
    public abstract void onCredentialRetrieved(String id, String password);

    /**
     * Called when a credential has been successfully deleted.
     */
    public abstract void onCredentialDeleted();

    /**
     * Called after a credential has been successfully saved to their Google
     * account.  Subclasses should override this and perform any application
     * logic necessary for performing future retrieves, such as storing data
     * locally.
     */
    public abstract void onCredentialSaved();

    /**
     * Called when a credential save is attempted while the GoogleApiClient
     * is not connected.
     */
    public abstract void onNotConnected();

    /**
     * Called after a failed save: immediately, or when the error dialog's Ok button is pressed.
     */
    public abstract void onSaveFailed();

    /**
     * With a resolution, the user-facing flow is launched and its outcome arrives later in
     * onActivityResult under the same request code. Without one, only RC_SAVE is handled: success
     * means saved and anything else is reported as a failure.
     */
    private void resolveResult(Status status, int requestCode) {
        /**
         * This is the same as receiving the RESOLUTION_REQUIRED status code in
         * credentials.request
         */
        if (status.hasResolution()) {
            try {
                status.startResolutionForResult(this, requestCode);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "STATUS: Failed to send resolution.", e);
                // Only save failures are reported to the user; for any other request code, a
                // failed resolution launch is just logged.
                if (requestCode == RC_SAVE) {
                    showSavedFailed(status.getStatusMessage());
                }
            }
        } else if (requestCode == RC_SAVE) {
            if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                onCredentialSaved();
            } else {
                showSavedFailed(status.getStatusMessage());
            }
        }
    }

    private void showSavedFailed(String detail) {
        // This is a confirmation the user would want to know
        if (saveFailureHandled) {
            onSaveFailed();
        } else {
            Log.e(TAG, "Credential Save Failed");
            showErrorDialog("Credential Save Failed", detail, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onSaveFailed();
                }
            });
        }
    }

    /**
     * Requests a saved credential from the user's Google account.
     */
    public void requestCredentials() {
        // This check only excludes the service-disabled state. When the service is disabled no
        // client is ever built, so returning here avoids using a null client.
        if (!isGoogleServiceAvailable()) {
            // Not possible to connect the CredentialsApi?
            return;
        }

        Log.d(TAG, "requestCredentials");

        // Asks only for password credentials.
        CredentialRequest mCredentialRequest = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .build();

        Auth.CredentialsApi.request(mGoogleApiClient, mCredentialRequest)
                .setResultCallback(
                        new ResultCallback<CredentialRequestResult>() {
                            @Override
                            public void onResult(CredentialRequestResult credentialRequestResult) {
                                Status status = credentialRequestResult.getStatus();
                                Log.v(TAG, status.getStatus().toString());
                                if (credentialRequestResult.getStatus().isSuccess()) {
                                    // Successfully read the credential without any user interaction, this
                                    // means there was only a single credential and the user has auto
                                    // sign-in enabled.
                                    Credential credential = credentialRequestResult.getCredential();
                                    onCredentialRetrieved(credential.getId(), credential.getPassword());
                                } else {
                                    // SIGN_IN_REQUIRED is only logged. RESOLUTION_REQUIRED opens
                                    // the chooser, whose selection comes back in onActivityResult
                                    // as RC_READ, and other codes are ignored.
                                    if (status.getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                                        Log.d(TAG, "Sign in required");
                                    } else if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                                        Log.w(TAG, "Unrecognized status code: " + status.getStatusCode());
                                        try {
                                            status.startResolutionForResult(PMPSmartLockActivity.this, RC_READ);
                                        } catch (IntentSender.SendIntentException e) {
                                            Log.e(TAG, "STATUS: Failed to send resolution.", e);
                                        }
                                    }
                                }
                            }
                        });
    }

    public void deleteCredential(String username, String password) {
        if (!isGoogleServiceAvailable()) {
            return;
        }
        // The credential is rebuilt from the username and password so the API can identify which
        // stored entry to remove.
        Credential credential = new Credential.Builder(username).setPassword(password).build();
        Auth.CredentialsApi.delete(mGoogleApiClient, credential).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            Log.d(TAG, "Credential successfully deleted.");
                            onCredentialDeleted();
                        } else {
                            // This may be due to the credential not existing, possibly
                            // already deleted via another device/app.
                            Log.d(TAG, "Credential not deleted successfully.");
                        }
                    }
                });
    }

    public void saveCredential(String username, String password) {
        // Unlike reading and deleting, saving needs a live connection. When Play services is
        // unavailable the status stays STATUS_SERVICE_DISABLED, so the call ends in
        // onNotConnected.
        if (mConnectionStatus != STATUS_CONNECTED) {
            onNotConnected();
            return;
        }

        CredentialsApi api = Auth.CredentialsApi;
        api.disableAutoSignIn(mGoogleApiClient);

        Credential credential = new Credential.Builder(username)
                .setPassword(password)
                .build();

        api.save(mGoogleApiClient, credential).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    Log.d(TAG, "Credential saved");
                    onCredentialSaved();
                } else {
                    Log.d(TAG, "Attempt to save credential failed " + status.getStatusMessage() +
                            " " + status.getStatusCode());
                    // A failed save may carry a resolution, such as a confirmation prompt.
                    // resolveResult launches it, or reports the failure when there is none.
                    resolveResult(status, RC_SAVE);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);

        // Credential Save
        if (requestCode == RC_SAVE) {
            Log.d(TAG, "Result code: " + resultCode);
            // Any result other than RESULT_OK, including a cancelled prompt, is treated as a
            // failed save with a fixed message.
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "Credential Save: OK");
                onCredentialSaved();
            } else {
                showSavedFailed("Save credential to Google account failed.");
            }
        }

        // Credential Read
        if (requestCode == RC_READ) {
            if (resultCode == RESULT_OK) {
                // The chosen credential is carried in the result intent under
                // Credential.EXTRA_KEY.
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                onCredentialRetrieved(credential.getId(), credential.getPassword());
            } else {
                // Credential read failed.
                Log.e(TAG, "Credential Read: NOT OK");
            }
        }
    }

    /**
     * Build a dialog to show an error message.
     */
    public void showErrorDialog(String title, String message, DialogInterface.OnClickListener okListener) {
        // The dialog has a single Ok button, and okListener runs when it is pressed. Closing it
        // any other way skips the listener.
        AlertDialog.Builder mErrorDialogBuilder = new AlertDialog.Builder(this);

        mErrorDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
        mErrorDialogBuilder.setTitle(title);
        mErrorDialogBuilder.setMessage(message);
        mErrorDialogBuilder.setPositiveButton("Ok", okListener).show();

    }

    @Override
    public void onConnected(Bundle bundle) {
        // The three connection callbacks keep mConnectionStatus current, and saveCredential relies
        // on it.
        mConnectionStatus = STATUS_CONNECTED;
    }

    @Override
    public void onConnectionSuspended(int i) {
        mConnectionStatus = STATUS_SUSPENDED;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mConnectionStatus = STATUS_CONNECT_FAILED;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The availability result, reduced to success or disabled, is stored temporarily in the
        // connection-status field. It is overwritten by the connection callbacks once the client reports.
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        mConnectionStatus = availability == ConnectionResult.SUCCESS ? ConnectionResult.SUCCESS : STATUS_SERVICE_DISABLED;
        if (isGoogleServiceAvailable()) {
            // enableAutoManage ties the client's connection to this activity's lifecycle and
            // registers this activity as the failure listener. forceEnableSaveDialog is set on the
            // Credentials API options. The client exists only when Play services reported success.
            mGoogleApiClient = new GoogleApiClient.Builder(PMPSmartLockActivity.this)
                    .addConnectionCallbacks(PMPSmartLockActivity.this)
                    .enableAutoManage(PMPSmartLockActivity.this /* FragmentActivity */, 0 /* clientId */, this)
                    .addApi(Auth.CREDENTIALS_API, new CredentialsOptions.Builder().forceEnableSaveDialog().build())
                    .build();
        }
    }

    public boolean isGoogleServiceAvailable() {
        // True for every state except service-disabled, including suspended or failed connections,
        // so passing this check does not mean the client is connected.
        return mConnectionStatus != STATUS_SERVICE_DISABLED;
    }
}
