/*
 * Builds a shared credit card payment screen that either takes a newly entered card or lets the
 * user pick a saved one, then passes the result to the subclass's abstract purchase methods. A
 * subclass calls initPurchase (and optionally setUseSliderButton) before the view is created,
 * because onCreateView reads the description, cost, card list and mode they set.
 * performModeSpecificSetup decides which blocks are shown and how payment starts; it runs on view
 * creation, when the user switches to adding a card, and on back press. Payment runs doPayment,
 * then validateForm, then buildPaymentDetails or the spinner's selection, and finally the subclass
 * hook.
 */
package nz.co.norrivio.paymypark.purchases.credit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.transition.TransitionManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cheekiat.slideview.OnChangeListener;
import cheekiat.slideview.SlideView;

import com.codetroopers.betterpickers.expirationpicker.ExpirationPickerBuilder;
import com.codetroopers.betterpickers.expirationpicker.ExpirationPickerDialogFragment;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.payments.PaymentInput;
import nz.co.norrivio.paymypark.communications.payments.PaymentProviderFactory;
import nz.co.norrivio.paymypark.models.CardReference;
import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.purchases.BaseAlertPaymentFragment;
import nz.co.norrivio.paymypark.utils.ADREvent;
import nz.co.norrivio.paymypark.utils.ADREventLogger;
import nz.co.norrivio.paymypark.utils.CreditCardHelper;
import nz.co.norrivio.paymypark.utils.CreditCardUtils;
import nz.co.norrivio.paymypark.utils.IOCardHelper;
import nz.co.norrivio.paymypark.utils.SavedCardAdapter;
import nz.co.norrivio.paymypark.utils.creditcard.CreditCard;
import nz.co.norrivio.paymypark.utils.creditcard.CreditCardParser;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.UserInterEvent;

import org.joda.time.LocalDate;

/**
 * Common base functionality for displaying a credit card entry screen, to avoid duplicating lots of common code
 * Permits overriding whether an organisation-specific or general terms and conditions link is shown
 * Permits overriding whether presented as modern slidery payment dialog, or simple pay button
 *
 * Leaves subclass to implement purchase workflow to allow multiple approaches for errors, pending messages, post-purchase actions etc.
 */

public abstract class AbstractCreditCardFragment extends BaseAlertPaymentFragment implements ExpirationPickerDialogFragment.ExpirationPickerDialogHandler {

    /**
     * Values for selectedMode: new-card entry or a choice from the saved-card spinner.
     */
    public static final int MODE_NEW_CARD = 0;
    public static final int MODE_SAVED_CARD = 1;
    /**
     * Kept after onCreateView so later transitions, finding the note row and ButterKnife rebinding
     * can reach the inflated layout.
     */
    private View rootview;

    private String purchaseDescriptionString;
    /**
     * May be null; the fee and price labels then keep their layout text and show no amount.
     */
    public SessionCost sessionCost;
    /**
     * Only the cards that match the current payment provider, as filtered in initPurchase; a
     * non-empty list decides the starting mode and whether back press returns to the saved cards.
     */
    private List<CardReference> userCards;

    // Textviews
    @BindView(R.id.credit_card_expiry_text) public TextView tvCardExpiryDisplay;
    public @BindView(R.id.btn_text) TextView tvBuyButton;
    @BindView(R.id.terms_and_conditions_label) public TextView tvTerms;
    @BindView(R.id.fee_label) public TextView tvFee;
    @BindView(R.id.purchase_description) public TextView tvPurchaseDescription;
    public @BindView(R.id.save_card_switch) SwitchCompat swSaveCard;
    // Relativelayout rows which get show/hidden

    private boolean saveCard;

    public @BindView(R.id.new_card_block) ViewGroup newCardBlock;
    public @BindView(R.id.saved_card_block) ViewGroup savedCardBlock;
    public @BindView(R.id.cvc_block) ViewGroup cardCVCBlock;
    public @BindView(R.id.expiry_block) ViewGroup cardExpiryBlock;
    public @BindView(R.id.savecard_block) ViewGroup saveSwitchBlock;
    public @BindView(R.id.name_block) ViewGroup cardNameBlock;
    public @BindView(R.id.btn_payment) ViewGroup btnPayment;
    public @BindView(R.id.slide_btn) SlideView slideView;

