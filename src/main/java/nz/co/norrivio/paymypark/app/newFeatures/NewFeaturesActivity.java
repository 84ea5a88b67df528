/*
 * Shows a one-slide introduction screen, built on the AppIntro2 library, about changing the plate
 * after buying a parking. onCreate builds the slide through initSlide and then styles the bar, and
 * both the done and skip buttons close the activity.
 */
package nz.co.norrivio.paymypark.app.newFeatures;

import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro2;
import com.github.appintro.AppIntroFragment;
import com.github.appintro.model.SliderPage;

import nz.co.norrivio.paymypark.R;

public class NewFeaturesActivity extends AppIntro2 {

    /**
     * Builds one slide from the given texts, image and colour string and appends it to the pager.
     * Color.parseColor throws IllegalArgumentException on a malformed colour string, which would
     * crash onCreate.
     */
    private void initSlide(String title, String description, int imageDrawable, String bgColour) {
        SliderPage slidePage1 = new SliderPage();
        slidePage1.setTitle(title);
        slidePage1.setDescription(description);
        slidePage1.setImageDrawable(imageDrawable);
        slidePage1.setBackgroundColor(Color.parseColor(bgColour));
        addSlide(AppIntroFragment.newInstance(slidePage1));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Android requires the superclass onCreate to run, so it comes before any slide is added.
        super.onCreate(savedInstanceState);

        this.initSlide(
                "Change Plate",
                "You are able to change the plate to another one within 5 minutes once you finish purchasing a parking. Please press the 'edit' button next to the plate.",
                R.drawable.feature6,
                "#300062B7");

        setBarColor(Color.parseColor("#30000000"));
        setSkipButtonEnabled(true);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Closes the activity after the library's own done handling, returning the user to the
        // previous screen.
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finish();
    }
}
