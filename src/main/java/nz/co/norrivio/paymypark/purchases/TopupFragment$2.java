package nz.co.norrivio.paymypark.purchases;

import android.view.View;

import app.purchase.TopupAmountConsumer;

/**
 * "Other amount" button: opens the custom amount dialog, whose amount (checked against the top-up
 * limits) goes on to TopupFragment.requestTopup for the personal account.
 */
public class TopupFragment$2 implements View.OnClickListener {
    public final TopupFragment this$0;

    public TopupFragment$2(TopupFragment topupFragment) {
        this.this$0 = topupFragment;
    }

    @Override
    public void onClick(View view) {
        TopUpFacade.getCustomiseTopupObservable(this.this$0.getActivity())
                .subscribe(new TopupAmountConsumer(this, TopupFragment.PERSONAL_ACCOUNT), Throwable::printStackTrace);
    }
}
