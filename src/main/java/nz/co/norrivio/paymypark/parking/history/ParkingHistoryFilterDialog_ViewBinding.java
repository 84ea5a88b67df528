/*
 * Butter Knife view binding that finds the filter RecyclerView in the dialog's inflated view and
 * stores it in mRecyclerView; unbind clears it and throws IllegalStateException when called a
 * second time.
 */
package nz.co.norrivio.paymypark.parking.history;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import nz.co.norrivio.paymypark.R;

public class ParkingHistoryFilterDialog_ViewBinding implements Unbinder {
  private ParkingHistoryFilterDialog target;

  public ParkingHistoryFilterDialog_ViewBinding(ParkingHistoryFilterDialog target, View source) {
    this.target = target;

    // Fails with an error naming mRecyclerView if lv_filter is missing or not a RecyclerView.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.lv_filter, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    ParkingHistoryFilterDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
