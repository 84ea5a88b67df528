/*
 * Routes an existing-card purchase response to the host activity's result screen. On success it
 * logs a success event and passes the whole response through the four-argument showPaymentResult;
 * otherwise it logs the server's error message and shows a failed credit card result carrying that
 * message, zero amount and no response.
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
 * Synthetic class which is called when the response with an existing card returns
 */
public final class ExistingCardResponseConsumer implements Consumer<PurchaseResponse> {

    /**
     * Its activity must be a ParkingPurchaseActivity whenever accept runs, or the casts throw.
     */
    public final ParkingCreditCardFragment fragment;

    public ExistingCardResponseConsumer(ParkingCreditCardFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public final void accept(PurchaseResponse purchaseResponse) {
        if (purchaseResponse.success) {
            AdrSessionTracker.getInstance().log(new ApiResponseEvent("[PWExistCard]Success"));
            ((ParkingPurchaseActivity) fragment.getActivity())
                    .showPaymentResult(true, null, ResultFragment.PurchaseMethod.CREDIT_CARD, purchaseResponse);
        } else {
            // The failure path hands the error message on for display but drops the response
            // object itself.
            AdrSessionTracker.getInstance()
                    .log(new ApiResponseEvent(PaymentRequestHelper.newBuilder("[PWExistCard]errorMessage:")
                    .append(purchaseResponse.errorMessage).toString()));
            ((ParkingPurchaseActivity) fragment.getActivity())
                    .showPaymentResult(false, purchaseResponse.errorMessage, 0.0,
                    ResultFragment.PurchaseMethod.CREDIT_CARD, null);
        }
    }
}
