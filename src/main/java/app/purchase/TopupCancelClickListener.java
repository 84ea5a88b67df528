package app.purchase;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.purchases.TopupFragment;
import nz.co.norrivio.paymypark.purchases.TopupFragment$1;

/**
 * Cancel button of the top-up dialog; passes null as the chosen value.
 */
public final class TopupCancelClickListener implements DialogInterface.OnClickListener {
    public final TopupFragment$1 listener;

    public TopupCancelClickListener(TopupFragment$1 topupClickListener) {
        this.listener = topupClickListener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        TopupFragment.handleDialogChoice(this.listener.this$0, null);
    }
}
