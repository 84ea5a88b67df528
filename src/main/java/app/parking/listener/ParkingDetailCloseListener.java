/*
 * Calls the detail fragment's static coupon reload trigger, for the fragment reached through the
 * owner callback, when a dialog button wired here is clicked, whatever its index.
 */
package app.parking.listener;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.parking.CurrentParkingDetailFragment;

public final class ParkingDetailCloseListener implements DialogInterface.OnClickListener {
    public final CurrentParkingDetailFragment.ParkingReloadCallback owner;

    public ParkingDetailCloseListener(CurrentParkingDetailFragment.ParkingReloadCallback partner) {
        this.owner = partner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CurrentParkingDetailFragment.triggerCouponReload(owner.fragment);
    }
}
