/*
 * Turns a dialog button click into a back press on the activity that hosts the owner's fragment.
 */
package app.parking.listener;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.parking.CurrentParkingDetailFragment;

public final class BackPressDialogListener implements DialogInterface.OnClickListener {
    public final CurrentParkingDetailFragment.ParkingReloadCallback owner;

    public BackPressDialogListener(CurrentParkingDetailFragment.ParkingReloadCallback partner) {
        this.owner = partner;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        // getActivity returns null once the fragment is detached, so this check skips the back
        // press instead of throwing.
        if (this.owner.fragment.getActivity() != null) {
            this.owner.fragment.getActivity().onBackPressed();
        }
    }
}
