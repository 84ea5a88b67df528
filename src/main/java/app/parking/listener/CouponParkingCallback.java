/*
 * Implements a Kotlin one-argument function so a selection callback can hand its argument,
 * unchecked, to the fragment's coupon type selection.
 */
package app.parking.listener;

import kotlin.jvm.functions.Function1;

import nz.co.norrivio.paymypark.parking.CouponParkingFragment;

/**
 * Forwards a selected item to the coupon parking fragment.
 */
public final class CouponParkingCallback implements Function1<Object, Object> {
    public final CouponParkingFragment fragment;

    public CouponParkingCallback(CouponParkingFragment partner) {
        this.fragment = partner;
    }

    @Override
    public final Object invoke(Object selected) {
        fragment.selectCouponType(selected);

        // Always returns null, as the forwarding has no result of its own.
        return null;
    }
}
