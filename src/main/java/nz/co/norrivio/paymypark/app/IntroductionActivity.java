/*
 * AppIntro-based onboarding that always shows four fixed slides. Unless launched with
 * fromShowIntro, it adds one selection slide: a country slide when the multiple_countries extra is
 * true, otherwise a region slide. When that slide is added the Done button is blanked and
 * disabled. Skip jumps to the last slide and records didPressSkip in default preferences, and Done
 * simply finishes. The haveRequestedPermissions flag is set either by scrolling on the last page
 * or by skipping, in both cases only on API 23 or later and only when not launched from
 * fromShowIntro.
 */
package nz.co.norrivio.paymypark.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.appintro.AppIntro;

import nz.co.norrivio.paymypark.R;

public class IntroductionActivity extends AppIntro {

    private static final String TAG = "IntroductionActivity";
    private boolean isFromShowIntro;
    private MarshmellowPermissions marshmellowPermissions;
    private boolean haveRequestedPermissions = false;

    /**
     * Defaults to false, so a missing extra leads to the region slide rather than the country
     * slide.
     */
    private boolean multipleCountries = false;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Try and get the bundle
        if (getIntent() != null) {
            Log.d(TAG, "init: init: val of multiple countries:  " + getIntent().getBooleanExtra("multiple_countries", false));
            multipleCountries = getIntent().getBooleanExtra("multiple_countries", false);
            Log.d(TAG, "init: val of multiple countries var: " + multipleCountries);
        }

        final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);

        // A limit of 6 is at least the four or five slides added, so every slide page stays
        // attached while the user pages back and forth.
        viewPager.setOffscreenPageLimit(6);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // The last index is count minus one; with five slides the flag is set once
                // scrolling happens while item 4 is current.
                if (!isFromShowIntro && Build.VERSION.SDK_INT >= 23 && !haveRequestedPermissions && viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
                    haveRequestedPermissions = true;
                }
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        addSlide(new FirstSlide());
        addSlide(new SecondSlide());
        addSlide(new SecondSlideA());
        addSlide(new ThirdSlide());

        Intent intent = this.getIntent();
        if (intent != null) {
            // Read after the listener is registered; this works because the listener reads
            // isFromShowIntro only when pages scroll.
            isFromShowIntro = intent.getBooleanExtra("fromShowIntro", false);
        }

        // Skipping the selection slide keeps the Done button in its default state for intros
        // launched with fromShowIntro.
        if (!isFromShowIntro) {
            //If we are to show the region selection then add it
            setupRegionFragment();
        }


        setBarColor(getResources().getColor(R.color.iconic_blue));
        setSeparatorColor(Color.parseColor("#2196F3"));

        setSkipButtonEnabled(true);
    }

    private void hideAccessButton() {
        Button allowAccessButton = (Button) findViewById(R.id.allowAccessButton);
        allowAccessButton.setVisibility(View.GONE);
    }

    private void setupRegionFragment() {
        // The choice rests only on the intent extra read in onCreate, which must run before this
        // method.
        if (multipleCountries) {
            //if multiple countries returned by server

            Log.d(TAG, "setupRegionFragment: add country slide");
            addSlide(new CountrySelectSlide());
        } else {
            Log.d(TAG, "setupRegionFragment: add region slide");
            addSlide(new RegionSelectSlide());
        }


        // Blanked and disabled once the selection slide is added.
        final TextView doneButton = (TextView) super.findViewById(R.id.done);
        doneButton.setText("");
        doneButton.setEnabled(false);
    }


    @Override
    public void onSkipPressed(Fragment currentFragment) {
        //Skipping jumps to the last slide and records that skip was pressed
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);

        if (!isFromShowIntro && Build.VERSION.SDK_INT >= 23 && !haveRequestedPermissions) {
            haveRequestedPermissions = true;
        }

        // Jumps to the last slide, which is the selection slide when one was added.
        viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);

        // commit() writes synchronously, so the flag is stored before this method returns.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("didPressSkip", true).commit();
    }


    @Override
    public void onDonePressed(Fragment currentFragment) {
        // Finishes only this activity; which screen follows depends on the back stack.
        finish();
    }
}
