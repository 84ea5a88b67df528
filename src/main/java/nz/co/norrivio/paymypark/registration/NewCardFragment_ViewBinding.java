/*
 * Connects NewCardFragment's annotated fields and click handlers to the views under a given root.
 * The constructor looks up each required view by id, casts it where a field needs it, and adds
 * click listeners that forward to the fragment's handler methods. unbind undoes this: it clears
 * the fragment's fields, removes the listeners and drops the stored target, and a second call
 * throws.
 */
package nz.co.norrivio.paymypark.registration;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nz.co.norrivio.paymypark.R;

public class NewCardFragment_ViewBinding implements Unbinder {
  private NewCardFragment target;

  /**
   * The clicked views are kept so unbind can remove their listeners later.
   */
  private View view7f090097;

  private View view7f0900eb;

  private View view7f0902f7;

  public NewCardFragment_ViewBinding(final NewCardFragment target, View source) {
    this.target = target;

    View view;
    target.etCardNumber = Utils.findRequiredViewAsType(source, R.id.credit_card_number_text, "field 'etCardNumber'", EditText.class);
    target.etCardName = Utils.findRequiredViewAsType(source, R.id.credit_card_name_text, "field 'etCardName'", EditText.class);
    // The expiry view is both a bound field and a click source, so it is looked up once and then
    // cast for the field. The description string names both uses in the error raised when the view
    // is absent.
    view = Utils.findRequiredView(source, R.id.credit_card_expiry_text, "field 'tvCardExpiryDisplay' and method 'onCardExpiryFieldClicked'");
    target.tvCardExpiryDisplay = Utils.castView(view, R.id.credit_card_expiry_text, "field 'tvCardExpiryDisplay'", TextView.class);
    view7f0900eb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCardExpiryFieldClicked();
      }
    });
    target.etCvc = Utils.findRequiredViewAsType(source, R.id.card_verification_text, "field 'etCvc'", EditText.class);
    target.note = Utils.findRequiredViewAsType(source, R.id.save_note_text, "field 'note'", EditText.class);
    view = Utils.findRequiredView(source, R.id.scannerButton, "method 'onScanButtonClicked'");
    view7f0902f7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScanButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_save_card, "method 'onSaveButtonClicked'");
    view7f090097 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    NewCardFragment target = this.target;
    // Clearing the target first makes a repeated unbind fail fast instead of nulling fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etCardNumber = null;
    target.etCardName = null;
    target.tvCardExpiryDisplay = null;
    target.etCvc = null;
    target.note = null;

    // Removing the listeners stops the views from holding references back to the fragment.
    view7f0900eb.setOnClickListener(null);
    view7f0900eb = null;
    view7f0902f7.setOnClickListener(null);
    view7f0902f7 = null;
    view7f090097.setOnClickListener(null);
    view7f090097 = null;
  }
}
