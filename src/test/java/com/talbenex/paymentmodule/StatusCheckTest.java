/*
 * Checks Transaction.doCheckStatusNative against the test gateway. A purchase is first made
 * directly over PxPost and then looked up by its TxnId. An unknown TxnId comes back as a failure
 * with the gateway's text, and an empty TxnId is refused by validation before any request is made.
 * Each lookup is built by statusOf and, for the asynchronous cases, read back with awaitResult
 * after passing the inherited handler.
 */
package com.talbenex.paymentmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Job 88: Transaction.doCheckStatusNative asks PxPost for the outcome of an earlier TxnId. */
public class StatusCheckTest extends PaymentModuleTestCase {

    /**
     * Builds a status query from details("1.00", POST_PASSWORD) with its TxnId replaced by the one
     * to look up, so every test queries the same way and differs only in the TxnId.
     */
    private TransactionDetails statusOf(String txnId) {
        TransactionDetails d = details("1.00", POST_PASSWORD);
        d.setTxnId(txnId);
        return d;
    }

    @Test
    public void earlierPurchaseIsReportedWithItsGatewayReference() throws IOException {
        // The earlier purchase, made at the gateway with TxnId S88.
        String answer = post(server.httpsBaseUrl() + "/pxpost.aspx", "text/xml", "<Txn><PostUsername>" + POST_USER + "</PostUsername><PostPassword>"
                + POST_PASSWORD + "</PostPassword><CardNumber>" + GOOD_CARD + "</CardNumber><DateExpiry>12" + YEAR
                + "</DateExpiry><Amount>5.00</Amount><InputCurrency>NZD</InputCurrency><TxnType>Purchase</TxnType><TxnId>S88</TxnId></Txn>")[1];
        // Takes the gateway's own reference from the purchase answer so the status result can be
        // matched against it; find() must run before group(1), which throws if nothing matched.
        Matcher ref = Pattern.compile("<DpsTxnRef>([^<]+)</DpsTxnRef>").matcher(answer);
        ref.find();

        Transaction.doCheckStatusNative(statusOf("S88"), false, handler);
        TransactionResultDetails r = awaitResult();
        assertEquals(TransactionResult.Succeeded, r.getResult());
        assertEquals(ref.group(1), r.getDpsTxnRef());
        assertEquals("S88", r.getTxnId());
    }

    @Test
    public void unknownTxnIdIsFailedWithTheGatewayText() {
        Transaction.doCheckStatusNative(statusOf("NOPE"), false, handler);
        TransactionResultDetails r = awaitResult();
        assertEquals(TransactionResult.Failed, r.getResult());
        assertEquals("TRANSACTION NOT FOUND", r.getResponseText());
    }

    @Test
    public void statusCheckWithoutTxnIdIsRefusedBeforeAnyCall() {
        // The empty TxnId is refused synchronously, so the exception reaches the caller here and
        // no result is awaited.
        TransactionDetailsValidationException e = assertThrows(TransactionDetailsValidationException.class,
                () -> Transaction.doCheckStatusNative(statusOf(""), false, handler));
        assertEquals("TxnId: Transaction ID cannot be empty", e.getMessage());
    }
}
