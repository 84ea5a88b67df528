package com.talbenex.paymentmodule;

/**
 * Thrown when the transaction details are incorrect; the message names the field and the reason,
 * e.g. "Amount: Amount should be positive".
 */
public final class TransactionDetailsValidationException extends RuntimeException {
    public TransactionDetailsValidationException(String fieldName, String reason) {
        super(fieldName + ": " + reason);
    }
}
