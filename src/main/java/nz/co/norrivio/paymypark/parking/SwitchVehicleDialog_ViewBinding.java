/*
 * ButterKnife view binding for SwitchVehicleDialog: the constructor fills its spinner and
 * add-vehicle button from the inflated view, and unbind clears them.
 */
package nz.co.norrivio.paymypark.parking;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.widgets.searchablespinner.SearchableSpinner;

public class SwitchVehicleDialog_ViewBinding implements Unbinder {
  private SwitchVehicleDialog target;

  public SwitchVehicleDialog_ViewBinding(SwitchVehicleDialog target, View source) {
    this.target = target;

    // The spinner lookup is optional, so a layout without it leaves mSpinner null; the button
    // lookup is required and fails when the view is absent.
    target.mSpinner = Utils.findOptionalViewAsType(source, R.id.switch_vehicle_dialog_spinner, "field 'mSpinner'", SearchableSpinner.class);
    target.addVehicleButton = Utils.findRequiredViewAsType(source, R.id.add_vehicle_button, "field 'addVehicleButton'", ImageView.class);
  }

  @Override
  public void unbind() {
    SwitchVehicleDialog target = this.target;
    // unbind may run only once; a second call throws because the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSpinner = null;
    target.addVehicleButton = null;
  }
}