    // EditText
    public @BindView(R.id.credit_card_number_text) EditText etCardNumber;
    public @BindView(R.id.card_verification_text) EditText etCvc;
    public @BindView(R.id.credit_card_name_text) EditText etCardName;
    public @BindView(R.id.save_note_text) EditText etCardNote;
    public @BindView(R.id.sp_user_cards) Spinner spUserCards;
    /**
     * Defaults to MODE_NEW_CARD (0) if initPurchase is never called.
     */
    public int selectedMode; // 0 = new card, 1 = use saved card

    @BindView(R.id.scannerButton)
    public Button scanButton;

    /**
     * A new random value for each fragment instance, made in the constructor.
     */
    public UUID instanceId;
    /**
     * Null until the expiry picker or a card scan sets it; tvCardExpiryDisplay is set at the same
     * moment, which is what lets validateForm check the text instead of this field.
     */
    private LocalDate mCreditCardExpiryDate;

    /**
     * False unless a subclass calls setUseSliderButton, so the plain pay button is the default.
     */
    private boolean useSliderButton;
    /**
     * Built on the first expiry click and reused, so its handler and settings are applied once.
     */
    private ExpirationPickerBuilder epb;


    /**
     * Last position reported by the slider, read when the drag stops to decide whether to prompt
     * the user.
     */
    private int sliderProgress;
    private Integer organisationId;

    public AbstractCreditCardFragment() {
        instanceId = UUID.randomUUID();

    }

    /**
     * interface method to tag show/hide etc of general terms and conditions link, allowing override in subclasses
     *
     * @param context android Context, to get preferences to decide whether to show or not
     * @return boolean true if to be shown, false if hidden
     */
    public abstract boolean shouldShowTermsConditionsLink(Context context);

    /**
     * main interface method to make a purchase from a newly-entered card. Set up and implemented in subclasses, allows showing proper success,
     * error, pending dialogs from common base spec
     */
    public abstract void purchaseButtonClickedNewCard(PaymentInput pi);

    /**
     * Interface method to allow implementation of buying a plan from a previously-saved card for subclasses. Call from pay button or slider button
     *
     * @param cr CardReference user has selected to use
     */
    public abstract void purchaseButtonClickedSavedCard(CardReference cr);



    /**
     * Reads the new-card fields straight from the views. It needs mCreditCardExpiryDate set, so it
     * is only reached through doPayment after validateForm has passed.
     */
    private PaymentInput buildPaymentDetails()
    {
        PaymentInput pi = new PaymentInput();

        pi.cardholderName = etCardName.getText().toString();
        pi.cardNumber = etCardNumber.getText().toString();
        pi.cvv = etCvc.getText().toString();
        // Joda patterns give a two-digit month and a four-digit year; for example, month 3 gives
        // expiryMonth "03".
        pi.expiryMonth = mCreditCardExpiryDate.toString("MM");
        pi.expiryYear = mCreditCardExpiryDate.toString("yyyy");
        pi.saveCard = saveCard;

        // The note field exists only while the save switch has inflated its row, so it is read
        // only when saving.
        if (pi.saveCard) {
            pi.cardNote = etCardNote.getText().toString();
        }

        return pi;
    }

    /**
     * Returns true when it has used up the back press by switching from new-card entry back to the
     * saved-card list. That happens only if provider-matching saved cards exist. Otherwise it
     * returns false so the caller can handle back as usual.
     */
    public boolean handlesBackPress()
    {
        // if showing 'add card' button and valid wallet options can be seen under...
        // swap back to showing the saved cards instead
        if(userCards!=null && userCards.size() > 0 && selectedMode == MODE_NEW_CARD) {
            selectedMode = MODE_SAVED_CARD;
            TransitionManager.beginDelayedTransition((ViewGroup)rootview);
            performModeSpecificSetup();
            // Unchecking the switch also clears saveCard and removes the note row through its
            // listener; an already unchecked switch has no note row to remove.
            swSaveCard.setChecked(false);
            return true;
        }
        return false;
    }

