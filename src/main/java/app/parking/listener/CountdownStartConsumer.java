/*
 * Starts the free parking countdown helper from each coupon an RxJava stream emits, using that
 * coupon's remaining time.
 */
package app.parking.listener;

import io.reactivex.rxjava3.functions.Consumer;

import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.parking.FreeParkCountdownHelper;

public final class CountdownStartConsumer implements Consumer {
    public final FreeParkCountdownHelper helper;

    public CountdownStartConsumer(FreeParkCountdownHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void accept(Object coupon) {
        // A cast narrows the remaining time to int before it reaches start.
        helper.start((int)((Coupon)coupon).getTimeLeft());
    }
}
