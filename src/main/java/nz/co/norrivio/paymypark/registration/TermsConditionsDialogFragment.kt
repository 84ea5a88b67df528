package nz.co.norrivio.paymypark.registration

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import nz.co.norrivio.paymypark.R
import nz.co.norrivio.paymypark.communications.dto.TermsConditions
import nz.co.norrivio.paymypark.utils.Constants
import nz.co.norrivio.paymypark.utils.LinkStringBuilder

/**
 * Tells the user that the terms and conditions have changed, links to the new terms and records
 * the accepted version. Until that version is accepted, BaseActivity shows this again on every
 * start.
 */
class TermsConditionsDialogFragment : DialogFragment() {

    companion object {
        private const val ARG_TERMS = "terms_conditions"

        fun newInstance(termsConditions: TermsConditions): TermsConditionsDialogFragment {
            val fragment = TermsConditionsDialogFragment()
            // Kept in the arguments so a recreated dialog still knows the link and version.
            fragment.arguments = Bundle().apply { putParcelable(ARG_TERMS, termsConditions) }
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val termsConditions = requireArguments().getParcelable<TermsConditions>(ARG_TERMS)!!
        val message = requireActivity().layoutInflater.inflate(R.layout.dialog_terms_conditions, null) as TextView
        message.text = LinkStringBuilder(
            requireContext(),
            "Our Terms and Conditions have been updated. Please read them and accept them to keep using the app."
        ).addLink("Terms and Conditions", termsConditions.url, null).build()
        // Lets the link open the terms in the browser while the dialog stays up.
        message.movementMethod = LinkMovementMethod.getInstance()

        // Back and outside taps are ignored: Accept is the only way to close the dialog.
        isCancelable = false
        return AlertDialog.Builder(requireActivity())
            .setTitle("Terms and Conditions")
            .setView(message)
            .setPositiveButton("Accept") { _, _ ->
                // A missing version is stored as 0, which any later version is higher than.
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                    .putInt(Constants.TERMS_VERSION, termsConditions.ver ?: 0)
                    .apply()
            }
            .create()
    }
}
