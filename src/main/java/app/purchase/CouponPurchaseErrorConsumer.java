/*
 * RxJava error handler for a coupon purchase that sends CouponPurchaseFailure errors back to the
 * fragment's onCouponPurchaseFailure. For a ParseException it prints the stack trace and records
 * the error in both Crashlytics and the session tracker.
 */
package app.purchase;

import io.reactivex.rxjava3.functions.Consumer;

import java.text.ParseException;

import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;
import nz.co.norrivio.paymypark.purchases.PayWithBalanceSetupFragment;
import nz.co.norrivio.paymypark.utils.Crashlytics;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.ThrowableEvent;

public final class CouponPurchaseErrorConsumer implements Consumer {
    public final PayWithBalanceSetupFragment fragment;

    public CouponPurchaseErrorConsumer(PayWithBalanceSetupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object obj) {
        // The cast relies on this consumer being wired as an onError handler, which always
        // receives a Throwable.
        Throwable e = (Throwable) obj;
        if (e instanceof CouponPurchaseInterface.CouponPurchaseFailure) {
            this.fragment.onCouponPurchaseFailure((CouponPurchaseInterface.CouponPurchaseFailure) e);
        } else if (e instanceof ParseException) {
            e.printStackTrace();
            Crashlytics.logException(e);
            AdrSessionTracker.getInstance().log(new ThrowableEvent(e));
        }
    }
}
