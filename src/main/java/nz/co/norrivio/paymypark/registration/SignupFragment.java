/*
 * Shows the sign-up form and turns a button press into a registration request. onCreateView
 * inflates the layout into rootView and wires the sign-up button to submitRegistration, which runs
 * validateAndRegister. isFormValid checks the fields first and returns an error message, or null
 * when they pass. Only when the form is valid is a User built inside a CommsWrapper and sent
 * through registerUser. The asynchronous callback then reads the reply's status and shows a
 * success or failure dialog. Every method that reads the form goes through rootView, so none of
 * them works before onCreateView has run.
 */
package nz.co.norrivio.paymypark.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.internal.LinkedTreeMap;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.PasswordEncryptOr;
import nz.co.norrivio.paymypark.communications.User;
import nz.co.norrivio.paymypark.utils.AppHelper;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.Crashlytics;
import nz.co.norrivio.paymypark.utils.FormHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignupFragment extends Fragment
{
    /**
     * Set in onCreateView; isFormValid and validateAndRegister find every field through it.
     */
    private View rootView;

    /**
     * Static entry point the button listener uses; it only forwards to the instance's
     * validateAndRegister.
     */
    public static void submitRegistration(SignupFragment signupFragment)
    {
        signupFragment.validateAndRegister();
    }

    //returns null if valid, error string if not
    private String isFormValid()
    {
        // Names and emails are trimmed but passwords are not, so leading or trailing spaces count
        // toward the password policy and must match in the confirmation.
        String firstName = ((EditText)rootView.findViewById(R.id.first_name_text)).getText().toString().trim();
        String lastName = ((EditText)rootView.findViewById(R.id.last_name_text)).getText().toString().trim();
        String emailAddress = ((EditText)rootView.findViewById(R.id.email_text)).getText().toString().trim();
        String password = ((EditText)rootView.findViewById(R.id.password_text)).getText().toString();
        String passwordConfirm = ((EditText)rootView.findViewById(R.id.password_confirmation_text)).getText().toString();
        String emailConfirm = ((EditText)rootView.findViewById(R.id.confirm_email_text)).getText().toString().trim();

        // Checks run in order and the first failure wins, so an empty first name plus a bad email
        // reports only the first-name error. The policy check comes before the mismatch check, so
        // a weak password with a different confirmation reports the policy message. Email
        // confirmation uses String.equals after trimming, so a difference in case fails it.
        if(0 == firstName.length())
            return getResources().getString(R.string.error_no_firstname);
        else if(0 == lastName.length())
            return getResources().getString(R.string.error_no_lastname);
        else if(0 == emailAddress.length() || !FormHelper.isValidEmail(emailAddress))
            return getResources().getString(R.string.error_invalid_email);
        else if(!emailAddress.equals(emailConfirm))
            return "Email and confirmation do not match";
        else if(0 == password.length())
            return getResources().getString(R.string.error_no_password);
        else if(0 == passwordConfirm.length())
            return getResources().getString(R.string.error_no_password_confirm);
        else if(!AppHelper.meetsPasswordPolicy(password))
            return "Password does not meet password requirements.";
        else if(!password.equals(passwordConfirm))
            return getResources().getString(R.string.error_password_mismatch);
        else
            return null;
    }

    private void validateAndRegister()
    {
        // Holds the error message from isFormValid; null means the form passed, and otherwise the
        // message is shown in a Toast.
        final String isValid = isFormValid();

        if(null == isValid)
        {
            // Shown before the request starts and dismissed in both callbacks.
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Signing up");

            User user = new User();
            // Fields are read again from the view, trimmed the same way as during validation, so
            // the values sent match the values checked.
            user.emailAddress = ((EditText)rootView.findViewById(R.id.email_text)).getText().toString().trim();
            // The untrimmed password that passed validation is sent only after PasswordEncryptOr
            // has transformed it.
            user.password = PasswordEncryptOr.getEncryptedPassword(((EditText)rootView.findViewById(R.id.password_text)).getText().toString());
            user.firstName = ((EditText)rootView.findViewById(R.id.first_name_text)).getText().toString().trim();
            user.lastName = ((EditText)rootView.findViewById(R.id.last_name_text)).getText().toString().trim();

            CommsWrapper cw = new CommsWrapper();
            cw.user = user;

            CommunicationsInterface.getCPInterface(getActivity()).registerUser(cw, new Callback<Object>()
            {
                @Override
                public void failure(RetrofitError error)
                {
                    // Logged before the activity check, so the failure is recorded even when the
                    // screen is already gone.
                    Crashlytics.logException(error);

                    // Dismissal comes before the activity check, so the progress dialog closes in
                    // either case.
                    progressDialog.dismiss();
                    // The screen may have been left while the request was out.
                    if(null == getActivity())
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getResources().getString(R.string.error_unknown));
                    builder.setPositiveButton("OK", null);
                    builder.create().show();
                }

                @Override
                public void success(Object returnString, Response response)
                {
                    progressDialog.dismiss();
                    if(null == getActivity())
                        return;

                    // With Object as the target type, Gson turns a JSON object into a
                    // LinkedTreeMap and a JSON number into a Double. That is why these casts are
                    // used and why GenStatus is narrowed with intValue.
                    LinkedTreeMap<String, Object> ltm = (LinkedTreeMap<String, Object>)returnString;
                    LinkedTreeMap<String, Object> status = (LinkedTreeMap<String, Object>)ltm.get("status");
                    // The server's numeric status is compared with the enum position of
                    // RESULT_SUCCESS, so the order of Constants.GenStatus has to follow the
                    // server's numbering.
                    if(((Double)status.get("GenStatus")).intValue() == Constants.GenStatus.RESULT_SUCCESS.ordinal())
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setIcon(R.drawable.ic_tick);
                        builder.setTitle("Registration successful");
                        builder.setMessage("Please check your email and click on the activation link to activate your account");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Pressing Ok backs out of the sign-up screen after a successful
                                // registration.
                                getActivity().onBackPressed();
                            }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setIconAttribute(android.R.attr.alertDialogIcon);
                        builder.setTitle("Registration failed");
                        // The server's "message" entry is appended as is; when it is absent,
                        // string concatenation shows "null".
                        builder.setMessage("Failed to register user: " + ltm.get("message"));
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            // The listener is empty, so the button only closes the dialog and the
                            // user stays on the form to try again.
                            public void onClick(DialogInterface dialog, int id)
                            {
                            }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    // The raw reply is logged for both outcomes after the dialog is shown.
                    Log.d("SUP", returnString.toString());
                }
            });
        }
        else
            Toast.makeText(getActivity(), isValid, Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance)
    {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_signup, parent, false);
        TextView tandcTextView = (TextView)rootView.findViewById(R.id.terms_and_conditions_disclaimer);
        // LinkMovementMethod lets the user click links inside the terms disclaimer text.
        tandcTextView.setMovementMethod(LinkMovementMethod.getInstance());
        rootView.findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SignupFragment.submitRegistration(SignupFragment.this);
            }
        });
        return rootView;
    }
}
