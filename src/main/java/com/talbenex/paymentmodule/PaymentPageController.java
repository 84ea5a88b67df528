/*
 * Drives the payment dialog's pages. It picks a page from TransactionManager's state, fills and
 * validates the card form, builds a parameter map and hands it to TransactionClient with
 * DefaultResultListener as the outcome callback. The click listeners call the static entry points
 * cancelTransaction, submitPayment and restoreCardDetails. Every page switch calls showView and
 * then reassigns the submit and back buttons with fresh listeners. Shared state lives in the
 * TransactionManager singleton and the inherited paymentDialog. Submitted fields are blanked in
 * the view once read.
 */
package com.talbenex.paymentmodule;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PaymentPageController extends PaymentStateBase
{

    /**
     * This goes to the registered handler directly, not through deliverResult. So with no handler
     * set, nothing is kept as pending, and the manager is not reset here.
     */
    public static void cancelTransaction(PaymentPageController controller)
    {
        controller.hideKeyboard(controller.paymentDialog.getBackButton());
        controller.paymentDialog.dismiss();
        TransactionResultHandler handler = TransactionManager.getInstance().getResultHandler();
        if (handler != null)
        {
            TransactionResultDetails details = new TransactionResultDetails(TransactionResult.CancelledByUser);
            handler.onResultReceived(details);
        }
    }
    
    /**
     * Called from the terms page's back button to put the card form's buttons and listeners back.
     */
    public static void restoreCardDetails(PaymentPageController controller)
    {
        controller.showCardDetailsButtons();
    }
    
    public static void submitPayment(PaymentPageController controller)
    {
        // Validation must come before any takeFieldText call, because taking a field blanks it. A
        // failed check leaves the typed values in place for correction.
        if (!controller.validateCardDetails())
        {
            return;
        }

        controller.paymentDialog.showView(R.id.transactionInProcessView);
        controller.paymentDialog.setSubmitButtonState("", View.GONE, null);
        controller.paymentDialog.setBackButtonState("", View.GONE, null);
        // The submit button's window token only identifies which window's soft keyboard to hide.
        controller.hideKeyboard(controller.paymentDialog.getSubmitButton());

        TransactionDetails details = TransactionManager.getInstance().getTransactionDetails();
        
        // Raw map from request field name to string value; each put below adds one field.
        Map parameterMap = new HashMap();
        
        parameterMap.put("PostUsername", details.getUsername());
        parameterMap.put("PostPassword", details.getPassword());
        parameterMap.put("CardHolderName", controller.takeFieldText(R.id.cardHolderText));
        parameterMap.put("CardNumber", controller.takeFieldText(R.id.cardNumberText));
        // toPlainString avoids exponent notation, so an amount held as 1E+1 is sent as "10".
        parameterMap.put("Amount", details.getAmount().toPlainString());

        // Both fields already parsed without error in validateCardDetails, and nothing has changed
        // their text since.
        Integer month = Integer.parseInt(controller.takeFieldText(R.id.expiryMonthText));
        Integer year = Integer.parseInt(controller.takeFieldText(R.id.expiryYearText));
        // Zero-padded MMYY: month 3 and year 7 give "0307", and month 11 and year 27 give "1127".
        // A year typed with more digits is printed in full, so month 3 and year 2027 give
        // "032027".
        parameterMap.put("DateExpiry", String.format(Locale.US, "%02d%02d", month, year));
        
        parameterMap.put("Cvc2", controller.takeFieldText(R.id.cardCvcText));
        parameterMap.put("Cvc2Presence", "1");
        parameterMap.put("InputCurrency", details.getCurrency().getCurrencyCode());
        
        if (details.isEnableAddBillCard())
        {
            parameterMap.put("EnableAddBillCard", "1");
        }
        else
        {
            parameterMap.put("EnableAddBillCard", "0");
        }
        
        // An empty billing id leaves the key out instead of sending a blank value.
        if (!details.getBillingId().isEmpty())
        {
            parameterMap.put("BillingId", details.getBillingId());
        }
        
        parameterMap.put("TxnId", details.getTxnId());

        // Only null omits the reference; an empty string would still be sent.
        if (details.getMerchantRef() != null) {
          parameterMap.put("MerchantReference", details.getMerchantRef());
        }
        parameterMap.put("TxnType", TransactionManager.getInstance().getTxnType());
        parameterMap.put("ClientVersion", "Android 0.1.5");

        // DefaultResultListener handles the outcome; TransactionManager, which implements
        // StatusChangeListener, is passed alongside it.
        TransactionClient.getInstance().submitTransaction(parameterMap, DefaultResultListener.getInstance(), TransactionManager.getInstance());
    }

    // Returns the field's text and overwrites it in the view with blanks
    private String takeFieldText(int fieldId)
    {
        Dialog currentDialog = this.paymentDialog.getDialog();
        EditText nf = (EditText)currentDialog.findViewById(fieldId);
        // An absent view yields an empty string instead of an error.
        if (nf == null)
        {
            return "";
        }

        Editable text = nf.getText();
        String result = text.toString();

        StringBuilder blankBuilder = new StringBuilder();
        for (int i = 0; i < result.length(); ++i)
        {
            blankBuilder.append(" ");
        }

        // The replacement uses as many spaces as there were characters, so the length is
        // unchanged: "4111" becomes four spaces. The returned String was copied out before the
        // replace.
        text.replace(0, result.length(), blankBuilder.toString(), 0, result.length());

        return result;
    }

    private void hideKeyboard(Button importButton)
    {
        // The input method service comes from the dialog's activity. Hiding is keyed by the window
        // token of the button passed in.
        InputMethodManager imm = (InputMethodManager)this.paymentDialog.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(importButton.getWindowToken(), 0);
    }

    /**
     * Shared by the terms and privacy pages. It loads the URL, sizes the web view to half the
     * screen height and replaces both buttons with a single back button.
     */
    private void showWebPage(String url) {
        Dialog currentDialog = this.paymentDialog.getDialog();
        WebView termsWebView = (WebView)currentDialog.findViewById(R.id.termsAndConditionsWebView);

        termsWebView.loadUrl(url);
        termsWebView.getSettings().setJavaScriptEnabled(true);

        DisplayMetrics metrics = new DisplayMetrics();
        this.paymentDialog.getDialog().getOwnerActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Integer half of the display height in pixels: 1920 gives 960, and 1281 gives 640.
        int targetHeight = metrics.heightPixels / 2;
        termsWebView.getLayoutParams().height = targetHeight;

        this.paymentDialog.showView(R.id.termsAndConditionsView);
        this.paymentDialog.setSubmitButtonState("", View.GONE, null);
        // TermsBackListener later shrinks the web view and restores the card page and its buttons.
        this.paymentDialog.setBackButtonState(this.paymentDialog.getString(R.string.btn_back_on_tac_page_name), View.VISIBLE, new TermsBackListener(this, termsWebView));
    }

    /**
     * Each call creates new listener objects bound to this controller, replacing whatever the
     * buttons held.
     */
    private void showCardDetailsButtons() {
        this.paymentDialog.setSubmitButtonState(this.paymentDialog.getString(R.string.btn_submit_name), View.VISIBLE, new SubmitClickListener(this));
        this.paymentDialog.setBackButtonState(this.paymentDialog.getString(R.string.btn_back_on_card_details_name), View.VISIBLE, new CancelClickListener(this));
    }

    private void showCardDetails()
    {
        this.paymentDialog.showView(R.id.cardDetailsView);

        CharSequence cardDetailsDescr = TransactionManager.getInstance().getCardDetailsDescription();
        View holderView = this.paymentDialog.getDialog().findViewById(R.id.cardDetailsDescriptionHolder);
        TextView descrView = (TextView)this.paymentDialog.getDialog().findViewById(R.id.cardDetailsDescriptionText);

        // A null description hides its holder and clears the text, so text from an earlier display
        // cannot stay visible.
        if (cardDetailsDescr == null)
        {
            holderView.setVisibility(View.GONE);
            cardDetailsDescr = "";
        }
        else
        {
            holderView.setVisibility(View.VISIBLE);
        }
        descrView.setText(cardDetailsDescr);

        showCardDetailsButtons();

        TextView amountText = (TextView)this.paymentDialog.getDialog().findViewById(R.id.txnAmountText);
        TransactionDetails td = TransactionManager.getInstance().getTransactionDetails();
        if (amountText != null)
        {
            // Currency format for the device's default locale, with fraction digits taken from the
            // transaction currency. A currency whose default is 0 digits shows no decimals.
            NumberFormat moneyFormat = NumberFormat.getCurrencyInstance();
            moneyFormat.setMaximumFractionDigits(td.getCurrency().getDefaultFractionDigits());
            moneyFormat.setCurrency(td.getCurrency());
            amountText.setText(moneyFormat.format(td.getAmount()));
        }

        EditText cardNumberText = (EditText)this.paymentDialog.getDialog().findViewById(R.id.cardNumberText);
        if (cardNumberText != null)
        {
            // Filters run in array order, so non-digits are removed before the length limit from
            // getMaxCardLength counts characters. Pasting "4111 1111" into an empty field with a
            // limit of 6 keeps "411111".
            InputFilter[] filterArray = new InputFilter[] {
                new CardNumberInputFilter(),
                new InputFilter.LengthFilter(td.getMaxCardLength())
            };
            cardNumberText.setFilters(filterArray);
        }
    }

    /**
     * Checks card number, holder name, expiry month and expiry year, in that order. The first
     * failure sets an error on that field and returns false. An absent field view also returns
     * false, but shows no message.
     */
    private boolean validateCardDetails()
    {
        Dialog currentDialog = this.paymentDialog.getDialog();
        EditText targetField = (EditText)currentDialog.findViewById(R.id.cardNumberText);
        if (targetField == null)
        {
            return false;
        }

        String value = targetField.getText().toString();
        // The card number is checked as typed; the input filter has already reduced it to digits.
        if (!PxPayClient.isValidLuhn(value))
        {
            targetField.setError(this.paymentDialog.getString(R.string.error_invalidCardNumber));
            return false;
        }

        targetField = (EditText)currentDialog.findViewById(R.id.cardHolderText);
        if (targetField == null)
        {
            return false;
        }

        value = targetField.getText().toString();
        // Spaces and hyphens are removed first, so a number typed in groups such as "4000
        // 1234-5678 9010" becomes one 16-digit run for the pattern below.
        value = value.replaceAll(" ", "");
        value = value.replaceAll("-", "");

        // Every run of 13 to 19 digits is tested. A 25-digit run yields one 19-digit match, and
        // its last 6 digits are not tested.
        Pattern luhnPattern = Pattern.compile("\\d{13,19}");
        Matcher patternMatcher = luhnPattern.matcher(value);

        // The card holder name must not contain a valid card number
        boolean validated = true;
        while (patternMatcher.find())
        {
            if (PxPayClient.isValidLuhn(patternMatcher.group()))
            {
                validated = false;
                break;
            }
        }

        if (!validated)
        {
            targetField.setError(this.paymentDialog.getString(R.string.error_invalidCardHolder));
            return false;
        }

        int targetId = R.id.expiryMonthText;
        targetField = (EditText)currentDialog.findViewById(targetId);
        if (targetField == null)
        {
            return false;
        }
        value = targetField.getText().toString();
        int monthValue = 0;
        try
        {
            monthValue = Integer.parseInt(value);
        }
        catch (Exception e)
        {
            // Any parse failure, including empty text, maps to 0, which the range check below
            // rejects.
            monthValue = 0;
        }
        // Only 1 to 12 pass; "0" and "13" both set the invalid month error.
        if (monthValue <= 0 || monthValue > 12)
        {
            targetField.setError(this.paymentDialog.getString(R.string.error_invalidExpiryMonth));
            return false;
        }

        int yearTargetId = R.id.expiryYearText;
        targetField = (EditText)currentDialog.findViewById(yearTargetId);
        if (targetField == null)
        {
            return false;
        }
        value = targetField.getText().toString();
        int expiryYear = 0;
        try
        {
            expiryYear = Integer.parseInt(value);
        }
        catch (Exception e)
        {
            targetField.setError(this.paymentDialog.getString(R.string.error_invalidExpiryYear));
            return false;
        }

        // The year is read as years after 2000, so "27" becomes 2027.
        expiryYear += 2000;

        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, expiry months at 1
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);

        // A later current year means expired, and the error goes on the year field.
        if (year > expiryYear)
        {
            targetField = (EditText)currentDialog.findViewById(yearTargetId);
            targetField.setError(this.paymentDialog.getString(R.string.error_cardHasExpired));
            return false;
        }

        // Within the expiry year, the card stays valid through its expiry month. If the current
        // month is 5, expiry month 5 passes and month 4 fails on the month field.
        if (year == expiryYear && month > monthValue) {
            targetField = (EditText)currentDialog.findViewById(R.id.expiryMonthText);
            targetField.setError(this.paymentDialog.getString(R.string.error_cardHasExpired));
            return false;
        }

        return true;
    }

    @Override
    public void updateView()
    {
        TransactionClient.getInstance();
        TransactionClient.selectEndpoint();
        TransactionManager mgr = TransactionManager.getInstance();
        // The step value is mapped to its branch through the generated switch table
        int[] stepCases = PaymentStepSwitchMap.cases;
        // The table is indexed at state minus one, so state values start at 1. The entry picks one
        // of the four branches; an entry with no matching case does nothing.
        switch (stepCases[mgr.getState() - 1])
        {
            // Chooses between showing the card form and submitting a stored card reference without
            // user input.
            case 1:
                TransactionDetails td = TransactionManager.getInstance().getTransactionDetails();
                boolean havePreviousBillId = !td.getDpsBillingId().isEmpty();
                havePreviousBillId = havePreviousBillId || !td.getBillingId().isEmpty();
                boolean canAddCard = !td.getCardNumber2().isEmpty();
                // Auto-submit needs add-bill-card disabled and some stored reference. With
                // isEnableAddBillCard false and only CardNumber2 set, the request goes out at
                // once. With it true, the form is always shown.
                boolean shouldSubmitAutomatically = !td.isEnableAddBillCard() && (havePreviousBillId || canAddCard);

                if (!shouldSubmitAutomatically)
                {
                    showCardDetails();
                }
                else
                {
                    this.paymentDialog.showView(R.id.transactionInProcessView);
                    this.paymentDialog.setSubmitButtonState("", View.GONE, null);
                    this.paymentDialog.setBackButtonState("", View.GONE, null);

                    td = TransactionManager.getInstance().getTransactionDetails();

                    // This request carries no card number, holder, expiry or CVC, only one stored
                    // reference.
                    Map parameterMap = new HashMap();
                    parameterMap.put("PostUsername", td.getUsername());
                    parameterMap.put("PostPassword", td.getPassword());
                    parameterMap.put("EnableAddBillCard", "0");
                    // Exactly one reference is sent, preferring BillingId, then DpsBillingId, then
                    // CardNumber2. With BillingId empty and DpsBillingId set, only DpsBillingId is
                    // sent.
                    if (!td.getBillingId().isEmpty())
                    {
                        parameterMap.put("BillingId", td.getBillingId());
                    }
                    else if (!td.getDpsBillingId().isEmpty())
                    {
                        parameterMap.put("DpsBillingId", td.getDpsBillingId());
                    }
                    else if (!td.getCardNumber2().isEmpty())
                    {
                        parameterMap.put("CardNumber2", td.getCardNumber2());
                    }
                    parameterMap.put("Amount", td.getAmount().toPlainString());
                    parameterMap.put("InputCurrency", td.getCurrency().getCurrencyCode());
                    parameterMap.put("TxnId", td.getTxnId());
                    if (td.getMerchantRef() != null) {
                      parameterMap.put("MerchantReference", td.getMerchantRef());
                    }
                    parameterMap.put("TxnType", TransactionManager.getInstance().getTxnType());
                    parameterMap.put("ClientVersion", "Android 0.1.5");

                    TransactionClient.getInstance().submitTransaction(parameterMap, DefaultResultListener.getInstance(), TransactionManager.getInstance());
                }
                break;
            case 2:
                showCardDetails();
                break;
            // Shows the in-process page again, first passing the last stored status code and
            // detail to the dialog.
            case 3:
                Integer statusCode = mgr.getStatusCode();
                Integer statusDetail = mgr.getStatusDetail();
                this.paymentDialog.onStatusChanged(statusCode, statusDetail);
                this.paymentDialog.showView(R.id.transactionInProcessView);
                this.paymentDialog.setSubmitButtonState("", View.GONE, null);
                this.paymentDialog.setBackButtonState("", View.GONE, null);
                break;
            case 4:
                showResults();
                break;
        }
    }

    public PaymentPageController(PaymentDialog dialog)
  {
    super(dialog);
  }
  
  @Override
  public void onHide()
  {
    
  }
  
  @Override
  public void showTermsPage()
  {
    showWebPage("https://www.gateway.example/Mobile/Terms_and_Conditions");
  }
  
  @Override
  public void showPrivacyPage()
  {
    showWebPage("https://www.gateway.example/Mobile/Privacy_Policy");
  }
  
  /**
   * Shows the results page. The rows are filled later by ResultViewUpdater, and only when a
   * response exists.
   */
  @Override
  public void showResults()
  {    
    Dialog currentDialog = this.paymentDialog.getDialog();
    View result = this.paymentDialog.showView(R.id.resultsView);
    // On a null view from showView, the method stops before touching the buttons.
    if (result == null)
    {
      return;
    }
        
    TableLayout rootElement = (TableLayout)currentDialog.findViewById(R.id.transactionResultFieldsTable);
    // Rows are added only for a non-empty response map and an existing table; otherwise the page
    // shows without them.
    if ((!TransactionManager.getInstance().getResponseMap().isEmpty()) && (rootElement != null))
    {
      TransactionManager dataManager = TransactionManager.getInstance();
      dataManager.setState(PaymentStep.RESULTS);

      // View.post queues the updater to run on the UI thread after this method returns.
      rootElement.post(new ResultViewUpdater(this, currentDialog, rootElement));
    }
        
    this.paymentDialog.setSubmitButtonState("", android.view.View.GONE, null);
    // The back button becomes a close button; ResultCloseListener closes the dialog and delivers
    // the stored result.
    this.paymentDialog.setBackButtonState(this.paymentDialog.getString(R.string.btn_back_on_result_page_name), android.view.View.VISIBLE, new ResultCloseListener(this));
  }
}
