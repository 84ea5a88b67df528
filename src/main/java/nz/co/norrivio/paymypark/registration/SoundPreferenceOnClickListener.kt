/*
 * Click handler for a custom list preference: confirming always throws a NullPointerException, and
 * cancelling does nothing.
 */
package nz.co.norrivio.paymypark.registration

import androidx.preference.Preference
import nz.co.norrivio.paymypark.widgets.CustomListPreference

class SoundPreferenceOnClickListener : CustomListPreference.OnClickListener {
    override fun onConfirmClick(preference: Preference, newValue: Any) {
        throw NullPointerException()
    }

    override fun onCancelClick(preference: Preference) {

    }
}
