/*
 * Robolectric tests for the Buy parking tabs of region 12: which tabs show, the version check, the
 * occupancy menu item, bay pricing and the period controls, the day boundary, bay alerts and three
 * ways to choose an area. Tests that need other data call reseed to edit the seed JSON before
 * chooseRegion and openBuyParking. typeBay enters a bay number, priced returns the Buy button's
 * price, and a purchase is checked through the ParkingPurchaseActivity intent the button starts.
 */
package nz.co.norrivio.paymypark.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.purchases.ParkingPurchaseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 29-33: the Buy parking tabs, a bay or an area, the period and its price, and starting the purchase. */
public class TimedParkingTest extends BuyParkingTestCase {

    @Test
    public void tabsFollowTheRegionAndLogin() {
        chooseRegion(12);
        openBuyParking();
        // A visitor gets three tabs, Coupon third.
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals("Coupon", pager().getAdapter().getPageTitle(2));
        assertTrue(view(tab(0), R.id.select_bay_entry) != null);
        // The area tab's spinner appears later, so it is awaited.
        settle(() -> view(tab(1), R.id.zone_select_spinner) != null);

        logInSam();
        // Buy parking is opened again after logging in so the tabs are rebuilt for a logged-in
        // user, who gets a fourth tab, Top up.
        openBuyParking();
        assertEquals(4, pager().getAdapter().getCount());
        assertEquals("Top up", pager().getAdapter().getPageTitle(3));
    }

    @Test
    public void belowTheMinimumVersionAsksForAnUpdate() throws Exception {
        // Setting the minimum level to 500 puts the installed app below it.
        reseed(seed -> seed.getAsJsonObject("settings").getAsJsonObject("appVersion").addProperty("level", 500));
        chooseRegion(12);
        openBuyParking();
        assertEquals("A newer version of PayMyPark is needed. Please update to continue.", message(alert("Below minimum version")));
    }

    @Test
    public void theOccupancyIconOpensFindAPark() {
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chooseRegion(12);
        ParkingSelectionContainerFragment c = openBuyParking();
        // The handler is called directly with the menu item taken from the activity's options
        // menu.
        c.onOptionsItemSelected(shadowOf(base).getOptionsMenu().findItem(R.id.buy_parking_menu_icon));
        // container() returning null means the Buy parking container has been replaced.
        settle(() -> container() == null);
        assertEquals("OccupancyFragment", base.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName());
    }

    @Test
    public void aBayNumberIsPricedAndStartsThePurchase() {
        chooseRegion(12);
        openBuyParking();
        Fragment bay = typeBay("W1");
        // A new bay starts at 30 minutes for $2.50.
        assertEquals("Buy for $2.50", priced(bay));
        settle(() -> view(bay, R.id.tick_icon).getVisibility() == View.VISIBLE);
        tap(view(bay, R.id.btn_purchase));

        Intent purchase = started(ParkingPurchaseActivity.class);
        assertEquals("W1", purchase.getStringExtra("BAY_NUMBER"));
        assertEquals(30, purchase.getIntExtra("MINUTES", 0));
        assertEquals(2.5, purchase.getDoubleExtra("AMOUNT", 0), 0.001);
        // A timed purchase carries no STARTSTOP extra.
        assertFalse(purchase.hasExtra("STARTSTOP"));

        // The purchase screen's RESULT_OK moves to Current parking.
        shadowOf(base).receiveResult(purchase, Activity.RESULT_OK, new Intent());
        settle(() -> container() == null);
        assertEquals("CurrentParkingContainerFragment", base.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName());
    }

