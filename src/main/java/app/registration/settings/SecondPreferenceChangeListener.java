/*
 * Passes each change of its preference to the fragment's save parking location consent handler and
 * returns true so the change is accepted.
 */
package app.registration.settings;

import androidx.preference.Preference;

import nz.co.norrivio.paymypark.registration.SettingsFragment;

/**
 * Synthetic class for second preference
 */
public final class SecondPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

    public final SettingsFragment fragment;

    public SecondPreferenceChangeListener(SettingsFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Runs before the preference takes the new value; returning false would reject it.
        fragment.onSaveParkingLocationConsentChanged(preference, newValue);
        return true;
    }
}
