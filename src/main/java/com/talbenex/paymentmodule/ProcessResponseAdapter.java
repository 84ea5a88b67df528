/*
 * Adapts a string-response listener to a ProcessResponseResultListener by parsing the response
 * with ResponseParser.
 */
package com.talbenex.paymentmodule;

public final class ProcessResponseAdapter implements PxPay.GenerateRequestResultListener {

    private PxPay.ProcessResponseResultListener listener;

    public ProcessResponseAdapter(PxPay.ProcessResponseResultListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onResult(TransactionResult result, String response) {

        // The incoming result code is ignored. A response that parses yields Succeeded, and one
        // that throws yields CannotParseTheResponse with a null response.
        try {
            ResponseParser responseObj = new ResponseParser(response);
            this.listener.onResult(TransactionResult.Succeeded, responseObj);
            return;
        } catch (Exception ex) {
        }

        this.listener.onResult(TransactionResult.CannotParseTheResponse, null);
    }

}
