package nz.co.norrivio.paymypark.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;
import nz.co.norrivio.paymypark.communications.payments.PaymentInput;
import nz.co.norrivio.paymypark.communications.payments.PurchaseResponse;
import nz.co.norrivio.paymypark.communications.payments.sp.SPPaymentProvider;
import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.models.CardReference;
import nz.co.norrivio.paymypark.models.ParkingRequest;
import nz.co.norrivio.paymypark.purchases.PayTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** Jobs 45 and 46: buying from a favourite in one tap, stopping an open start-stop first. */
public class OneTapFavouriteTest extends PayTestCase {

    /** Sam's parking from his balance, bought the way the purchase screen buys it, started minutesAgo ago. */
    private String buy(int location, int minutes, boolean startStop, int minutesAgo) {
        server.store().clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(-minutesAgo));
        ApprovedPurchase a = approve(location, minutes, startStop, "ABC123", null);
        AtomicReference<String> receipt = new AtomicReference<>();
        CouponPurchaseInterface.purchaseCouponWithBalance(context, null, new CouponPurchaseInterface.Callback() {
            @Override public void onCouponPurchaseSuccess(PurchaseResponse p) { receipt.set(p.receipt); }
            @Override public void onCouponPurchaseFailure(int code, String message) { throw new AssertionError(message); }
        }, "ABC123", SAM, a.netCost, null, null, null, null, startStop, a.offeringId, 0, null, null, null, false);
        waitUntil(() -> receipt.get() != null);
        server.store().clock = Clock.systemUTC();
        return receipt.get();
    }

    /** Taps the favourite in the Buy parking sheet and confirms it. */
    private void tapFavourite(int row) {
        AdvancedTimedParkingFragment2 tab = page(AdvancedTimedParkingFragment2.class, f -> {
            RecyclerView list = f.getView().findViewById(R.id.user_favorite_list);
            return list.getAdapter() != null && list.getAdapter().getItemCount() > row;
        });
        RecyclerView list = tab.getView().findViewById(R.id.user_favorite_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        list.getChildAt(row).performClick();
        press(alert("Purchase parking for vehicle: ABC123"), DialogInterface.BUTTON_POSITIVE);
    }

    /** The result screen the one-tap purchase opened. */
    private Intent oneTapResult() {
        return opened(OneClickPurchaseActivity.class);
    }

    private JsonObject serverCoupon(String receipt) {
        for (JsonElement c : serverGet("/getCoupons?regionId=12&authenticationToken=" + token()).getAsJsonArray()) {
            if (receipt.equals(c.getAsJsonObject().get("receipt").getAsString())) return c.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void aFavouriteBuysStartStopInOneTap() {
        signInSam();
        tapFavourite(0);
        Intent result = oneTapResult();
        assertTrue(result.getBooleanExtra("OCP_INTENT_RESULT", false));
        String receipt = result.getStringExtra("OCP_INTENT_RECEIPT");
        assertTrue(serverCoupon(receipt).get("onDemand").getAsBoolean());

        OneClickPurchaseActivity shown = Robolectric.buildActivity(OneClickPurchaseActivity.class, result).setup().get();
        settle(() -> shown.findViewById(R.id.receipt_label) != null);
        assertEquals("Receipt number: " + receipt, ((TextView) shown.findViewById(R.id.receipt_label)).getText().toString());
        assertTrue(((TextView) shown.findViewById(R.id.payment_result_description)).getText().toString()
                .startsWith("Your account balance has been charged $"));
    }

    @Test
    public void aQueuedPurchaseIsSentAgainOnceTheUserContinues() {
        signInSam();
        buy(101, 60, false, 0);
        tapFavourite(0);
        AlertDialog modified = alert("Purchase modified");
        assertTrue(message(modified).contains("Your parking will be queued to start when this ends"));
        press(modified, DialogInterface.BUTTON_POSITIVE);
        assertTrue(oneTapResult().getBooleanExtra("OCP_INTENT_RESULT", false));
    }

    @Test
    public void aSecondDayPassForTheSameDayIsRefused() {
        signInSam();
        tapFavourite(1);
        assertTrue(oneTapResult().getBooleanExtra("OCP_INTENT_RESULT", false));
        tapFavourite(1);
        assertEquals("Could not purchase coupon: ABC123 already has a Daily coupon for this time.",
                message(alert("Coupon purchase failed")));
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(OneClickPurchaseActivity.class.getName().equals(i.getComponent().getClassName()));
        }
    }

    @Test
    public void aMonthlyFavouriteNearTheMonthsEndBuysTheNextMonth() {
        LocalDate today = LocalDate.now();
        LocalDate nearEnd = today.withDayOfMonth(today.lengthOfMonth() - 2);
        server.store().clock = Clock.fixed(nearEnd.atTime(12, 0).atZone(server.store().zone).toInstant(), server.store().zone);
        signInSam();
        // This month's coupon, bought by card and kept as a favourite.
        AtomicReference<ApprovedPurchase> a = new AtomicReference<>();
        CommunicationsInterface.getCPInterface(context).getApprovedPurchase(303, 12, 0, null, null, token(), "ABC123", null, null,
                null, "35", false, true, false, null, new Callback<ApprovedPurchase>() {
                    @Override public void success(ApprovedPurchase p, Response r) { a.set(p); }
                    @Override public void failure(RetrofitError e) { throw e; }
                });
        waitUntil(() -> a.get() != null);
        ParkingRequest request = new ParkingRequest();
        request.authenticationToken = token();
        request.offeringId = a.get().offeringId;
        request.regionId = 12;
        request.purchaseAmount = "153.30";
        request.saveFavorite = true;
        PaymentInput card = new PaymentInput();
        card.existingCard = new CardReference();
        card.existingCard.cardReference = "SP-REG-SAM-1";
        card.existingCard.creditProviderId = 1;
        assertTrue(new SPPaymentProvider().parkingPurchaseWithSavedCard(context, request, card, UUID.randomUUID()).success);

        tapFavourite(2);
        AlertDialog month = alert("Monthly coupon");
        String next = new SimpleDateFormat("MMM", Locale.ENGLISH).format(
                new Calendar.Builder().setDate(today.getYear(), today.getMonthValue(), 1).build().getTime()).toUpperCase();
        find(month.getWindow().getDecorView(), EditText.class).setText(next);
        press(month, DialogInterface.BUTTON_POSITIVE);
        press(alert("Coupon date modified"), DialogInterface.BUTTON_POSITIVE);

        Intent result = oneTapResult();
        assertTrue(result.getBooleanExtra("OCP_INTENT_RESULT", false));
        String start = serverCoupon(result.getStringExtra("OCP_INTENT_RECEIPT")).get("startDate").getAsString();
        assertTrue(start, start.startsWith(nearEnd.plusMonths(1).withDayOfMonth(1).toString())
                || start.startsWith(nearEnd.withDayOfMonth(nearEnd.lengthOfMonth()).toString()));
    }

    @Test
    public void anOpenStartStopIsStoppedBeforeTheNewPurchase() {
        signInSam();
        String running = buy(101, 0, true, 15);
        tapFavourite(0);
        AlertDialog stop = alert("Parking already in progress");
        assertTrue(message(stop).startsWith("There is already a start-stop purchase for ABC123"));
        press(stop, DialogInterface.BUTTON_POSITIVE);
        settle(() -> "Your previous parking has been stopped.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(serverCoupon(running).get("actualEndDate").isJsonNull());

        tapFavourite(0);
        assertTrue(oneTapResult().getBooleanExtra("OCP_INTENT_RESULT", false));
    }
}
