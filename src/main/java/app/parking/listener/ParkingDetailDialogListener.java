/*
 * Calls the detail fragment's static terminate-parking trigger for the fragment reached through
 * the owner callback when any dialog button wired to this listener is clicked.
 */
package app.parking.listener;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.parking.CurrentParkingDetailFragment;

public final class ParkingDetailDialogListener implements DialogInterface.OnClickListener {
    public final CurrentParkingDetailFragment.StopParkingCallback owner;

    public ParkingDetailDialogListener(CurrentParkingDetailFragment.StopParkingCallback partner) {
        this.owner = partner;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        CurrentParkingDetailFragment.triggerTerminateParking(owner.fragment);
    }
}
