/*
 * Consumer for a chosen top-up amount that turns the Integer into text and requests a top-up
 * through the listener's fragment with the stored reference.
 */
package app.purchase;

import io.reactivex.rxjava3.functions.Consumer;

import nz.co.norrivio.paymypark.purchases.TopupFragment;

public final class TopupAmountConsumer implements Consumer {
    public final TopupFragment.OtherAmountClickListener listener;
    public final String reference;

    public TopupAmountConsumer(TopupFragment.OtherAmountClickListener topupClickListener, String reference) {
        this.listener = topupClickListener;
        this.reference = reference;
    }

    @Override
    public final void accept(Object obj) {
        Integer amount = (Integer) obj;
        // String concatenation turns an amount of 20 into "20".
        TopupFragment.requestTopup(this.listener.fragment, "" + amount, this.reference);
    }
}
