/*
 * Butter Knife view binding for a favourite-list row: the constructor looks up all eight row views
 * by id in the inflated source view and stores each in the matching
 * UserFavoriteListAdapter.ViewHolder field, and unbind clears them again. The binding keeps its
 * own reference to the holder, and a second unbind call throws IllegalStateException.
 */
package nz.co.norrivio.paymypark.parking;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import nz.co.norrivio.paymypark.R;

public class UserFavoriteListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private UserFavoriteListAdapter.ViewHolder target;

  public UserFavoriteListAdapter$ViewHolder_ViewBinding(UserFavoriteListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is missing or the view has another type, and the
    // quoted text names the field in that error.
    target.llBar = Utils.findRequiredViewAsType(source, R.id.ll_bar, "field 'llBar'", LinearLayout.class);
    target.tvTariff = Utils.findRequiredViewAsType(source, R.id.tv_tariff, "field 'tvTariff'", TextView.class);
    target.tvBayAreaCouponName = Utils.findRequiredViewAsType(source, R.id.tv_bayAreaCouponName, "field 'tvBayAreaCouponName'", TextView.class);
    target.tvLicPlate = Utils.findRequiredViewAsType(source, R.id.tv_plate, "field 'tvLicPlate'", TextView.class);
    target.tvAccount = Utils.findRequiredViewAsType(source, R.id.tv_account, "field 'tvAccount'", TextView.class);
    target.tvRegion = Utils.findRequiredViewAsType(source, R.id.tv_region, "field 'tvRegion'", TextView.class);
    target.ivAccount = Utils.findRequiredViewAsType(source, R.id.iv_account, "field 'ivAccount'", ImageView.class);
    target.tvPayment = Utils.findRequiredViewAsType(source, R.id.tv_payment, "field 'tvPayment'", TextView.class);
  }

  @Override
  public void unbind() {
    UserFavoriteListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so any later unbind fails fast instead of
    // touching the holder again.
    this.target = null;

    target.llBar = null;
    target.tvTariff = null;
    target.tvBayAreaCouponName = null;
    target.tvLicPlate = null;
    target.tvAccount = null;
    target.tvRegion = null;
    target.ivAccount = null;
    target.tvPayment = null;
  }
}
