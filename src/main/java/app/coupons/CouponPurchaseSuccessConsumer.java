/*
 * Turns a PurchaseResponse from the purchase Single into exactly one callback call, chosen by the
 * response's own success flag rather than by the stream's error channel.
 */
package app.coupons;

import io.reactivex.rxjava3.functions.Consumer;

import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;
import nz.co.norrivio.paymypark.communications.payments.PurchaseResponse;

/**
 * Consumer implementation for coupon purchase responses; forwards
 * success or failure to the callback.
 *
 * @see CouponPurchaseSubscriber
 */
public final class CouponPurchaseSuccessConsumer implements Consumer<PurchaseResponse> {
    public final CouponPurchaseInterface.Callback callback;

    public CouponPurchaseSuccessConsumer(CouponPurchaseInterface.Callback callback) {
        this.callback = callback;
    }

    @Override
    public final void accept(PurchaseResponse purchaseResponse) {
        // A failed response reports its own errorCode and errorMessage, whereas thrown errors
        // reach CouponPurchaseErrorConsumer and are reported as -1 with no message.
        if(purchaseResponse.success)
            this.callback.onCouponPurchaseSuccess(purchaseResponse);
        else
            this.callback.onCouponPurchaseFailure(purchaseResponse.errorCode, purchaseResponse.errorMessage);
    }
}
