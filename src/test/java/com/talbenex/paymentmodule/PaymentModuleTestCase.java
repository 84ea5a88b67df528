/*
 * Base class for the payment tests. Before each test it starts the HTTPS gateway server, points
 * the four gateway URL properties at it, makes HttpsURLConnection trust it and builds a live
 * activity; after each test it undoes all of that. Helpers open the payment dialog, reach views in
 * the current dialog, and run the main looper until a condition holds or 30 seconds pass.
 */
package com.talbenex.paymentmodule;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.Currency;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/**
 * Runs the library in a real AppCompatActivity against the server stand-in's HTTPS listener: the gateway
 * settings (System properties) point at it and HttpsURLConnection trusts its certificate. The handler
 * keeps what the library delivers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PaymentModuleTestCase {
    /** Gateway accounts of stubs/server/seed.json. */
    static final String POST_USER = "PayMyParkStub", POST_PASSWORD = "pxpost-stub-password", PXPAY_KEY = "pxpay-stub-key";
    static final String GOOD_CARD = "4111111111111111";
    /** Passes the Luhn check, but the gateway takes 12 to 19 digits only. */
    static final String DECLINED_CARD = "79927398713";
    /**
     * Two-digit-or-less expiry year two years ahead, so the card is never expired. For a year
     * ending in 98, (98 + 2) % 100 is 0 and YEAR is "0", not "00".
     */
    static final String YEAR = String.valueOf((Year.now().getValue() + 2) % 100);
    private static final String[] PROPERTIES = {"paymentmodule.pxPostUrl", "paymentmodule.pxPostQaUrl", "paymentmodule.pxPayUrl", "paymentmodule.pxPayQaUrl"};

    protected StubServer server;
    protected AppCompatActivity activity;
    private ActivityController<AppCompatActivity> controller;
    private SSLSocketFactory platformFactory;
    /**
     * Holds the last result the library delivered, or null while none has arrived; awaitResult and
     * the tests poll it.
     */
    protected final AtomicReference<TransactionResultDetails> result = new AtomicReference<>();
    protected final TransactionResultHandler handler = result::set;

    @Before
    public void startGateway() throws IOException {
        server = StubServer.start(0);
        String gw = server.httpsBaseUrl();
        // Pairs with PROPERTIES by index. The QA and live entries get the same address, so either
        // mode reaches this server.
        String[] urls = {gw + "/pxpost.aspx", gw + "/pxpost.aspx", gw + "/pxaccess/pxpay.aspx", gw + "/pxaccess/pxpay.aspx"};
        for (int i = 0; i < PROPERTIES.length; i++) {
            System.setProperty(PROPERTIES[i], urls[i]);
        }
        // The platform factory is kept so stopGateway can restore it for the tests that follow.
        platformFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.sslContext().getSocketFactory());
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopGateway() {
        // Waits for any running transaction before tearing down, so its answer is not delivered to
        // a destroyed activity.
        waitUntil(() -> !TransactionClient.isInProgress());
        controller.pause().stop().destroy();
        // Runs callbacks posted during destruction before the server they may call is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        HttpsURLConnection.setDefaultSSLSocketFactory(platformFactory);
        for (String p : PROPERTIES) {
            System.clearProperty(p);
        }
        server.stop();
    }

    static TransactionDetails details(String amount, String password) {
        TransactionDetails d = new TransactionDetails();
        d.setUsername(POST_USER);
        d.setPassword(password);
        // Built from the string so the scale is kept: "12.50" stays 12.50, which the results page
        // is expected to show.
        d.setAmount(new BigDecimal(amount));
        d.setCurrency(Currency.getInstance("NZD"));
        return d;
    }

    /** Opens the payment dialog as the library's user does. */
    void pay(TransactionInterface kind, TransactionDetails d, TransactionResultPageSettings settings) {
        Transaction.doTransaction(activity.getSupportFragmentManager(), kind, false, TransactionType.Purchase, d, handler, settings);
        // Runs the posted work so the dialog exists when the test next looks up a view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends View> T view(int id) {
        // view is only usable after pay has opened a dialog; a missing id gives null.
        Dialog dialog = PaymentDialog.getCurrentDialog();
        return dialog.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    void click(int id) {
        view(id).performClick();
        // Runs the work the click posted, so its effect can be checked right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: the gateway's answers come back through it. */
    void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The looper is polled every 20 ms; an interrupt is restored and polling continues
            // until the deadline.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }

    TransactionResultDetails awaitResult() {
        waitUntil(() -> result.get() != null);
        return result.get();
    }

    /** A POST straight to the stand-in, redirects not followed: { Location header, body }. */
    static String[] post(String url, String type, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header can be returned as it is.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so only a successful reply yields the pair.
        return new String[]{c.getHeaderField("Location"), new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)};
    }
}
