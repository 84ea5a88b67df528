/*
 * Ends parking for one coupon, fixed at construction, by handing it with the owner's fragment to
 * the list fragment's static terminate-from-dialog method on a dialog click.
 */
package app.parking.listener;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.parking.CurrentParkingListFragment;

public final class CouponTerminateListener implements DialogInterface.OnClickListener {
    public final CurrentParkingListFragment.StopFailureDialogOwner owner;
    public final Coupon coupon;

    public CouponTerminateListener(CurrentParkingListFragment.StopFailureDialogOwner owner, Coupon coupon) {
        this.owner = owner;
        this.coupon = coupon;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The button index is ignored, so any button wired here terminates the same coupon.
        CurrentParkingListFragment.terminateParkingFromDialog(owner.fragment, coupon);
    }
}
