package nz.co.norrivio.paymypark.registration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import nz.co.norrivio.paymypark.R;

/**
 * Login host that can prefill the email from a deep link and offer Smart Lock credentials.
 */
public class LoginActivity extends PMPSmartLockActivity {

    private LoginFragment loginFragment;

    // New email address from a deep link which needs to be set to the new fragment.
    private String emailAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Save failures count as handled here, and onSaveFailed goes on with login as if the save
        // worked.
        saveFailureHandled = true;
        // The fragment is created before handleIntent so a deep-link email can be set on it. After
        // recreation the restored fragment, found by its tag even under a later screen, is used.
        if (savedInstanceState == null) {
            loginFragment = new LoginFragment();
        } else {
            loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("login");
        }

        // Mainly for email to be extracted from a deep-link if exists.
        handleIntent(getIntent());

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, this.loginFragment, "login").commit();
        }

        doRequestCredential();
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        // A VIEW intent carrying an "email" query parameter pre-fills the login fragment's email address.

        String action = intent.getAction();
        Uri data = intent.getData();

        // Only VIEW intents with data are read; a link with no email parameter sets the email to
        // null.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            emailAddress = data.getQueryParameter("email");
                if(loginFragment != null){
                loginFragment.emailAddress = emailAddress;
            }
        }
    }

    @Override
    public void onCredentialSaved() {
        if(this.loginFragment != null)
            this.loginFragment.onLoginSuccess();
    }

    @Override
    public void onCredentialRetrieved(final String email, final String password) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Found Account");
        builder.setMessage("Are you sure you want to log in as user account: " + email);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(getLoginFragment(LoginActivity.this) != null)
                    getLoginFragment(LoginActivity.this).login(email, password, true);
            }
        });
        builder.setNegativeButton("Cancel", null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onNotConnected() {
        // With no credential service connected, login goes on as though the save succeeded.
        if(this.loginFragment != null)
            this.loginFragment.onLoginSuccess();
    }

    @Override
    public void onCredentialDeleted() {

    }

    @Override
    public void onSaveFailed() {
        if(this.loginFragment != null)
            this.loginFragment.onLoginSuccess();
    }

    private void doRequestCredential() {

        // Saved credentials are only requested when the smart_lock_toggle setting is on; it is off
        // by default.
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("smart_lock_toggle", false))
            return;

        requestCredentials();
    }

    public static LoginFragment getLoginFragment(LoginActivity self) {
        return self.loginFragment;
    }
}
