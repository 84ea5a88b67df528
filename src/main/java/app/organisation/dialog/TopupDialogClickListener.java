/*
 * Handles a dialog button click by calling the topup fragment's static dialog-click handler for
 * the owner's fragment.
 */
package app.organisation.dialog;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.organisations.OrganisationTopupFragment;

public final class TopupDialogClickListener implements DialogInterface.OnClickListener {
    public final OrganisationTopupFragment.PaymentChoiceListener owner;

    public TopupDialogClickListener(final OrganisationTopupFragment.PaymentChoiceListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int option) {
        // The clicked option index is ignored and null is always passed, so every button wired
        // here leads to the same call.
        OrganisationTopupFragment.handleTopupDialogClick(owner.fragment, null);
    }
}
