package app.parking.listener;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.parking.CurrentParkingListFragment$7;

/**
 * Dialog button handler that makes the current parking list fragment reload its coupons.
 */
public final class CouponReloadListener implements DialogInterface.OnClickListener {
    public final CurrentParkingListFragment$7 owner;

    public CouponReloadListener(CurrentParkingListFragment$7 owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.this$0.loadCoupons();
    }
}