    @Test
    public void periodButtonsAndLongPressChangeThePrice() {
        chooseRegion(12);
        openBuyParking();
        Fragment bay = typeBay("W1");
        priced(bay);
        assertEquals(View.VISIBLE, view(bay, R.id.active).getVisibility());
        // One step up from 30 minutes is 1 hour at $5.00, so the rate is $2.50 per half hour.
        tap(view(bay, R.id.plus_button));
        assertEquals("1 hour", text(bay, R.id.parking_duration));
        assertEquals("Buy for $5.00", text(bay, R.id.btn_purchase));
        // A long press jumps to the $12.00 cap, and plus is then disabled.
        view(bay, R.id.plus_button).performLongClick();
        assertEquals("Buy for $12.00", text(bay, R.id.btn_purchase));
        assertFalse(view(bay, R.id.plus_button).isEnabled());
        // Down from the $12.00 cap goes to the longest time priced below it.
        tap(view(bay, R.id.minus_button));
        assertEquals("2 hours", text(bay, R.id.parking_duration));
        assertEquals("Buy for $10.00", text(bay, R.id.btn_purchase));
        // Start-stop shows the 5-hour maximum, and the Buy button shows the $12.00 cap.
        tap(view(bay, R.id.button_start_stop));
        assertEquals(View.VISIBLE, view(bay, R.id.start_block).getVisibility());
        assertEquals("5 hours", text(bay, R.id.max_parking_duration));
        assertEquals("Buy for $12.00", text(bay, R.id.btn_purchase));
    }

    @Test
    public void aBoundaryMinutesPastTheHourShowsThoseMinutes() throws Exception {
        // An end hour of 18.05 is shown as 6.05PM, five minutes past six, not as a fraction of an
        // hour.
        reseed(seed -> region(seed, 12).getAsJsonArray("dayBoundaries").forEach(d -> d.getAsJsonObject().addProperty("endHour", 18.05)));
        // 7:30PM is past the boundary, so the tab shows its inactive view.
        localTime(19, 30);
        chooseRegion(12);
        openBuyParking();
        Fragment bay = tab(0);
        settle(() -> view(bay, R.id.inactive).getVisibility() == View.VISIBLE);
        assertEquals("Timed parking is only available between 8AM-6.05PM.", text(bay, R.id.textView8));
    }

    @Test
    public void afterTheDayBoundaryTimedParkingIsClosed() {
        localTime(19, 30);
        chooseRegion(12);
        openBuyParking();
        Fragment bay = tab(0);
        settle(() -> view(bay, R.id.inactive).getVisibility() == View.VISIBLE);
        assertTrue(text(bay, R.id.textView8).startsWith("Timed parking is only available between"));
    }

    @Test
    public void anUnknownBayNumberIsRefused() {
        chooseRegion(12);
        openBuyParking();
        Fragment bay = typeBay("ZZ9");
        // An unknown bay also leaves the Buy button disabled.
        assertEquals("The selected bay number is not valid. Please check your bay number on the kerb.", message(alert("Invalid bay number")));
        assertFalse(view(bay, R.id.btn_purchase).isEnabled());
    }

    @Test
    public void aFreeBayOffersItsTimer() {
        chooseRegion(12);
        openBuyParking();
        Fragment bay = typeBay("P15");
        assertTrue(message(alert("Free Bay")).endsWith(" 15 minutes."));
        // The bay entry is cleared after the free-bay alert.
        assertEquals("", text(bay, R.id.select_bay_entry));
    }

    @Test
    public void aMobilityBayWarns() throws Exception {
        // The weekday rate on every day, so no weekend notice comes first.
        reseed(seed -> {
            JsonArray periods = seed.getAsJsonArray("tariffs").get(0).getAsJsonObject().getAsJsonArray("periods");
            periods.get(1).getAsJsonObject().remove("days");
            periods.remove(2);
        });
        // 10:30AM falls inside priced hours on the weekday rate.
        localTime(10, 30);
        chooseRegion(12);
        openBuyParking();
        Fragment bay = typeBay("M1");
        alert("Mobility bay");
        assertEquals(View.VISIBLE, view(bay, R.id.iv_mobility_icon).getVisibility());
        // A mobility bay is priced at $1.00 for the default 30 minutes.
        assertEquals("Buy for $1.00", priced(bay));
    }

