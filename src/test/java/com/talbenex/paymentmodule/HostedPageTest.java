package com.talbenex.paymentmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import java.io.IOException;

import org.junit.Test;

/**
 * Job 87a: the PxPay hosted page (PaymentWebPageState). Robolectric's WebView loads no page, so each test
 * sends the stand-in's page form as the page would and hands the address it redirects to, the
 * https://success/ or https://fail/ URL, to the WebView's client as the WebView would.
 */
public class HostedPageTest extends PaymentModuleTestCase {

    /** Waits for the page the library loads, pays on it with the card and follows its redirect. */
    private String payOnPage(String card) throws IOException {
        WebView web = view(R.id.pxPayWebView);
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.httpsBaseUrl() + "/pxaccess/pxpaypage"));
        String request = Uri.parse(page).getQueryParameter("request");
        String location = post(page, "application/x-www-form-urlencoded", "request=" + request + "&CardHolderName=Jo+Bloggs&CardNumber="
                + card + "&ExpiryMonth=12&ExpiryYear=" + YEAR + "&Cvc2=123")[0];
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location));
        return location;
    }

    @Test
    public void successUrlBringsTheApprovedResultThroughTheResultsPage() throws IOException {
        TransactionDetails d = details("9.00", PXPAY_KEY);
        d.setMerchantRef("Bay 12");
        pay(TransactionInterface.WebPaymentPage, d, new TransactionResultPageSettings());
        String location = payOnPage(GOOD_CARD);
        assertTrue(location, location.startsWith("https://success/?result="));

        waitUntil(() -> "APPROVED".equals(text(R.id.transactionResultText)));
        click(R.id.backButton);
        TransactionResultDetails r = result.get();
        assertEquals(TransactionResult.Succeeded, r.getResult());
        assertEquals("APPROVED", r.getResponseText());
        assertEquals(Uri.parse(location).getQueryParameter("result"), r.getTxnId());
    }

    @Test
    public void failUrlBringsTheDeclinedResult() throws IOException {
        pay(TransactionInterface.WebPaymentPage, details("9.00", PXPAY_KEY), null);
        String location = payOnPage(DECLINED_CARD);
        assertTrue(location, location.startsWith("https://fail/?result="));

        TransactionResultDetails r = awaitResult();
        assertEquals(TransactionResult.Failed, r.getResult());
        assertEquals("INVALID CARD NUMBER", r.getResponseText());
        waitUntil(() -> !PaymentDialog.getIsDialogCreated());
    }

    @Test
    public void wrongPxPayKeyEndsWithTheGatewayRefusal() {
        pay(TransactionInterface.WebPaymentPage, details("9.00", "wrong"), null);

        TransactionResultDetails r = awaitResult();
        assertEquals(TransactionResult.CannotParseTheResponse, r.getResult());
        assertEquals("Invalid Key", r.getResponseText());
        assertEquals("IU", r.getReCo());
        waitUntil(() -> !PaymentDialog.getIsDialogCreated());
    }
}
