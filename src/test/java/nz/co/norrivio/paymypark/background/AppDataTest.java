/*
 * Checks the app-data download and the helpers that refresh balance, vehicles, organisations, bays
 * and current parking, each against the test server with a signed-in user. Results arrive through
 * callbacks. Each test records them in an AtomicReference or a one-slot array and calls settle()
 * until they are set before asserting. Two tests buy parking and then call resetAppStatics before
 * downloading or refreshing, so the lists checked are the ones built after that reset.
 */
package nz.co.norrivio.paymypark.background;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.currentparking.SignedInTestCase;
import nz.co.norrivio.paymypark.models.Vehicle;
import nz.co.norrivio.paymypark.utils.AreaHelper;
import nz.co.norrivio.paymypark.utils.BalanceHelper;
import nz.co.norrivio.paymypark.utils.BayHelper;
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper;
import nz.co.norrivio.paymypark.utils.DayBoundaryHelper;
import nz.co.norrivio.paymypark.utils.OrgUtils;
import nz.co.norrivio.paymypark.utils.PMPCache;
import nz.co.norrivio.paymypark.utils.ParkingHelper;
import nz.co.norrivio.paymypark.utils.TopUpHelper;
import nz.co.norrivio.paymypark.utils.VehicleHelper;

import org.junit.Before;
import org.junit.Test;

/** Jobs 85-86: downloading the app data, and the helpers that refresh parts of it. */
public class AppDataTest extends SignedInTestCase {

    @Before
    public void signInSam() {
        signIn();
    }

    /** Downloads as Settings' "Reload app data" does; returns null on success, else the failure's message. */
    private String download() {
        // Null means no callback yet, which settle waits out; an empty string marks success, and a
        // label marks each failure kind.
        AtomicReference<String> outcome = new AtomicReference<>();
        CommunicationsInterface.downloadAppData(context, true, true, true, new CommunicationsInterface.AppDataDownloadCallback() {
            @Override public void onAppDataDownloadSuccess() { outcome.set(""); }
            @Override public void onAppDataDownloadFailed(String message, boolean reset) { outcome.set("failed: " + message); }
            @Override public void onAppBelowMinVersion(String message, String url) { outcome.set("below min version"); }
            @Override public void onAppMaintenanceMode(String message) { outcome.set("maintenance"); }
        }, new Handler(), false, false);
        settle(() -> outcome.get() != null);
        // Turns the empty-string marker back into null, so callers can assertNull on success and
        // get a message otherwise.
        return outcome.get().isEmpty() ? null : outcome.get();
    }

    private String prefs(String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    @Test
    public void job85_theAppDataIsDownloadedAndSuccessReported() throws Exception {
        String receipt = buy(1, 60, false, "ABC123", 0);
        resetAppStatics();
        assertNull(download());
        // The default of 0 makes a missing current_provider_id fail rather than pass.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("current_provider_id", 0));
        assertEquals(1 + 7, ParkingHelper.getCouponTypeList(context).size()); // an empty first slot, then the coupons
        assertNotNull(DayBoundaryHelper.getTodayDayBoundary());
        assertEquals(12, BayHelper.getBayObjList().size());
        assertEquals(1 + 4, AreaHelper.getAreaList().size());
        // assertArrayEquals also checks order, so the top-ups must come back as these four boxed
        // Doubles in this order.
        assertArrayEquals(new Double[] {10.0, 20.0, 50.0, 100.0}, TopUpHelper.getTopUps());
        // The coupon bought before the reset must be findable by its receipt after the download.
        assertNotNull(CurrentParkingHelper.getCoupon(receipt));
        assertEquals(2, VehicleHelper.getVehicleList(context, false, false).size());
        assertEquals(server.baseUrl() + "/terms", prefs("terms_and_conditions_link"));
        assertEquals("10", prefs("notification_less_1_day"));
    }

    @Test
    public void job85_anUnreachableServerIsReportedAsAFailure() {
        // Port 1 on loopback is expected to refuse the connection, and clearCPService is called
        // after the override so the next request uses the new address.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("url_override", "http://127.0.0.1:1").commit();
        CommunicationsInterface.clearCPService();
        String failure = download();
        // The failure text must name the unreachable address and is also the assertion message, so
        // a mismatch shows what came back.
        assertTrue(failure, failure.startsWith("failed: ") && failure.contains("127.0.0.1:1"));
    }

    @Test
    public void job86_theRefreshHelpersBringTheServersData() throws Exception {
        String receipt = buy(1, 60, false, "ABC123", 0);
        resetAppStatics();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("balance", "40.0").commit();
        // One-slot arrays let the anonymous callbacks set a flag, and each failure callback throws
        // an AssertionError naming the call.
        boolean[] balance = new boolean[1];
        BalanceHelper.refreshBalance(context, new BalanceHelper.Callback() {
            @Override public void onGetBalanceSuccess() { balance[0] = true; }
            @Override public void onGetBalanceFailure() { throw new AssertionError("balance"); }
        });
        AtomicReference<List<Vehicle>> vehicles = new AtomicReference<>();
        VehicleHelper.refreshVehicleList(context, new VehicleHelper.DownloadCallback() {
            @Override public void onDownloadSuccess(List<Vehicle> list) { vehicles.set(list); }
            @Override public void onDownloadFail(String reason) { throw new AssertionError(reason); }
        }, false, false);
        // These two refreshes take no callback, so their completion is judged by their stored
        // results: the organisation list and the GetBayList cache entry.
        OrgUtils.refreshOrganisationList(context);
        BayHelper.refreshBayList(context);
        boolean[] parking = new boolean[1];
        CurrentParkingHelper.refreshCurrentParkingList(context, new CurrentParkingHelper.CurrentParkingCallback() {
            @Override public void onCurrentParkingRefreshed() { parking[0] = true; }
            @Override public void onCurrentParkingRefreshFailed(String message) { throw new AssertionError(message); }
        }, false);
        // All five refreshes run at once, and settle waits until every one has produced its
        // result.
        settle(() -> balance[0] && vehicles.get() != null && OrgUtils.getOrganisationList(context) != null
                && PMPCache.get(context).getAsString("GetBayList") != null && parking[0]);

        // Both sides go through String.valueOf of a double, so the same text form is compared;
        // e.g. 40 - 2.5 gives "37.5" on each side.
        assertEquals(String.valueOf(40 - lastNetCost), String.valueOf(Double.parseDouble(prefs("balance"))));
        // Plates are sorted first so the server's list order does not matter.
        assertEquals("[ABC123, TRD456]", vehicles.get().stream().map(v -> v.licPlate).sorted().collect(Collectors.toList()).toString());
        assertEquals("[Harbour Couriers Ltd]", OrgUtils.getOrganisationList(context).stream().map(o -> o.organisationName).collect(Collectors.toList()).toString());
        assertEquals(12, BayHelper.getBayObjList().size());
        assertNotNull(CurrentParkingHelper.getCoupon(receipt));
    }

    @Test
    public void job86_aBalanceRefreshWithAnExpiredSessionDropsTheToken() {
        // The stored token is expired before the call, so the balance request fails, and the test
        // then expects both the token and the balance key removed.
        server.store().expireToken(PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null));
        boolean[] failed = new boolean[1];
        BalanceHelper.refreshBalance(context, new BalanceHelper.Callback() {
            @Override public void onGetBalanceSuccess() { throw new AssertionError("balance"); }
            @Override public void onGetBalanceFailure() { failed[0] = true; }
        });
        settle(() -> failed[0]);
        assertNull(prefs("authentication_token"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("balance"));
    }
}
