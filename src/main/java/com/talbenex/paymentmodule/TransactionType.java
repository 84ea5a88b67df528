package com.talbenex.paymentmodule;

/**
 * Kind of transaction sent to the gateway as TxnType.
 */
public enum TransactionType {
    // Sent as "Purchase".
    Purchase,
    // Sent as "Auth".
    Auth
}
