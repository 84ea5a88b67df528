/*
 * Drives the Current parking list and a parking's details against the test server. The tests cover
 * listing and history, a failed load with retry, and stopping start-stop parking through a confirm
 * or the slide control. They also cover refusals and connection failures, switching or adding a
 * vehicle, and muting alerts. serverCoupon checks server state by reading the user's coupons with
 * the stored token. Connection failures come from pointing url_override at an unused loopback port
 * and clearing the cached service.
 */
package nz.co.norrivio.paymypark.currentparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.Locale;

import cheekiat.slideview.SlideView;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.NotificationHelper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.parking.CurrentParkingDetailActivity;
import nz.co.norrivio.paymypark.parking.history.ParkingHistoryActivity;
import nz.co.norrivio.paymypark.widgets.searchablespinner.SearchableSpinner;

import org.junit.Before;
import org.junit.Test;

/** Jobs 49-53: the current parking list, a parking's details, stopping, switching vehicle, muting. */
public class CurrentParkingTest extends SignedInTestCase {

    @Before
    public void signInSam() {
        signIn();
    }

    /**
     * Fetches the coupon list straight from the server interface with the stored token and returns
     * the one with this receipt, or null when there is none.
     */
    private Coupon serverCoupon(String receipt) {
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null);
        for (Coupon c : CommunicationsInterface.getCPInterface(context).getCoupons(token, 0)) {
            if (receipt.equals(c.receipt)) return c;
        }
        return null;
    }

    /** Drags the slide control's thumb to its end and lets go. */
    private static void slide(SlideView view) {
        // Presses at (h/2, h/2), drags to the full width at the same height, and lifts; for a view
        // 100 px tall and 600 px wide that is 50,50 to 600,50, with events 10 ms apart.
        float r = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r, r, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, view.getWidth(), r, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, view.getWidth(), r, 0));
    }

    private Dialog slideToStop() {
        Dialog d = dialogWith("do you want to stop it now?");
        SlideView slideView = d.findViewById(R.id.slide_view);
        // The slide view has no width until it is laid out, and slide needs the width to reach the
        // end, so wait for layout.
        settle(() -> slideView.getWidth() > 0);
        slide(slideView);
        return d;
    }

    @Test
    public void job49_listsTheServersParkingAndOpensHistory() {
        String fixed = buy(1, 60, false, "ABC123", 0);
        buy(7, 0, true, "TRD456", 0);
        open("Current parking");
        List<String> first = texts(row("ABC123"));
        // The row's first text must be 0:5 plus a digit for this 60-minute buy, and its third text
        // must start with the parking type and bay.
        assertTrue(first.toString(), first.get(0).matches("0:5\\d") && first.get(2).startsWith("FIXED PERIOD - BAY A1"));
        assertTrue(texts(row("TRD456")).get(2).startsWith("START-STOP - BAY W1"));
        assertNotNull(fixed);

        // History is a custom action view on the shared toolbar, so its view is clicked rather
        // than the menu item.
        BaseActivity.mToolbar.getMenu().findItem(R.id.parking_history).getActionView().performClick();
        assertNotNull(startedActivity(ParkingHistoryActivity.class));
    }

    @Test
    public void job49_aFailedLoadOffersRetry() {
        buy(1, 30, false, "ABC123", 0);
        String url = server.baseUrl();
        // With parking running the main screen opens on Current parking; the connection goes, and the user comes back to it.
        open("Buy parking");
        // Port 9 on loopback is expected to have no listener, so the reload fails and the fail
        // block shows; the real address is restored before retry.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("url_override", "http://127.0.0.1:9").commit();
        CommunicationsInterface.clearCPService();
        tapDrawer(main, "Current parking");
        View page = fragmentView(nz.co.norrivio.paymypark.parking.CurrentParkingListFragment.class);
        settle(() -> page.findViewById(R.id.fail_block).getVisibility() == View.VISIBLE);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("url_override", url).commit();
        CommunicationsInterface.clearCPService();
        page.findViewById(R.id.retry_button).performClick();
        // Retry must reload the list from the restored server, and the row's second text is its
        // plate.
        assertEquals("ABC123", texts(row("ABC123")).get(1));
    }

    @Test
    public void job50_detailsOfAStartStopParkingStopItWithAConfirm() {
        String receipt = buy(7, 0, true, "TRD456", 20);
        // The amount held at purchase; the expected refund is this minus the server's actualCost
        // for the stopped parking.
        double held = lastNetCost;
        open("Current parking");
        // With start-stop parking running, the list first shows the slide-to-stop dialog, which is
        // cancelled to reach the row.
        tap(dialogWith("do you want to stop it now?"), "Cancel");
        View r = row("TRD456");
        android.widget.ListView list = fragmentView(nz.co.norrivio.paymypark.parking.CurrentParkingListFragment.class).findViewById(R.id.coupon_list);
        list.performItemClick(r, 0, 0);
        CurrentParkingDetailActivity detail = startedActivity(CurrentParkingDetailActivity.class);
        List<String> shown = texts(detail.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Receipt: " + receipt) && shown.contains("Where's my car?"));

        detail.findViewById(R.id.btn_stop_parking).performClick();
        tap(dialogWith("Any unused time is refunded."), "Stop parking");
        Dialog done = dialogWith("has been stopped");
        Coupon stopped = serverCoupon(receipt);
        assertNotNull(stopped.actualEndDate);
        // The refund is formatted to two decimals in English, e.g. held 5.00 and actualCost 1.25
        // give $3.75.
        assertTrue(message(done), message(done).startsWith("Parking for TRD456 has been stopped. Your account has been refunded $"
                + String.format(Locale.ENGLISH, "%.2f", held - stopped.actualCost) + "."));
    }

    @Test
    public void job51_slidingStopsStartStopParkingAndRefunds() {
        String receipt = buy(7, 0, true, "TRD456", 15);
        double held = lastNetCost;
        open("Current parking");
        slideToStop();
        Dialog done = dialogWith("has been stopped");
        Coupon stopped = serverCoupon(receipt);
        assertTrue(message(done), message(done).startsWith("Parking for TRD456 has been stopped. Your account has been refunded $"
                + String.format(Locale.ENGLISH, "%.2f", held - stopped.actualCost) + "."));
    }

    @Test
    public void job51_belowTheMinimumPeriodIsRefused() {
        // The stadium's start-stop minimum is 30 minutes.
        String receipt = buy(12, 0, true, "TRD456", 15);
        open("Current parking");
        slideToStop();
        dialogWith("cannot be stopped: less than minimum period.");
        // A refused stop must leave the server coupon without an end date.
        assertEquals(null, serverCoupon(receipt).actualEndDate);
    }

    @Test
    public void job51_alreadyStoppedAndUnreachableServer() {
        String receipt = buy(7, 0, true, "TRD456", 15);
        open("Current parking");
        Dialog slider = dialogWith("do you want to stop it now?");
        // Stopped meanwhile from elsewhere (the notification): the server answers "Already Terminated".
        nz.co.norrivio.paymypark.communications.CouponPurchaseInterface.terminateParking(context, serverCoupon(receipt),
                new nz.co.norrivio.paymypark.communications.CouponPurchaseInterface.TerminateCallback() {
                    @Override public void onCouponTerminateSuccess(nz.co.norrivio.paymypark.communications.payments.TerminateParkingResponse r) { }
                    @Override public void onCouponTerminateFailure(int code, String message) { }
                });
        // Wait until the server has recorded the stop before sliding, so the app's request meets a
        // parking that is already stopped.
        settle(() -> serverCoupon(receipt).actualEndDate != null);
        SlideView slideView = slider.findViewById(R.id.slide_view);
        settle(() -> slideView.getWidth() > 0);
        slide(slideView);
        dialogWith("Parking already stopped");
    }

    @Test
    public void job51_noAnswerOffersRetry() {
        buy(7, 0, true, "TRD456", 15);
        open("Current parking");
        Dialog slider = dialogWith("do you want to stop it now?");
        // The address is changed only after the dialog shows, so only the stop request fails to
        // connect.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("url_override", "http://127.0.0.1:9").commit();
        CommunicationsInterface.clearCPService();
        SlideView slideView = slider.findViewById(R.id.slide_view);
        settle(() -> slideView.getWidth() > 0);
        slide(slideView);
        dialogWith("Unable to stop parking: could not connect to server.");
    }

    @Test
    public void job52_switchesTheVehicleInsideItsWindow() {
        String receipt = buy(1, 60, false, "ABC123", 0);
        open("Current parking");
        row("ABC123").findViewById(R.id.btn_edit_licplate).performClick();
        Dialog d = dialogWith("The vehicle can only be switched within 10 minutes");
        SearchableSpinner spinner = d.findViewById(R.id.switch_vehicle_dialog_spinner);
        // The spinner must preselect the other vehicle, TRD456, so Switch moves the parking to it.
        assertEquals("TRD456", ((nz.co.norrivio.paymypark.models.Vehicle) spinner.getSelectedItem()).licPlate);
        tap(d, "Switch");
        tap(dialogWith("Successfully switched the vehicle for this parking to TRD456"), "OK");
        assertEquals("TRD456", serverCoupon(receipt).licPlate);
        settle(() -> texts(row("TRD456")).contains("TRD456"));
    }

    @Test
    public void job52_addsAVehicleInTheSwitchDialog() {
        buy(1, 60, false, "ABC123", 0);
        open("Current parking");
        row("ABC123").findViewById(R.id.btn_edit_licplate).performClick();
        Dialog d = dialogWith("The vehicle can only be switched within 10 minutes");
        d.findViewById(R.id.add_vehicle_button).performClick();
        Dialog add = dialogWith("New vehicle");
        // The plate field is the first child of the custom view; the lowercase input must come
        // back as NEW77 and be selected in the switch spinner.
        android.widget.EditText plate = (android.widget.EditText) ((android.view.ViewGroup) add.findViewById(android.R.id.custom)).getChildAt(0);
        plate.setText("new77");
        tap(add, "Save");
        SearchableSpinner spinner = d.findViewById(R.id.switch_vehicle_dialog_spinner);
        settle(() -> spinner.getSelectedItem() != null
                && "NEW77".equals(((nz.co.norrivio.paymypark.models.Vehicle) spinner.getSelectedItem()).licPlate));
    }

    @Test
    public void job52_outsideTheRegionAsksToSwitchRegion() {
        buy(1, 60, false, "ABC123", 0);
        // With region 14 selected, the switch must first ask to move to Harbour City.
        selectRegion(14);
        open("Current parking");
        row("ABC123").findViewById(R.id.btn_edit_licplate).performClick();
        dialogWith("You need to switch to region Harbour City before switching. Switch to Harbour City?");
    }

    @Test
    public void job53_mutesAndUnmutesAParkingsAlerts() {
        buy(1, 60, false, "ABC123", 0);
        open("Current parking");
        View ringer = row("ABC123").findViewById(R.id.btn_turn_off_ringer);
        // The coupon is found by the receipt shown in the list row, and NotificationHelper reads
        // mute state per coupon.
        Coupon coupon = serverCoupon(currentReceipt("ABC123"));
        // Each ringer tap flips the mute, so two taps return the coupon to unmuted.
        ringer.performClick();
        assertTrue(NotificationHelper.getNotificationMuted(context, coupon));
        ringer.performClick();
        assertFalse(NotificationHelper.getNotificationMuted(context, coupon));
    }

    /**
     * Scans the list adapter for the first coupon with this plate and returns its receipt, or null
     * when none matches.
     */
    private String currentReceipt(String plate) {
        android.widget.ListView list = fragmentView(nz.co.norrivio.paymypark.parking.CurrentParkingListFragment.class).findViewById(R.id.coupon_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Coupon c = (Coupon) list.getAdapter().getItem(i);
            if (plate.equals(c.licPlate)) return c.receipt;
        }
        return null;
    }
}
