/*
 * Binds the credit card fragment's views and click handlers through ButterKnife and later releases
 * them. The constructor looks up each view by id in the source view, stores it in the target
 * fragment's fields and attaches click listeners that call the fragment's handler methods. Views
 * with click handlers are also kept in this object's own fields, so that unbind can detach their
 * listeners. The constructor must run before unbind, and unbind may run only once per instance.
 */
package nz.co.norrivio.paymypark.purchases.credit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cheekiat.slideview.SlideView;

import nz.co.norrivio.paymypark.R;

public class AbstractCreditCardFragment_ViewBinding implements Unbinder {
  /**
   * Fragment that receives the bound views; it is set to null by unbind, and unbind uses that to
   * detect a second call.
   */
  private AbstractCreditCardFragment target;
  /**
   * Views that carry click listeners, kept so unbind can remove them; the add card and note layout
   * views are stored only here and are never assigned to fields on the fragment.
   */
  private View scanButtonView;
  private View cardExpiryView;
  private View saveCardBlockView;
  private View nameBlockView;
  private View expiryBlockView;
  private View cvcBlockView;
  private View newCardBlockView;
  private View paymentButtonView;
  private View addCardButtonView;
  private View noteLayoutView;

  public AbstractCreditCardFragment_ViewBinding(AbstractCreditCardFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent, and the description names both the field and
    // the handler so the error shows which binding failed.
    view = Utils.findRequiredView(source, R.id.scannerButton, "field 'scanButton' and method 'onScanButtonClicked'");
    target.scanButton = Utils.castView(view, R.id.scannerButton, "field 'scanButton'", Button.class);
    scanButtonView = view;
    // ButterKnife's debouncing listener ignores a click that arrives while a previous debounced
    // click is still being handled, so a quick double tap calls the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScanButtonClicked();
      }
    });
    // findRequiredViewAsType combines lookup and cast and fails if the view is missing or of
    // another type.
    target.tvPurchaseDescription = Utils.findRequiredViewAsType(source, R.id.purchase_description, "field 'tvPurchaseDescription'", TextView.class);
    target.tvBuyButton = Utils.findRequiredViewAsType(source, R.id.btn_text, "field 'tvBuyButton'", TextView.class);
    target.tvFee = Utils.findRequiredViewAsType(source, R.id.fee_label, "field 'tvFee'", TextView.class);
    target.etCardNumber = Utils.findRequiredViewAsType(source, R.id.credit_card_number_text, "field 'etCardNumber'", EditText.class);
    target.etCardName = Utils.findRequiredViewAsType(source, R.id.credit_card_name_text, "field 'etCardName'", EditText.class);
    target.spUserCards = Utils.findRequiredViewAsType(source, R.id.sp_user_cards, "field 'spUserCards'", Spinner.class);
    // The expiry display is both a field and a click target, so it is fetched once and then cast,
    // rather than looked up twice.
    view = Utils.findRequiredView(source, R.id.credit_card_expiry_text, "field 'tvCardExpiryDisplay' and method 'onCardExpiryFieldClicked'");
    target.tvCardExpiryDisplay = Utils.castView(view, R.id.credit_card_expiry_text, "field 'tvCardExpiryDisplay'", TextView.class);
    cardExpiryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCardExpiryFieldClicked();
      }
    });
    target.etCvc = Utils.findRequiredViewAsType(source, R.id.card_verification_text, "field 'etCvc'", EditText.class);
    target.swSaveCard = Utils.findRequiredViewAsType(source, R.id.save_card_switch, "field 'swSaveCard'", SwitchCompat.class);
    // This is the only optional binding: if the layout has no save_note_text view the field
    // becomes null, so code reading etCardNote must allow for null.
    target.etCardNote = Utils.findOptionalViewAsType(source, R.id.save_note_text, "field 'etCardNote'", EditText.class);
    target.tvTerms = Utils.findRequiredViewAsType(source, R.id.terms_and_conditions_label, "field 'tvTerms'", TextView.class);
    // The tappable blocks are bound as ViewGroup, so castView fails if the layout gives them a
    // type that is not a ViewGroup.
    view = Utils.findRequiredView(source, R.id.savecard_block, "field 'saveSwitchBlock' and method 'saveCardBlockOnClick'");
    target.saveSwitchBlock = Utils.castView(view, R.id.savecard_block, "field 'saveSwitchBlock'", ViewGroup.class);
    saveCardBlockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveCardBlockOnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.name_block, "field 'cardNameBlock' and method 'nameBlockOnClick'");
    target.cardNameBlock = Utils.castView(view, R.id.name_block, "field 'cardNameBlock'", ViewGroup.class);
    nameBlockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nameBlockOnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.expiry_block, "field 'cardExpiryBlock' and method 'expiryBlockOnClick'");
    target.cardExpiryBlock = Utils.castView(view, R.id.expiry_block, "field 'cardExpiryBlock'", ViewGroup.class);
    expiryBlockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.expiryBlockOnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.cvc_block, "field 'cardCVCBlock' and method 'cvcBlockOnClick'");
    target.cardCVCBlock = Utils.castView(view, R.id.cvc_block, "field 'cardCVCBlock'", ViewGroup.class);
    cvcBlockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cvcBlockOnClick();
      }
    });
    target.savedCardBlock = Utils.findRequiredViewAsType(source, R.id.saved_card_block, "field 'savedCardBlock'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.new_card_block, "field 'newCardBlock' and method 'numberBlockOnClick'");
    target.newCardBlock = Utils.castView(view, R.id.new_card_block, "field 'newCardBlock'", ViewGroup.class);
    newCardBlockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.numberBlockOnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_payment, "field 'btnPayment' and method 'onPayButtonClicked'");
    // The payment control is a ViewGroup rather than a Button; its label is the separate
    // tvBuyButton text view.
    target.btnPayment = Utils.castView(view, R.id.btn_payment, "field 'btnPayment'", ViewGroup.class);
    paymentButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPayButtonClicked();
      }
    });
    target.slideView = Utils.findRequiredViewAsType(source, R.id.slide_btn, "field 'slideView'", SlideView.class);
    // Bound only for its click handler, with no field on the fragment.
    view = Utils.findRequiredView(source, R.id.add_card_button, "method 'onAddCardClicked'");
    addCardButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddCardClicked();
      }
    });
    // Also click only, with nothing assigned on the fragment.
    view = Utils.findRequiredView(source, R.id.save_card_note_layout, "method 'noteBlockOnClick'");
    noteLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.noteBlockOnClick();
      }
    });
  }

  @Override
  public void unbind() {
    AbstractCreditCardFragment target = this.target;
    // A second call finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The binding is marked cleared before the fields are reset, so even if a later step throws, a
    // repeat call is still rejected.
    this.target = null;

    // Nulling the fragment's fields drops its references to the views; after this the fragment
    // must not use any of these fields.
    target.scanButton = null;
    target.tvPurchaseDescription = null;
    target.tvBuyButton = null;
    target.tvFee = null;
    target.etCardNumber = null;
    target.etCardName = null;
    target.spUserCards = null;
    target.tvCardExpiryDisplay = null;
    target.etCvc = null;
    target.swSaveCard = null;
    target.etCardNote = null;
    target.tvTerms = null;
    target.saveSwitchBlock = null;
    target.cardNameBlock = null;
    target.cardExpiryBlock = null;
    target.cardCVCBlock = null;
    target.savedCardBlock = null;
    target.newCardBlock = null;
    target.btnPayment = null;
    target.slideView = null;

    // Removing the listeners stops these views from calling back into the fragment once it is
    // unbound.
    this.scanButtonView.setOnClickListener(null);
    this.scanButtonView = null;
    this.cardExpiryView.setOnClickListener(null);
    this.cardExpiryView = null;
    this.saveCardBlockView.setOnClickListener(null);
    this.saveCardBlockView = null;
    this.nameBlockView.setOnClickListener(null);
    this.nameBlockView = null;
    this.expiryBlockView.setOnClickListener(null);
    this.expiryBlockView = null;
    this.cvcBlockView.setOnClickListener(null);
    this.cvcBlockView = null;
    this.newCardBlockView.setOnClickListener(null);
    this.newCardBlockView = null;
    this.paymentButtonView.setOnClickListener(null);
    this.paymentButtonView = null;
    this.addCardButtonView.setOnClickListener(null);
    this.addCardButtonView = null;
    this.noteLayoutView.setOnClickListener(null);
    this.noteLayoutView = null;
  }
}
