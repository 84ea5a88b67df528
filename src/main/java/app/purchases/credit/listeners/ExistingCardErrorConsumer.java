/*
 * Reports a failed existing-card purchase request: the throwable is logged to the session tracker
 * and printed, then the host activity shows a failed credit card result with no message, zero
 * amount and no response.
 */
package app.purchases.credit.listeners;

import io.reactivex.rxjava3.functions.Consumer;

import nz.co.norrivio.paymypark.purchases.ParkingPurchaseActivity;
import nz.co.norrivio.paymypark.purchases.ResultFragment;
import nz.co.norrivio.paymypark.purchases.credit.ParkingCreditCardFragment;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;

/**
 * Synthetic class which is called when the response with an existing card returns with an error
 */
public final class ExistingCardErrorConsumer implements Consumer<Throwable> {

    /**
     * Its activity must be a ParkingPurchaseActivity when accept runs, or the cast throws.
     */
    public final ParkingCreditCardFragment fragment;

    public ExistingCardErrorConsumer(ParkingCreditCardFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public final void accept(Throwable throwable) {
        AdrSessionTracker.getInstance().logNetworkThrowable("PWExistCard", throwable);
        throwable.printStackTrace();
        ((ParkingPurchaseActivity) fragment.getActivity())
                .showPaymentResult(false, null, 0.0, ResultFragment.PurchaseMethod.CREDIT_CARD, null);
    }
}
