package nz.co.norrivio.paymypark.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonElement;

import java.util.Calendar;
import java.util.Locale;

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

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

/** Jobs 41 and 42: paying by card, new or saved, through SimplePay and DPS; scanning a card. */
public class CardPaymentTest extends PayTestCase {
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) + 2;

    /** Sam switches from his balance to card for an hour on bay A1. */
    private ParkingCreditCardFragment samsCardScreen() {
        signInSam();
        open(bayA1(60));
        vehicleNext("ABC123");
        tap(waitFor(PayWithBalanceSetupFragment.class).getView().findViewById(R.id.btn_pay_with_credit_card));
        return waitFor(ParkingCreditCardFragment.class);
    }

    /** A visitor (not logged in) pays an hour on bay A1 for XYZ789: the card screen comes straight after the plate. */
    private ParkingCreditCardFragment visitorsCardScreen() {
        selectRegion(12);
        loadData();
        open(bayA1(60));
        vehicleNext("XYZ789");
        return waitFor(ParkingCreditCardFragment.class);
    }

    /** Types the card, picks its expiry in the picker, then pays. */
    private void payWithNewCard(ParkingCreditCardFragment f, String number) {
        ((TextView) f.getView().findViewById(R.id.credit_card_number_text)).setText(number);
        ((TextView) f.getView().findViewById(R.id.credit_card_name_text)).setText("S TAYLOR");
        ((TextView) f.getView().findViewById(R.id.card_verification_text)).setText("123");
        tap(f.getView().findViewById(R.id.expiry_block));
        DialogFragment picker = (DialogFragment) f.getChildFragmentManager().findFragmentByTag("expiration_dialog");
        NumberPicker year = findYearPicker(picker.getDialog().getWindow().getDecorView());
        year.setValue(YEAR);
        ((androidx.appcompat.app.AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> text(f, R.id.credit_card_expiry_text).endsWith("/" + (YEAR % 100)));
        tap(f.getView().findViewById(R.id.btn_payment));
    }

    private static NumberPicker findYearPicker(View v) {
        if (v instanceof NumberPicker && ((NumberPicker) v).getMaxValue() > 12) return (NumberPicker) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NumberPicker p = findYearPicker(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    private String fee(double cost) {
        return String.format(Locale.ENGLISH, "%.2f", cost + Math.round((0.30 + cost * 0.02) * 100) / 100.0);
    }

    private boolean serverHasCoupon(String receipt) {
        for (JsonElement c : serverGet("/getCoupons?regionId=12&authenticationToken=" + token()).getAsJsonArray()) {
            if (receipt.equals(c.getAsJsonObject().get("receipt").getAsString())) return true;
        }
        return false;
    }

    @Test
    public void aSavedCardPays() {
        ParkingCreditCardFragment card = samsCardScreen();
        double cost = purchase.getIntent().getDoubleExtra("AMOUNT", 0);
        tap(card.getView().findViewById(R.id.btn_payment));

        ResultFragment result = waitFor(ResultFragment.class);
        assertTrue(text(result, R.id.payment_result_description).startsWith("Your credit card has been charged $" + fee(cost)));
        assertTrue(serverHasCoupon(text(result, R.id.receipt_label).substring("Receipt number: ".length())));
        assertEquals(40.0, serverBalance(), 0.001);
    }

    @Test
    public void aVisitorsNewCardPaysThroughSimplePayAndThePurchaseIsKeptOnTheDevice() {
        ParkingCreditCardFragment card = visitorsCardScreen();
        assertEquals(View.GONE, card.getView().findViewById(R.id.saved_card_block).getVisibility());
        double cost = purchase.getIntent().getDoubleExtra("AMOUNT", 0);
        payWithNewCard(card, "4111111111111111");

        ResultFragment result = waitFor(ResultFragment.class);
        assertTrue(text(result, R.id.payment_result_description).startsWith("Your credit card has been charged $" + fee(cost)));
        String receipt = text(result, R.id.receipt_label).substring("Receipt number: ".length());
        try (Cursor c = DatabaseGetter.getDatabaseInstance(context).rawQuery("SELECT licPlate FROM LocalPurchase WHERE receipt = ?", new String[] {receipt})) {
            assertTrue(c.moveToFirst());
            assertEquals("XYZ789", c.getString(0));
        }
    }

    @Test
    public void aDeclinedCardShowsTheFailure() {
        ParkingCreditCardFragment card = visitorsCardScreen();
        payWithNewCard(card, "4111111111111112");

        ResultFragment result = waitFor(ResultFragment.class);
        assertEquals("Failure", purchase.getTitle().toString());
        assertEquals(context.getString(R.string.payment_parking_error), text(result, R.id.payment_result_description));
        try (Cursor c = DatabaseGetter.getDatabaseInstance(context).rawQuery("SELECT * FROM LocalPurchase", null)) {
            assertFalse(c.moveToFirst());
        }
    }

    @Test
    public void aNewCardPaysThroughDps() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("payment_provider_override", "0").commit();
        ParkingCreditCardFragment card = samsCardScreen();
        // Sam's only saved card is a SimplePay one, so DPS starts with a new card.
        assertEquals(View.VISIBLE, card.getView().findViewById(R.id.new_card_block).getVisibility());
        double cost = purchase.getIntent().getDoubleExtra("AMOUNT", 0);
        payWithNewCard(card, "5555555555554444");

        ResultFragment result = waitFor(ResultFragment.class);
        assertTrue(text(result, R.id.payment_result_description).startsWith("Your credit card has been charged $" + fee(cost)));
        assertTrue(serverHasCoupon(text(result, R.id.receipt_label).substring("Receipt number: ".length())));
    }

    @Test
    public void anExpiredSavedCardSendsTheUserToSettings() {
        signInSam();
        // A card Sam saved earlier, which has since expired.
        SPPaymentProvider sp = new SPPaymentProvider();
        SPRegistrationResponse[] reg = new SPRegistrationResponse[1];
        sp.getPaymentInterface(sp.getCredentials(context)).doRegistration("pmp-stub-user", "pmp-stub-password", "pmp-stub-entity",
                "4000056655665556", "S TAYLOR", "12", String.valueOf(YEAR), "123", new retrofit.Callback<SPRegistrationResponse>() {
                    @Override public void success(SPRegistrationResponse r, retrofit.client.Response x) { reg[0] = r; }
                    @Override public void failure(retrofit.RetrofitError e) { throw e; }
                });
        waitUntil(() -> reg[0] != null);
        CommsWrapper w = new CommsWrapper();
        w.authenticationToken = token();
        w.creditCard = new CardReference();
        w.creditCard.cardReference = reg[0].id;
        w.creditCard.redactCard = "400005........56";
        w.creditCard.creditProviderId = 1;
        w.creditCard.expiryMonth = 1;
        w.creditCard.expiryYear = 2020;
        boolean[] saved = new boolean[1];
        CommunicationsInterface.getCPInterface(context).saveCreditCard(w, new retrofit.Callback<Object>() {
            @Override public void success(Object o, retrofit.client.Response x) { saved[0] = true; }
            @Override public void failure(retrofit.RetrofitError e) { throw e; }
        });
        waitUntil(() -> saved[0]);

        open(bayA1(60));
        vehicleNext("ABC123");
        tap(waitFor(PayWithBalanceSetupFragment.class).getView().findViewById(R.id.btn_pay_with_credit_card));
        ParkingCreditCardFragment card = waitFor(ParkingCreditCardFragment.class);
        Spinner cards = card.getView().findViewById(R.id.sp_user_cards);
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            if (reg[0].id.equals(((CardReference) cards.getAdapter().getItem(i)).cardReference)) cards.setSelection(i);
        }
        tap(card.getView().findViewById(R.id.btn_payment));

        android.app.AlertDialog expired = alert("Expired Credit Card");
        assertEquals("Your credit card is expired. Please go to Settings to delete it.", message(expired));
        press(expired, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(purchase).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("isExpiredCreditCard", false));
        assertTrue(purchase.isFinishing());
    }

    @Test
    public void aScannedCardFillsTheForm() {
        ParkingCreditCardFragment card = visitorsCardScreen();
        tap(card.getView().findViewById(R.id.scannerButton));
        press(alert("Install \"Scan Card\" module"), DialogInterface.BUTTON_POSITIVE);
        settle(() -> shadowOf(purchase).peekNextStartedActivityForResult() != null);
        Intent scan = shadowOf(purchase).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());

        // The scanner reads the card held to the camera.
        Activity scanner = Robolectric.buildActivity(CardIOActivity.class,
                new Intent(scan).putExtra("io.card.payment.scanResult", new CreditCard("4111111111111111", 7, YEAR, "321"))).setup().get();
        shadowOf(purchase).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        settle(() -> true);

        assertEquals("4111111111111111", text(card, R.id.credit_card_number_text));
        assertEquals("321", text(card, R.id.card_verification_text));
        assertEquals(String.format(Locale.ENGLISH, "07/%02d", YEAR % 100), text(card, R.id.credit_card_expiry_text));
    }
}
