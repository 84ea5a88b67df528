package nz.co.norrivio.paymypark.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import com.google.gson.JsonElement;

import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.Vehicle;
import nz.co.norrivio.paymypark.purchases.credit.ParkingCreditCardFragment;
import nz.co.norrivio.paymypark.utils.VehicleHelper;

import org.junit.Test;

/** Jobs 39 and 40: paying from a balance, and switching from it to a card. */
public class PayWithBalanceTest extends PayTestCase {

    private static String money(double v) {
        return String.format(Locale.ENGLISH, "%.2f", v);
    }

    @Test
    public void paysFromPersonalBalanceAndShowsTheServersBalance() {
        signInSam();
        open(bayA1(60));
        vehicleNext("ABC123");
        PayWithBalanceSetupFragment pay = waitFor(PayWithBalanceSetupFragment.class);
        assertEquals("$40.00", text(pay, R.id.balance_text));
        tap(pay.getView().findViewById(R.id.btn_payment));

        ResultFragment result = waitFor(ResultFragment.class);
        double left = serverBalance();
        assertTrue(text(result, R.id.payment_result_description)
                .startsWith("Your account balance has been charged $" + money(40 - left) + " at "));
        assertTrue(text(result, R.id.receipt_label).startsWith("Receipt number: R"));
        settle(() -> money(left).equals(PreferenceManager.getDefaultSharedPreferences(context).getString("balance", null)));
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
    }

    @Test
    public void paysFromTheOrganisationsBalance() {
        signInSam();
        open(bayA1(60));
        vehicleNext("HCL001");
        PayWithBalanceSetupFragment pay = waitFor(PayWithBalanceSetupFragment.class);
        assertEquals("Harbour Couriers Ltd", text(pay, R.id.org_label));
        assertEquals("$250.00", text(pay, R.id.balance_text));
        assertEquals(View.GONE, pay.getView().findViewById(R.id.btn_pay_with_credit_card).getVisibility());
        tap(pay.getView().findViewById(R.id.btn_payment));

        ResultFragment result = waitFor(ResultFragment.class);
        double orgLeft = 0;
        for (JsonElement org : serverGet("/getUserOrganisations?authenticationToken=" + token()).getAsJsonArray()) {
            if (org.getAsJsonObject().get("id").getAsInt() == 501) orgLeft = org.getAsJsonObject().get("balance").getAsDouble();
        }
        assertTrue(text(result, R.id.payment_result_description)
                .startsWith("Harbour Couriers Ltd's account balance has been charged $" + money(250 - orgLeft)));
        assertEquals(40.0, serverBalance(), 0.001);
    }

    @Test
    public void aBalanceTooLowIsRefusedWithTheServersReason() {
        selectRegion(12);
        logIn("alex.admin@harbourcouriers.example", "Couriers#2024");
        boolean[] added = new boolean[1];
        VehicleHelper.addVehicle(context, new Vehicle("ALX001"), new retrofit.Callback<Object>() {
            @Override public void success(Object o, retrofit.client.Response r) { added[0] = true; }
            @Override public void failure(retrofit.RetrofitError e) { throw e; }
        });
        waitUntil(() -> added[0]);
        loadData();
        open(bayA1(60));
        vehicleNext("ALX001");
        tap(waitFor(PayWithBalanceSetupFragment.class).getView().findViewById(R.id.btn_payment));

        ResultFragment result = waitFor(ResultFragment.class);
        assertTrue(text(result, R.id.payment_result_description).startsWith("Your available balance ($0.00) does not cover $"));
        assertEquals(View.GONE, result.getView().findViewById(R.id.receipt_label).getVisibility());
        assertEquals(0.0, serverBalance(), 0.001);
    }

    @Test
    public void switchingToCardShowsTheFeeAndTheSavedCards() {
        signInSam();
        open(bayA1(60));
        double cost = purchase.getIntent().getDoubleExtra("AMOUNT", 0);
        vehicleNext("ABC123");
        tap(waitFor(PayWithBalanceSetupFragment.class).getView().findViewById(R.id.btn_pay_with_credit_card));

        ParkingCreditCardFragment card = waitFor(ParkingCreditCardFragment.class);
        double fee = Math.round((0.30 + cost * 0.02) * 100) / 100.0;
        assertEquals("Incurs a $" + money(fee) + " fee", text(card, R.id.fee_label));
        assertEquals("Pay with credit card ($" + money(cost + fee) + ")", text(card, R.id.btn_text));
        Spinner cards = card.getView().findViewById(R.id.sp_user_cards);
        assertEquals(View.VISIBLE, card.getView().findViewById(R.id.saved_card_block).getVisibility());
        assertEquals(1, cards.getAdapter().getCount());
        assertEquals("SP-REG-SAM-1", ((nz.co.norrivio.paymypark.models.CardReference) cards.getSelectedItem()).cardReference);
    }
}
