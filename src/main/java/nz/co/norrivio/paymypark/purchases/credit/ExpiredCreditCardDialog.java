/*
 * Shows a dialog telling the user that their credit card has expired, worded according to whether
 * an organisation id has been set. An id above zero means the user is told to contact an
 * administrator. Otherwise the user is sent to the settings screen to delete the card. The id is
 * saved and restored with the fragment's instance state, and either choice closes the host
 * activity.
 */
package nz.co.norrivio.paymypark.purchases.credit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.common.util.PaymentRequestHelper;

import nz.co.norrivio.paymypark.registration.SettingsActivity;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.UserInterEvent;

/**
 * A class for flagging the expired credit card.
 */
public class ExpiredCreditCardDialog extends DialogFragment {

    /**
     * Zero means no organisation, and any value above zero switches both the message and the
     * button. It defaults to 0 unless setOrganisationId is called before the dialog is created.
     */
    private int organisationId;

    /**
     * Create the Dialog.
     * @param savedInstanceState The last saved instance state of the Fragment,
     *                           or null if this is a freshly created Fragment.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AdrSessionTracker.getInstance().log(new UserInterEvent("[ExpiredCreditCardDialog]onCreateDialog"));
        if (savedInstanceState != null) {
            // The current value is the fallback when the key is missing, so a value set earlier is
            // kept.
            organisationId = savedInstanceState.getInt("organisationId", organisationId);
        }
        // For example, an id of 5 gives the text ending "Please contact your Organisation
        // Administrator.", while 0 gives the text ending "Please go to Settings to delete it.".
        String message = PaymentRequestHelper.newStringBuilder("Your credit card is expired. ")
            .append(organisationId > 0 ? "Please contact your Organisation Administrator."
                                           : "Please go to Settings to delete it.")
            .toString();

        AlertDialog missingPaymentDialog = new AlertDialog.Builder(getActivity())
            .setTitle("Expired Credit Card")
            .setMessage(message)
            .setPositiveButton(organisationId > 0 ? "Ok" : "Go to Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if(organisationId > 0) {
                        getActivity().finish();
                    } else {
                        Intent intent = new Intent(getActivity(), SettingsActivity.class);
                        // Tells the settings screen that it was opened because of an expired card.
                        intent.putExtra("isExpiredCreditCard", true);
                        startActivity(intent);
                        dismiss();
                        // The host activity is finished in both branches, so the purchase screen
                        // is closed either way.
                        getActivity().finish();
                    }
                }
            }).create();
        // With cancelling turned off, the dialog can only be left through the positive button.
        setCancelable(false);
        return missingPaymentDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("organisationId", organisationId);
    }

    public void setOrganisationId(Integer organisationId) {
        // A null id is stored as 0, which selects the Settings path.
        this.organisationId = organisationId != null ? organisationId : 0;
    }
}
