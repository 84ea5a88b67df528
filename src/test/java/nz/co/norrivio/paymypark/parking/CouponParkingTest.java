/*
 * Robolectric tests that buy coupon parking from the Coupon tab against the test server's store,
 * for the default list, the large-list spinner and the nested spinner. couponTab optionally fixes
 * the store's clock and region flag, signs Sam in and returns the tab. tapCoupon scrolls the
 * coupon list to a label and taps it. Each test then reads the ParkingPurchaseActivity intent
 * started from main, or first answers the month or period dialogs that must be confirmed before
 * that intent is sent. The first two tests also build the purchase activity from the intent and
 * walk through the vehicle and payment screens to the result text.
 */
package nz.co.norrivio.paymypark.parking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import java.time.*;
import java.time.format.TextStyle;
import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.purchases.*;

import org.junit.Test;
import org.robolectric.shadows.*;

/** Job 47: buying coupon parking from the list, the large list and the nested spinner. */
public class CouponParkingTest extends PayTestCase {
    /**
     * Button id that press uses to confirm a dialog.
     */
    private static final int OK = android.content.DialogInterface.BUTTON_POSITIVE;

    /** Sam on the Coupon tab; the server's clock at noon of serverDay, its region set to show the coupons as flag says. */
    private CouponParkingFragment couponTab(LocalDate serverDay, String flag) {
        // A null day leaves the store's clock as it is, so the coupons are offered for whatever
        // day that clock gives.
        if (serverDay != null) {
            // Noon is far from either midnight, so the fixed instant stays on serverDay's date in
            // the store's zone.
            server.store().clock = Clock.fixed(serverDay.atTime(12, 0).atZone(server.store().zone).toInstant(), server.store().zone);
        }
        // Region 12 gets the named flag switched on; a null flag keeps the default list layout.
        if (flag != null) server.store().setRegionFlag(12, flag, true);
        signInSam();
        return page(CouponParkingFragment.class, f -> true);
    }

