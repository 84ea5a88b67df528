package com.talbenex.paymentmodule;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * The purpose of this class is to encapsulate the interaction with the PxPay
 * gateway.
 */
public class PxPayClient {

    // [Mandatory] PxPayUserId - the account name used for the request.
    private String userId = "";
    // [Mandatory] PxPayKey - the account key used for the request.
    private String key = "";

    // [Mandatory] AmountInput - amount of the transaction.
    private String amount = "";
    // [Mandatory] CurrencyInput - e.g. "USD", "AUD", "NZD" etc.
    private String currency = "";
    // [Optional] EmailAddress.
    private String email = "";
    // [Optional] MerchantReference.
    private String merchantRef = "";
    // [Optional] TxnData1 - optional data field.
    private String txnData1 = "";
    // [Optional] TxnData2 - optional data field.
    private String txnData2 = "";
    // [Optional] TxnData3 - optional data field.
    private String txnData3 = "";
    // [Mandatory] TxnType - e.g. "Purchase" or "Auth".
    private String txnType = "";
    // [Optional] TxnId - transaction id.
    private String txnId = "";
    // [Optional] BillingId - a customer reference number provided for rebilling.
    private String billingId = "";
    // [Optional] DpsBillingId - billing id provided for rebilling.
    private String dpsBillingId = "";
    // [Optional] EnableAddBillCard flag.
    private String enableAddBillCard = "";

    // [Mandatory] UrlSuccess - the url the customer is redirected to on success.
    private String urlSuccess = "";

    // [Mandatory] UrlFail - the url the customer is redirected to on failure.
    private String urlFail = "";

    /**
     * Sent as the optional "Opt" element; no setter here, so it stays empty and is omitted.
     */
    private String opt = "";

    private String clientVersion = "";

    // The xml representation of the last generated request.
    private String generatedRequest;

    /**
     * Reads the body of the http response.
     * Throws an IOException if the body exceeds the size limit.
     *
     * <returns>Body of the response.</returns>
     */
    public static String readResponseBody(InputStream is) throws IOException {
        // The bytes are collected and decoded together with the default charset once the
        // stream ends.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int length =0;
        // The loop stops once more than 4096 bytes are read; for example reads of 1024 at a time
        // hit 5120 on the fifth read and throw unless the stream ends first.
        final int limit = 4 * buff.length;
        int read;
        do {
            read = is.read(buff, 0, buff.length);
            if (read < 0) {
                return bytes.toString();
            }

            bytes.write(buff, 0, read);
            length += read;

        } while (length <= limit);

        throw new IOException("Response is too big");
    }

    // Creates and returns a connection with specified properties set.
    public static HttpsURLConnection openPostConnection(URL endpoint, int bodyLength) throws IOException {
        // Open a secure connection to the endpoint.
        HttpsURLConnection conn = (HttpsURLConnection)endpoint.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/xml");
        conn.setRequestProperty("Content-Length", Integer.toString(bodyLength));
        // Chunked streaming sends the body in chunks, so the Content-Length header set above is
        // not what goes on the wire.
        conn.setChunkedStreamingMode(0);
        // Connect and read each time out after 10 seconds.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setUseCaches(false);
        return conn;
    }

    // Writes all bytes to the buffered stream and terminates it.
    public static void writeAll(OutputStream stream, byte[] body) throws IOException {
        BufferedOutputStream outputStream = new BufferedOutputStream(stream);
        outputStream.write(body);
        outputStream.flush();
        // Closing the buffer also closes the connection's output stream, which ends the request
        // body.
        outputStream.close();
    }

    // Performs an asynchronous request to the PxPay gateway.
    // The response is delivered to the result listener.
    public static void generateRequestAsync(String request, String gatewayHost, PxPay.GenerateRequestResultListener resultListener) {
        FutureTask<?> futureTask = new FutureTask<>(new HttpPostTask(gatewayHost, request, resultListener));
        // A new single-thread executor is made for each call and shut down once its task is queued.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(futureTask);
        executor.shutdown();
    }

    public static void buildGenerateRequest(String userId, String key, PxPayClient input, String gatewayHost, PxPay.GenerateRequestResultListener generateRequestResultListener) {
        // Any failure while building the XML is passed to the listener as CannotGenerateRequest
        // instead of being thrown.
        try {
            input.userId = userId;
            input.key = key;

            final String rootName = "GenerateRequest";
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();
            Element rootElement = doc.createElement(rootName);
            doc.appendChild(rootElement);
            // Mandatory fields are always written, even when empty; optional fields are left out
            // when empty.
            appendElement(doc, rootElement, "PxPayUserId", input.userId, true);
            appendElement(doc, rootElement, "PxPayKey", input.key, true);
            appendElement(doc, rootElement, "AmountInput", input.amount, true);
            appendElement(doc, rootElement, "CurrencyInput", input.currency, true);
            appendElement(doc, rootElement, "BillingId", input.billingId, false);
            appendElement(doc, rootElement, "DpsBillingId", input.dpsBillingId, false);
            appendElement(doc, rootElement, "EmailAddress", input.email, false);
            appendElement(doc, rootElement, "EnableAddBillCard", input.enableAddBillCard, false);
            appendElement(doc, rootElement, "MerchantReference", input.merchantRef, false);
            appendElement(doc, rootElement, "Opt", input.opt, false);
            appendElement(doc, rootElement, "TxnData1", input.txnData1, false);
            appendElement(doc, rootElement, "TxnData2", input.txnData2, false);
            appendElement(doc, rootElement, "TxnData3", input.txnData3, false);
            appendElement(doc, rootElement, "TxnData3", input.txnData3, false);
            appendElement(doc, rootElement, "TxnId", input.txnId, false);
            appendElement(doc, rootElement, "TxnType", input.txnType, true);
            appendElement(doc, rootElement, "UrlFail", input.urlFail, true);
            appendElement(doc, rootElement, "UrlSuccess", input.urlSuccess, true);
            appendElement(doc, rootElement, "ClientVersion", input.clientVersion, false);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // The XML declaration is left out so the body starts at the GenerateRequest root
            // element.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty("indent", "yes");
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            DOMSource source = new DOMSource(doc);

            transformer.transform(source, result);

            String request = writer.toString();
            // Kept on the input object so the exact XML sent can be read back later.
            input.generatedRequest = request;

            PxPayClient.generateRequestAsync(request, gatewayHost, new RequestResultParser(generateRequestResultListener));

        } catch (Exception e) {
            generateRequestResultListener.onResult(TransactionResult.CannotGenerateRequest, null);
        }
    }

