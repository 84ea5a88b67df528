/*
 * Receives the outcome of the generate request started by PaymentWebPageState. On success the
 * response string is the page to open in the WebView; otherwise the transaction ends with that
 * result.
 */
package com.talbenex.paymentmodule;

public final class WebPaymentResultListener implements PxPay.GenerateRequestResultListener {

    public final PaymentWebPageState owner;

    public WebPaymentResultListener(PaymentWebPageState owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(TransactionResult result, String response) {

        if (result != TransactionResult.Succeeded) {

            // The response text, such as an exception message, is saved under _ExceptionText
            // before delivery, and the dialog is dismissed only after delivery.
            TransactionManager manager = TransactionManager.getInstance();

            //  Set the result code.
            manager.setResult(result);

            //  Save the exception Text.
            manager.getResponseMap().put("_ExceptionText", response);

            //  Deliver the result to the user.
            manager.deliverResult();

            //  Close the dialog.
            this.owner.paymentDialog.getDialog().dismiss();
        } else {
            // Loading is posted to the WebView, whose methods must run on its UI thread, since
            // this callback need not arrive there.
            this.owner.webView.post(new PaymentUrlLoader(this, response));
        }
    }
}
