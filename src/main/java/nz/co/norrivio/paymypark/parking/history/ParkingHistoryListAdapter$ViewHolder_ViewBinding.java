/*
 * Binds the row views of a parking history list item onto the holder's public fields, and clears
 * them again. The constructor looks up each view by id in the row's root view and casts it to the
 * expected widget type. unbind nulls every field and drops the holder reference, so it can succeed
 * only once per binding.
 */
package nz.co.norrivio.paymypark.parking.history;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import nz.co.norrivio.paymypark.R;

public class ParkingHistoryListAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields are filled in; unbind sets it to null, which marks the binding as cleared.
   */
  private ParkingHistoryListAdapter.ViewHolder target;

  public ParkingHistoryListAdapter$ViewHolder_ViewBinding(ParkingHistoryListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Utils.findRequiredViewAsType throws if the id is missing from source or the view has a
    // different class; the quoted field name is used in that error message.
    target.tvParkingType = Utils.findRequiredViewAsType(source, R.id.tv_parking_type, "field 'tvParkingType'", TextView.class);
    target.tvReceipt = Utils.findRequiredViewAsType(source, R.id.tv_receipt, "field 'tvReceipt'", TextView.class);
    target.tvPurchaseDate = Utils.findRequiredViewAsType(source, R.id.tv_purchase_date, "field 'tvPurchaseDate'", TextView.class);
    target.tvRego = Utils.findRequiredViewAsType(source, R.id.tv_rego, "field 'tvRego'", TextView.class);
    target.tvLocation = Utils.findRequiredViewAsType(source, R.id.tv_location, "field 'tvLocation'", TextView.class);
    target.tvRegion = Utils.findRequiredViewAsType(source, R.id.tv_region, "field 'tvRegion'", TextView.class);
    target.tvBeginDate = Utils.findRequiredViewAsType(source, R.id.tv_begin_date, "field 'tvBeginDate'", TextView.class);
    target.tvEndDate = Utils.findRequiredViewAsType(source, R.id.tv_end_date, "field 'tvEndDate'", TextView.class);
    target.tvOrganisation = Utils.findRequiredViewAsType(source, R.id.tv_organisation, "field 'tvOrganisation'", TextView.class);
    target.tvCost = Utils.findRequiredViewAsType(source, R.id.tv_cost, "field 'tvCost'", TextView.class);
    target.llOrg = Utils.findRequiredViewAsType(source, R.id.ll_org, "field 'llOrg'", LinearLayout.class);
    target.tvEmailReceipt = Utils.findRequiredViewAsType(source, R.id.tv_email_receipt, "field 'tvEmailReceipt'", TextView.class);
    target.ivLocation = Utils.findRequiredViewAsType(source, R.id.iv_location, "field 'ivLocation'", ImageView.class);
  }

  @Override
  public void unbind() {
    ParkingHistoryListAdapter.ViewHolder target = this.target;
    // A second call to unbind fails here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The holder reference is dropped before the fields are cleared, so this binding no longer
    // keeps the holder reachable.
    this.target = null;

    // Nulling each view field lets the row's views be released even while the holder object lives
    // on.
    target.tvParkingType = null;
    target.tvReceipt = null;
    target.tvPurchaseDate = null;
    target.tvRego = null;
    target.tvLocation = null;
    target.tvRegion = null;
    target.tvBeginDate = null;
    target.tvEndDate = null;
    target.tvOrganisation = null;
    target.tvCost = null;
    target.llOrg = null;
    target.tvEmailReceipt = null;
    target.ivLocation = null;
  }
}