    /**
     * Main toplevel handling of the 'go' button from the user,
     * checks for error/prerequisites
     * calls either purchaseButtonClickedNewCard() or
     * purchaseButtonClickedSavedCard(), which are required to be
     * implemented for a payment to be completed, as how a payment is
     * made, and error messages handled, can differ depending on organisation
     * setup.
     */
    private void doPayment()
    {
        // validateForm has already shown a toast naming the first problem, so nothing more is
        // reported here.
        if(!validateForm()) {
            return; // cannot pay until form is valid
        }
        if(selectedMode == MODE_NEW_CARD) {
            purchaseButtonClickedNewCard(buildPaymentDetails());
        } else {
            // The spinner's adapter is built from userCards in performModeSpecificSetup, so the
            // selected item is a CardReference.
            CardReference card = (CardReference)spUserCards.getSelectedItem();
            purchaseButtonClickedSavedCard(card);
        }
    }

    /**
     * hide IME software keyboard
     */
    private void hideKeyboard()
    {
        // Uses the decor view's token so the keyboard closes whichever field holds focus.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * show or hide the add/save card note row
     *
     * @param show boolean, true if field should be shown, false to hide
     */
    private void showSaveCardNoteRow(boolean show)
    {
        // Adds or removes the note row inside save_card_note_layout. Any exception is swallowed,
        // so removing when no row exists, or a missing layout, leaves the screen unchanged.
        try {
            final RelativeLayout ra = rootview.findViewById(R.id.save_card_note_layout);
            TransitionManager.beginDelayedTransition((ViewGroup)rootview);
            if(show) {
                View row = View.inflate(getActivity(), R.layout.form_row_save_card_note, null);
                ra.addView(row);
            } else {
                // Removes the first child only, which is the row added by the earlier show call.
                ra.removeViewAt(0);
            }
            // Rebinding is needed so etCardNote and the note click target point at the newly
            // inflated row.
            ButterKnife.bind(AbstractCreditCardFragment.this, rootview);
        } catch(Exception ignored) { }
    }

    /**
     * validates all data entered by the user prior to submitting it to payment provider.
     * Should always return true if 'saved card' mode is in operation, will also return true if
     * all fields are sufficiently complete.
     *
     * @return booleam, true if card is valid, false if errors detected (and displayed)
     */
    private boolean validateForm()
    {
        // Checks run in a fixed order and stop at the first failure, showing one toast. For
        // example, a 15-character number fails at once even if the name is also empty.
        if(selectedMode == MODE_SAVED_CARD) {
            return true; //always valid as in 'use saved card' mode
        }
        if(etCardNumber.length() < 16) {
            Toast.makeText(getActivity(), R.string.error_invalid_credit_card, Toast.LENGTH_SHORT).show();
            return false;
        } else if(etCardName.length() < 1) {
            Toast.makeText(getActivity(), R.string.error_no_name, Toast.LENGTH_SHORT).show();
            return false;
        } else if(tvCardExpiryDisplay.length() < 1) {
            Toast.makeText(getActivity(), R.string.error_invalid_expiration_date, Toast.LENGTH_SHORT).show();
            return false;
        } else if(CreditCardUtils.isExpiredByTextview(tvCardExpiryDisplay.getText().toString())) {
            Toast.makeText(getActivity(), R.string.error_expired_date, Toast.LENGTH_SHORT).show();
            return false;
        } else if(etCvc.length() < 1) {
            Toast.makeText(getActivity(), R.string.error_no_cvc, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * set up data for the screen, to be called by subclasses before it is shown
     *
     * @param pd purchase description to display
     * @param currCost SessionCost of event to be charged to client
     * @param inputUserCards List<CardReference> user credit cards to display in saved card section
     * @param context Context used to look up the current payment provider
     */
    public void initPurchase(String pd, SessionCost currCost, List<CardReference> inputUserCards, Context context)
    {
        // Only stores values; the views read them later in onCreateView, so this must be called
        // before the fragment's view is created.
        purchaseDescriptionString = pd;
        sessionCost = currCost;

        // are any user cards relevant to current payment provider?
        int providerID = PaymentProviderFactory.getCurrentProviderId(context);
        // The provider id is looked up from the given context, and only the cards for that
        // provider are kept.
        userCards = CreditCardHelper.getProviderCards(providerID,inputUserCards);

        // With no matching cards the screen opens in new-card entry; with at least one it opens on
        // the saved-card list.
        if(userCards == null || userCards.size() == 0) {
            selectedMode = MODE_NEW_CARD;
        } else {
            selectedMode = MODE_SAVED_CARD;
        }
    }

    public Integer getOrganisationId()
    {
        return this.organisationId;
    }

    public void setOrganisationId(Integer id) {
        this.organisationId = id;
    }

    /********************* butterknife single-view click listeners *********/

    @OnClick(R.id.save_card_block)
    public void saveCardBlockOnClick() {
        // The view may not be bound yet, so the toggle is skipped when the switch is null.
        if(swSaveCard != null) {
            swSaveCard.toggle();
        }
    }

    @OnClick(R.id.scannerButton)
    public void onScanButtonClicked() {
        AdrSessionTracker.getInstance().log(new UserInterEvent("[ScanCard]clicked"));
        // The scan result comes back through onActivityResult, which fills the form.
        IOCardHelper.scanCard(AbstractCreditCardFragment.this);
    }

    @OnClick(R.id.cvc_block)
    public void cvcBlockOnClick()
    {
        // The block click targets pass focus to the field they contain, so tapping anywhere on a
        // row opens the keyboard for it.
        requestFocus(etCvc);
    }

    @OnClick(R.id.name_block)
    public void nameBlockOnClick()
    {
        requestFocus(etCardName);
    }

    @OnClick(R.id.expiry_block)
    public void expiryBlockOnClick()
    {
        // The expiry row has no text field, so it opens the picker dialog instead.
        onCardExpiryFieldClicked();
    }

    @OnClick(2131297000)
    public void noteBlockOnClick()
    {
        // etCardNote is only bound while the note row is inflated; a null field throws inside
        // requestFocus's try and is printed, not propagated.
        requestFocus(etCardNote);
    }

    @OnClick(R.id.number_block)
    public void numberBlockOnClick()
    {
        requestFocus(etCardNumber);
    }


    @OnClick(2131296334)
    public void onAddCardClicked()
    {
        // Switches from the saved-card list to new-card entry and animates the change in the
        // blocks' visibility.
        AdrSessionTracker.getInstance().log(new UserInterEvent("[AddCard]clicked"));
        selectedMode = MODE_NEW_CARD;
        TransitionManager.beginDelayedTransition((ViewGroup)rootview);
        performModeSpecificSetup();
    }

    /**
     * Focuses the field and shows the keyboard only if it is not already focused, which avoids
     * reopening the keyboard on repeat taps.
     */
    private void requestFocus(EditText et) {
        try {
            if (!et.isFocused()) {
                et.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et, 0);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(2131296491)
    public void onCardExpiryFieldClicked()
    {
        // Passing this fragment as the handler routes the chosen date to onDialogExpirationSet.
        if(epb == null) {
            epb = new ExpirationPickerBuilder()
                    .setFragmentManager(getChildFragmentManager())
                    .addExpirationPickerDialogHandler(this)
                    .setStyleResId(R.style.MyCustomBetterPickerTheme)
                    .setMinYear(Calendar.getInstance().get(Calendar.YEAR)); // no cards anterior to this sort of date
        }
        epb.show();
    }

    /**
     * sets up the slider or button to initiate payment, as well as possibly 'or use saved card' if
     * card is present locally for current payment provider
     */
    private void setSliderButton()
    {
        // The slider is used only in saved-card mode with useSliderButton on; new-card entry
        // always uses the plain button, and onPayButtonClicked applies the same test. For example,
        // a total cost of 12.5 gives the label "Slide to pay with credit card ($12.50)".
        if (useSliderButton && selectedMode != MODE_NEW_CARD) {

            StringBuilder ssb = new StringBuilder("Slide to pay with credit card");
            if(sessionCost != null) {
                // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
                ssb.append(" ($").append(String.format(Locale.ENGLISH, "%.2f", sessionCost.getTotalCost())).append(")");
            }
            tvBuyButton.setText(ssb.toString());
            slideView.setOnChangeListener(new OnChangeListener() {
                @Override
                public void onStopChanged() {
                    // Releasing before progress 50 only shows a hint; payment starts only from
                    // onComplete.
                    if (sliderProgress < 50) {
                        Toast.makeText(getActivity(), "Please slide to pay", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onProgressChanged(int i) {
                    sliderProgress = i;
                }

                @Override
                public void onComplete() {
                    // A fully completed slide starts payment through the same validation path as
                    // the button.
                    doPayment();
                }
            });

            slideView.setVisibility(View.VISIBLE);
            // Reset so a value left from an earlier drag does not affect the next onStopChanged
            // check.
            sliderProgress = 0;
        } else {
            StringBuilder ssb = new StringBuilder("Pay with credit card");
            if(sessionCost != null) {
                ssb.append(" ($").append(String.format(Locale.ENGLISH, "%.2f", sessionCost.getTotalCost())).append(")");
            }
            tvBuyButton.setText(ssb.toString());
            // The slider is hidden and the pay button label shows the amount in its place.
            slideView.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.btn_payment)
    public void onPayButtonClicked()
    {
        // While the slider is active, button clicks are ignored so payment can only start by
        // sliding.
        if(!useSliderButton || selectedMode == MODE_NEW_CARD) {
            doPayment();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 5 results that carry the scan-result extra; all other results
        // are left to the superclass call above.
        if(requestCode == 5 && data != null && data.hasExtra("io.card.payment.scanResult")) {
            ADREventLogger.getInstance().logEvent(new ADREvent("Scanned_credit_card"));

            // handle the scanned credit card from card.io
            CreditCard cc = CreditCardParser.parse(data.getParcelableExtra("io.card.payment.scanResult"));
            // Fills the form from the parsed card; a null parse result still clears focus and
            // hides the keyboard.
            updateUIFromScannedCard(cc);

        }
    }

    /**
     * Sets number and CVV from the scan, and sets the expiry only when both year and month are
     * non-zero. That keeps a scan without an expiry from producing an invalid LocalDate.
     */
    public void updateUIFromScannedCard(CreditCard card) {
        if(card != null) {
            etCardNumber.setText(card.cardNumber);
            etCvc.setText(card.cvv);
            if(card.expiryYear != 0 && card.expiryMonth != 0) {
                // Day 1 is a placeholder so the date can be built; only the month and year are
                // ever formatted.
                mCreditCardExpiryDate = new LocalDate(card.expiryYear, card.expiryMonth, 1);
                tvCardExpiryDisplay.setText(mCreditCardExpiryDate.toString("MM/yy"));
            }
        }

        // leave the form with no field focused and the keyboard hidden
        etCardNumber.clearFocus();
        // hideKeyboard needs an attached activity, so this method runs only while the fragment is
        // attached.
        hideKeyboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        /* setup UI as per usual */
        rootview = inflater.inflate(R.layout.fragment_credit_card_setup, container, false);
        // Binding must come before any field access below, since every @BindView field is null
        // until then.
        ButterKnife.bind(AbstractCreditCardFragment.this, rootview);

        getActivity().setTitle("Payment");

        /* allow override if this org's main terms & conditions are shown, or app general ones*/
        int visibility = shouldShowTermsConditionsLink(getActivity()) ? View.VISIBLE : View.GONE;
        // The subclass decides, using the activity as context, whether the terms link appears.
        tvTerms.setVisibility(visibility);

        swSaveCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checked state is stored for buildPaymentDetails, and the note row is added
                // or removed to match.
                saveCard = isChecked;
                showSaveCardNoteRow(saveCard);

            }
        });


        tvPurchaseDescription.setText(purchaseDescriptionString);
        if(sessionCost != null) {
            // For example, a total fee of 0.5 gives "Incurs a $0.50 fee".
            tvFee.setText(new StringBuilder("Incurs a $").append(String.format(Locale.ENGLISH,"%.2f",sessionCost.getTotalFee())).append(" fee").toString());
            // default is non-slidey button as for most cards. Can be changed to 'slide to pay' if favoured by an organisation
            tvBuyButton.setText(new StringBuilder("Pay with credit card ($").append(String.format(Locale.ENGLISH,"%.2f",sessionCost.getTotalCost())).append(")").toString());
        }

        // Listeners are attached before the mode setup, which then may replace the buy button
        // label set just above.
        setupIMECustomisations();
        // Runs the first mode layout; this relies on selectedMode and userCards from initPurchase.
        performModeSpecificSetup();
        return rootview;
    }


    /* Dialog interface */

    @Override
    public void onDialogExpirationSet(int reference, int year, int monthOfYear)
    {
        // Stores the picker's year and month with day 1 and shows them as "MM/yy"; for example,
        // month 3 is displayed starting "03/".
        mCreditCardExpiryDate = new LocalDate(year, monthOfYear, 1);
        tvCardExpiryDisplay.setText(mCreditCardExpiryDate.toString("MM/yy"));
    }

    public void setupIMECustomisations()
    {
        // The done action on the CVC field clears focus and closes the keyboard, and returns true
        // to consume the action.
        etCvc.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView editText, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    editText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    return true;
                }
                else return false;
            }
        });

        etCardName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView editText, int id, KeyEvent event) {
                // The next action on the name field closes the keyboard and opens the expiry
                // picker, because the expiry has no text field to move to.
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    onCardExpiryFieldClicked();
                    return true;
                }
                else return false;
            }
        });


    }


