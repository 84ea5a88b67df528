/*
 * Robolectric tests of topping up the logged-in user's balance, run against the test server that
 * `server` points to. Setup logs Sam in for region 12, starts the main screen and opens Top up
 * from the drawer. `pay` picks a listed amount and a way to pay, and returns the intent for the
 * payment activity that the main screen started. Each test builds that activity by hand from the
 * intent, drives it, and then checks the result text and the stored balance. Sam's balance starts
 * at 40.00, so a failed payment leaves it at 40.00.
 */
package nz.co.norrivio.paymypark.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import nz.co.norrivio.paymypark.MainScreenTestCase;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.parking.ParkingSelectionContainerFragment;
import nz.co.norrivio.paymypark.purchases.a2a.Account2AccountActivity;
import nz.co.norrivio.paymypark.purchases.credit.TopUpCreditCardActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 64 and 65: Sam ($40, a saved SimplePay Visa) tops up his own balance. */
public class TopUpTest extends MainScreenTestCase {
    /**
     * The activity from setup; `page()` and `pay()` read their fragments from it.
     */
    private BaseActivity main;

    @Before
    public void samOnTopUp() throws ReflectiveOperationException {
        resetAppStatics();
        // Region and login are set before `startMain`, so the main screen starts with both already
        // in place.
        selectRegion(12);
        logIn("sam@example.com", "Parking#2024");
        main = startMain();
        tapDrawer(main, "Top up");
        // The fragment is attached after a delay, so the tests poll for it before they read
        // `page()`.
        waitUntil(() -> page() instanceof TopupFragment);
    }

    private Fragment page() {
        // Null until a fragment is attached to the container.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String balance() {
        // The balance is stored as a formatted string such as "60.00", or is absent, which gives
        // null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("balance", null);
    }

    /** Taps a listed amount ("$10.00", "$20.00", ...) and the way to pay; the payment screen the app starts. */
    private Intent pay(int row, int choice) {
        ListView amounts = page().getView().findViewById(R.id.topup_amount_list);
        // The amounts load asynchronously; the wait ends only when all four rows are in the
        // adapter.
        waitUntil(() -> amounts.getAdapter() != null && amounts.getAdapter().getCount() == 4);
        amounts.performItemClick(null, row, row);
        // The payment dialog's title is built from the tapped row's text, so `alert` finds it by
        // that title; `choice` is the row in its list.
        alert("Personal: top up " + amounts.getAdapter().getItem(row)).getListView().performItemClick(null, choice, choice);
        // Any choice other than the card constant is awaited as the account-to-account screen.
        return awaitStarted(main, choice == TopupFragment.PAY_BY_CARD ? TopUpCreditCardActivity.class : Account2AccountActivity.class);
    }

