package com.talbenex.paymentmodule;

/**
 * Outcome of a transaction as reported to the TransactionResultHandler.
 */
public enum TransactionResult {
    // The gateway approved the transaction.
    Succeeded,
    // The gateway declined the transaction.
    Failed,
    // The connection or the response timed out.
    TimeoutError,
    // No connection could be made to the gateway, or the page failed to load.
    ConnectionError,
    // The gateway's answer could not be read.
    CannotParseTheResponse,
    // The PxPay request could not be built, or the gateway refused it.
    CannotGenerateRequest,
    // Sending or reading failed after connecting.
    CannotEstablishConnection,
    // The user closed the card form.
    CancelledByUser,
    // The outcome is unknown; the caller should check the transaction's status.
    CheckStatus
}
