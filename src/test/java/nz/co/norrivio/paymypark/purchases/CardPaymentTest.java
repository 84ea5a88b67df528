/*
 * Drives the card screen of a parking purchase end to end against the stub server, using the
 * helpers from PayTestCase. visitorsCardScreen and payWithNewCard form the usual path: open the
 * purchase for bay A1, pass the vehicle step, fill the card form, confirm an expiry in the picker
 * dialog and pay, then read the ResultFragment. Each test then checks what the payment left
 * behind: the device's LocalPurchase table, the server's coupons and saved cards, the next started
 * activity, or the fields a card scan filled.
 */
package nz.co.norrivio.paymypark.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonElement;

import java.util.Calendar;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.payments.sp.SPPaymentProvider;
import nz.co.norrivio.paymypark.communications.payments.sp.SPRegistrationResponse;
import nz.co.norrivio.paymypark.database.DatabaseGetter;
import nz.co.norrivio.paymypark.models.CardReference;
import nz.co.norrivio.paymypark.purchases.credit.ParkingCreditCardFragment;
import nz.co.norrivio.paymypark.registration.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** Jobs 41 and 42: paying by a new card through SimplePay and DPS, declined and expired cards; scanning a card. */
public class CardPaymentTest extends PayTestCase {
    /**
     * Two years past the current year, so any expiry picked or scanned with it lies in the future;
     * the expiry text shows only its last two digits, which is why the checks use YEAR % 100.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) + 2;
    private static final int POSITIVE = android.content.DialogInterface.BUTTON_POSITIVE;

    /** A visitor (not logged in) buys an hour on bay A1 for XYZ789: the card screen follows the plate. */
    private ParkingCreditCardFragment visitorsCardScreen() {
        // A visitor is anyone without an authentication token, so no logIn call is made here and
        // vehicleNext types the plate instead of picking it.
        selectRegion(12);
        loadData();
        openBayA1();
        vehicleNext("XYZ789");
        return waitFor(ParkingCreditCardFragment.class);
    }

    /** Types the card, picks its expiry in the picker, then pays. */
    private ResultFragment payWithNewCard(ParkingCreditCardFragment f, String number) {
        ((TextView) f.getView().findViewById(R.id.credit_card_number_text)).setText(number);
        ((TextView) f.getView().findViewById(R.id.credit_card_name_text)).setText("S TAYLOR");
        ((TextView) f.getView().findViewById(R.id.card_verification_text)).setText("123");
        tap(f.getView().findViewById(R.id.expiry_block));
        DialogFragment picker = (DialogFragment) f.getChildFragmentManager().findFragmentByTag("expiration_dialog");
        // The first NumberPicker met in the dialog's view tree is taken as the month, and its
        // parent's second child is taken as the year picker.
        NumberPicker month = find(picker.getDialog().getWindow().getDecorView(), NumberPicker.class);
        ((NumberPicker) ((android.view.ViewGroup) month.getParent()).getChildAt(1)).setValue(YEAR);
        ((androidx.appcompat.app.AlertDialog) picker.getDialog()).getButton(POSITIVE).performClick();
        // Waits until the expiry text ends in a slash and the two-digit year, so the payment only
        // starts once the picker's choice has reached the form.
        settle(() -> text(f, R.id.credit_card_expiry_text).endsWith("/" + YEAR % 100));
        tap(f.getView().findViewById(R.id.btn_payment));
        return waitFor(ResultFragment.class);
    }

    private String charged() {
        // The amount plus a fee of 30 cents and 2 percent of the amount, the fee rounded to cents;
        // for an amount of 2.50 the fee is 0.35, so the text ends in $2.85.
        return "Your credit card has been charged $" + money(amount() + Math.round((0.30 + amount() * 0.02) * 100) / 100.0);
    }

    @Test
    public void aVisitorsNewCardPaysThroughSimplePayAndIsKeptOnTheDevice() {
        ResultFragment result = payWithNewCard(visitorsCardScreen(), "4111111111111111");
        assertTrue(text(result, R.id.payment_result_description).startsWith(charged()));
        // The purchase must be stored on the device under the receipt shown, with the plate that
        // was typed.
        try (Cursor c = DatabaseGetter.getDatabaseInstance(context).rawQuery("SELECT licPlate FROM LocalPurchase WHERE receipt = ?",
                new String[] {receipt(result)})) {
            assertTrue(c.moveToFirst());
            assertEquals("XYZ789", c.getString(0));
        }
    }

    @Test
    public void anIncompleteFormIsHeldBackAndADeclinedCardFails() {
        ParkingCreditCardFragment card = visitorsCardScreen();
        // Paying with an empty form is refused with the invalid-card toast, and the same fragment
        // is then filled in and paid.
        tap(card.getView().findViewById(R.id.btn_payment));
        assertEquals(context.getString(R.string.error_invalid_credit_card), ShadowToast.getTextOfLatestToast());
        // This number differs from the accepted one only in its last digit, and the test expects
        // the server to decline it.
        ResultFragment result = payWithNewCard(card, "4111111111111112");
        assertEquals("Failure", purchase.getTitle().toString());
        assertEquals(context.getString(R.string.payment_parking_error), text(result, R.id.payment_result_description));
        try (Cursor c = DatabaseGetter.getDatabaseInstance(context).rawQuery("SELECT * FROM LocalPurchase", null)) {
            assertFalse(c.moveToFirst());
        }
    }

