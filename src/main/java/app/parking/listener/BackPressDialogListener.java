package app.parking.listener;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.parking.CurrentParkingDetailFragment$9;

/**
 * Dialog button handler that behaves like a back press on the host activity.
 */
public final class BackPressDialogListener implements DialogInterface.OnClickListener {
    public final CurrentParkingDetailFragment$9 owner;

    public BackPressDialogListener(CurrentParkingDetailFragment$9 partner) {
        this.owner = partner;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        // The fragment might be detached when the click arrives; without this check getActivity()
        // returns null and the call would throw.
        if (this.owner.this$0.getActivity() != null) {
            this.owner.this$0.getActivity().onBackPressed();
        }
    }
}
