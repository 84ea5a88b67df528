/*
 * Walks the purchase steps that follow Buy parking, using BuyParkingTestCase's helpers rather than
 * PayTestCase's. vehicleDetails taps Buy on bay W1 and starts ParkingPurchaseActivity from the
 * intent returned by started, stopping at the vehicle screen once its four vehicles have loaded.
 * The tests then check the vehicle form's rules, adding a vehicle there and in the switch-vehicle
 * dialog, the reminder after two idle minutes, extending a running coupon, and resuming start-stop
 * parking after a top-up. reseed changes the server's seed data first whenever a test needs a
 * different organisation setting or balance.
 */
package nz.co.norrivio.paymypark.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.models.Vehicle;
import nz.co.norrivio.paymypark.parking.CurrentParkingDetailActivity;
import nz.co.norrivio.paymypark.parking.CurrentParkingDetailFragment;
import nz.co.norrivio.paymypark.parking.BuyParkingTestCase;
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 35-38, 43, 44: the steps of a purchase after Buy parking, as Sam in Harbour City. */
public class PurchaseStepsTest extends BuyParkingTestCase {
    /**
     * Set by vehicleDetails and by the tests that build the activity themselves; the screen
     * lookups read from it.
     */
    private ParkingPurchaseActivity purchase;

    /** Buy parking on bay W1 (start-stop, Sam's default) up to the vehicle details. */
    private PurchaseSetupFragment vehicleDetails() {
        chooseRegion(12);
        logInSam();
        openBuyParking();
        Fragment bay = typeBay("W1");
        priced(bay);
        tap(view(bay, R.id.btn_purchase));
        purchase = Robolectric.buildActivity(ParkingPurchaseActivity.class, started(ParkingPurchaseActivity.class)).setup().get();
        PurchaseSetupFragment setup = screen(purchase, R.id.fragment_container, PurchaseSetupFragment.class);
        Spinner vehicles = (Spinner) view(setup, R.id.vehicle_registration_spinner);
        // Waits for all four vehicles, the user's own and the organisation's, before any test
        // selects by index.
        settle(() -> vehicles.getAdapter() != null && vehicles.getAdapter().getCount() == 4);
        return setup;
    }

    private static String plate(Spinner vehicles) {
        // Assumes the selected item is a Vehicle; the cast fails otherwise.
        return ((Vehicle) vehicles.getSelectedItem()).licPlate;
    }

    @Test
    public void vehicleDetailsGoOnToPayment() {
        PurchaseSetupFragment setup = vehicleDetails();
        assertEquals("Start-stop parking\nBay W1", text(setup, R.id.purchase_description));
        assertEquals("Your parking location has been saved", text(setup, R.id.save_location_text));
        Spinner vehicles = (Spinner) view(setup, R.id.vehicle_registration_spinner);
        // Sam's own vehicles come first, then the couriers' vans; their organisation takes job notes.
        assertEquals("ABC123", plate(vehicles));
        // Index 2 is an organisation van, which shows the job code field; index 0, one of the
        // user's own vehicles, hides it again.
        vehicles.setSelection(2);
        settle(() -> view(setup, R.id.org_job_code_layout).getVisibility() == View.VISIBLE);
        vehicles.setSelection(0);
        settle(() -> view(setup, R.id.org_job_code_layout).getVisibility() == View.GONE);
        ((SwitchCompat) view(setup, R.id.receipt_switch)).setChecked(true);
        EditText email = (EditText) view(setup, R.id.receipt_email_text);
        // Once the switch is on, the receipt email starts as the signed-in user's address.
        assertEquals(SAM, email.getText().toString());

        email.setText("sam@");
        // An invalid address shows a toast and keeps the vehicle screen, so Next is tapped again
        // after the address is corrected.
        tap(view(setup, R.id.btn_next));
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        email.setText("receipts@example.com");
        tap(view(setup, R.id.btn_next));
        PayWithBalanceSetupFragment pay = screen(purchase, R.id.fragment_container, PayWithBalanceSetupFragment.class);
        assertEquals("Start-stop parking\nBay W1\nPurchase for ABC123", text(pay, R.id.purchase_description));
        // Going on to payment stores the chosen plate as previous_licplate.
        assertEquals("ABC123", PreferenceManager.getDefaultSharedPreferences(context).getString("previous_licplate", null));
    }

