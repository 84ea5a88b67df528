/*
 * Collects a card number, holder name, expiry, CVC and note, and validates them. It then registers
 * the card with the payment interface built from the injected credentials. If the provider accepts
 * it, a second call nested in the first callback saves a card reference on the app's server: the
 * registration id, a redacted number, the expiry and the note. The expiry comes from a picker
 * whose chosen date arrives through the host SettingsActivity's date subject. setCredentials must
 * supply credentials before a save, because registration reads their user id, password, entity id
 * and success code.
 */
package nz.co.norrivio.paymypark.registration;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.codetroopers.betterpickers.expirationpicker.ExpirationPickerBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Calendar;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.communications.payments.sp.SPPaymentInterface;
import nz.co.norrivio.paymypark.communications.payments.sp.SPPaymentProvider;
import nz.co.norrivio.paymypark.communications.payments.sp.SPPreAuthResponse;
import nz.co.norrivio.paymypark.communications.payments.sp.SPRegistrationResponse;
import nz.co.norrivio.paymypark.models.CardReference;
import nz.co.norrivio.paymypark.models.SimplePayCredentials;
import nz.co.norrivio.paymypark.utils.ADREvent;
import nz.co.norrivio.paymypark.utils.ADREventLogger;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.NetworkHelper;
import nz.co.norrivio.paymypark.utils.creditcard.CreditCard;
import nz.co.norrivio.paymypark.utils.creditcard.CreditCardParser;