    // Performs an asynchronous call to the PxPay gateway.
    // The result is delivered to the result listener.
    public static void processResponseAsync(String userId, String key, String response, String gatewayHost, PxPay.ProcessResponseResultListener resultListener) {
        try {
            // Each value is HTML-escaped before it is put between tags, so markup characters in
            // the response cannot break the XML.
            String request = "<ProcessResponse><PxPayUserId>" + TextUtils.htmlEncode(userId) + "</PxPayUserId><PxPayKey>" + TextUtils.htmlEncode(key) + "</PxPayKey>"
                    + "<Response>" + TextUtils.htmlEncode(response) + "</Response></ProcessResponse>";
            PxPayClient.generateRequestAsync(request, gatewayHost, new ProcessResponseAdapter(resultListener));
        } catch (Exception e) {
            resultListener.onResult(TransactionResult.CannotParseTheResponse, null);
        }
    }

    private static void appendElement(Document doc, Element parent, String name, String value, boolean isMandatory) {
        // Empty optional values add no element; a null value throws here, so fields must stay
        // non-null.
        if (!isMandatory && value.isEmpty()) {
            return;
        }
        Element mobileElement = doc.createElement(name);
        parent.appendChild(mobileElement);
        Text mobileText = doc.createTextNode(value);
        mobileElement.appendChild(mobileText);
    }

    // Retrieves the value of the named field from the response object map.
    public static String getResponseValue(Map response, String name) {
        // A name with one slash reads a nested map, as in "Outer/Inner"; a name with more than one
        // slash always gives "".
        String[] complexName = name.split("/");
        if (complexName.length == 1) {
            if (response.containsKey(complexName[0])) {
                // A top-level value is turned into text with toString; a key mapped to null
                // throws.
                return response.get(complexName[0]).toString();
            }
        } else if (complexName.length == 2) {
            Object o = response.get(complexName[0]);
            if (o instanceof Map) {
                Map obj = (Map) o;
                if (obj != null && obj.containsKey(complexName[1])) {
                    // A nested value is cast to String, so a non-string value throws
                    // ClassCastException.
                    return (String) obj.get(complexName[1]);
                }
            }
        }
        return "";
    }

    public static String getElementText(Element element) {
        // Returns only the first child's text; an element with no child, or one whose first child
        // is an element, gives "".
        Node childNode = element.getFirstChild();
        if (childNode instanceof CharacterData) {
            CharacterData characterData = (CharacterData) childNode;
            return characterData.getData();
        }
        return "";
    }

    public static boolean isValidLuhn(String text) {
        // Digits are read from the ASCII bytes by keeping the low four bits, so non-digit
        // characters are not rejected.
        byte[] x = text.getBytes();
        try {
            int len = text.length();

            // A single character has no digits to check against.
            if (len <= 1)
                return false;

            // The last character is the check digit; the remaining digits are weighted 2, 1, 2 and
            // so on, going right to left.
            long checkDigit = (long) (x[len - 1] & 0x0F);
            long sum = 0;
            long weight = 2;

            for (int i = len - 1 - 1; i >= 0; --i) {
                long tmp = weight * (long) (x[i] & 0x0F);
                // A doubled digit above 9 has 9 taken away; for example 7 gives 14, which becomes
                // 5, the same as adding its digits 1 and 4.
                if (tmp > 9) {
                    tmp -= 9;
                }
                weight = weight == 2 ? (long) 1 : (long) 2;
                sum += tmp;
                sum %= 10;
            }

            // Valid when the check digit brings the total to a multiple of 10; for example
            // "79927398713" sums to 67 without its check digit, and 10 - 7 = 3 matches.
            if (((10 - sum) % 10) == checkDigit) {
                return true;
            } else {
                return false;
            }
        } finally {
            // Wipe the card number bytes.
            Arrays.fill(x, (byte) 0);
        }

    }

    public final void setAmount(String amount) {
        this.amount = amount;
    }

    public final void setCurrency(String currency) {
        this.currency = currency;
    }

    public final void setMerchantRef(String merchantRef) {
        this.merchantRef = merchantRef;
    }

    public final void setTxnType(String txnType) {
        this.txnType = txnType;
    }

    public final void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public final void setBillingId(String billingId) {
        this.billingId = billingId;
    }

    public final void setDpsBillingId(String dpsBillingId) {
        this.dpsBillingId = dpsBillingId;
    }

    public final void setEnableAddBillCard(String enableAddBillCard) {
        this.enableAddBillCard = enableAddBillCard;
    }

    public final void setUrlSuccess(String urlSuccess) {
        this.urlSuccess = urlSuccess;
    }

    public final void setUrlFail(String urlFail) {
        this.urlFail = urlFail;
    }

    public final void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }
}
