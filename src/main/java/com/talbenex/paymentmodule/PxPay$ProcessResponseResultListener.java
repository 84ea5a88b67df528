package com.talbenex.paymentmodule;

/**
 * Callback for a ProcessResponse call; the parser may be null when the request could not be built.
 */
public interface PxPay$ProcessResponseResultListener {
    void onResult(TransactionResult transactionResult, ResponseParser responseParser);
}