import org.joda.time.LocalDate;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NewCardFragment extends Fragment {

    /**
     * These views are set by ButterKnife.bind in onCreateView, so no handler may touch them before
     * the view exists.
     */
    @BindView(R.id.credit_card_number_text) public EditText etCardNumber;
    @BindView(R.id.credit_card_name_text) public EditText etCardName;
    @BindView(R.id.credit_card_expiry_text) public TextView tvCardExpiryDisplay;
    @BindView(R.id.card_verification_text) public EditText etCvc;
    @BindView(R.id.save_note_text) public EditText note;

    /**
     * Changed only together with the expiry display text, in onDialogExpirationSet and
     * updateUIFromScannedCard. onSaveButtonClicked takes the year from this date and the month
     * from the display text.
     */
    private LocalDate mCreditCardExpiryDate;

    private View rootview;

    /**
     * Held as fields rather than locals because prepareSavedCard runs later, inside the
     * registration callback, and reads the number, month and year from them.
     */
    private String cardNum, cardHolder, cardExpiryMonth, cardExpiryYear, cardCvv;

    /**
     * Supplied through setCredentials. The save path reads this object's fields, including
     * successCode, which decides whether registration succeeded.
     */
    private SimplePayCredentials credentials;

    /**
     * One dialog reference serves both phases. It is reassigned from the registering dialog to the
     * saving dialog, and each callback dismisses whichever is current.
     */
    private ProgressDialog pd;

    /**
     * Built lazily on the first expiry click and then reused, so the date-subject subscription
     * below is made only once.
     */
    private ExpirationPickerBuilder epb;

    private CompositeDisposable disposables = new CompositeDisposable();

    @OnClick(R.id.scannerButton)
    public void onScanButtonClicked() {
        // Card scanning is not enabled.
    }

    @OnClick(R.id.credit_card_expiry_text)
    public void onCardExpiryFieldClicked() {

        // Calendar check
        if (epb == null) {
            // Uses the activity's support fragment manager to host the picker, with the current
            // calendar year as the minimum year.
            epb = new ExpirationPickerBuilder()
                    .setFragmentManager(((AppCompatActivity) getActivity()).getSupportFragmentManager())
                    .setStyleResId(R.style.MyCustomBetterPickerTheme)
                    .setMinYear(Calendar.getInstance().get(Calendar.YEAR));

            // The activity's date subject is subscribed once, when the picker is built, and the
            // subscription is removed in onDestroy. The cast requires the host activity to be a
            // SettingsActivity.
            Disposable disposable = ((SettingsActivity) getActivity()).getDateSubject().doOnNext(this::onDialogExpirationSet).onErrorComplete().subscribe();
            disposables.add(disposable);
        }
        // The picker is shown on every click. The chosen date comes back through the subscribed
        // subject, not through a listener set here.
        epb.show();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is not attached here (false), because the fragment manager adds the
        // returned view itself.
        rootview = inflater.inflate(R.layout.fragment_new_card, container, false);

        // Binding must come before setupIMECustomisations, which sets listeners on etCvc and
        // etCardName; with the order reversed, those fields would still be null.
        ButterKnife.bind(this, rootview);

        getActivity().setTitle("Save credit card");

        // Marks the host activity's whole window secure while card details are on screen. This
        // fragment never clears the flag.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setupIMECustomisations();


        return rootview;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the date-subject subscription so onDialogExpirationSet is not called on a destroyed
        // fragment. After this, the composite disposes anything added to it at once.
        disposables.dispose();
    }

    /**
     * Receives each date emitted by the activity's date subject. The "MM/yy" format gives a
     * two-digit month, a slash and a two-digit year, and onSaveButtonClicked later cuts the month
     * from the text before the slash.
     */
    public void onDialogExpirationSet(LocalDate ld) {
        // The user has set a date on the expiration picker
        mCreditCardExpiryDate = ld;
        tvCardExpiryDisplay.setText(ld.toString("MM/yy"));
    }



    @OnClick(R.id.btn_save_card)
    public void onSaveButtonClicked() {

        // validateForm shows its own toast for the first problem it finds, so an invalid form just
        // returns here.
        if (validateForm()) {
            // Grab stuff and save

            // Grab card stuff
            cardNum = etCardNumber.getText().toString();
            cardHolder = etCardName.getText().toString();
            String expiryDate = tvCardExpiryDisplay.getText().toString();
            // Takes the text before the slash, for example "07", which prepareSavedCard later
            // parses to 7.
            cardExpiryMonth = expiryDate.substring(0, expiryDate.indexOf("/"));
            // The year comes from the LocalDate rather than the display, so it has all its digits
            // instead of the two shown on screen.
            cardExpiryYear = String.valueOf(mCreditCardExpiryDate.getYear());
            cardCvv = etCvc.getText().toString();

            // The payment interface is built before the connectivity check, from whatever
            // credentials setCredentials supplied.
            SPPaymentInterface spProvider = new SPPaymentProvider().getPaymentInterface(credentials);

            if (NetworkHelper.checkInternetConnection(getActivity())) {

                // Shown only after the connectivity check, so no dialog is left open in the
                // offline branch.
                pd = ProgressDialog.show(getActivity(), null, "Registering credit card");

                // Make registrations API call
                spProvider.doRegistration(
                        credentials.userId,
                        credentials.password,
                        credentials.entityId,
                        cardNum,
                        cardHolder,
                        cardExpiryMonth,
                        cardExpiryYear,
                        cardCvv,
                        new Callback<SPRegistrationResponse>() {
                            @Override
                            public void success(SPRegistrationResponse spRegistrationResponse, Response response) {

                                // The dialog is dismissed before the attachment check, so it
                                // closes even when the fragment has gone. A null activity then
                                // stops further UI work, which would need a context.
                                if (pd != null) {
                                    pd.dismiss();
                                }

                                if (getActivity() == null) {
                                    return;
                                }

                                // Ok, are we good?
                                SPPreAuthResponse testModel = new SPPreAuthResponse();
                                // Only the result is copied into an SPPreAuthResponse, so its
                                // didFail check can be reused against the configured success code.
                                testModel.result = spRegistrationResponse.result;
                                if (testModel.didFail(credentials.successCode)) {
                                    // Registration was rejected
                                    Toast.makeText(getActivity(), "Could not register credit card", Toast.LENGTH_SHORT).show();
                                } else {
                                    // SP card registration success!
                                    // prepare for saving.
                                    CommsWrapper commsWrapper = prepareSavedCard(spRegistrationResponse.id);
                                    // now we try to save the saved card on our server.
                                    WsCouponParkingInterface wsCpInterface = CommunicationsInterface.getCPInterface(getActivity());
                                    // The first dialog was already dismissed above, so pd can
                                    // safely be pointed at a new dialog for the server save.
                                    pd = ProgressDialog.show(getActivity(), null, "Saving credit card");
                                    // The response is typed as Object, so the body arrives as a
                                    // generic map and is unpacked by hand below.
                                    wsCpInterface.saveCreditCard(commsWrapper, new Callback<Object>() {
                                        @Override
                                        public void success(Object o, Response response) {

                                            if (pd != null) {
                                                pd.dismiss();
                                            }

                                            if (getActivity() == null) {
                                                return;
                                            }

                                            // The untyped body is turned back into a JsonObject so
                                            // that GenStatus can be read as a number, whatever
                                            // Java type the map holds for it.
                                            LinkedTreeMap<String, String> treeResponse = (LinkedTreeMap<String, String>) o;
                                            JsonElement jelement = new Gson().toJsonTree(treeResponse);
                                            JsonObject jobject = jelement.getAsJsonObject();
                                            double genStatus = jobject.get("GenStatus").getAsDouble();

                                            // This compares against the enum ordinal, so the
                                            // success code depends on RESULT_SUCCESS's position in
                                            // Constants.GenStatus.
                                            if (genStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
                                                Toast.makeText(getActivity(), "Credit card saved", Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(getActivity(), "Failed to save credit card", Toast.LENGTH_LONG).show();
                                            }
                                            // The back stack is popped after either outcome, so
                                            // the fragment closes even when the server reports
                                            // failure.
                                            getFragmentManager().popBackStack();

                                        }

                                        @Override
                                        public void failure(RetrofitError error) {

                                            if (pd != null) {
                                                pd.dismiss();
                                            }

                                            if (getActivity() == null) {
                                                return;
                                            }

                                            Toast.makeText(getActivity(), "Failed to save credit card with error: " + error.getMessage(), Toast.LENGTH_LONG).show();

                                        }
                                    });

                                }

                            }

                            @Override
                            public void failure(RetrofitError error) {

                                if (pd != null) {
                                    pd.dismiss();
                                }

                                if (getActivity() == null) {
                                    return;
                                }

                                // Registration transport errors reuse the "save" wording and do
                                // not pop the fragment, so the user stays on the form and can
                                // retry.
                                Toast.makeText(getActivity(), "Failed to save credit card with error: "+error.getMessage(), Toast.LENGTH_LONG).show();

                            }
                        }
                );

            } else {
                NetworkHelper.showNoInternetDialog(getActivity(), "You require an internet connection to save a credit card. Please check your internet connection and try again.");
            }

        }

    }

    /**
     * Builds the server request from the registration id (passed as maskedCard) and the values
     * captured in onSaveButtonClicked, so it must run after that method filled the card fields.
     * The authentication token is null when none is stored in the default preferences.
     */
    private CommsWrapper prepareSavedCard(String maskedCard) {
        CommsWrapper wrapper = new CommsWrapper();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        wrapper.authenticationToken = settings.getString("authentication_token", null);

        CardReference ccModel = new CardReference();
        ccModel.cardReference = maskedCard;
        // A fixed provider id is sent for every card saved from this screen.
        ccModel.creditProviderId = 1;
        // parseInt drops the leading zero from the display month, so "07" becomes 7.
        ccModel.expiryMonth = Integer.parseInt(cardExpiryMonth);
        ccModel.expiryYear = Integer.parseInt(cardExpiryYear);
        ccModel.note = note.getText().toString();

        String redactCard = redactCardNumber(cardNum);

        ccModel.redactCard = redactCard;

        wrapper.creditCard = ccModel;
        return wrapper;
    }

    /**
     * The output is always 16 characters: six leading digits, eight dots and two trailing digits.
     * For example, "1234567890123456" becomes "123456........56". The input needs at least six
     * characters for the first substring call; validateForm's 16-character minimum covers that.
     */
    private String redactCardNumber(String realCardNumber) {
        // Get first 6 characters and last 2 characters and fill it with dots
        return "" + realCardNumber.substring(0, 6) + "........" + realCardNumber.substring(realCardNumber.length()-2, realCardNumber.length());
    }

    /**
     * Must be called before the save button is used, because onSaveButtonClicked reads the fields
     * of this object.
     */
    public void setCredentials(SimplePayCredentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Returning true from these listeners consumes the IME action, so the keyboard's default focus
     * move does not happen.
     */
    public void setupIMECustomisations() {

        // Code handling Enter key press

        etCvc.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done on the CVC field clears focus and hides the keyboard, since the CVC is the
                // last field to type.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        etCardName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Next on the name field skips the usual focus move: it hides the keyboard and
                // opens the expiry picker, because expiry is picked, not typed.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    onCardExpiryFieldClicked();
                    handled = true;
                }
                return handled;
            }
        });

    }

    /**
     * Checks run in order and stop at the first failure, so only one toast appears. For the card
     * number, the length counted is that of the field's text.
     */
    private boolean validateForm() {
        boolean valid = true;

        // Card number must have at least 16 digits
        if (etCardNumber.length() < 16) {
            Toast.makeText(getActivity(), R.string.error_invalid_credit_card, Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (etCardName.length() < 1) {
            Toast.makeText(getActivity(), R.string.error_no_name, Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (tvCardExpiryDisplay.length() < 1) {
            Toast.makeText(getActivity(), R.string.error_invalid_expiration_date, Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (etCvc.length() < 1) {
            Toast.makeText(getActivity(), R.string.error_no_cvc, Toast.LENGTH_SHORT).show();
            valid = false;
        }

        return valid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Result of a card scan
        if (requestCode == 5) {
            if (data != null && data.hasExtra("io.card.payment.scanResult")) {
                ADREventLogger.getInstance().logEvent(new ADREvent("Scanned_credit_card"));
                CreditCard scanResult = CreditCardParser.parse(data.getParcelableExtra("io.card.payment.scanResult"));

                updateUIFromScannedCard(scanResult);

            }
        }

    }

    /**
     * A null card leaves the fields unchanged. The expiry is set only when both the month and the
     * year are non-zero, using the first day of that month. Focus is cleared and the keyboard
     * hidden in every case.
     */
    public void updateUIFromScannedCard(CreditCard scannedCard) {
        if (scannedCard != null) {
            etCardNumber.setText(scannedCard.cardNumber);
            etCvc.setText(scannedCard.cvv);
            if (scannedCard.expiryYear != 0 && scannedCard.expiryMonth != 0) {
                mCreditCardExpiryDate = new LocalDate(scannedCard.expiryYear, scannedCard.expiryMonth, 1);
                tvCardExpiryDisplay.setText(mCreditCardExpiryDate.toString("MM/yy"));
            }
        }

        etCardNumber.clearFocus();
        hideKeyboard();
    }

    private void hideKeyboard() {
        // The decor view's token is used so the keyboard hides whichever view currently has focus.
        InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

}
