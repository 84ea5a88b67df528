/*
 * Resets stored location consent answers when its preference is clicked: seven consent keys are
 * removed from the default shared preferences in one editor applied asynchronously, then the three
 * given switches are unchecked so the screen matches. The click is always reported as handled.
 */
package app.registration.settings;

import android.content.SharedPreferences;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import nz.co.norrivio.paymypark.registration.SettingsFragment;

/**
 * Clears all stored user consents and unchecks the consent switches when the preference is clicked.
 */
public final class AutoSwitchResetListener implements Preference.OnPreferenceClickListener {

    public final SettingsFragment fragment;
    public final SwitchPreference firstSwitch;
    public final SwitchPreference secondSwitch;
    public final SwitchPreference thirdSwitch;

    public AutoSwitchResetListener(SettingsFragment fragment, SwitchPreference firstSwitch, SwitchPreference secondSwitch, SwitchPreference thirdSwitch){
        this.fragment = fragment;
        this.firstSwitch = firstSwitch;
        this.secondSwitch = secondSwitch;
        this.thirdSwitch = thirdSwitch;
    }
    @Override
    public final boolean onPreferenceClick(Preference p) {
        // Reads the default preferences through the fragment's activity, so the fragment must be
        // attached when the click arrives.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit();
        editor.remove("user_consent_asked_save_parking_location");
        editor.remove("user_consent_response_save_parking_location");
        editor.remove("user_consent_asked_autoswitch_regions");
        editor.remove("user_consent_granted_autoswitch_regions");
        editor.remove("user_consent_disclosed_start_stop_reminder_uses_location");
        editor.remove("user_consent_asked_current_location_find_car");
        editor.remove("user_consent_granted_current_location_find_car");
        // apply() writes in the background without returning a result; the switches are updated
        // afterwards regardless of when the write lands.
        editor.apply();
        firstSwitch.setChecked(false);
        secondSwitch.setChecked(false);
        thirdSwitch.setChecked(false);
        return true;
    }
}
