/*
 * Sends transactions as XML over HTTPS to endpointUrl and turns the XML replies into maps.
 * submitTransaction encodes the fields and runs a SendTransactionTask on a new background thread;
 * that task calls back through the static bridge methods to parse the reply, test fields and, when
 * needed, poll the status. Static state is shared by all callers: selectEndpoint must set
 * endpointUrl before a submission, and inProgress is set from submission until the task ends.
 * Results go to the resultListener stored on the singleton instance.
 */
package com.talbenex.paymentmodule;

import android.text.TextUtils;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class TransactionClient {
    /**
     * Set by selectEndpoint and read by SendTransactionTask when it opens its connection.
     */
    public static String endpointUrl;
    private static TransactionClient instance = new TransactionClient();
    /**
     * Set true by submitTransaction and cleared in SendTransactionTask's finally block.
     */
    public static boolean inProgress;
    private FutureTask task = null;

    /**
     * SendTransactionTask reads this field when it reports, so a later submitTransaction call also
     * redirects results still pending from an earlier one.
     */
    public OnInternalTransactionResultListener resultListener = null;

    public static TransactionResult delegateStatusCheck(TransactionClient client, URL url, Map request, StatusChangeListener listener, Map responseMap) {
        return client.pollStatus(url, request, listener, responseMap);
    }

    public static TransactionClient getInstance() {
        return instance;
    }

    // Asks the gateway for the outcome of an earlier transaction, trying up to five times.
    private TransactionResult pollStatus(URL url, Map request, StatusChangeListener listener, Map responseMap) {
        // An empty TxnId gives CheckStatus at once, without any network request, since there is
        // nothing to look up.
        HashMap statusRequest = new HashMap();
        if (request.get("TxnId").toString().isEmpty()) {
            return TransactionResult.CheckStatus;
        } else {
            statusRequest.put("PostUsername", request.get("PostUsername"));
            statusRequest.put("PostPassword", request.get("PostPassword"));
            statusRequest.put("TxnId", request.get("TxnId"));
            // The status request carries only the credentials, the TxnId and TxnType "Status". For
            // example, TxnId "42" is sent as a Txn element holding those four child elements.
            statusRequest.put("TxnType", "Status");

            // With five attempts and a 5-second pause after each unsuccessful reply, the pauses
            // alone can add up to 25 seconds.
            for (int attempt = 0; attempt < 5; ++attempt) {
                listener.onStatusChanged(R.string.statusCheckingStatus, attempt + 1);
                // The map is cleared on each attempt so that fields from an earlier reply cannot
                // decide this one.
                responseMap.clear();

                // A new body is built on every attempt because the previous one was overwritten
                // with spaces after it was sent.
                byte[] body = buildRequestBody(statusRequest);
                HttpsURLConnection connection;
                try {
                    connection = PxPayClient.openPostConnection(url, body.length);
                } catch (Exception e) {
                    // A failed connect moves straight to the next attempt and skips the pause
                    // below.
                    continue;
                }

                try {
                    try {
                        PxPayClient.writeAll(connection.getOutputStream(), body);
                        wipeBuffer(body);
                        BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                        String response = PxPayClient.readResponseBody(stream);
                        stream.close();
                        parseResponse(response, responseMap);
                        // Only a parsed reply that holds a Transaction element without
                        // StatusRequired "1" is final; any other reply is polled again after the
                        // pause.
                        if (!responseMap.isEmpty() && responseMap.containsKey("Transaction")
                                && !matchesField(responseMap, "StatusRequired", "1")) {
                            TransactionResult result;
                            if (matchesField(responseMap, "Authorized", "1")) {
                                result = TransactionResult.Succeeded;
                            } else {
                                result = TransactionResult.Failed;
                            }

                            return result;
                        }
                    } finally {
                        wipeBuffer(body);
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    // the status is asked for again after the pause below
                }

                try {
                    // An interrupt only ends this pause early; the loop carries on with the next
                    // attempt.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                }
            }

            // CheckStatus means the outcome is still unknown after all five attempts.
            return TransactionResult.CheckStatus;
        }
    }

    /**
     * Fills the map with the text of each child element of the root Txn element, keyed by tag
     * name, and stores the Transaction element as a nested map. An element with no text content is
     * skipped.
     */
    private void parseResponse(String response, Map result) throws IOException {
        XmlPullParser parser = Xml.newPullParser();
        result.clear();

        try {
            // Namespace and DOCTYPE processing are both turned off, so tag names are matched as
            // plain strings.
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
            parser.setInput(new StringReader(response));
            parser.nextTag();
            // A root element other than Txn throws here, and the catch below leaves the map empty.
            parser.require(XmlPullParser.START_TAG, null, "Txn");

            // Each text child consumes its own end tag inside the loop, so the first END_TAG the
            // loop meets is the closing Txn tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    // The tag name is matched case-insensitively, but the nested map is always
                    // stored under the key "Transaction".
                    if (parser.getName().equalsIgnoreCase("Transaction")) {
                        parseTransaction(parser, result);
                    } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String curName = parser.getName();
                        if (parser.next() == XmlPullParser.TEXT) {
                            result.put(curName, parser.getText());
                            parser.next();
                        }
                    }
                }
            }

        } catch (XmlPullParserException e) {
            // a malformed response keeps whatever was read before the error
        }
    }

    private static void parseTransaction(XmlPullParser parser, Map result) throws IOException, XmlPullParserException {
        HashMap transaction = new HashMap();
        // The success attribute is stored under "Success" next to the child element values; it is
        // null when the attribute is missing.
        transaction.put("Success", parser.getAttributeValue(null, "success"));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (parser.next() == XmlPullParser.TEXT) {
                    transaction.put(name, parser.getText());
                    parser.next();
                }
            }
        }

        result.put("Transaction", transaction);
    }

    // Overwrites the request body with spaces so the credentials do not stay in memory.
    private static void wipeBuffer(byte[] buffer) {
        for (int i = 0; i < buffer.length; ++i) {
            buffer[i] = 32;
        }
    }

    /**
     * Looks only inside the nested Transaction map. If the map or the field is missing, the actual
     * value stays null and the check is false. For example, Transaction with Authorized "1"
     * matches ("Authorized", "1").
     */
    private boolean matchesField(Map response, String field, String expected) {
        String actual = null;
        if (response != null && response.containsKey("Transaction")) {
            Map transaction = (Map) response.get("Transaction");
            if (transaction != null && transaction.containsKey(field)) {
                String value = (String) transaction.get(field);
                actual = value;
            }
        }
        return expected.equals(actual);
    }

    /**
     * Wraps each field as a child element of Txn, with its value HTML-escaped, in the map's
     * iteration order; for example, TxnType "Status" becomes <Txn><TxnType>Status</TxnType></Txn>.
     * The bytes use the platform default charset.
     */
    private static byte[] buildRequestBody(Map fields) {
        StringBuilder builder = new StringBuilder(1024);
        builder.append("<Txn>");
        Iterator keys = fields.keySet().iterator();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            builder.append(String.format("<%1$s>%2$s</%1$s>", key, TextUtils.htmlEncode(fields.get(key).toString())));
        }

        builder.append("</Txn>");
        return builder.toString().getBytes();
    }

    public static void parseResponseStatic(TransactionClient client, String response, Map result) throws IOException {
        client.parseResponse(response, result);
    }

    public static boolean isInProgress() {
        return inProgress;
    }

    /**
     * Uses the pxPostQaUrl system property when TransactionManager reports closeOnResult, and
     * pxPostUrl otherwise; each has a built-in default.
     */
    public static void selectEndpoint() {
        if (TransactionManager.getInstance().isCloseOnResult()) {
            endpointUrl = System.getProperty("paymentmodule.pxPostQaUrl", "https://qa.talbenex.com/pxpost.aspx");
        } else {
            endpointUrl = System.getProperty("paymentmodule.pxPostUrl", "https://sec.talbenex.com/pxpost.aspx");
        }
    }

    public static boolean matchesFieldStatic(TransactionClient client, Map response, String field, String expected) {
        return client.matchesField(response, field, expected);
    }

    public static void wipeBufferStatic(byte[] buffer) {
        wipeBuffer(buffer);
    }

    /**
     * Returns as soon as the task is queued; the result arrives later, on the executor thread,
     * through the listener passed here.
     */
    public final void submitTransaction(Map fields, OnInternalTransactionResultListener listener, StatusChangeListener statusListener) {
        this.resultListener = listener;
        inProgress = true;
        byte[] body = buildRequestBody(fields);
        // The task writes into TransactionManager's own response map, so the caller reads the
        // reply fields from there.
        Map responseMap = TransactionManager.getInstance().getResponseMap();
        this.task = new FutureTask(new SendTransactionTask(this, statusListener, body, responseMap, fields));
        // Each submission gets a new single-thread executor that shuts down once its task ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this.task);
        executor.shutdown();
    }
}
