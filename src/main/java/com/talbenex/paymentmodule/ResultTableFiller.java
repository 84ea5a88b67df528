/*
 * Fills the result page from TransactionManager's shared response map when run;
 * PaymentWebPageState.showResults posts it onto the table's thread. It sets the result text and
 * the approval icon, then asks the payment dialog to add one row per field, each shown unless
 * TransactionResultPageSettings hides it. Finally it requests a new layout.
 */
package com.talbenex.paymentmodule;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Map;

public final class ResultTableFiller implements Runnable {

    private PaymentWebPageState owner;
    private Dialog dialog;
    private TableLayout layout;

    public ResultTableFiller(
            PaymentWebPageState owner, Dialog dialog, TableLayout layout) {

        this.owner = owner;
        this.dialog = dialog;
        this.layout = layout;
    }

    @Override
    public final void run() {

        // The map is read once for all rows. The icon is approved only when Success is exactly 1,
        // so 0 or any other value shows declined.
        Map map = TransactionManager.getInstance().getResponseMap();

        ((TextView) this.dialog.findViewById(R.id.transactionResultText))
                .setText(PxPayClient.getResponseValue(map, "ResponseText"));

        ((ImageView) this.dialog
                .findViewById(R.id.transactionResultIcon))
                .setImageResource(PxPayClient.getResponseValue(map, "Success").equals("1") ?
                        R.drawable.approved : R.drawable.declined);

        // handleResult only moves to the result page when these settings exist.
        TransactionResultPageSettings settings = TransactionManager.getInstance().getResultPageSettings();

        // Each row passes the inverted hide flag as its show flag, along with a label resource and
        // a response key. Keys with a Transaction/ prefix refer to the nested map that
        // handleResult stores under Transaction.
        this.owner.paymentDialog.addResultRow(
                !settings.isHideAmount(), R.string.response_amount_text, "Transaction/Amount", map, this.layout, this.dialog);

        this.owner.paymentDialog.addResultRow(
                !settings.isHideCurrency(), R.string.response_currency_text, "Transaction/CurrencyName", map, this.layout, this.dialog);

        this.owner.paymentDialog.addResultRow(
                !settings.isHideMerchantRef(), R.string.response_merchant_ref_text, "Transaction/MerchantReference", map, this.layout, this.dialog);

        this.owner.paymentDialog.addResultRow(
                !settings.isHideCardNumber(), R.string.response_card_number_text, "Transaction/CardNumber", map, this.layout, this.dialog);

        this.owner.paymentDialog.addResultRow(
                !settings.isHideCardHolderName(), R.string.response_card_holder_text, "Transaction/CardHolderName", map, this.layout, this.dialog);

        this.owner.paymentDialog.addResultRow(
                !settings.isHideCardType(), R.string.response_card_type_text, "Transaction/CardName", map, this.layout, this.dialog);

        // TxnRef and HelpText sit at the top level of the map, so they carry no prefix. HelpText
        // repeats ResponseText when handleResult filled it.
        this.owner.paymentDialog.addResultRow(
                !settings.isHideTxnRef(), R.string.response_transaction_ref_text, "TxnRef", map, this.layout, this.dialog);

        this.owner.paymentDialog.addResultRow(
                !settings.isHideTxnType(), R.string.response_transaction_type_text, "Transaction/TxnType", map, this.layout, this.dialog);

        this.owner.paymentDialog.addResultRow(
                !settings.isHideAuthCode(), R.string.response_auth_code_text, "Transaction/AuthCode", map, this.layout, this.dialog);

        this.owner.paymentDialog.addResultRow(
                !settings.isHideHelpText(), R.string.response_help_text, "HelpText", map, this.layout, this.dialog);

        // Requests a fresh measure and layout so the rows added above are shown.
        this.layout.requestLayout();
    }
}
