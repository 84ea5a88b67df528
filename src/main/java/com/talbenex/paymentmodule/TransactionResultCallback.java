/*
 * Listener for processed payment responses that hands the result and parsed response, with its
 * owning handler, to PaymentCallbackHandler.handleResult.
 */
package com.talbenex.paymentmodule;

public final class TransactionResultCallback implements PxPay.ProcessResponseResultListener {

    private PaymentCallbackHandler owner;

    public TransactionResultCallback(PaymentCallbackHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(TransactionResult result, ResponseParser response) {
        PaymentCallbackHandler.handleResult(this.owner, result, response);
    }
}
