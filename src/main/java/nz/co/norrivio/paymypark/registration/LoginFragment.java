/*
 * Runs the login screen: it checks the email and password form, sends a login request and acts on
 * the status code the server returns. On success it stores the user details and the email, then
 * either hands the credential to LoginActivity for smart lock or calls onLoginSuccess.
 * onLoginSuccess downloads the app data, and the callback built in onCreateView then opens
 * BaseActivity and finishes the login activity. The single progress dialog field is shared by
 * login, resend and reset. Locked, unactivated and wrong-password replies offer recovery actions
 * that go through the same emailPassword request.
 */
package nz.co.norrivio.paymypark.registration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.internal.LinkedTreeMap;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.NotificationHelper;
import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.PasswordEncryptOr;
import nz.co.norrivio.paymypark.communications.User;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.Crashlytics;
import nz.co.norrivio.paymypark.utils.FormHelper;
import nz.co.norrivio.paymypark.utils.SharedPrefsUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Log in fragment for existing users
 */

public class LoginFragment extends Fragment {
    /**
     * Inflated in onCreateView; isFormValid and the login button read the form fields from it, so
     * they only work after the view exists.
     */
    private View rootView;
    /**
     * Built in onCreateView and passed to downloadAppData by both onLoginSuccess and the Retry
     * button, so download results always come back to the same handler.
     */
    private CommunicationsInterface.AppDataDownloadCallback callback;
    /**
     * When non-empty at view creation, this value fills the email box instead of the remembered
     * preference.
     */
    public String emailAddress;
    /**
     * One dialog shared by login, resendActivationEmail and resetPassword; each call replaces it,
     * and the callbacks dismiss whichever dialog is current.
     */
    private ProgressDialog pd;
    /**
     * Stored in onAttach so onLoginSuccess still has a context when getActivity() returns null.
     */
    private Context mContext;

    private String isFormValid() {
        EditText emailBox = rootView.findViewById(R.id.email_text);
        EditText passwordBox = rootView.findViewById(R.id.password_text);

        String email = emailBox.getText().toString();
        String password = passwordBox.getText().toString();

        // Trimming applies only to the validity check; the untrimmed text is what the login button
        // sends. A password of spaces passes the length check.
        if (email.length() == 0 || !FormHelper.isValidEmail(email.trim())) {
            return getResources().getString(R.string.error_invalid_email);
        } else if (password.length() == 0) {
            return getResources().getString(R.string.error_no_password);
        }

        return null;
    }