    @Test
    public void aRequiredJobNoteMustBeGiven() throws Exception {
        // Sets the first organisation's jobNotesLevel to 2 in the server seed, which makes a job
        // note required for its vans.
        reseed(seed -> seed.getAsJsonArray("organisations").get(0).getAsJsonObject().addProperty("jobNotesLevel", 2));
        PurchaseSetupFragment setup = vehicleDetails();
        ((Spinner) view(setup, R.id.vehicle_registration_spinner)).setSelection(2);
        tap(view(setup, R.id.btn_next));
        assertEquals("Please enter a job note", ShadowToast.getTextOfLatestToast());
        ((EditText) view(setup, R.id.org_job_code)).setText("Job 42");
        tap(view(setup, R.id.btn_next));
        // Passes only if the balance screen appears once the note is given.
        screen(purchase, R.id.fragment_container, PayWithBalanceSetupFragment.class);
    }

    @Test
    public void aVehicleAddedOnTheDetailsIsChosen() {
        PurchaseSetupFragment setup = vehicleDetails();
        tap(view(setup, R.id.add_vehicle_button));
        AlertDialog add = alert("New vehicle");
        ((EditText) add.findViewById(R.id.et_registration)).setText("new12");
        ((EditText) add.findViewById(R.id.et_nickname)).setText("Spare");
        // The plate typed in lower case comes back in upper case, and the new vehicle becomes a
        // fifth entry and is selected.
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Spinner vehicles = (Spinner) view(setup, R.id.vehicle_registration_spinner);
        settle(() -> vehicles.getAdapter().getCount() == 5);
        assertEquals("NEW12", plate(vehicles));
        assertEquals("Spare", ((Vehicle) vehicles.getSelectedItem()).nickname);
    }

    @Test
    public void aVehicleAddedWhenSwitchingIsChosen() {
        chooseRegion(12);
        logInSam();
        park(7, "ABC123", 60);
        boolean[] loaded = new boolean[1];
        // Refreshes the current parking list so that the coupon just bought can be handed to the
        // detail screen.
        CurrentParkingHelper.getCurrentParkingList(context, new CurrentParkingHelper.CurrentParkingCallback() {
            @Override public void onCurrentParkingRefreshed() { loaded[0] = true; }
            @Override public void onCurrentParkingRefreshFailed(String message) { throw new AssertionError(message); }
        }, false);
        waitUntil(() -> loaded[0]);
        Intent detail = new Intent(context, CurrentParkingDetailActivity.class).putExtra("coupon", (Coupon) CurrentParkingHelper.getCurrentParking().get(0));
        CurrentParkingDetailActivity activity = Robolectric.buildActivity(CurrentParkingDetailActivity.class, detail).setup().get();
        tap(view(screen(activity, R.id.container, CurrentParkingDetailFragment.class), R.id.switch_vehicle));
        AlertDialog switching = alert("Switch vehicle");
        tap(switching.findViewById(R.id.add_vehicle_button));
        AlertDialog add = alert("New vehicle");
        // The plate goes into the dialog's first EditText, found by type.
        find(add.getWindow().getDecorView(), EditText.class).setText("new12");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Spinner vehicles = switching.findViewById(R.id.switch_vehicle_dialog_spinner);
        // Polls the switch dialog's spinner until it selects the new vehicle.
        settle(() -> "NEW12".equals(plate(vehicles)));
    }

    @Test
    public void twoMinutesOnAPaymentScreenBringAReminder() {
        vehicleDetails();
        // Advances the main looper's clock by two minutes while the vehicle screen stays open,
        // running the screen's delayed work.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(message(alert("Continue your payment")).startsWith("You’ve been on this screen for a while"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is also posted as a notification under this id, and its content intent
        // targets AlertNotificationReceiver with type MoveToFront.
        Notification reminder = shadowOf(notifications).getNotification(80008001);
        assertEquals("Continue your payment", shadowOf(reminder).getContentTitle());
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(AlertNotificationReceiver.class.getName(), tap.getComponent().getClassName());
        assertEquals("MoveToFront", tap.getStringExtra("NOTIFICATION_TYPE"));
    }

