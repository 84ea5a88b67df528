package app.parking.listener;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.parking.CurrentParkingDetailFragment;
import nz.co.norrivio.paymypark.parking.CurrentParkingDetailFragment$8;

/**
 * Dialog button handler that asks the parking detail fragment to end the current parking.
 */
public final class ParkingDetailDialogListener implements DialogInterface.OnClickListener {
    public final CurrentParkingDetailFragment$8 owner;

    public ParkingDetailDialogListener(CurrentParkingDetailFragment$8 partner) {
        this.owner = partner;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        final CurrentParkingDetailFragment$8 this_ = this.owner;
        // The clicked button is ignored, so any button wired to this listener ends the parking.
        CurrentParkingDetailFragment.triggerTerminateParking(this_.this$0);
    }
}
