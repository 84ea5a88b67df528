/*
 * A Runnable that marks the current transaction as CannotParseTheResponse, dismisses the payment
 * dialog and then hands the result on through TransactionManager.
 */
package com.talbenex.paymentmodule;

public final class ParseFailureTask implements Runnable {
    private PaymentCallbackHandler handler;

    public ParseFailureTask(PaymentCallbackHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        TransactionManager manager = TransactionManager.getInstance();
        // The result is set before deliverResult runs, so what gets delivered is this parse
        // failure.
        manager.setResult(TransactionResult.CannotParseTheResponse);
        PaymentCallbackHandler.dismissDialog();
        manager.deliverResult();
    }
}
