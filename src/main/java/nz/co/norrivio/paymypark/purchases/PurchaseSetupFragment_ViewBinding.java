/*
 * Binds PurchaseSetupFragment's view fields to views found by id under the given root, and clears
 * them again on unbind. Optional lookups leave a field null when the layout lacks that id.
 * Required lookups throw for a missing view, with the field name in the message. unbind may run
 * only once.
 */
package nz.co.norrivio.paymypark.purchases;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.widgets.searchablespinner.SearchableSpinner;

/**
 * Holds the target only between construction and unbind, so the fragment keeps no link through
 * this object afterwards.
 */
public class PurchaseSetupFragment_ViewBinding implements Unbinder {
  private PurchaseSetupFragment target;

  /**
   * Each lookup also casts to the declared widget type; a view of a different type under that id
   * makes construction throw.
   */
  public PurchaseSetupFragment_ViewBinding(PurchaseSetupFragment target, View source) {
    this.target = target;

    target.mEtVehicleRegistration = Utils.findOptionalViewAsType(source, R.id.vehicle_registration_text, "field 'mEtVehicleRegistration'", EditText.class);
    target.mEtVehicleRegistrationSpinner = Utils.findOptionalViewAsType(source, R.id.vehicle_registration_spinner, "field 'mEtVehicleRegistrationSpinner'", SearchableSpinner.class);
    target.tvNoVehicle = Utils.findOptionalViewAsType(source, R.id.no_vehicle, "field 'tvNoVehicle'", TextView.class);
    target.pDesc = Utils.findRequiredViewAsType(source, R.id.purchase_description, "field 'pDesc'", TextView.class);
    target.receiptSwitch = Utils.findRequiredViewAsType(source, R.id.receipt_switch, "field 'receiptSwitch'", SwitchCompat.class);
    target.btnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'btnNext'", RelativeLayout.class);
    target.addVehicle = Utils.findOptionalViewAsType(source, R.id.add_vehicle_button, "field 'addVehicle'", ImageView.class);
    target.saveLocationText = Utils.findRequiredViewAsType(source, R.id.save_location_text, "field 'saveLocationText'", TextView.class);
    target.saveLocationLayout = Utils.findRequiredViewAsType(source, R.id.save_location, "field 'saveLocationLayout'", RelativeLayout.class);
    target.locationSwitch = Utils.findRequiredViewAsType(source, R.id.save_location_switch, "field 'locationSwitch'", SwitchCompat.class);
    target.locationText = Utils.findRequiredViewAsType(source, R.id.enable_location_text, "field 'locationText'", TextView.class);
    target.disabledLocationLayout = Utils.findRequiredViewAsType(source, R.id.enable_location, "field 'disabledLocationLayout'", LinearLayout.class);
    target.orgLayout = Utils.findOptionalViewAsType(source, R.id.org_job_code_layout, "field 'orgLayout'", RelativeLayout.class);
    // A plain findViewById with no type check and no field name, so this field is null whenever
    // the layout lacks the id.
    target.underJobCodeLine = source.findViewById(R.id.bottom_o_job_code);
    target.orgJobCode = Utils.findOptionalViewAsType(source, R.id.org_job_code, "field 'orgJobCode'", EditText.class);
    target.favoriteSwitch = Utils.findOptionalViewAsType(source, R.id.save_favorite_switch, "field 'favoriteSwitch'", SwitchCompat.class);
    target.favoirteLineLayout = Utils.findOptionalViewAsType(source, R.id.ll_favorite, "field 'favoirteLineLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    PurchaseSetupFragment target = this.target;
    // target is cleared before the fields, so a second unbind call throws IllegalStateException
    // instead of repeating the work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every bound field so the fragment holds no views once its layout is gone.
    target.mEtVehicleRegistration = null;
    target.mEtVehicleRegistrationSpinner = null;
    target.tvNoVehicle = null;
    target.pDesc = null;
    target.receiptSwitch = null;
    target.btnNext = null;
    target.addVehicle = null;
    target.saveLocationText = null;
    target.saveLocationLayout = null;
    target.locationSwitch = null;
    target.locationText = null;
    target.disabledLocationLayout = null;
    target.orgLayout = null;
    target.underJobCodeLine = null;
    target.orgJobCode = null;
    target.favoriteSwitch = null;
    target.favoirteLineLayout = null;
  }
}
