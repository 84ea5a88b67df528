/*
 * Dialog button handler that calls TopupFragment.handleDialogChoice for the listener's fragment
 * with a null choice, whichever button was pressed.
 */
package app.purchase;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.purchases.TopupFragment;

public final class TopupCancelClickListener implements DialogInterface.OnClickListener {
    public final TopupFragment.PaymentChoiceListener listener;

    public TopupCancelClickListener(TopupFragment.PaymentChoiceListener topupClickListener) {
        this.listener = topupClickListener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        TopupFragment.handleDialogChoice(this.listener.fragment, null);
    }
}
