package nz.co.norrivio.paymypark.communications;

import io.reactivex.rxjava3.core.SingleEmitter;

import nz.co.norrivio.paymypark.communications.payments.PurchaseResponse;

/**
 * Purchase callback that reports to a Single: a success emits the response, a failure emits a
 * CouponPurchaseInterface.CouponPurchaseFailure error with the code and message.
 */
public class CouponPurchaseInterface$1 implements CouponPurchaseInterface.Callback {
    public final SingleEmitter<PurchaseResponse> emitter;

    public CouponPurchaseInterface$1(SingleEmitter<PurchaseResponse> emitter) {
        this.emitter = emitter;
    }

    @Override
    public void onCouponPurchaseSuccess(PurchaseResponse purchaseResponse) {
        this.emitter.onSuccess(purchaseResponse);
    }

    @Override
    public void onCouponPurchaseFailure(int resultCode, String message) {
        this.emitter.onError(new CouponPurchaseInterface.CouponPurchaseFailure(resultCode, message));
    }
}
