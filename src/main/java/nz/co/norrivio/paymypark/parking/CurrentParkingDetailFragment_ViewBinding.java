/*
 * Connects CurrentParkingDetailFragment's view fields to the views in a given layout and sends
 * taps on the closed-to-vehicle block to showClosedToVehicleDialog. The required-view lookups
 * throw if a view is missing. unbind clears those fields and the click listener, and works only
 * once.
 */
package nz.co.norrivio.paymypark.parking;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nz.co.norrivio.paymypark.R;

public class CurrentParkingDetailFragment_ViewBinding implements Unbinder {
  private CurrentParkingDetailFragment target;

  /**
   * Kept so that unbind can remove the click listener it set.
   */
  private View closedToVehicleView;

  public CurrentParkingDetailFragment_ViewBinding(final CurrentParkingDetailFragment target,
      View source) {
    this.target = target;

    View view;
    target.wheresMyCarLayout = Utils.findRequiredViewAsType(source, R.id.wheres_my_car_layout, "field 'wheresMyCarLayout'", RelativeLayout.class);
    target.switchVehicleButton = Utils.findRequiredViewAsType(source, R.id.switch_vehicle, "field 'switchVehicleButton'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.ll_closed_to_vehicle, "field 'mBlockClosedtoVehicle' and method 'showClosedToVehicleDialog'");
    target.mBlockClosedtoVehicle = Utils.castView(view, R.id.ll_closed_to_vehicle, "field 'mBlockClosedtoVehicle'", LinearLayout.class);
    closedToVehicleView = view;
    // The debouncing listener filters out rapid repeat taps before calling the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showClosedToVehicleDialog();
      }
    });
  }

  @Override
  public void unbind() {
    CurrentParkingDetailFragment target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wheresMyCarLayout = null;
    target.switchVehicleButton = null;
    target.mBlockClosedtoVehicle = null;

    closedToVehicleView.setOnClickListener(null);
    closedToVehicleView = null;
  }
}
