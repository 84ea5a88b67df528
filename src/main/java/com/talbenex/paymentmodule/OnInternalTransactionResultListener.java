package com.talbenex.paymentmodule;

/**
 * Receives the result of a PxPost call from TransactionClient, on the worker thread.
 */
public interface OnInternalTransactionResultListener {
    void Accepted(TransactionResult result);
}
