/*
 * Refreshes the current parking list through the shared helper when a dialog button is clicked,
 * using the host context of the fragment reached through the owner callback.
 */
package app.parking.listener;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.parking.CurrentParkingDetailFragment;
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper;

public final class ParkingListRefreshListener implements DialogInterface.OnClickListener {
    public final CurrentParkingDetailFragment.StopParkingCallback owner;

    public ParkingListRefreshListener(CurrentParkingDetailFragment.StopParkingCallback partner) {
        this.owner = partner;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        // The second argument is always null and the flag always false; the button index is
        // unused.
        CurrentParkingHelper.refreshCurrentParkingList(CurrentParkingDetailFragment.getHostContext(owner.fragment), null, false);
    }
}
