/*
 * Performs one transaction post on a background thread. It opens an HTTPS POST to
 * TransactionClient.endpointUrl, writes the prepared body, reads and parses the XML reply into the
 * shared response map, and reports a TransactionResult through the client's resultListener. The
 * StatusChangeListener is told of each stage. When the read times out, or the reply sets
 * StatusRequired to 1, the outcome is looked up through TransactionClient.delegateStatusCheck
 * using the original request fields. TransactionClient.inProgress is cleared when the call ends.
 */
package com.talbenex.paymentmodule;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

public final class SendTransactionTask implements Callable<Void> {
    private TransactionClient client;
    private StatusChangeListener listener;
    private byte[] requestBody;
    /**
     * This is the map TransactionManager hands out, so parsed fields, and any error text stored
     * under "_ExceptionText", are what the caller reads after the result arrives.
     */
    private Map responseMap;
    /**
     * These are the original request fields; the status check takes TxnId and the post credentials
     * from them.
     */
    private Map settings;

    public SendTransactionTask(TransactionClient client, StatusChangeListener listener, byte[] requestBody, Map responseMap, Map settings) {
        this.client = client;
        this.listener = listener;
        this.requestBody = requestBody;
        this.responseMap = responseMap;
        this.settings = settings;
    }

    private Void executeRequest() {
        try {
            this.listener.onStatusChanged(R.string.statusEstablishingConnection, null);
            URL url = new URL(TransactionClient.endpointUrl);
            HttpsURLConnection connection;
            try {
                // A timeout while opening the connection reports TimeoutError; any other failure
                // there reports ConnectionError, and nothing is sent.
                connection = PxPayClient.openPostConnection(url, this.requestBody.length);
            } catch (SocketTimeoutException e) {
                this.responseMap.put("_ExceptionText", e.getMessage());
                this.client.resultListener.Accepted(TransactionResult.TimeoutError);
                return null;
            } catch (Exception e) {
                this.responseMap.put("_ExceptionText", e.getMessage());
                this.client.resultListener.Accepted(TransactionResult.ConnectionError);
                return null;
            }

            try {
                this.listener.onStatusChanged(R.string.statusSendingData, null);
                PxPayClient.writeAll(connection.getOutputStream(), this.requestBody);
                // The body is wiped as soon as it is written; the finally block below wipes it
                // again in case writing failed partway.
                TransactionClient.wipeBufferStatic(this.requestBody);

                String response;
                try {
                    this.listener.onStatusChanged(R.string.statusReadingResponse, null);
                    InputStream stream = new BufferedInputStream(connection.getInputStream());
                    response = PxPayClient.readResponseBody(stream);
                    stream.close();
                } catch (SocketTimeoutException e) {
                    // A read timeout is not reported as a failure: the connection is dropped and
                    // the outcome is fetched with status requests instead. inProgress stays true
                    // while that polling runs.
                    connection.disconnect();
                    TransactionResult result = TransactionClient.delegateStatusCheck(this.client, url, this.settings, this.listener, this.responseMap);
                    this.client.resultListener.Accepted(result);
                    return null;
                }

                TransactionClient.parseResponseStatic(this.client, response, this.responseMap);
                // parseResponse clears the map first, so an empty map means nothing could be read,
                // for example a reply whose root element is not Txn.
                if (this.responseMap.isEmpty()) {
                    this.client.resultListener.Accepted(TransactionResult.CannotParseTheResponse);
                    return null;
                }

                Map transaction;
                // A Transaction entry whose StatusRequired is "1" means the reply is not final, so
                // the status is polled instead of being judged here.
                if (this.responseMap.containsKey("Transaction")) {
                    transaction = (Map) this.responseMap.get("Transaction");
                    if (transaction == null) {
                        this.client.resultListener.Accepted(TransactionResult.CannotParseTheResponse);
                        return null;
                    }

                    // A Transaction element with no StatusRequired child falls through to the
                    // Authorized check below.
                    if ("1".equals(transaction.get("StatusRequired"))) {
                        TransactionResult result = TransactionClient.delegateStatusCheck(this.client, url, this.settings, this.listener, this.responseMap);
                        this.client.resultListener.Accepted(result);
                        return null;
                    }
                }

                // Authorized is read from the nested Transaction map. A reply without a
                // Transaction element, or with any Authorized value other than "1", ends as
                // Failed.
                if (TransactionClient.matchesFieldStatic(this.client, this.responseMap, "Authorized", "1")) {
                    this.client.resultListener.Accepted(TransactionResult.Succeeded);
                    return null;
                }

                this.client.resultListener.Accepted(TransactionResult.Failed);
                return null;
            } finally {
                TransactionClient.wipeBufferStatic(this.requestBody);
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            this.responseMap.put("_ExceptionText", e.getMessage());
            this.client.resultListener.Accepted(TransactionResult.ConnectionError);
            return null;
        } catch (IOException e) {
            this.responseMap.put("_ExceptionText", e.getMessage());
            this.client.resultListener.Accepted(TransactionResult.CannotEstablishConnection);
            return null;
        } finally {
            // This runs on every exit from the method, including exceptions that no catch block
            // here handles, so the next submission is not blocked.
            TransactionClient.inProgress = false;
        }
    }

    @Override
    public Void call() {
        return executeRequest();
    }
}
