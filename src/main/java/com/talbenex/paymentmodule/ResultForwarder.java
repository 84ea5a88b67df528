/*
 * Adapts the PxPay response callback: each result and its parser are passed, together with the
 * handler given at construction, to PaymentCallbackHandler.handleResult.
 */
package com.talbenex.paymentmodule;

public final class ResultForwarder implements PxPay.ProcessResponseResultListener {
    private PaymentCallbackHandler handler;

    public ResultForwarder(PaymentCallbackHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onResult(TransactionResult result, ResponseParser parser) {
        PaymentCallbackHandler.handleResult(this.handler, result, parser);
    }
}
