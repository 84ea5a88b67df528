/*
 * Sends one HTTPS POST of a prepared body and reports the outcome through a
 * PxPay.GenerateRequestResultListener instead of a return value. call() runs doRequest, which
 * opens the connection through PxPayClient, writes the body, reads the whole response and
 * disconnects in a finally block. The listener gets one callback on each handled path. If opening
 * fails with an IOException other than a timeout, or the URL is malformed, the exception
 * propagates out of call() and no callback is made.
 */
package com.talbenex.paymentmodule;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

public final class HttpPostTask implements Callable {

    private String url;
    private String body;
    private PxPay.GenerateRequestResultListener listener;

    public HttpPostTask(String url, String body, PxPay.GenerateRequestResultListener listener) {
        this.url = url;
        this.body = body;
        this.listener = listener;
    }

    private Void doRequest() throws IOException {

        URL pxUrl = new URL(this.url);

        HttpsURLConnection connection = null;

        try {

            try {
                //  Open the HTTPS connection to the server.
                connection = PxPayClient.openPostConnection(pxUrl, this.body.length());

            } catch (SocketTimeoutException e) {

                // A timeout while opening is reported as TimeoutError with a null response. The
                // connection is still null here, so the finally block has nothing to disconnect.
                this.listener.onResult(TransactionResult.TimeoutError, null);
                return null;
            }

            try {

                //  Get body bytes.
                byte[] bytes = this.body.getBytes();

                //  Write body bytes to output stream connected to HTTP server.
                PxPayClient.writeAll(connection.getOutputStream(), bytes);

                //  Buffered response stream.
                InputStream stream = new BufferedInputStream(connection.getInputStream());

                String responseStr = PxPayClient.readResponseBody(stream);

                //close the stream
                stream.close();

                this.listener.onResult(TransactionResult.Succeeded, responseStr);

            } catch (IOException e) {

                // Any I/O failure while writing or reading, including a read timeout, is reported
                // as CannotParseTheResponse with the exception message as the response text.
                this.listener.onResult(TransactionResult.CannotParseTheResponse, e.getMessage());

            }

        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    @Override
    public final Object call() throws IOException {
        return this.doRequest();
    }
}
