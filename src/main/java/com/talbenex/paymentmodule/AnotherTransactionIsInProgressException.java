package com.talbenex.paymentmodule;

/**
 * Thrown when a transaction is started while a payment dialog is open or a gateway call is still
 * running.
 */
public final class AnotherTransactionIsInProgressException extends RuntimeException {
    public AnotherTransactionIsInProgressException() {
        super("Another transaction is in progress");
    }
}
