/*
 * Tests the pay-from-balance screen for the signed-in user's own vehicle, for an organisation's
 * vehicle and for a user whose balance is zero, plus the switch to the card screen. Each test
 * opens bay A1 through PayTestCase, picks a vehicle, pays through payWithBalance and compares the
 * result text with balances read back from the stub server. The charged sums therefore come from
 * the server rather than from constants.
 */
package nz.co.norrivio.paymypark.purchases;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import com.google.gson.JsonElement;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.CardReference;
import nz.co.norrivio.paymypark.models.Vehicle;
import nz.co.norrivio.paymypark.purchases.credit.ParkingCreditCardFragment;
import nz.co.norrivio.paymypark.utils.VehicleHelper;

import org.junit.Test;

/** Jobs 39 and 40: paying from a balance, and switching from it to a card (paid with the saved card, job 41). */
public class PayWithBalanceTest extends PayTestCase {

    /**
     * Pays on the balance screen and waits for the result screen, whatever the outcome.
     */
    private ResultFragment payWithBalance() {
        tap(waitFor(PayWithBalanceSetupFragment.class).getView().findViewById(R.id.btn_payment));
        return waitFor(ResultFragment.class);
    }

    @Test
    public void paysFromThePersonalBalanceAndKeepsTheServersBalance() {
        signInSam();
        openBayA1();
        vehicleNext("ABC123");
        assertEquals("$40.00", text(waitFor(PayWithBalanceSetupFragment.class), R.id.balance_text));
        ResultFragment result = payWithBalance();
        double left = serverBalance();
        // The charge is whatever the server took from the starting 40: if 37.50 is left, the text
        // must start with $2.50.
        assertTrue(text(result, R.id.payment_result_description).startsWith("Your account balance has been charged $" + money(40 - left)));
        assertEquals(12, serverCoupon(receipt(result)).get("regionId").getAsInt());
        // The balance the app keeps in preferences must come to match the server's, in the same
        // two-decimal form.
        settle(() -> money(left).equals(PreferenceManager.getDefaultSharedPreferences(context).getString("balance", null)));
    }

    @Test
    public void paysFromTheOrganisationsBalance() {
        signInSam();
        openBayA1();
        vehicleNext("HCL001");
        PayWithBalanceSetupFragment pay = waitFor(PayWithBalanceSetupFragment.class);
        assertEquals("Harbour Couriers Ltd $250.00", text(pay, R.id.org_label) + " " + text(pay, R.id.balance_text));
        // An organisation's vehicle is paid only from the organisation's balance, so the card
        // button is hidden.
        assertEquals(View.GONE, pay.getView().findViewById(R.id.btn_pay_with_credit_card).getVisibility());
        ResultFragment result = payWithBalance();
        double orgLeft = 0;
        // Reads organisation 501's remaining balance; orgLeft stays 0 if that organisation is not
        // listed.
        for (JsonElement org : serverGet("/getUserOrganisations?authenticationToken=" + token()).getAsJsonArray()) {
            if (org.getAsJsonObject().get("id").getAsInt() == 501) orgLeft = org.getAsJsonObject().get("balance").getAsDouble();
        }
        assertTrue(text(result, R.id.payment_result_description)
                .startsWith("Harbour Couriers Ltd's account balance has been charged $" + money(250 - orgLeft)));
        // The personal balance must be untouched.
        assertEquals(40.0, serverBalance(), 0.001);
    }

    @Test
    public void aBalanceTooLowIsRefusedWithTheServersReason() {
        selectRegion(12);
        logIn("alex.admin@harbourcouriers.example", "Couriers#2024");
        boolean[] added = new boolean[1];
        // The vehicle is added on the server before loadData, so the vehicle list fetched then
        // includes it.
        VehicleHelper.addVehicle(context, new Vehicle("ALX001"), new retrofit.Callback<Object>() {
            @Override public void success(Object o, retrofit.client.Response r) { added[0] = true; }
            @Override public void failure(retrofit.RetrofitError e) { throw e; }
        });
        waitUntil(() -> added[0]);
        loadData();
        openBayA1();
        vehicleNext("ALX001");
        ResultFragment result = payWithBalance();
        assertTrue(text(result, R.id.payment_result_description).startsWith("Your available balance ($0.00) does not cover $"));
        // The refused payment leaves the server balance at 0.
        assertEquals(0.0, serverBalance(), 0.001);
    }

    @Test
    public void switchingToCardShowsTheFeeAndTheSavedCardWhichPays() {
        signInSam();
        openBayA1();
        toCard();
        ParkingCreditCardFragment card = waitFor(ParkingCreditCardFragment.class);
        // Same fee rule as CardPaymentTest's charged: the fee label shows the total minus the
        // amount, and the button shows the total.
        double total = amount() + Math.round((0.30 + amount() * 0.02) * 100) / 100.0;
        assertEquals("Incurs a $" + money(total - amount()) + " fee", text(card, R.id.fee_label));
        assertEquals("Pay with credit card ($" + money(total) + ")", text(card, R.id.btn_text));
        Spinner cards = card.getView().findViewById(R.id.sp_user_cards);
        // The only saved card is preselected.
        assertEquals(1, cards.getAdapter().getCount());
        assertEquals("SP-REG-SAM-1", ((CardReference) cards.getSelectedItem()).cardReference);
        tap(card.getView().findViewById(R.id.btn_payment));
        ResultFragment result = waitFor(ResultFragment.class);
        assertTrue(text(result, R.id.payment_result_description).startsWith("Your credit card has been charged $" + money(total)));
        assertNotNull(serverCoupon(receipt(result)));
        // Paying by card must not touch the balance.
        assertEquals(40.0, serverBalance(), 0.001);
    }
}
