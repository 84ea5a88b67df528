/*
 * Base class for the settings tests. Each test starts from reset app statics with region 12
 * selected and reaches settings the way a user does, through the main screen's drawer. The running
 * SettingsActivity is kept in a field that page() and choose() read, so openSettings must run
 * before either.
 */
package nz.co.norrivio.paymypark.registration;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import nz.co.norrivio.paymypark.MainScreenTestCase;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;

import org.junit.Before;
import org.robolectric.Robolectric;

/** Settings in Harbour City, opened from the main screen's drawer. */
public abstract class SettingsTestCase extends MainScreenTestCase {
    /**
     * Set by openSettings, and null until then.
     */
    protected SettingsActivity settings;

    @Before
    public void harbourCity() throws ReflectiveOperationException {
        resetAppStatics();
        selectRegion(12);
    }

    protected SettingsFragment openSettings() {
        BaseActivity main = startMain();
        tapDrawer(main, "Settings");
        // Robolectric records the started intent without running it, so the activity is built here
        // from that same intent.
        settings = Robolectric.buildActivity(SettingsActivity.class, awaitStarted(main, SettingsActivity.class)).setup().get();
        waitUntil(() -> page() instanceof SettingsFragment);
        return (SettingsFragment) page();
    }

    protected Fragment page() {
        // Returns the fragment now in the container, which tests poll because navigation replaces
        // it asynchronously.
        return settings.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Picks an entry of a list preference in its dialog. */
    protected void choose(PreferenceFragmentCompat screen, String key, int entry) {
        screen.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // That tag is where the androidx preference library puts a preference's dialog fragment;
        // the idle before this line lets it be shown.
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getListView().performItemClick(null, entry, entry);
        // Lets the preference's change handling, posted after the item click, run before the
        // caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
