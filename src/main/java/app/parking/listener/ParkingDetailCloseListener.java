package app.parking.listener;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.parking.CurrentParkingDetailFragment;
import nz.co.norrivio.paymypark.parking.CurrentParkingDetailFragment$9;

/**
 * Dialog button handler that asks the parking detail fragment to reload coupons, whichever button
 * is pressed.
 */
public final class ParkingDetailCloseListener implements DialogInterface.OnClickListener {
    public final CurrentParkingDetailFragment$9 owner;

    public ParkingDetailCloseListener(CurrentParkingDetailFragment$9 partner) {
        this.owner = partner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CurrentParkingDetailFragment.triggerCouponReload(owner.this$0);
    }
}
