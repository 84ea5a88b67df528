/*
 * Walks the intro slides, the country and region choice, and the what's-new screen from a cold
 * launch against the stub server. Several tests first reseed the server so the countries list
 * differs, then launch with the launcher intent and wait for IntroductionActivity. They check the
 * stored country_code and region_id rather than only the screen. The failing-list test stops the
 * server and removes the country slide mid-request, then checks that no dialog appears.
 */
package nz.co.norrivio.paymypark.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nz.co.norrivio.paymypark.HomeActivity;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.CountrySelectSlide;
import nz.co.norrivio.paymypark.app.IntroductionActivity;
import nz.co.norrivio.paymypark.app.newFeatures.NewFeaturesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4 (intro slides), job 5 (country) and job 7 (what's new). */
public class IntroTest extends FlowTestCase {

    @Test
    public void skipGoesToTheRegionSlideThatMustBeAnswered() {
        launch(new Intent(Intent.ACTION_MAIN));
        IntroductionActivity intro = open(IntroductionActivity.class);
        ViewPager pager = intro.findViewById(R.id.view_pager);
        // A first run has five slides; SKIP jumps to index 4, the last slide, where a region must
        // be chosen, so DONE stays disabled.
        assertEquals(5, pager.getAdapter().getCount());
        clickText(intro, "SKIP");
        assertEquals(4, pager.getCurrentItem());
        assertTrue(prefs().getBoolean("didPressSkip", false));
        assertFalse(intro.findViewById(R.id.done).isEnabled());
    }

    @Test
    public void shownAgainFromAboutItHasNoChoiceToMake() {
        // Built directly with fromShowIntro set, as when shown again: four slides and no region
        // slide, so SKIP then DONE finishes at once.
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class,
                new Intent(context, IntroductionActivity.class).putExtra("fromShowIntro", true)).setup().get();
        ViewPager pager = intro.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        clickText(intro, "SKIP");
        clickText(intro, "DONE");
        assertTrue(intro.isFinishing());
    }

    @Test
    public void aCountryIsChosenWhenSeveralAreActive() throws Exception {
        // Marking the second seeded country active gives two active countries, which makes the
        // intro show a country list to pick from.
        reseed(seed -> seed.getAsJsonArray("countries").get(1).getAsJsonObject().addProperty("Active", true));
        launch(new Intent(Intent.ACTION_MAIN));
        IntroductionActivity intro = open(IntroductionActivity.class);
        tapRow(intro.findViewById(R.id.country_list), "Australia");
        assertEquals("AU", prefs().getString("country_code", null));
        View regions = intro.findViewById(R.id.region_select_container);
        assertEquals(View.VISIBLE, regions.getVisibility());
        // The region list inside the container exists only after its data loads.
        waitUntil(() -> regions.findViewById(R.id.listView) != null);
        tapRow(regions.findViewById(R.id.listView), "Harbour City");
        open(HomeActivity.class);
        // Region 12 is the one listed as Harbour City.
        assertEquals(12, prefs().getInt("region_id", 0));
    }

    @Test
    public void anInactiveCountryTakesNoRowFromTheActiveOnes() throws Exception {
        // Listed: an inactive country, New Zealand, Australia.
        reseed(seed -> {
            JsonArray countries = seed.getAsJsonArray("countries");
            // The copy is taken before Active is set on the original, so it keeps the original's
            // unchanged flag.
            JsonObject closed = countries.get(1).getAsJsonObject().deepCopy();
            closed.addProperty("Code", "XX");
            closed.addProperty("Name", "Closed");
            countries.get(1).getAsJsonObject().addProperty("Active", true);
            // set(0, closed) returns the old first country, which set(1, …) puts second while
            // returning the now-active second country, which add appends. The list becomes Closed,
            // then the old first, then the old second, and Australia must still map to AU.
            countries.add(countries.set(1, countries.set(0, closed)));
        });
        launch(new Intent(Intent.ACTION_MAIN));
        IntroductionActivity intro = open(IntroductionActivity.class);
        tapRow(intro.findViewById(R.id.country_list), "Australia");
        assertEquals("AU", prefs().getString("country_code", null));
    }

    @Test
    public void aCountryListFailingAfterItsSlideIsGoneShowsNothing() throws Exception {
        reseed(seed -> seed.getAsJsonArray("countries").get(1).getAsJsonObject().addProperty("Active", true));
        launch(new Intent(Intent.ACTION_MAIN));
        IntroductionActivity intro = open(IntroductionActivity.class);
        // With the server stopped, the next country request fails.
        server.stop();
        // The slide asks again (as its Retry does) and is gone before the failure comes back.
        for (Fragment f : intro.getSupportFragmentManager().getFragments()) {
            if (f instanceof CountrySelectSlide) {
                ((CountrySelectSlide) f).loadList();
                // commitNow removes the slide synchronously, before the failed request can come
                // back.
                intro.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
            }
        }
        // Gives the background request time to fail before the main looper is settled.
        Thread.sleep(500);
        settle(() -> true);
        // No failure dialog for a slide that is gone.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theOnlyActiveCountryIsSavedWhereverItIsListed() throws Exception {
        // Moves the first seeded country to the end; NZ is expected to be stored with no row
        // tapped, even from its new position.
        reseed(seed -> seed.getAsJsonArray("countries").add(seed.getAsJsonArray("countries").remove(0)));
        launch(new Intent(Intent.ACTION_MAIN));
        open(IntroductionActivity.class);
        assertEquals("NZ", prefs().getString("country_code", null));
    }

    @Test
    public void whatsNewShowsOnceOnTheParkingScreen() {
        // What's new follows the main screen opened from Pay for parking; DONE finishes it and
        // records the shown flag.
        clickText(firstRun("Harbour City"), "Pay for parking");
        open(BaseActivity.class);
        NewFeaturesActivity news = open(NewFeaturesActivity.class);
        assertNotNull(shown(news, "Change Plate"));
        clickText(news, "DONE");
        assertTrue(news.isFinishing());
        assertTrue(prefs().getBoolean("new_feature_showed_1.2.14", false));
    }
}