    @Test
    public void anotherUsersParkingAsksToCheckTheBay() {
        chooseRegion(12);
        logInSam();
        // Sam parks ABC123 for an hour; removing the saved token afterwards logs the app out, so
        // that parking, which the test then finds on W2, belongs to another user.
        park(8, "ABC123", 60);
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().remove("authentication_token").commit();
        openBuyParking();
        Fragment bay = typeBay("W2");
        alert("Check bay number").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Buy for $2.50", priced(bay));
    }

    @Test
    public void ownParkingOnTheBayOffersAnExtension() {
        chooseRegion(12);
        logInSam();
        // An hour at $2.50 per half hour is the $5.00 later checked as PREVIOUS_COST.
        String receipt = park(7, "ABC123", 60).receipt;
        openBuyParking();
        Fragment bay = typeBay("W1");
        AlertDialog d = alert("Parking in progress");
        assertTrue(message(d).endsWith("Do you want to extend this purchase?"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent extend = started(ParkingPurchaseActivity.class);
        assertEquals(receipt, extend.getStringExtra("RECEIPT"));
        assertEquals("W1", extend.getStringExtra("BAY_NUMBER"));
        assertEquals("ABC123", extend.getStringExtra("LIC_PLATE"));
        assertEquals(5.0, extend.getDoubleExtra("PREVIOUS_COST", 0), 0.001);
        // The bay entry is cleared once the extension is offered.
        assertEquals("", text(bay, R.id.select_bay_entry));
    }

    @Test
    public void anAreaFromTheSpinner() {
        chooseRegion(12);
        openBuyParking();
        Fragment area = tab(1);
        settle(() -> view(area, R.id.zone_select_spinner) != null && ((Spinner) view(area, R.id.zone_select_spinner)).getAdapter() != null);
        ((Spinner) view(area, R.id.zone_select_spinner)).setSelection(2);
        assertEquals("Buy for $2.50", priced(area));
        tap(view(area, R.id.btn_purchase));
        assertEquals(102, started(ParkingPurchaseActivity.class).getIntExtra("AREA_ID", 0));
    }

    @Test
    public void anAreaFromTheNestedList() throws Exception {
        reseed(seed -> region(seed, 12).getAsJsonObject("info").addProperty("areaNested", true));
        chooseRegion(12);
        openBuyParking();
        Fragment area = tab(1);
        settle(() -> view(area, R.id.zone_select_spinner) != null && ((Spinner) view(area, R.id.zone_select_spinner)).getAdapter() != null);
        view(area, R.id.zone_select_spinner).performClick();
        RecyclerView groups = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        // The dialog's RecyclerView has not been laid out, so it is measured and laid out by hand
        // before its rows can be read.
        groups.measure(0, 0);
        groups.layout(0, 0, 1000, 2000);
        // Three rows are expected before any group is opened.
        assertEquals(3, groups.getAdapter().getItemCount());
        groups.getChildAt(1).performClick(); // the "Harbour" car park
        // Opening Harbour adds its area as a new row, so the list is laid out again before that
        // row is clicked.
        groups.measure(0, 0);
        groups.layout(0, 0, 1000, 2000);
        groups.getChildAt(2).performClick(); // its only area, Waterfront
        assertEquals("Buy for $2.50", priced(area));
    }

    @Test
    public void anAreaBySearch() throws Exception {
        // areaBySearch replaces the area spinner with a text entry.
        reseed(seed -> region(seed, 12).getAsJsonObject("info").addProperty("areaBySearch", true));
        chooseRegion(12);
        openBuyParking();
        Fragment area = tab(1);
        settle(() -> view(area, R.id.select_area_entry) != null);
        ((TextView) view(area, R.id.select_area_entry)).setText("Waterfront");
        assertEquals("Buy for $2.50", priced(area));
    }
}
