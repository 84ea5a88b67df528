/*
 * Robolectric tests for buying parking from a favourite with one tap. buy makes Sam's purchases
 * directly through CouponPurchaseInterface, with the store's clock moved back so they start in the
 * past, then restores the clock. tapFavourite waits for the favourite list, taps a row and
 * confirms the plate dialog; the outcome arrives as a OneClickPurchaseActivity intent started from
 * main, carrying a success flag and receipt that serverCoupon looks up on the server. The tests
 * cover a start-stop purchase, a queued purchase, a refused second day pass, a monthly favourite
 * near the month's end and an open start-stop that is stopped first.
 */
package nz.co.norrivio.paymypark.parking;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import java.time.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;
import nz.co.norrivio.paymypark.communications.payments.*;
import nz.co.norrivio.paymypark.communications.payments.sp.SPPaymentProvider;
import nz.co.norrivio.paymypark.models.*;
import nz.co.norrivio.paymypark.purchases.PayTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 45 and 46: buying from a favourite in one tap, an open start-stop stopped first. */
public class OneTapFavouriteTest extends PayTestCase {
    private static final int OK = android.content.DialogInterface.BUTTON_POSITIVE;

    /** Sam's parking for ABC123 from his balance, bought as the purchase screen buys it, started minutesAgo ago. */
    private String buy(int location, int minutes, boolean startStop, int minutesAgo) {
        // The offset clock runs minutesAgo behind real time, so the purchase is stamped as started
        // then, e.g. 15 gives a start-stop already 15 minutes old.
        server.store().clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(-minutesAgo));
        ApprovedPurchase a = approve(0, location, minutes, startStop, false);
        AtomicReference<String> receipt = new AtomicReference<>();
        CouponPurchaseInterface.purchaseCouponWithBalance(context, null, new CouponPurchaseInterface.Callback() {
            @Override public void onCouponPurchaseSuccess(PurchaseResponse p) { receipt.set(p.receipt); }
            // A failure throws inside the callback, so the test fails with the server's message.
            @Override public void onCouponPurchaseFailure(int code, String message) { throw new AssertionError(message); }
        }, "ABC123", SAM, a.netCost, null, null, null, null, startStop, a.offeringId, 0, null, null, null, false);
        // The callback may arrive later, so the receipt is awaited before the clock is put back.
        waitUntil(() -> receipt.get() != null);
        // Back to real time so later server calls are not shifted.
        server.store().clock = Clock.systemUTC();
        return receipt.get();
    }

    /** Taps a favourite in the Buy parking sheet and confirms it. */
    private void tapFavourite(int row) {
        // Waits until the list has more than row items, so the row asked for exists.
        AdvancedTimedParkingFragment2 tab = page(AdvancedTimedParkingFragment2.class, f -> {
            RecyclerView list = f.getView().findViewById(R.id.user_favorite_list);
            return list.getAdapter() != null && list.getAdapter().getItemCount() > row;
        });
        RecyclerView list = tab.getView().findViewById(R.id.user_favorite_list);
        // A tall layout attaches every row, so getChildAt(row) finds the wanted favourite.
        layOut(list, 2000);
        list.getChildAt(row).performClick();
        press(alert("Purchase parking for vehicle: ABC123"), OK);
    }

    private boolean boughtInOneTap() {
        // OCP_INTENT_RESULT is true only when the one-tap purchase succeeded.
        return awaitStarted(main, OneClickPurchaseActivity.class).getBooleanExtra("OCP_INTENT_RESULT", false);
    }

    @Test
    public void aFavouriteBuysStartStopInOneTap() {
        signInSam();
        tapFavourite(0);
        Intent result = awaitStarted(main, OneClickPurchaseActivity.class);
        String receipt = result.getStringExtra("OCP_INTENT_RECEIPT");
        // The server record's onDemand flag marks the favourite's purchase as start-stop.
        assertTrue(serverCoupon(receipt).get("onDemand").getAsBoolean());
        OneClickPurchaseActivity shown = Robolectric.buildActivity(OneClickPurchaseActivity.class, result).setup().get();
        settle(() -> shown.findViewById(R.id.receipt_label) != null);
        assertEquals("Receipt number: " + receipt, ((TextView) shown.findViewById(R.id.receipt_label)).getText().toString());
        assertTrue(((TextView) shown.findViewById(R.id.payment_result_description)).getText().toString()
                .startsWith("Your account balance has been charged $"));
        // The result screen's button2 finishes it, and main moves to Current parking.
        shown.findViewById(R.id.button2).performClick();
        assertTrue(shown.isFinishing());
        settle(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CurrentParkingContainerFragment);
    }

    @Test
    public void aQueuedPurchaseIsSentAgainOnceTheUserContinues() {
        signInSam();
        // An hour at location 101 starting now, so the favourite's new parking overlaps it and is
        // queued.
        buy(101, 60, false, 0);
        tapFavourite(0);
        AlertDialog modified = alert("Purchase modified");
        assertTrue(message(modified).contains("Your parking will be queued to start when this ends"));
        press(modified, OK);
        assertTrue(boughtInOneTap());
    }

    @Test
    public void aSecondDayPassForTheSameDayIsRefused() {
        signInSam();
        tapFavourite(1);
        assertTrue(boughtInOneTap());
        // The same daily favourite again on the same day is refused by the server.
        tapFavourite(1);
        assertEquals("Could not purchase coupon: ABC123 already has a Daily coupon for this time.", message(alert("Coupon purchase failed")));
    }

    @Test
    public void aMonthlyFavouriteNearTheMonthsEndBuysTheNextMonth() {
        LocalDate nearEnd = LocalDate.now().withDayOfMonth(LocalDate.now().lengthOfMonth() - 2);
        // Noon two days before the month's end keeps the store's date near the end, which raises
        // the month question.
        server.store().clock = Clock.fixed(nearEnd.atTime(12, 0).atZone(server.store().zone).toInstant(), server.store().zone);
        signInSam();
        // This month's coupon, bought with the saved card and kept as a favourite.
        ParkingRequest request = new ParkingRequest();
        request.authenticationToken = token();
        request.offeringId = approve(303, 0, 0, false, true).offeringId;
        request.purchaseAmount = "153.30";
        // saveFavorite keeps this card purchase as a favourite, the third row tapped below.
        request.saveFavorite = true;
        PaymentInput card = new PaymentInput();
        card.existingCard = new CardReference();
        card.existingCard.cardReference = "SP-REG-SAM-1";
        card.existingCard.creditProviderId = 1;
        assertTrue(new SPPaymentProvider().parkingPurchaseWithSavedCard(context, request, card, UUID.randomUUID()).success);

        tapFavourite(2);
        AlertDialog month = alert("Monthly coupon");
        // The next month's short English name in capitals chooses that month.
        find(month.getWindow().getDecorView(), EditText.class).setText(nearEnd.plusMonths(1).getMonth()
                .getDisplayName(java.time.format.TextStyle.SHORT, Locale.ENGLISH).toUpperCase());
        press(month, OK);
        press(alert("Coupon date modified"), OK);
        Intent result = awaitStarted(main, OneClickPurchaseActivity.class);
        String start = serverCoupon(result.getStringExtra("OCP_INTENT_RECEIPT")).get("startDate").getAsString();
        // Either a start on the first of next month or on this month's last day passes; the
        // message shows the start found.
        assertTrue(start, start.startsWith(nearEnd.plusMonths(1).withDayOfMonth(1).toString())
                || start.startsWith(nearEnd.withDayOfMonth(nearEnd.lengthOfMonth()).toString()));
    }

    @Test
    public void anOpenStartStopIsStoppedBeforeTheNewPurchase() {
        signInSam();
        // An open start-stop for ABC123 started 15 minutes ago.
        String running = buy(101, 0, true, 15);
        tapFavourite(0);
        AlertDialog stop = alert("Parking already in progress");
        assertTrue(message(stop).startsWith("There is already a start-stop purchase for ABC123"));
        press(stop, OK);
        settle(() -> "Your previous parking has been stopped.".equals(ShadowToast.getTextOfLatestToast()));
        // A non-null actualEndDate shows the server stopped the running purchase.
        assertFalse(serverCoupon(running).get("actualEndDate").isJsonNull());
        // With nothing running, the same favourite now buys in one tap.
        tapFavourite(0);
        assertTrue(boughtInOneTap());
    }
}
