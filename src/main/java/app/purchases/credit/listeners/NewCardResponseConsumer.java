/*
 * Sends a new-card purchase response to the host activity's result screen. A successful response
 * is logged as a success event and passed whole to the four-argument showPaymentResult; an
 * unsuccessful one has its error message logged and shown in a failed credit card result with zero
 * amount and no response.
 */
package app.purchases.credit.listeners;

import app.common.util.PaymentRequestHelper;

import io.reactivex.rxjava3.functions.Consumer;

import nz.co.norrivio.paymypark.communications.payments.PurchaseResponse;
import nz.co.norrivio.paymypark.purchases.ParkingPurchaseActivity;
import nz.co.norrivio.paymypark.purchases.ResultFragment;
import nz.co.norrivio.paymypark.purchases.credit.ParkingCreditCardFragment;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.ApiResponseEvent;

/**
 * Synthetic class which is called when the response from a new card request returns
 */
public final class NewCardResponseConsumer implements Consumer<PurchaseResponse> {

    /**
     * Its activity must be a ParkingPurchaseActivity whenever accept runs, or the casts throw.
     */
    public final ParkingCreditCardFragment fragment;

    public NewCardResponseConsumer(ParkingCreditCardFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public final void accept(PurchaseResponse purchaseResponse) {
        if (purchaseResponse.success) {
            AdrSessionTracker.getInstance().log(new ApiResponseEvent("[PWNewCard]Success"));
            ((ParkingPurchaseActivity) fragment.getActivity())
                    .showPaymentResult(true, null, ResultFragment.PurchaseMethod.CREDIT_CARD, purchaseResponse);
        } else {
            // On failure only the error message travels on to the result screen; the response
            // object is not passed.
            AdrSessionTracker.getInstance()
                    .log(new ApiResponseEvent(PaymentRequestHelper.newBuilder("[PWNewCard]errorMessage:")
                    .append(purchaseResponse.errorMessage).toString()));
            ((ParkingPurchaseActivity) fragment.getActivity())
                    .showPaymentResult(false, purchaseResponse.errorMessage, 0.0,
                    ResultFragment.PurchaseMethod.CREDIT_CARD, null);
        }
    }
}