    @Test
    public void extendingOwnParkingEndsExtended() {
        chooseRegion(12);
        logInSam();
        String receipt = park(7, "ABC123", 60).receipt;
        openBuyParking();
        typeBay("W1");
        // Typing a bay while a coupon is running raises the parking-in-progress alert, and its
        // positive button starts the extension flow.
        alert("Parking in progress").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        purchase = Robolectric.buildActivity(ParkingPurchaseActivity.class, started(ParkingPurchaseActivity.class)).setup().get();
        ExtensionSetupFragment extension = screen(purchase, R.id.fragment_container, ExtensionSetupFragment.class);
        assertEquals("Extend parking", purchase.getTitle().toString());
        // One tap on plus doubles the price, from $2.50 to $5.00.
        assertEquals("Buy for $2.50", text(extension, R.id.btn_purchase));
        tap(view(extension, R.id.plus_button));
        assertEquals("Buy for $5.00", text(extension, R.id.btn_purchase));
        tap(view(extension, R.id.btn_purchase));

        PurchaseSetupFragment setup = screen(purchase, R.id.fragment_container, PurchaseSetupFragment.class);
        assertEquals("Extension - Fixed Period 1 hour $5.00\nBay W1", text(setup, R.id.purchase_description));
        Spinner vehicles = (Spinner) view(setup, R.id.vehicle_registration_spinner);
        settle(() -> vehicles.getAdapter() != null && "ABC123".equals(plate(vehicles)));
        // An extension keeps the running coupon's vehicle, and the spinner cannot be changed.
        assertFalse(vehicles.isEnabled());
        tap(view(setup, R.id.btn_next));
        PayWithBalanceSetupFragment pay = screen(purchase, R.id.fragment_container, PayWithBalanceSetupFragment.class);
        tap(view(pay, R.id.btn_payment));

        ResultFragment result = screen(purchase, R.id.fragment_container, ResultFragment.class);
        assertTrue(text(result, R.id.payment_result_description).startsWith("Your account balance has been charged $5.00"));
        // The extension gets a receipt of its own, not the running coupon's.
        assertFalse(text(result, R.id.receipt_label).endsWith(receipt));
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        // The activity finishes with RESULT_OK and did_successfully_extend set for whichever
        // screen started it.
        assertTrue(shadowOf(purchase).getResultIntent().getBooleanExtra("did_successfully_extend", false));
    }

    @Test
    public void startStopResumesAfterATopUp() throws Exception {
        // Seeds a balance of 0.50, too low for start-stop parking here.
        reseed(seed -> samsBalance(seed, 0.5));
        PurchaseSetupFragment setup = vehicleDetails();
        ((Spinner) view(setup, R.id.vehicle_registration_spinner)).setSelection(0);
        tap(view(setup, R.id.btn_next));
        tap(view(screen(purchase, R.id.fragment_container, PayWithBalanceSetupFragment.class), R.id.btn_payment));
        AlertDialog low = alert("Insufficient balance");
        assertEquals("Your available balance ($0.50) is too low for start-stop parking here. Top up now?", message(low));
        // Accepting the top-up offer shows TopupFragment in the base activity's container.
        low.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The top-up's result screen, once it is paid, then Buy parking again from the drawer.
        settle(() -> base.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TopupFragment);
        // A successful result screen for a 10.50 card top-up with receipt T1 is hosted in a plain
        // FragmentActivity, as the top-up flow ends.
        FragmentActivity topUp = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ResultFragment paid = new ResultFragment();
        paid.setResult(topUp, ResultFragment.PurchaseType.TOPUP, ResultFragment.PurchaseMethod.CREDIT_CARD, true, null, 10.5, "T1", null, null);
        topUp.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, paid).commitNow();
        // Confirming the complete-your-purchase prompt finishes that activity with RESULT_OK.
        alert("Complete Your Purchase").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(topUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(topUp).getResultCode());
        // Clears the intents started earlier, so started below finds the one the drawer click
        // starts.
        shadowOf(base).clearNextStartedActivities();
        ListView drawer = base.findViewById(R.id.nav_drawer_list);
        // Item 0 is Buy parking; with a start-stop purchase pending, it resumes that purchase in
        // SimplePurchaseActivity.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);

        Intent resume = started(SimplePurchaseActivity.class);
        assertEquals("W1", resume.getStringExtra("BAY_NUMBER"));
        assertTrue(resume.getBooleanExtra("STARTSTOP", false));
        assertEquals("ABC123", resume.getStringExtra("PLATE"));
        SimplePurchaseActivity simple = Robolectric.buildActivity(SimplePurchaseActivity.class, resume).setup().get();
        // The resumed purchase opens directly on balance payment with the same bay and plate.
        PayWithBalanceSetupFragment pay = screen(simple, R.id.fragment_container, PayWithBalanceSetupFragment.class);
        assertEquals("Start-stop parking\nBay W1\nPurchase for ABC123", text(pay, R.id.purchase_description));
    }
}
