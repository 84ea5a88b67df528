/*
 * Connects Account2AccountFragment to its inflated layout. The constructor looks up the three
 * required text views and the pay button, failing if any is missing. It routes debounced clicks on
 * the button to onPayButtonClicked. unbind clears those fields and the click listener.
 */
package nz.co.norrivio.paymypark.purchases.a2a;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nz.co.norrivio.paymypark.R;

public class Account2AccountFragment_ViewBinding implements Unbinder {
  private Account2AccountFragment target;

  private View payButtonView;

  public Account2AccountFragment_ViewBinding(final Account2AccountFragment target, View source) {
    this.target = target;

    target.tvPurchaseDescription = Utils.findRequiredViewAsType(source, R.id.purchase_description, "field 'tvPurchaseDescription'", TextView.class);
    target.tvFee = Utils.findRequiredViewAsType(source, R.id.fee_label, "field 'tvFee'", TextView.class);
    target.tvBuyButton = Utils.findRequiredViewAsType(source, R.id.btn_text, "field 'tvBuyButton'", TextView.class);
    payButtonView = Utils.findRequiredView(source, R.id.btn_payment, "method 'onPayButtonClicked'");
    payButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPayButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    Account2AccountFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first marks the binding as cleared, so the check above makes a second unbind
    // throw.
    this.target = null;

    target.tvPurchaseDescription = null;
    target.tvFee = null;
    target.tvBuyButton = null;

    payButtonView.setOnClickListener(null);
    payButtonView = null;
  }
}
