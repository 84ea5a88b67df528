package nz.co.norrivio.paymypark.registration;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import nz.co.norrivio.paymypark.R;

/**
 * Sign-up screen opened from the home screen. SignupFragment does the work and goes back once
 * the account is registered, which closes this activity.
 */
public class SignupActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setTitle("Sign up");

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SignupFragment())
                    .commit();
        }
    }
}