    /** On a screen with room for two coupons, drags the list up until the coupon shows, and taps it. */
    private void tapCoupon(CouponParkingFragment tab, String label) {
        ListView list = tab.getView().findViewById(R.id.coupon_list);
        // A list only 120 pixels high keeps few rows attached, so most coupons must be scrolled
        // into view before they can be found.
        layOut(list, 120);
        // At most 40 drags of 20 pixels, 800 pixels in all, before the test fails.
        for (int drags = 0; drags < 40; drags++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                Button b = list.getChildAt(i).findViewById(R.id.btn_coupon);
                // The button's bottom is relative to its row, so the row's top is added; only a
                // button ending inside the 120-pixel list is tapped, and a half-hidden one waits
                // for another drag.
                if (b.getText().toString().equals(label) && b.getBottom() + list.getChildAt(i).getTop() <= 120) {
                    tap(b);
                    return;
                }
            }
            list.scrollListBy(20);
        }
        // Reached only when 40 drags never brought the label fully into view.
        fail("no coupon " + label);
    }

    private Intent purchaseOpened() {
        return awaitStarted(main, ParkingPurchaseActivity.class);
    }

    @Test
    public void aDailyCouponIsBoughtFromTheList() {
        tapCoupon(couponTab(null, null), "Daily $12.00");
        Intent intent = purchaseOpened();
        assertEquals(301, intent.getIntExtra("COUPONTYPE_ID", 0));
        // The intent is only recorded on main, so the purchase activity is built and set up from
        // it here.
        purchase = org.robolectric.Robolectric.buildActivity(ParkingPurchaseActivity.class, intent).setup().get();
        waitFor(PurchaseSetupFragment.class);
        vehicleNext("ABC123");
        tap(waitFor(PayWithBalanceSetupFragment.class).getView().findViewById(R.id.btn_payment));
        assertTrue(text(waitFor(ResultFragment.class), R.id.payment_result_description).startsWith("Your account balance has been charged $12.00"));
        // The balance starts at $40.00, as the next test's message shows, so the $12.00 daily
        // coupon leaves 40 − 12 = 28.
        assertEquals(28.0, serverBalance(), 0.001);
    }

    @Test
    public void aCouponTheBalanceCannotCoverShowsTheServersReason() {
        tapCoupon(couponTab(null, null), "Weekly $50.00");
        purchase = org.robolectric.Robolectric.buildActivity(ParkingPurchaseActivity.class, purchaseOpened()).setup().get();
        waitFor(PurchaseSetupFragment.class);
        vehicleNext("ABC123");
        tap(waitFor(PayWithBalanceSetupFragment.class).getView().findViewById(R.id.btn_payment));
        // The $50.00 weekly coupon exceeds the $40.00 balance, so the server refuses and its
        // reason is shown on the result screen.
        assertTrue(text(waitFor(ResultFragment.class), R.id.payment_result_description).startsWith("Your available balance ($40.00) does not cover $50.00"));
    }

    @Test
    public void aCalendarMonthCouponWaitsForTheUsersConfirmation() {
        // On the 10th the month is far from its end, so confirming the dialog buys this month with
        // no date-change step.
        CouponParkingFragment tab = couponTab(LocalDate.now().withDayOfMonth(10), null);
        tapCoupon(tab, "Monthly $150.00");
        AlertDialog month = alert("Monthly coupon");
        // Drains every activity started so far; none may be the purchase screen while the dialog
        // is still open.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(ParkingPurchaseActivity.class.getName(), i.getComponent().getClassName());
        }
        press(month, OK);
        assertEquals(303, purchaseOpened().getIntExtra("COUPONTYPE_ID", 0));
    }

    @Test
    public void nearTheMonthsEndTheUserChoosesTheNextMonth() {
        // Two days before the last day, e.g. the 29th of a 31-day month, which is near enough to
        // the end to be asked about the next month.
        LocalDate nearEnd = LocalDate.now().withDayOfMonth(LocalDate.now().lengthOfMonth() - 2);
        tapCoupon(couponTab(nearEnd, null), "Monthly $150.00");
        AlertDialog month = alert("Monthly coupon");
        // Text that is not a month code gives a toast and the same dialog is shown again.
        find(month.getWindow().getDecorView(), EditText.class).setText("XYZ");
        press(month, OK);
        assertEquals("Incorrect month code, try again.", ShadowToast.getTextOfLatestToast());
        month = alert("Monthly coupon");
        find(month.getWindow().getDecorView(), EditText.class).setText(
                nearEnd.plusMonths(1).getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase());
        press(month, OK);
        // Choosing another month raises a second confirmation before the purchase starts.
        press(alert("Coupon date modified"), OK);
        Intent intent = purchaseOpened();
        assertTrue(intent.getBooleanExtra("MONTH_SHORT_ASKED", false) && intent.getBooleanExtra("CHANGE_MONTH", false));
        // The coupon now starts on the first of the chosen month.
        assertTrue(intent.getStringExtra("STARTDATE").startsWith(nearEnd.plusMonths(1).withDayOfMonth(1).toString()));
    }

    @Test
    public void nearAFixedPeriodsEndNextBuysTheNextPeriod() {
        LocalDate today = LocalDate.now();
        // The end of the current half year: 30 June for January to June, otherwise 31 December.
        LocalDate end = today.getMonthValue() <= 6 ? today.withMonth(6).withDayOfMonth(30) : today.withMonth(12).withDayOfMonth(31);
        // Three days before the end, e.g. 27 June, leaves 27, 28, 29 and 30 June, the 4 days the
        // message counts.
        tapCoupon(couponTab(end.minusDays(3), null), "Half Year $780.00");
        AlertDialog ask = alert("Half Year");
        assertTrue(((TextView) ask.findViewById(R.id.tv_message)).getText().toString().startsWith("There are only 4 days left"));
        ((EditText) ask.findViewById(R.id.et_input)).setText("next");
        press(ask, OK);
        press(alert("Coupon confirmed"), OK);
        Intent intent = purchaseOpened();
        assertEquals(306, intent.getIntExtra("COUPONTYPE_ID", 0));
        // The next period starts the day after end, e.g. 1 July, or 1 January of the next year.
        assertTrue(intent.getStringExtra("STARTDATE").startsWith(end.plusDays(1).toString()));
    }

    @Test
    public void theLargeListSpinnerBuysTheChosenCoupon() {
        // The couponLargeList flag shows the coupons in a spinner with a Next button instead of
        // the list.
        CouponParkingFragment tab = couponTab(null, "couponLargeList");
        ((Spinner) tab.getView().findViewById(R.id.coupon_select_spinner)).setSelection(2);
        settle(() -> true);
        tap(tab.getView().findViewById(R.id.next_btn));
        assertEquals(302, purchaseOpened().getIntExtra("COUPONTYPE_ID", 0));
    }

    @Test
    public void theNestedSpinnerBuysTheChosenCoupon() {
        CouponParkingFragment tab = couponTab(null, "couponNestedList");
        // Tapping the nested spinner opens a dialog whose RecyclerView lists the coupon groups.
        tap(tab.getView().findViewById(R.id.coupon_nested_spinner));
        RecyclerView groups = null;
        // The last showing dialog that holds a RecyclerView is the one taken.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && find(d.getWindow().getDecorView(), RecyclerView.class) != null) {
                groups = find(d.getWindow().getDecorView(), RecyclerView.class);
            }
        }
        // Tapping the group opens it, so its coupons appear as rows in the same list for the next
        // click.
        clickRow(groups, "Day coupons");
        clickRow(groups, "All day $12.00");
        tap(tab.getView().findViewById(R.id.next_btn));
        assertEquals(301, purchaseOpened().getIntExtra("COUPONTYPE_ID", 0));
    }

    private void clickRow(RecyclerView list, String text) {
        // 2000 pixels of height attaches every row, so the loop sees the whole list.
        layOut(list, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only the first TextView in each row is compared with the wanted text.
            if (text.equals(find(row, TextView.class).getText().toString())) {
                tap(row);
                return;
            }
        }
        fail("no row " + text);
    }
}
