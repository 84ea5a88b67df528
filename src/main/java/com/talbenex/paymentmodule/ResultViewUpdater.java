/*
 * Runnable posted by PaymentPageController.showResults that fills the results page from
 * TransactionManager's response map. It sets the response text and an approved or declined icon.
 * It then adds one row per result field through the dialog's addResultRow, each row gated by the
 * result page settings.
 */
package com.talbenex.paymentmodule;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Map;

public final class ResultViewUpdater implements Runnable
{
    /**
     * Controller whose paymentDialog supplies addResultRow.
     */
    private PaymentPageController owner;
    private Dialog dialog;
    /**
     * The table rows are appended to; showResults also posts this runnable on it.
     */
    private TableLayout resultTable;

    public ResultViewUpdater(PaymentPageController owner, Dialog dialog, TableLayout rootElement)
    {
      this.owner = owner;
      this.dialog = dialog;
      this.resultTable = rootElement;
    }

    @Override
    public void run()
    {
      Map r = TransactionManager.getInstance().getResponseMap();

      TextView responseTextLine = (TextView)dialog.findViewById(R.id.transactionResultText);
      String responseText = PxPayClient.getResponseValue(r, "ResponseText");
      responseTextLine.setText(responseText);
      ImageView iconView = (ImageView)dialog.findViewById(R.id.transactionResultIcon);
      String isAccepted = PxPayClient.getResponseValue(r, "Transaction/Authorized");
      // Only the exact string "1" shows the approved icon; "0", "true" or "" show the declined
      // one.
      iconView.setImageResource(
          isAccepted.equals("1") ? R.drawable.approved : R.drawable.declined);

      // Settings are read when the runnable executes, not when it was posted.
      TransactionResultPageSettings rps = TransactionManager.getInstance().getResultPageSettings();

      // Each flag is the negation of a hide setting: isHideAmount true passes false, telling
      // addResultRow not to show the amount row. Rows are requested in the order of these calls.
      this.owner.paymentDialog.addResultRow(!rps.isHideAmount(), R.string.response_amount_text, "Transaction/Amount", r, this.resultTable, this.dialog);
      this.owner.paymentDialog.addResultRow(!rps.isHideCurrency(), R.string.response_currency_text, "Transaction/CurrencyName", r, this.resultTable, this.dialog);
      this.owner.paymentDialog.addResultRow(!rps.isHideMerchantRef(), R.string.response_merchant_ref_text, "Transaction/MerchantReference", r, this.resultTable, this.dialog);
      this.owner.paymentDialog.addResultRow(!rps.isHideCardNumber(), R.string.response_card_number_text, "Transaction/CardNumber", r, this.resultTable, this.dialog);
      this.owner.paymentDialog.addResultRow(!rps.isHideCardHolderName(), R.string.response_card_holder_text, "Transaction/CardHolderName", r, this.resultTable, this.dialog);
      this.owner.paymentDialog.addResultRow(!rps.isHideCardType(), R.string.response_card_type_text, "Transaction/CardName", r, this.resultTable, this.dialog);
      // TxnRef and HelpText are top-level keys; the other rows read keys under the Transaction/
      // prefix.
      this.owner.paymentDialog.addResultRow(!rps.isHideTxnRef(), R.string.response_transaction_ref_text, "TxnRef", r, this.resultTable, this.dialog);
      this.owner.paymentDialog.addResultRow(!rps.isHideTxnType(), R.string.response_transaction_type_text, "Transaction/TxnType", r, this.resultTable, this.dialog);
      this.owner.paymentDialog.addResultRow(!rps.isHideAuthCode(), R.string.response_auth_code_text, "Transaction/AuthCode", r, this.resultTable, this.dialog);
      this.owner.paymentDialog.addResultRow(!rps.isHideHelpText(), R.string.response_help_text, "HelpText", r, this.resultTable, this.dialog);

      // Asks for a new layout so the table is measured again with the added rows.
      this.resultTable.requestLayout();
    }
}