    /**
     * Read by setSliderButton and onPayButtonClicked, so it takes effect on the next mode setup,
     * such as in onCreateView.
     */
    public void setUseSliderButton(boolean useSliderButton)
    {
        this.useSliderButton = useSliderButton;
    }

    /**
     * Shows the blocks for the current mode and then rebuilds the payment trigger. Every mode
     * switch calls it, so it sets each block's visibility explicitly rather than relying on
     * earlier state.
     */
    private void performModeSpecificSetup()
    {
        //show hide blocks based on the selected mode

        scanButton.setVisibility(selectedMode == MODE_NEW_CARD ? View.VISIBLE : View.GONE);

        if(selectedMode == MODE_NEW_CARD) {
            newCardBlock.setVisibility(View.VISIBLE);
            savedCardBlock.setVisibility(View.GONE);
            // FLAG_SECURE is set on the activity window while card details can be entered; the
            // saved-card branch below does not change it.
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);

            cardNameBlock.setVisibility(View.VISIBLE);
            cardExpiryBlock.setVisibility(View.VISIBLE);
            cardCVCBlock.setVisibility(View.VISIBLE);
            saveSwitchBlock.setVisibility(View.VISIBLE);

            // With no stored authentication token the save switch is hidden, so cards can only be
            // saved when a token is present.
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("authentication_token", null) == null) {
                saveSwitchBlock.setVisibility(View.GONE);
            }
            else {
                saveSwitchBlock.setVisibility(View.VISIBLE);
            }

        } else if(selectedMode == MODE_SAVED_CARD) {
            newCardBlock.setVisibility(View.GONE);
            savedCardBlock.setVisibility(View.VISIBLE);
            // A new adapter is made on each entry into saved-card mode, so the spinner always
            // reflects the current userCards.
            SavedCardAdapter ca = new SavedCardAdapter(getActivity(), R.layout.list_item_saved_card, userCards);
            spUserCards.setAdapter(ca);
            cardNameBlock.setVisibility(View.GONE);
            cardExpiryBlock.setVisibility(View.GONE);
            cardCVCBlock.setVisibility(View.GONE);
            saveSwitchBlock.setVisibility(View.GONE);
        }
        // Runs after the mode is set because the choice between slider and button depends on
        // selectedMode.
        setSliderButton();
    }
}
