/*
 * Connects ResultFragment's two button fields to their views by id, and clears them again on
 * unbind. The constructor fills both fields from the inflated view, and unbind nulls them and
 * drops the target; a second unbind throws.
 */
package nz.co.norrivio.paymypark.purchases;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import nz.co.norrivio.paymypark.R;

public class ResultFragment_ViewBinding implements Unbinder {
  private ResultFragment target;

  public ResultFragment_ViewBinding(ResultFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is missing from the view or is not a Button.
    target.rateAppButton = Utils.findRequiredViewAsType(source, R.id.rateAppButton, "field 'rateAppButton'", Button.class);
    target.currentBuyParkingButton = Utils.findRequiredViewAsType(source, R.id.button2, "field 'currentBuyParkingButton'", Button.class);
  }

  @Override
  public void unbind() {
    ResultFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call fail the null check above.
    this.target = null;

    target.rateAppButton = null;
    target.currentBuyParkingButton = null;
  }
}
