/*
 * Shows one current-parking detail inside activity_container and picks the fragment from the
 * launching intent: the countdown timer fragment when the timer flag is set, otherwise the coupon
 * detail fragment with its free minutes. Fragments are added only on first creation. A returned
 * result that reports a successful extend closes the screen.
 */
package nz.co.norrivio.paymypark.parking;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.ADRBaseActivity;
import nz.co.norrivio.paymypark.models.Coupon;

public class CurrentParkingDetailActivity extends ADRBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);
        // Skipped on recreation so that a second fragment is not added on top of the one the
        // fragment manager restores.
        if(savedInstanceState == null) {
            Intent intent = getIntent();
            if(intent != null) {
                boolean isManualTimer = intent.getBooleanExtra("timer", false);
                if(isManualTimer) {

                    CountdownTimerDetailFragment fragment = new CountdownTimerDetailFragment();
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.container, fragment)
                            .commitAllowingStateLoss();
                } else {
                    Coupon coupon = intent.getParcelableExtra("coupon");
                    int fourthHourMins = intent.getIntExtra("freeMinutes", 0);
                    // Zero free minutes, including a missing extra, becomes null.
                    Integer fourthHourMinutes = fourthHourMins == 0 ? null : fourthHourMins;
                    // Without a coupon extra, nothing is added and the container stays empty.
                    if(coupon != null) {
                        CurrentParkingDetailFragment fragment = new CurrentParkingDetailFragment();
                        fragment.setDetails(coupon);
                        fragment.setFreeMinutes(fourthHourMinutes);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.container, fragment)
                                .commitAllowingStateLoss();
                    }

                }

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button acts like the back button.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // on extend manual timer detail fragment
        if(data != null) {
            // Any result whose data reports a successful extend closes this screen, whatever the
            // request or result code.
            boolean extendSuccess = data.getBooleanExtra("did_successfully_extend", false);
            if (extendSuccess) onBackPressed();
        }
    }
}
