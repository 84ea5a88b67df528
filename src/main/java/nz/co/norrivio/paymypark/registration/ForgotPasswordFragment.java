/*
 * Sends a password-reset request for an email address and reports the result in dialogs. On a
 * button tap the code hides the keyboard and checks the address, then sends a CommsWrapper holding
 * a User with only emailAddress set through the CP interface. The Retrofit callback dismisses the
 * progress dialog and shows either a failure message or a success message. After success it also
 * leaves the screen.
 */
package nz.co.norrivio.paymypark.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.gson.internal.LinkedTreeMap;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.User;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.FormHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept so onClick can reach the email field and its window token after inflation.
     */
    private View rootView;
    /**
     * A field rather than a local, so both Retrofit callbacks can dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setTitle("Forgot password");

        rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        rootView.findViewById(R.id.reminder_button).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.reminder_button) {
            InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(rootView.findViewById(R.id.email_text).getWindowToken(), 0);

            final String emailAddress = ((EditText)rootView.findViewById(R.id.email_text)).getText().toString();

            // Empty or malformed input only shows an alert, and no request is sent.
            if(emailAddress.length() == 0 || !FormHelper.isValidEmail(emailAddress)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Please enter a valid email address").setIconAttribute(android.R.attr.alertDialogIcon);
                builder.setPositiveButton("Ok", null);
                AlertDialog alert = builder.create();
                alert.show();
            }else {

                progressDialog = ProgressDialog.show(getActivity(), null, "Resetting password");

                final CommsWrapper commsWrapper = new CommsWrapper();

                User user = new User();
                user.emailAddress = emailAddress;
                commsWrapper.user = user;

                CommunicationsInterface.CPInterface cpInterface = CommunicationsInterface.getCPInterface(getActivity());

                cpInterface.emailPassword(commsWrapper, new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        // The body is a Gson LinkedTreeMap whose status.GenStatus number comes
                        // back as a Double. It is cut to an int and compared with the ordinals of
                        // Constants.GenStatus. For example, 3.0 becomes 3, which counts as failure
                        // unless 3 is the ordinal of RESULT_SUCCESS or RESULT_INTIALISED. A
                        // failure shows the server's "message" field.
                        LinkedTreeMap map = (LinkedTreeMap) o;
                        progressDialog.dismiss();
                        if (((Double) ((LinkedTreeMap) map.get("status")).get("GenStatus")).intValue() != Constants.GenStatus.RESULT_SUCCESS.ordinal() && ((Double) ((LinkedTreeMap) map.get("status")).get("GenStatus")).intValue() != Constants.GenStatus.RESULT_INTIALISED.ordinal()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Failed to reset password").setIconAttribute(android.R.attr.alertDialogIcon);
                            builder.setMessage("Reset failed: " + map.get("message"));
                            builder.setPositiveButton("Ok", null);
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Reset successful");

                            builder.setIcon(R.drawable.ic_tick);

                            builder.setMessage("Your password has been reset. Please check your email to set a new password.");
                            builder.setPositiveButton("Ok", null);
                            AlertDialog alert = builder.create();
                            alert.show();
                            // Leaves this screen right after showing the success dialog.
                            getActivity().onBackPressed();
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Every RetrofitError, whatever its cause, is reported with the same
                        // connection message.
                        progressDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Failed to reset password").setIconAttribute(android.R.attr.alertDialogIcon);
                        builder.setMessage("Reset failed: could not connect to server. Please check your internet " +
                                "connection and try again.");
                        builder.setPositiveButton("Ok", null);
                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                });
            }
        }
    }
}
