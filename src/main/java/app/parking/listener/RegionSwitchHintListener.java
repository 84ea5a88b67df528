/*
 * Answers a plain tap on a view with a short toast, shown in the fragment's activity, telling the
 * user that a long press switches region.
 */
package app.parking.listener;

import android.view.View;
import android.widget.Toast;

import nz.co.norrivio.paymypark.parking.ParkingSelectionContainerFragment;

public final class RegionSwitchHintListener implements View.OnClickListener {
    public final ParkingSelectionContainerFragment fragment;

    public RegionSwitchHintListener(ParkingSelectionContainerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        Toast.makeText(fragment.getActivity(), "Long press to switch region", Toast.LENGTH_SHORT).show();
    }
}
