package com.talbenex.paymentmodule;

/**
 * Receives the result of a transaction once it has ended.
 */
public interface TransactionResultHandler {
    void onResultReceived(TransactionResultDetails details);
}
