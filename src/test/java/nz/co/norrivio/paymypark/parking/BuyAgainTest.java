/*
 * Tests the Buy again route into Buy parking from two starting points. One is the action on the
 * expiry warning that NotificationReceiver posts; the other is an intent shaped like a BUY_AGAIN
 * push. The push intent is built by hand and handed to buyParking. The tests check which tab
 * opens, what ParkingPurchaseActivity is started with, and the switch offered when the push names
 * another region.
 */
package nz.co.norrivio.paymypark.parking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.preference.PreferenceManager;

import androidx.viewpager.widget.ViewPager;

import java.time.LocalDate;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.*;
import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;
import nz.co.norrivio.paymypark.communications.payments.PurchaseResponse;
import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.purchases.*;
import nz.co.norrivio.paymypark.utils.ParkingHelper;

import org.junit.Test;

/** Job 48: buying again from the expiry warning's action and from a BUY_AGAIN push. */
public class BuyAgainTest extends PayTestCase {

    /** The data of a BUY_AGAIN push, as PMPFirebaseMessagingService puts it on the main screen's intent. */
    private Intent push(String regionId, String regionName) {
        // Coupon type 303, plate ABC123 and organisation 0 are the same in both push tests; only
        // the region differs.
        return new Intent(context, BaseActivity.class).putExtra("ActionType", "BUY_AGAIN").putExtra("CouponTypeId", "303")
                .putExtra("RegionId", regionId).putExtra("RegionName", regionName).putExtra("LicPlate", "ABC123")
                .putExtra("OrganisationId", "0");
    }

    @Test
    public void theWarningsBuyAgainActionOpensBuyParking() {
        signInSam();
        ApprovedPurchase a = approve(301, 0, 0, false, false);
        String[] receipt = new String[1];
        // A real purchase of coupon 301 in region 12 from the balance gives the warning a receipt
        // to name; any purchase failure fails the test.
        CouponPurchaseInterface.purchaseCouponWithBalance(context, ParkingHelper.getCouponWithId(context, 301, 12), new CouponPurchaseInterface.Callback() {
            @Override public void onCouponPurchaseSuccess(PurchaseResponse p) { receipt[0] = p.receipt; }
            @Override public void onCouponPurchaseFailure(int code, String message) { throw new AssertionError(message); }
        }, "ABC123", SAM, a.netCost, null, null, null, null, false, a.offeringId, 0, null, null, null, false);
        waitUntil(() -> receipt[0] != null);
        // Loads the app's data again after the purchase, so the receipt is known before the
        // warning is built.
        loadData();

        // A WARN intent with the receipt makes the receiver post the expiry warning.
        new NotificationReceiver().onReceive(context, new Intent().putExtra("COUPON_RECEIPT", receipt[0]).putExtra("NOTIFICATION_TYPE", "WARN"));
        Notification.Action buyAgain = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(receipt[0], 2).actions[0];
        assertEquals("Buy again", buyAgain.title.toString());
        // The last saved intent is the one the action opens, and it is used to build the main
        // screen.
        Intent[] sent = shadowOf(buyAgain.actionIntent).getSavedIntents();
        // The daily coupon still runs, yet Buy again opens Buy parking, on the top-up tab.
        main = org.robolectric.Robolectric.buildActivity(BaseActivity.class, sent[sent.length - 1]).setup().get();
        settle(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ParkingSelectionContainerFragment
                && main.getSupportFragmentManager().findFragmentById(R.id.container).getView() != null);
        ViewPager tabs = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.pager);
        // Index 3 is the tab that must be showing.
        assertEquals(3, tabs.getCurrentItem());
    }

    @Test
    public void aBuyAgainPushBuysTheNextMonthsCoupon() {
        signInSam();
        buyParking(push("12", "Harbour City"));
        // The app moves the coupon's date and asks for confirmation; accepting it continues to the
        // purchase screen.
        press(alert("Coupon date modified"), DialogInterface.BUTTON_POSITIVE);
        Intent intent = awaitStarted(main, ParkingPurchaseActivity.class);
        assertEquals(303, intent.getIntExtra("COUPONTYPE_ID", 0));
        assertTrue(intent.getBooleanExtra("CHANGE_MONTH", false));
        // The start date must begin with the first day of next month in ISO form (yyyy-MM-dd);
        // only the prefix is checked, so any time part is ignored.
        assertTrue(intent.getStringExtra("STARTDATE").startsWith(LocalDate.now().plusMonths(1).withDayOfMonth(1).toString()));
    }

    @Test
    public void aBuyAgainPushForAnotherRegionOffersToSwitch() {
        signInSam();
        // The push names region 14 while region 12 is selected, which triggers the switch offer.
        buyParking(push("14", "Riverbend"));
        AlertDialog other = alert("Location validation failed");
        assertEquals("You need to switch to region Riverbend before buying. Switch to Riverbend?", message(other));
        press(other, DialogInterface.BUTTON_POSITIVE);
        // Accepting the offer stores 14 as the selected region; the wait ends when the preference
        // changes.
        settle(() -> PreferenceManager.getDefaultSharedPreferences(context).getInt("region_id", 0) == 14);
    }
}