    @Test
    public void aNewCardPaysThroughDpsAndIsSaved() {
        // Forces payment provider 0 before signing in; that is the provider id the saved-card
        // check below looks for.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("payment_provider_override", "0").commit();
        signInSam();
        openBayA1();
        toCard();
        // Sam's only saved card is a SimplePay one, so DPS starts with a new card.
        ParkingCreditCardFragment card = waitFor(ParkingCreditCardFragment.class);
        tap(card.getView().findViewById(R.id.savecard_block));
        ((TextView) card.getView().findViewById(R.id.save_note_text)).setText("Work card");
        ResultFragment result = payWithNewCard(card, "5555555555554444");
        assertTrue(text(result, R.id.payment_result_description).startsWith(charged()));
        assertNotNull(serverCoupon(receipt(result)));
        boolean saved = false;
        for (JsonElement c : serverGet("/getUserDetails?authenticationToken=" + token()).getAsJsonObject().getAsJsonArray("userCards")) {
            // toString on a Gson string keeps its quotes, hence the quoted comparison; the loop
            // passes if any saved card has both the note and provider id 0.
            saved |= c.getAsJsonObject().get("note").toString().equals("\"Work card\"") && c.getAsJsonObject().get("creditProviderId").getAsInt() == 0;
        }
        assertTrue(saved);
    }

    @Test
    public void anExpiredSavedCardSendsTheUserToSettings() {
        signInSam();
        // Sam saved a second card earlier, which has since expired.
        SPPaymentProvider sp = new SPPaymentProvider();
        // One-element arrays act as holders that the anonymous callbacks can write and the
        // waitUntil lambdas can read, since captured locals must be effectively final.
        SPRegistrationResponse[] reg = new SPRegistrationResponse[1];
        // Registers a further card with the provider directly, not through the app's form, to get
        // a card reference that the app server can store.
        sp.getPaymentInterface(sp.getCredentials(context)).doRegistration("pmp-stub-user", "pmp-stub-password", "pmp-stub-entity",
                "4000056655665556", "S TAYLOR", "12", String.valueOf(YEAR), "123", new Callback<SPRegistrationResponse>() {
                    @Override public void success(SPRegistrationResponse r, Response x) { reg[0] = r; }
                    @Override public void failure(RetrofitError e) { throw e; }
                });
        waitUntil(() -> reg[0] != null);
        CommsWrapper w = new CommsWrapper();
        w.authenticationToken = token();
        w.creditCard = new CardReference();
        w.creditCard.cardReference = reg[0].id;
        w.creditCard.redactCard = "400005........56";
        w.creditCard.creditProviderId = 1;
        // An expiry that has already passed, so choosing this card at payment brings up the
        // expired-card alert.
        w.creditCard.expiryMonth = 1;
        w.creditCard.expiryYear = 2020;
        boolean[] saved = new boolean[1];
        // Stores the reference on the app server for the signed-in user, so it is among the user's
        // cards when the card screen loads.
        CommunicationsInterface.getCPInterface(context).saveCreditCard(w, new Callback<Object>() {
            @Override public void success(Object o, Response x) { saved[0] = true; }
            @Override public void failure(RetrofitError e) { throw e; }
        });
        waitUntil(() -> saved[0]);

        openBayA1();
        toCard();
        ParkingCreditCardFragment card = waitFor(ParkingCreditCardFragment.class);
        Spinner cards = card.getView().findViewById(R.id.sp_user_cards);
        // Selects the entry whose card reference matches the registered one; if none matches, the
        // spinner keeps its default selection.
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            if (reg[0].id.equals(((CardReference) cards.getAdapter().getItem(i)).cardReference)) cards.setSelection(i);
        }
        tap(card.getView().findViewById(R.id.btn_payment));
        // Paying with the expired card shows this alert instead of charging; its positive button
        // opens settings with the isExpiredCreditCard extra and finishes the purchase activity.
        android.app.AlertDialog expired = alert("Expired Credit Card");
        assertEquals("Your credit card is expired. Please go to Settings to delete it.", message(expired));
        press(expired, POSITIVE);
        Intent settings = shadowOf(purchase).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("isExpiredCreditCard", false));
        assertTrue(purchase.isFinishing());
    }

    @Test
    public void aScannedCardFillsTheForm() {
        ParkingCreditCardFragment card = visitorsCardScreen();
        tap(card.getView().findViewById(R.id.scannerButton));
        press(alert("Install \"Scan Card\" module"), POSITIVE);
        settle(() -> shadowOf(purchase).peekNextStartedActivityForResult() != null);
        Intent scan = shadowOf(purchase).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner reads the card held to the camera and returns it.
        Activity scanner = Robolectric.buildActivity(CardIOActivity.class, new Intent(scan)
                .putExtra("io.card.payment.scanResult", new CreditCard("4111111111111111", 7, YEAR, "321"))).setup().get();
        shadowOf(purchase).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        settle(() -> true);
        // Month 7 shows as 07, so the expiry field uses two digits for both the month and the
        // year.
        assertEquals("4111111111111111 321 07/" + YEAR % 100, text(card, R.id.credit_card_number_text) + " "
                + text(card, R.id.card_verification_text) + " " + text(card, R.id.credit_card_expiry_text));
    }
}
