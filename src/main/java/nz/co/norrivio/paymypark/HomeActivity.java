/*
 * Start screen whose look and buttons depend on stored state. On each resume it shows a region
 * background image read from internal storage, or a bundled drawable when there is none. It then
 * shows either the login and signup buttons or the current-parking button, depending on whether an
 * authentication token is saved in default preferences. The pay and current-parking handlers hand
 * off to BaseActivity with a boolean extra naming the wanted screen and close this activity, while
 * login and signup open on top of it.
 */
package nz.co.norrivio.paymypark;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.registration.LoginActivity;
import nz.co.norrivio.paymypark.registration.SignupActivity;
import nz.co.norrivio.paymypark.utils.RegionUtils;

public class HomeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        // Status and navigation bar colours can only be set from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.iconic_blue));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.button_dark));
        }
        setContentView(R.layout.activity_home);
    }

    @Override
    public void onBackPressed() {
        //disable back button
    }

    public void onCurrentParkingClicked(View view) {
        Intent i = new Intent(this, BaseActivity.class);
        i.putExtra("CURRENT_PARKING", true);
        // CLEAR_TOP removes any activities above an existing BaseActivity in the task, and finish
        // drops this screen, so back from BaseActivity does not come back here.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    public void onLoginButtonClicked(View view) {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
    }

    public void onPayForParkingButtonClicked(View view) {
        Intent i = new Intent(this, BaseActivity.class);
        i.putExtra("BUY_PARKING", true);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Bitmap image = RegionUtils.getRegionImageFileFromInternalStorage(getApplicationContext(), "home_background_");
        if (image != null) {
            ImageView backgroundImageView = ((ImageView) findViewById(R.id.background));
            backgroundImageView.setImageBitmap(image);
        } else {
            ImageView backgroundImageView = ((ImageView) findViewById(R.id.background));
            backgroundImageView.setImageResource(R.drawable.home_background_6);
        }
        // Any stored token, even an empty string, counts as signed in; only a missing key brings
        // back the signup and login buttons.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String authToken = sharedPreferences.getString("authentication_token", null);
        if (authToken != null) {
            findViewById(R.id.home_buttons).setVisibility(View.GONE);
            findViewById(R.id.current_parking).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.home_buttons).setVisibility(View.VISIBLE);
            findViewById(R.id.current_parking).setVisibility(View.GONE);
        }
    }

    public void onSignupButtonClicked(View view) {
        Intent i = new Intent(this, SignupActivity.class);
        startActivity(i);
    }
}