    private TopUpCreditCardActivity cardScreen(Intent intent) {
        // Robolectric only records started intents and does not launch them, so the screen is
        // built from the captured intent.
        TopUpCreditCardActivity card = Robolectric.buildActivity(TopUpCreditCardActivity.class, intent).setup().get();
        waitUntil(() -> card.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return card;
    }

    /** New-card entry: number, name, the expiry picker's default (this month), CVC; then Pay. */
    private void payWithNewCard(TopUpCreditCardActivity card, String number) {
        View add = card.findViewById(R.id.add_card_button);
        // The entry fields are reached through Add card only when that button is visible;
        // otherwise the form is already showing.
        if (add.isShown()) {
            add.performClick();
            // Runs the queued main-thread work so the new-card form exists before its fields are
            // looked up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((EditText) card.findViewById(R.id.credit_card_number_text)).setText(number);
        ((EditText) card.findViewById(R.id.credit_card_name_text)).setText("S TAYLOR");
        ((EditText) card.findViewById(R.id.card_verification_text)).setText("123");
        card.findViewById(R.id.expiry_block).performClick();
        awaitAppCompatAlert("Expiry date").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the picker's choice reach the form before Pay is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        card.findViewById(R.id.btn_payment).performClick();
    }

    private String result(AppCompatActivity activity) {
        // Works for both payment activities, because each shows its outcome as a `ResultFragment`
        // in its own container.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ResultFragment);
        return ((TextView) activity.findViewById(R.id.payment_result_description)).getText().toString();
    }

    @Test
    public void aListedAmountIsPaidWithTheSavedCardAndBuyParkingFollows() {
        Intent intent = pay(1, TopupFragment.PAY_BY_CARD);
        TopUpCreditCardActivity card = cardScreen(intent);
        View slider = card.findViewById(R.id.slide_btn);
        // Half the slider's height serves as the touch's y and also as its starting x, close to
        // the left edge.
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, move to the full width, then up, all at the same time stamp: a complete swipe that
        // pays with the saved card.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, y, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));

        // $20 plus the card fee (30c and 2%)
        assertTrue(result(card).startsWith("Your credit card has been charged $20.70 at "));
        // Only the $20 is credited, 40.00 + 20 = 60.00; the 70c fee is not.
        assertEquals("60.00", balance());
        card.findViewById(R.id.button2).performClick();
        // The card screen's result code is handed to the main activity by hand, as the platform
        // would do when the card screen closes.
        shadowOf(main).receiveResult(intent, shadowOf(card).getResultCode(), null);
        waitUntil(() -> page() instanceof ParkingSelectionContainerFragment);
    }

    @Test
    public void anOtherAmountMustBeAWholeNumberWithinTheLimits() {
        // Each value fails one rule: 4 is under 5, 501 is over 500, 20.5 is not whole, and "" is
        // empty.
        for (String typed : new String[] {"4", "501", "20.5", ""}) {
            page().getView().findViewById(R.id.btn_custom_topup).performClick();
            AlertDialog amount = alert("Input amount");
            ((EditText) amount.findViewById(R.id.et_topup)).setText(typed);
            amount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs pending main-thread work so the toast is shown before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The checks come in this order, so "20.5" gets the round-number message and never the
            // range message.
            assertEquals(typed.isEmpty() ? "Please input a number" : typed.contains(".") ? "Please input a round number"
                    : "Between $5-500", ShadowToast.getTextOfLatestToast());
        }
        page().getView().findViewById(R.id.btn_custom_topup).performClick();
        AlertDialog amount = alert("Input amount");
        ((EditText) amount.findViewById(R.id.et_topup)).setText("25");
        amount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The position picks the card entry; the item id passed with it is 0.
        alert("Personal: top up $25.00").getListView().performItemClick(null, TopupFragment.PAY_BY_CARD, 0);
        Intent intent = awaitStarted(main, TopUpCreditCardActivity.class);
        // 25 + 0.30 + 2% of 25 (0.50) = 25.80, the same fee as for the $20 row.
        assertEquals(25.80, intent.getDoubleExtra(TopupFragment.EXTRA_TOTAL_COST, 0), 0.001);
    }

    @Test
    public void aNewCardTheGatewayDeclinesChargesNothing() {
        TopUpCreditCardActivity card = cardScreen(pay(0, TopupFragment.PAY_BY_CARD));
        // The test server declines this number, so the error text shows and nothing is credited.
        payWithNewCard(card, "4111111111111112");
        assertEquals(context.getString(R.string.payment_topup_error), result(card));
        assertEquals("40.00", balance());
    }

    @Test
    public void aNewCardPaysThroughDps() {
        // Provider 0 and the DPS URL are set before the card screen is built, sending the card
        // payment to the server's /pxmi3 path.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("current_provider_id", 0).commit();
        System.setProperty("paymypark.dpsUrl", server.baseUrl() + "/pxmi3");
        TopUpCreditCardActivity card = cardScreen(pay(2, TopupFragment.PAY_BY_CARD));
        payWithNewCard(card, "5555555555554444");
        // 50 + 0.30 + 1.00 fee = 51.30 charged; 40.00 + 50 = 90.00 credited.
        assertTrue(result(card).startsWith("Your credit card has been charged $51.30 at "));
        assertEquals("90.00", balance());
    }

    /** The bank's page, as the browser submits it: Pay or Cancel; where the bank then sends the browser. */
    private String bank(String page, String action) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the bank's redirect target can be read from the Location
        // header; the header is null when the bank does not redirect.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            // The form carries the `ref` copied from the page URL's query, plus the chosen action.
            out.write(("ref=" + android.net.Uri.parse(page).getQueryParameter("ref") + "&action=" + action).getBytes(StandardCharsets.UTF_8));
        }
        return c.getHeaderField("Location");
    }

    @Test
    public void aBankTransferTopsUpWhenTheBankPageReturns() throws Exception {
        // Row 1 is the same $20 that costs $20.70 by card; the bank transfer adds no fee (see the
        // assertion below).
        Account2AccountActivity a2a = Robolectric.buildActivity(Account2AccountActivity.class, pay(1, TopupFragment.PAY_BY_ACCOUNT2ACCOUNT)).setup().get();
        a2a.findViewById(R.id.btn_payment).performClick();
        WebView web = a2a.findViewById(R.id.a2a_web_view);
        // The web view turns visible only once the transfer has started and the bank page is
        // loaded.
        waitUntil(() -> web.getVisibility() == View.VISIBLE);
        // The bank's redirect is handed to the activity's web client, as a browser navigation
        // would be; that is how the activity learns the outcome.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, bank(shadowOf(web).getLastLoadedUrl(), "pay"));
        assertTrue(result(a2a).startsWith("Your account2account has been charged $20.00 at "));
        assertEquals("60.00", balance());
    }

    @Test
    public void aBankTransferThatCouldNotStartIsRetriedAndOneCancelledAtTheBankFails() throws Exception {
        Account2AccountActivity a2a = Robolectric.buildActivity(Account2AccountActivity.class, pay(1, TopupFragment.PAY_BY_ACCOUNT2ACCOUNT)).setup().get();
        // Nothing listens on port 1 of the loopback address, so starting the transfer fails and
        // the Network Failure dialog appears.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("url_override", "http://127.0.0.1:1").commit();
        CommunicationsInterface.clearCPService();
        a2a.findViewById(R.id.btn_payment).performClick();
        AlertDialog failure = alert("Network Failure");
        // The real server URL is restored before Retry is pressed, so the retry succeeds in
        // loading the bank page.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("url_override", server.baseUrl()).commit();
        CommunicationsInterface.clearCPService();
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WebView web = a2a.findViewById(R.id.a2a_web_view);
        waitUntil(() -> web.getVisibility() == View.VISIBLE);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, bank(shadowOf(web).getLastLoadedUrl(), "cancel"));
        assertEquals(context.getString(R.string.payment_topup_error), result(a2a));
        // After a failure the continue button is not shown, so there is no way on to buying
        // parking.
        assertFalse(a2a.findViewById(R.id.button2).isShown());
        assertEquals("40.00", balance());
    }
}
