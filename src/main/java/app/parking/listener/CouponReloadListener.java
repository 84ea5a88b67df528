/*
 * Reloads the coupons of the owner's current parking list fragment when a dialog button wired to
 * this listener is clicked, whatever the button index.
 */
package app.parking.listener;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.parking.CurrentParkingListFragment;

public final class CouponReloadListener implements DialogInterface.OnClickListener {
    public final CurrentParkingListFragment.StopFailureDialogOwner owner;

    public CouponReloadListener(CurrentParkingListFragment.StopFailureDialogOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.fragment.loadCoupons();
    }
}
