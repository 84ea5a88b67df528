/*
 * Acts as an RxJava observable source that scans the locally stored coupons for a manual-timer
 * coupon in the IN_PROGRESS state and emits it.
 */
package app.parking.listener;

import android.content.Context;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper;

public final class InProgressCouponSource implements ObservableOnSubscribe {
    public final Context context;

    public InProgressCouponSource(Context context) {
        this.context = context;
    }

    @Override
    public final void subscribe(ObservableEmitter emitter) {
        Coupon found = null;
        Context context = this.context;

        // The loop stops at the first match, so with two running manual timers only the earlier
        // one in the list is emitted.
        for (Coupon coupon : CurrentParkingHelper.addLocalCoupons(context, null)) {
            if (coupon.isManualTimer && coupon.getState() == Coupon.State.IN_PROGRESS) {
                found = coupon;
                break;
            }
        }

        // With no match nothing is emitted, and onComplete is never called either way.
        if (found != null) {
            emitter.onNext(found);
        }
    }
}
