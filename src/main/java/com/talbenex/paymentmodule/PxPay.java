package com.talbenex.paymentmodule;

/**
 * Callback types of the PxPay gateway calls made through PxPayClient.
 */
public final class PxPay {
    private PxPay() {

    }

    /**
     * Callback for one post to the gateway: the response text with Succeeded, or another result
     * with an error text that may be null or empty.
     */
    public interface GenerateRequestResultListener {
        void onResult(TransactionResult transactionResult, String response);
    }

    /**
     * Callback for a ProcessResponse call; the parser may be null when the request could not be built.
     */
    public interface ProcessResponseResultListener {
        void onResult(TransactionResult transactionResult, ResponseParser responseParser);
    }
}
