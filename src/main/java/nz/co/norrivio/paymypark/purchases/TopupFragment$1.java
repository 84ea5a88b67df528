package nz.co.norrivio.paymypark.purchases;

import android.content.DialogInterface;

/**
 * Payment choice in the top-up dialog: passes the chosen position (see
 * TopupFragment.PAYMENT_CHOICES) to the fragment. Cancel goes through TopupCancelClickListener.
 */
public class TopupFragment$1 implements DialogInterface.OnClickListener {
    public final TopupFragment this$0;

    public TopupFragment$1(TopupFragment topupFragment) {
        this.this$0 = topupFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        TopupFragment.handleDialogChoice(this.this$0, which);
    }
}
