package nz.co.norrivio.paymypark.parking;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nz.co.norrivio.paymypark.R;

/**
 * Binds the purchase button and its click handler; unbind must run once per binding.
 */
public class AdvancedTimedParkingFragment2_ViewBinding implements Unbinder {
  private AdvancedTimedParkingFragment2 target;

  private View purchaseButtonView;

  public AdvancedTimedParkingFragment2_ViewBinding(final AdvancedTimedParkingFragment2 target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_purchase, "field 'btnPurchase' and method 'purchaseButtonClicked'");
    target.btnPurchase = Utils.castView(view, R.id.btn_purchase, "field 'btnPurchase'", Button.class);
    purchaseButtonView = view;
    // The debouncing listener drops a second tap that arrives while the first is being handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.purchaseButtonClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    AdvancedTimedParkingFragment2 target = this.target;
    // A second unbind call throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnPurchase = null;

    // The listener is cleared so the view no longer holds a reference to the fragment.
    purchaseButtonView.setOnClickListener(null);
    purchaseButtonView = null;
  }
}
