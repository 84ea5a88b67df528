/*
 * Robolectric tests for region 14's free parking, where a plate is checked before an area is
 * chosen. areaForPlate chooses the region, enters the plate, accepts the dialog showing today's
 * free minutes and picks an area; buy then starts ParkingPurchaseActivity from the intent the tab
 * sends, retypes the plate and returns the result screen. The tests check the free charge and
 * receipt, the rate-the-app offer on the fifth success, a period beyond the allowance for a
 * visitor, the missing-plate toast and a vehicle added on the plate screen.
 */
package nz.co.norrivio.paymypark.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.purchases.ParkingPurchaseActivity;
import nz.co.norrivio.paymypark.purchases.PurchaseSetupFragment;
import nz.co.norrivio.paymypark.purchases.ResultFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 34: Riverbend's free parking, plate first; job 35's vehicle added on that screen; job 43's result screen. */
public class FreeParkingRegionTest extends BuyParkingTestCase {

    /** Riverbend as a visitor: the plate, its session so far, then an area. */
    private Fragment areaForPlate(String plate) {
        chooseRegion(14);
        openBuyParking();
        Fragment tab = tab(0);
        // In this region the first tab's button asks for a plate before any area or price is
        // offered.
        assertEquals("SELECT PLATE", text(tab, R.id.btn_purchase));
        ((EditText) view(tab, R.id.select_plate_entry)).setText(plate);
        tap(view(tab, R.id.btn_purchase));
        AlertDialog session = alert("Current Parking Session");
        // A plate with no parking today still has the whole 120 free minutes.
        assertEquals(plate + " has parked 0 min today in Riverbend. 120 min of free parking remain today.", message(session));
        session.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The area spinner and its adapter only appear once the session dialog has been accepted.
        settle(() -> view(tab, R.id.zone_select_spinner) != null && ((Spinner) view(tab, R.id.zone_select_spinner)).getAdapter() != null);
        ((Spinner) view(tab, R.id.zone_select_spinner)).setSelection(1);
        priced(tab);
        return tab;
    }

    /** Starts the purchase and goes through the vehicle details to the result. */
    private Fragment buy(Fragment tab, String plate) {
        tap(view(tab, R.id.btn_purchase));
        // The tab's purchase intent carries the checked plate under PLATE.
        Intent intent = started(ParkingPurchaseActivity.class);
        assertEquals(plate, intent.getStringExtra("PLATE"));
        ParkingPurchaseActivity purchase = Robolectric.buildActivity(ParkingPurchaseActivity.class, intent).setup().get();
        Fragment setup = screen(purchase, R.id.fragment_container, PurchaseSetupFragment.class);
        ((TextView) view(setup, R.id.vehicle_registration_text)).setText(plate);
        tap(view(setup, R.id.btn_next));
        return screen(purchase, R.id.fragment_container, ResultFragment.class);
    }

    @Test
    public void aVisitorParksFreeInAnArea() {
        Fragment tab = areaForPlate("FRE123");
        Fragment result = buy(tab, "FRE123");
        String description = text(result, R.id.payment_result_description);
        assertTrue(description.startsWith("Your account balance has been charged $0.00 at "));
        // $0.00 is charged because 15 free minutes cover the default period.
        assertTrue(description.endsWith("\n15 mins free parking applied"));
        assertTrue(text(result, R.id.receipt_label).startsWith("Receipt number: "));
    }

    @Test
    public void theFifthSuccessOffersToRateTheApp() {
        // Stores a count of 4 successes so this purchase is the fifth, which shows the rating
        // button.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("successCount", 4).commit();
        Fragment result = buy(areaForPlate("FRE123"), "FRE123");
        android.view.View rate = view(result, R.id.rateAppButton);
        assertEquals(android.view.View.VISIBLE, rate.getVisibility());
        tap(rate);
        Intent store = org.robolectric.Shadows.shadowOf(result.getActivity()).getNextStartedActivity();
        // The rating button opens the store page for the app's own package id.
        assertEquals("market://details?id=nz.co.norrivio.paymypark", store.getDataString());
        // Once tapped, the offer is hidden.
        assertEquals(android.view.View.GONE, rate.getVisibility());
    }

    @Test
    public void beyondTheFreeAllowanceAVisitorCannotPay() {
        Fragment tab = areaForPlate("FRE123");
        // A long press on plus jumps to the longest period, which costs $6.00 beyond the free
        // minutes.
        tab.getView().findViewById(R.id.plus_button).performLongClick();
        assertEquals("Buy for $6.00", text(tab, R.id.btn_purchase));
        Fragment result = buy(tab, "FRE123");
        // A visitor is not logged in, so there is no balance to pay the $6.00 from.
        assertEquals("Log in to pay from your balance.", text(result, R.id.payment_result_description));
        assertEquals(android.view.View.GONE, view(result, R.id.button2).getVisibility());
    }

    @Test
    public void withoutAPlateNothingIsChecked() {
        chooseRegion(14);
        openBuyParking();
        Fragment tab = tab(0);
        // With the plate field empty, the button gives a toast and no session is looked up.
        tap(view(tab, R.id.btn_purchase));
        assertEquals("You need to enter your vehicle registration", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVehicleAddedOnThePlateScreenIsChosen() {
        chooseRegion(14);
        logInSam();
        openBuyParking();
        Fragment tab = tab(0);
        Spinner plates = (Spinner) view(tab, R.id.plate_spinner);
        // Sam's plate spinner holds 4 entries before the new vehicle is added.
        settle(() -> plates.getAdapter() != null && plates.getAdapter().getCount() == 4);
        tap(view(tab, R.id.add_vehicle));
        AlertDialog add = alert("New vehicle");
        // Typed in lower case; the saved plate is FRE99 in capitals.
        find(add.getWindow().getDecorView(), EditText.class).setText("fre99");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new vehicle makes a fifth entry and becomes the selected one.
        settle(() -> plates.getAdapter().getCount() == 5);
        assertEquals("FRE99", ((nz.co.norrivio.paymypark.models.Vehicle) plates.getSelectedItem()).licPlate);
        tap(view(tab, R.id.btn_purchase));
        assertTrue(message(alert("Current Parking Session")).startsWith("FRE99 has parked 0 min today"));
    }
}
