/*
 * Turns events from the payment WebView into a final transaction result stored in
 * TransactionManager. Redirects to the success or fail address arrive in onMessage or onUrl, which
 * ask PxPayClient to process the returned result token. For onMessage, the processed response
 * reaches handleResult through TransactionResultCallback. handleResult fills the shared response
 * map, settles the result code, and either shows the result page or closes the dialog and
 * delivers. Load errors arrive in onStateChanged, which closes the dialog and delivers at once.
 * One shared instance is exposed through getInstance.
 */
package com.talbenex.paymentmodule;

import android.app.Dialog;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

public final class PaymentCallbackHandler implements UiCallback {

    private static UiCallback instance = new PaymentCallbackHandler();

    public static UiCallback getInstance() {
        return instance;
    }

    @Override
    public final void onCompleted() {
        Fragment dialog = PaymentDialog.getInstance();
        if (dialog != null && dialog.getActivity() != null) {
            dialog.getActivity().runOnUiThread(new ParseFailureTask(this));
        }
    }

    @Override
    public final void onStateChanged(int statusCode) {
        TransactionManager manager = TransactionManager.getInstance();
        // -8 is WebViewClient.ERROR_TIMEOUT; every other WebView error code is reported as a
        // ConnectionError.
        manager.setResult(statusCode == -8 ? TransactionResult.TimeoutError : TransactionResult.ConnectionError);

        // The result is set before the dialog closes and is delivered after, so deliverResult sees
        // both the result and the CLOSED state.
        closeDialog();

        manager.deliverResult();
    }

    @Override
    public final void onMessage(String url) {
        TransactionManager manager = TransactionManager.getInstance();

        // The payment page returns its outcome in the result query parameter. It is null when the
        // parameter is absent and is passed on unchanged.
        String result = Uri.parse(url).getQueryParameter("result");

        PxPayClient.processResponseAsync(
                manager.getTransactionDetails().getUsername(),
                manager.getTransactionDetails().getPassword(),
                result,
                PaymentWebPageState.paymentUrl,
                new TransactionResultCallback(this));
    }

    @Override
    public final void onUrl(String url) {
        TransactionManager manager = TransactionManager.getInstance();

        String result = Uri.parse(url).getQueryParameter("result");

        // Same request as onMessage, but the outcome goes to ResultForwarder instead of
        // TransactionResultCallback.
        PxPayClient.processResponseAsync(
                manager.getTransactionDetails().getUsername(),
                manager.getTransactionDetails().getPassword(),
                result,
                PaymentWebPageState.paymentUrl,
                new ResultForwarder(this));
    }

    /**
     * Does nothing when no dialog is current, so the state only becomes CLOSED when a dialog was
     * actually dismissed.
     */
    private static void closeDialog() {
        Dialog dialog = PaymentDialog.getCurrentDialog();

        if (dialog != null) {
            dialog.dismiss();

            TransactionManager.getInstance().setState(PaymentStep.CLOSED);
        }
    }

    public static void dismissDialog() {
        closeDialog();
    }

    /**
     * A null response leaves the response map untouched and uses the given result unchanged.
     */
    public static void handleResult(PaymentCallbackHandler handler, TransactionResult result, ResponseParser response) {

        if (response != null) {
            Map map = TransactionManager.getInstance().getResponseMap();

            map.put("Success", response.getSuccess());

            // Whenever a response was parsed, ReCo is fixed to 00 and HelpText mirrors
            // ResponseText.
            map.put("ReCo", "00");

            map.put("TxnRef", response.getDpsTxnRef());

            map.put("ResponseText", response.getResponseText());
            map.put("HelpText", response.getResponseText());

            // Card and amount fields go into a nested map under Transaction, which the result
            // table reads with Transaction/ prefixed keys.
            Map txn = new HashMap();
            txn.put("Amount", response.getAmountSettlement());
            txn.put("AuthCode", response.getAuthCode());
            txn.put("CardHolderName", response.getCardHolderName());
            txn.put("CardName", response.getCardName());
            txn.put("CardNumber", response.getCardNumber());
            txn.put("CardNumber2", response.getCardNumber2());
            txn.put("CurrencyName", response.getCurrencySettlement());
            txn.put("DpsBillingId", response.getDpsBillingId());
            txn.put("MerchantReference", response.getMerchantReference());
            txn.put("TxnType", response.getTxnType());

            map.put("Transaction", txn);

            // A transport-level success whose Success field is 0 is downgraded. For example,
            // Succeeded with Success 0 becomes Failed and can still show the result page.
            if (result == TransactionResult.Succeeded)
                if (response.getSuccess().equals("0"))
                    result = TransactionResult.Failed;
        }

        TransactionManager manager = TransactionManager.getInstance();

        //  Set the Result Code.
        manager.setResult(result);

        //  Settings not available, just dismiss the dialog.
        if (manager.getResultPageSettings() == null) {

            closeDialog();

            //  Deliver the result to the user.
            manager.deliverResult();

            return;
        }

        // Neither succeeded nor failed
        if (result != TransactionResult.Succeeded && result != TransactionResult.Failed) {

            closeDialog();

            //  Deliver the result to the user.
            manager.deliverResult();

            return;
        }

        //  Set the UI to the Result state.
        manager.setState(PaymentStep.SHOWING_RESULT);

        //  Get the current payment dialog.
        PaymentDialog dialog = PaymentDialog.getInstance();

        //  Run a task in the main thread to refresh the UI.
        if (dialog != null && dialog.getActivity() != null) {
            // The refresh must run on the UI thread. Without an attached activity there is nowhere
            // to show results, so the dialog is closed and the result delivered instead.
            dialog.getActivity().runOnUiThread(new DialogRefreshTask(dialog));
        } else {
            closeDialog();

            //  Deliver the result to the user.
            manager.deliverResult();
        }
    }
}