    /**
     * Sends both the email and the already processed password through emailPassword. resetPassword
     * uses the same request but sets only the email. A success or initialised status confirms the
     * send.
     */
    private void resendActivationEmail(final String emailAddress, final String password) {
        pd = ProgressDialog.show(getActivity(), null, "Resending activation email");

        final CommsWrapper wrapper = new CommsWrapper();
        User user = new User();

        user.emailAddress = emailAddress;
        user.password = password;

        wrapper.user = user;

        CommunicationsInterface cpi = CommunicationsInterface.getCPInterface(getActivity());

        //Callback for the resend activation email request
        cpi.emailPassword(wrapper, new Callback<Object>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                pd.dismiss();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("Failed to resend activation email").setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialogBuilder.setMessage("Resend failed: could not connect to server. Please check your internet connection and try again.");
                alertDialogBuilder.setPositiveButton("Ok", null);
                alertDialogBuilder.create().show();
            }

            @Override
            public void success(Object o, Response response) {
                // Gson gives the body as nested LinkedTreeMaps with numbers as Double, so
                // GenStatus is cast to Double before intValue. The code expects a "status" object
                // holding "GenStatus".
                final LinkedTreeMap map = (LinkedTreeMap) o;
                pd.dismiss();

                // Server codes are compared with enum ordinals, so they must match the declaration
                // order of Constants.GenStatus.
                int status = ((Double) ((LinkedTreeMap) map.get("status")).get("GenStatus")).intValue();

                // Both success and initialised are treated as a sent email.
                if ((status == Constants.GenStatus.RESULT_SUCCESS.ordinal()) || (status == Constants.GenStatus.RESULT_INTIALISED.ordinal())) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setIcon(R.drawable.ic_tick);

                    alertDialogBuilder.setTitle("Activation email sent");
                    alertDialogBuilder.setMessage("Please check your email and click on the activation link to activate your account");

                    alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After confirming, the user leaves this screen through the activity's
                            // normal back handling.
                            getActivity().onBackPressed();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                    alertDialogBuilder.setTitle("Resend failed");
                    alertDialogBuilder.setMessage("Failed to resend activation email: " + map.get("message"));
                    alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    AlertDialog dialog = alertDialogBuilder.create();
                    dialog.show();
                }
            }
        });

    }

    /**
     * Only the email is set, and the password stays unset on the User sent through emailPassword.
     */
    private void resetPassword(String emailAddress) {
        pd = ProgressDialog.show(getActivity(), null, "Resetting password");

        final CommsWrapper wrapper = new CommsWrapper();
        User user = new User();

        user.emailAddress = emailAddress;

        wrapper.user = user;

        CommunicationsInterface cpi = CommunicationsInterface.getCPInterface(getActivity());

        //Callback for the password reset request
        cpi.emailPassword(wrapper, new Callback<Object>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                pd.dismiss();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("Failed to reset password").setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialogBuilder.setMessage("Reset failed: could not connect to server. Please check your internet connection and try again.");
                alertDialogBuilder.setPositiveButton("Ok", null);
                alertDialogBuilder.create().show();
            }

            @Override
            public void success(Object o, Response response) {
                final LinkedTreeMap map = (LinkedTreeMap) o;
                pd.dismiss();

                AlertDialog.Builder alertDialogBuilder;

                // Decoded the same way as in resendActivationEmail: the Double is cast, then
                // truncated to int.
                int status = ((Double) ((LinkedTreeMap) map.get("status")).get("GenStatus")).intValue();

                if ((status == Constants.GenStatus.RESULT_SUCCESS.ordinal()) || (status == Constants.GenStatus.RESULT_INTIALISED.ordinal())) {
                    alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setTitle("Reset successful");
                    alertDialogBuilder.setIcon(R.drawable.ic_tick);

                    alertDialogBuilder.setMessage("Your password has been reset. Please check your email to set a new password.");
                    alertDialogBuilder.setPositiveButton("Ok", null);
                    alertDialogBuilder.create().show();
                } else {
                    alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setTitle("Failed to reset password").setIconAttribute(android.R.attr.alertDialogIcon);
                    // The server's "message" field is shown as the reason for failure.
                    alertDialogBuilder.setMessage("Reset failed: " + map.get("message"));
                    alertDialogBuilder.setPositiveButton("Ok", null);
                    alertDialogBuilder.create().show();
                }
            }
        });
    }

    /**
     * Keeps the context for the fallback in onLoginSuccess.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle("Log in");
        rootView = inflater.inflate(
                R.layout.fragment_login, container, false);

        // Handles the result of downloading the app data after logging in
        callback = new CommunicationsInterface.AppDataDownloadCallback() {
            // Minimum-version and maintenance notices have empty bodies here, so those outcomes
            // show nothing on this screen.
            @Override
            public void onAppBelowMinVersion(String minimumVersion, String playStoreURL) {

            }

            // Reached after onLoginSuccess starts the download. The progress dialog from login is
            // still showing at this point and is closed here.
            @Override
            public void onAppDataDownloadSuccess() {
                //Dismiss the progress dialog if it exists
                if (pd != null) {
                    pd.dismiss();
                }

                //Switch to the home activity
                Intent i = new Intent(getActivity(), BaseActivity.class);
                // If BaseActivity is already in the task, the activities above it are cleared
                // instead of stacking a new copy on top.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(i);

                Toast.makeText(getActivity(), R.string.login_successful, Toast.LENGTH_SHORT).show();

                // Finish the login activity
                getActivity().finish();
            }

            // Shows a blocking dialog whose only button retries. A retried download reports back
            // to this same callback, so the loop ends only on success.
            @Override
            public void onAppDataDownloadFailed(String errorMessage, boolean silentUpdate) {
                //Dismiss the progress dialog if it exists
                if (pd != null) {
                    pd.dismiss();
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialogBuilder.setTitle("Data download failed");
                alertDialogBuilder.setMessage("Failed to download " + errorMessage + ". Please check your internet connection and try again or restart PayMyPark.");
                alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry passes true as the third argument, where onLoginSuccess passes
                        // false; both pass the shared callback field.
                        CommunicationsInterface.downloadAppData(getActivity(), false, true, false, callback, new Handler(), false, false);
                    }
                });

                // Together with setCanceledOnTouchOutside after show, this stops both the back
                // button and outside taps from closing the dialog, leaving Retry as the only way
                // out.
                alertDialogBuilder.setCancelable(false);
                final Dialog dialog = alertDialogBuilder.create();

                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onAppMaintenanceMode(String message) {

            }
        };

        // Swaps ForgotPasswordFragment into the container and adds the change to the back stack,
        // so Back returns to this fragment.
        rootView.findViewById(R.id.btn_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgotPasswordFragment fragment = new ForgotPasswordFragment();

                final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                // The first pair animates the forward change and the second pair animates popping
                // back.
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                // commitAllowingStateLoss lets the transaction go through even if the activity
                // state was already saved when the button was tapped.
                transaction.replace(R.id.container, fragment).addToBackStack(null).commitAllowingStateLoss();
            }
        });

        rootView.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null result means the form passed; anything else is shown as the dialog title
                // in the else branch.
                String errorMessage = LoginFragment.this.isFormValid();

                if (errorMessage == null) {

                    // The email is read untrimmed, as typed.
                    final String email = ((EditText) rootView.findViewById(R.id.email_text)).getText().toString();
                    // The password goes through PasswordEncryptOr before any request. So login,
                    // resendActivationEmail and the smart lock save or delete calls all receive
                    // the processed value, not the typed text.
                    final String password = PasswordEncryptOr.getEncryptedPassword(((EditText) rootView.findViewById(R.id.password_text)).getText().toString());

                    //Ask once whether to enable smart lock, unless it is already enabled
                    if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("smart_lock_toggle", false) &&
                            !PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("smart_lock_asked", false)) {

                        // The asked flag is saved before the dialog is shown, so the prompt
                        // appears at most once. If it is dismissed without a button, no login
                        // starts for that tap, and the next tap skips the prompt.
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("smart_lock_asked", true).commit();

                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                        alertDialogBuilder.setTitle("Allow to save password to your Google account");
                        alertDialogBuilder.setMessage("Do you want to enable saving your PayMyPark password to Google Smart Lock?");

                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The toggle is set before login runs, so the success branch in
                                // login sees it and saves the credential.
                                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("smart_lock_toggle", true).commit();

                                login(email, password, false);
                            }
                        });

                        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining only skips turning the toggle on; login still runs
                                // with the same values.
                                login(email, password, false);
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        //Proceed with login
                        login(email, password, false);
                    }
                } else {
                    // Validation errors use the message as the title with no body, and closing the
                    // dialog leaves the form as it was.
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setTitle(errorMessage);
                    alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                    alertDialogBuilder.setPositiveButton("OK", null);
                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });

        // The email prefill order is: the emailAddress field if non-empty, then the email of the
        // last successful login from preferences, then an empty string.
        EditText emailBox = rootView.findViewById(R.id.email_text);

        if (!TextUtils.isEmpty(emailAddress)) {
            emailBox.setText(emailAddress);
        } else {
            emailBox.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("emailAddress", ""));
        }

        return rootView;
    }

    /**
     * The fromSmartLock flag changes two branches. When true, a successful login never saves the
     * credential again, and a wrong password deletes the stored credential if the toggle is on.
     */
    public void login(final String emailAddress, final String password, final boolean fromSmartLock) {
        // This progress dialog is kept in the field and is dismissed here on every outcome except
        // success. On success it stays up while the app data downloads.
        pd = ProgressDialog.show(getActivity(), null, getActivity().getResources().getString(R.string.logging_in));

        final User user = new User();

        user.emailAddress = emailAddress;
        user.password = password;

        final CommsWrapper wrapper = new CommsWrapper();

        wrapper.user = user;

        CommunicationsInterface cpi = CommunicationsInterface.getCPInterface(getActivity());

        // The success callback covers every server reply, including refusals. failure covers only
        // transport or conversion errors.
        cpi.loginUser(wrapper, new Callback<Object>() {
            @Override
            public void failure(RetrofitError error) {
                // Transport errors are logged before the generic message is shown.
                Crashlytics.logException(error);

                pd.dismiss();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setMessage(getResources().getString(R.string.error_unknown));
                alertDialogBuilder.setPositiveButton("OK", null);
                alertDialogBuilder.create().show();
            }

            @Override
            public void success(Object o, Response response) {
                AlertDialog.Builder alertDialogBuilder;

                LinkedTreeMap map = (LinkedTreeMap) o;

                int status = ((Double) ((LinkedTreeMap) map.get("status")).get("GenStatus")).intValue();

                // Success needs both the success status and a non-empty authenticationToken. A
                // success status without a token falls through to the last else branch, which
                // shows only a "Login failed" title.
                if ((status == Constants.GenStatus.RESULT_SUCCESS.ordinal()) && (map.get("authenticationToken") != null) && (map.get("authenticationToken").toString().length() > 0)) {
                    // Stores the user details from the response, then remembers this email so
                    // onCreateView can prefill it next time.
                    SharedPrefsUtils.saveUserDetailsToSharedPrefs(getActivity(), map);

                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("emailAddress", emailAddress).commit();

                    // Save credential to system smart lock
                    if ((!fromSmartLock) && (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("smart_lock_toggle", false))) {
                        ((LoginActivity) getActivity()).saveCredential(emailAddress, password);
                    } else {
                        // Reached when the login came from smart lock or saving is off. When
                        // saveCredential runs instead, this method does not call onLoginSuccess,
                        // and the progress dialog stays up.
                        onLoginSuccess();
                    }
                } else if (status == Constants.GenStatus.RESULT_UNVALIDATED.ordinal()) {
                    // For an unactivated account, the dialog offers to resend the activation email
                    // using the same email and processed password.
                    pd.dismiss();

                    alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                    alertDialogBuilder.setTitle("Activate your account");
                    alertDialogBuilder.setMessage("Your account has not been activated yet. Please check your email and click on the provided activation link.");
                    alertDialogBuilder.setPositiveButton("Resend activation email", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            resendActivationEmail(emailAddress, password);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Cancel", null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else if (status == Constants.GenStatus.RESULT_LOCKOUT.ordinal()) {
                    // For a locked account, the only recovery offered is a password reset for the
                    // email that was tried.
                    pd.dismiss();

                    alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                    alertDialogBuilder.setTitle("Account locked");
                    alertDialogBuilder.setMessage("Your account has been locked due to too many incorrect password attempts. Press 'Reset Password' to send a password reset email.");
                    alertDialogBuilder.setPositiveButton("Reset Password", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            resetPassword(emailAddress);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Cancel", null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                } else if (status == Constants.GenStatus.RESULT_WRONG_PASSWORD.ordinal()) {
                    // Delete saved credential from smart lock
                    if ((fromSmartLock) && (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("smart_lock_toggle", false))) {
                        ((LoginActivity) getActivity()).deleteCredential(emailAddress, password);
                    }

                    // A stored smart lock credential is deleted before this dialog is shown, so it
                    // is not offered again.
                    pd.dismiss();

                    alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                    alertDialogBuilder.setTitle("Incorrect password");
                    // attemptAccount arrives as a Double and is unboxed and truncated for display;
                    // for example, 2.0 becomes "2 attempts remaining".
                    alertDialogBuilder.setMessage("Incorrect password. " + ((int) (double) ((Double) map.get("attemptAccount"))) + " attempts remaining.");
                    alertDialogBuilder.setPositiveButton("Reset Password", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            resetPassword(emailAddress);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Cancel", null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    pd.dismiss();

                    alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                    alertDialogBuilder.setTitle("Login failed");
                    // An unknown user shows the same attempts counter, and a failed transaction
                    // shows the server message. Any other status leaves the dialog with only its
                    // title.
                    if (status == Constants.GenStatus.RESULT_UNKNOWN_USER.ordinal()) {
                        alertDialogBuilder.setMessage("Incorrect email. " + ((int) (double) ((Double) map.get("attemptAccount"))) + " attempts remaining.");
                    } else if (status == Constants.GenStatus.RESULT_TRANSACTION_FAILED.ordinal()) {
                        alertDialogBuilder.setMessage(map.get("message").toString());
                    }
                    alertDialogBuilder.setPositiveButton("Ok", null);
                    alertDialogBuilder.create().show();
                }
            }
        });
    }

    /**
     * Starts the app data download, whose result is handled by callback, then clears a delivered
     * notification by its fixed id. The application context is used when the fragment is attached,
     * and the context saved in onAttach otherwise.
     */
    public void onLoginSuccess() {
        // Update app data
        CommunicationsInterface.downloadAppData((getActivity() != null) ? getActivity().getApplicationContext() : mContext,
                false,
                false,
                false,
                callback,
                new Handler(),
                false,
                false);

        // This call receives getActivity() directly, which is null if the fragment has detached.
        NotificationHelper.clearDeliveredNotification(getActivity(), null, 80008002);
    }
}
