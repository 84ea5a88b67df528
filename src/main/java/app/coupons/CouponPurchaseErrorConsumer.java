package app.coupons;

import android.util.Log;

import io.reactivex.rxjava3.functions.Consumer;

import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;

/**
 * Consumer implementation for coupon purchase errors; reports them
 * to the callback with error code {@code -1}.
 *
 * @see CouponPurchaseSubscriber
 */
public final class CouponPurchaseErrorConsumer implements Consumer<Throwable> {
    public final CouponPurchaseInterface.Callback callback;

    public CouponPurchaseErrorConsumer(CouponPurchaseInterface.Callback callback) {
        this.callback = callback;
    }

    @Override
    public final void accept(Throwable throwable) {
        // The throwable is printed but not passed on; the callback only receives -1 with a null
        // message.
        throwable.printStackTrace();

        Log.d("CouponPurchaseInterface", "Unknown error");

        // -1 marks any stream error, as distinct from error codes returned by the server.
        this.callback.onCouponPurchaseFailure(-1, null);
    }
}
