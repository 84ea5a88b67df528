/*
 * Shared setup and steps for the purchase tests, built on MainScreenTestCase's stub server and
 * settle helpers. freshProcess resets the app to the state of a new process before each test.
 * signInSam or loadData then fetch region 12's data, approve and openBayA1 get an approved
 * purchase from the server and open ParkingPurchaseActivity with it, and vehicleNext, toCard, tap
 * and waitFor move through its screens. serverGet and the helpers built on it read the stub
 * server's JSON directly, so tests can check the server's side of a payment, and purchase holds
 * the activity that the screen helpers look into.
 */
package nz.co.norrivio.paymypark.purchases;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.Fragment;

import com.google.gson.*;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.*;

import nz.co.norrivio.paymypark.MainScreenTestCase;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.*;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.database.DatabaseGetter;
import nz.co.norrivio.paymypark.models.*;
import nz.co.norrivio.paymypark.parking.ParkingSelectionContainerFragment;

import org.junit.Before;
import org.robolectric.Robolectric;

import retrofit.*;
import retrofit.client.Response;
import stubs.server.StubServer;

/**
 * Paying for parking as Sam (Harbour City, $40, ABC123 and his courier firm's vans) or a visitor,
 * the region's data loaded as the app's start loads it. ParkingPurchaseActivity opens with the
 * extras the parking screen sends once the server approved the purchase.
 */
public abstract class PayTestCase extends MainScreenTestCase {
    protected static final String SAM = "sam@example.com";
    /**
     * Port of the first test's stub server, kept in a static across tests; it is 0 until a test
     * has run.
     */
    private static int port;
    protected ParkingPurchaseActivity purchase;
    protected BaseActivity main;

    /** Each test starts as a fresh process would; the app keeps what it downloaded in statics. */
    @Before
    public void freshProcess() throws Exception {
        // One port in all tests, so the previous test's threads cannot leave the app on a dead one.
        if (port != 0 && server.port() != port) {
            // Restarts the stub server on the saved port and points the app's base URLs, clock
            // port and connectivity check at it again.
            server.stop();
            server = StubServer.start(port);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("url_override", server.baseUrl())
                    .putString("web_url_override", server.baseUrl()).commit();
            System.setProperty("paymypark.ntpPort", String.valueOf(server.ntpPort()));
            System.setProperty("paymypark.connectivityCheckUrl", server.baseUrl() + "/generate_204");
        }
        port = server.port();
        // Drops the cached communications service, the app's statics and the open database, so
        // nothing from the previous test carries over.
        CommunicationsInterface.clearCPService();
        resetAppStatics();
        DatabaseGetter.closeDatabase();
        System.setProperty("paymypark.dpsUrl", server.baseUrl() + "/pxmi3");
        // The system binds LocationForegroundService for the screens that ask for it.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context,
                LocationForegroundService.class), Robolectric.buildService(LocationForegroundService.class).create().get().onBind(null));
    }

    protected void signInSam() {
        selectRegion(12);
        logIn(SAM, "Parking#2024");
        loadData();
    }

    /** What the app's start downloads: the region list and data, and the user's. */
    protected void loadData() {
        // Set by the success callback; a failed download throws an AssertionError with the
        // server's message, while the min-version and maintenance callbacks are ignored.
        boolean[] done = new boolean[1];
        CommunicationsInterface.downloadAppData(context, true, true, true, new CommunicationsInterface.AppDataDownloadCallback() {
            @Override public void onAppDataDownloadSuccess() { done[0] = true; }
            @Override public void onAppDataDownloadFailed(String message, boolean reset) { throw new AssertionError(message); }
            @Override public void onAppBelowMinVersion(String message, String url) { }
            @Override public void onAppMaintenanceMode(String message) { }
        }, new Handler(Looper.getMainLooper()), false, false);
        waitUntil(() -> done[0]);
    }

    protected String token() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null);
    }

    /** getApprovedPurchase as the screens ask it, for a coupon type or for minutes on a bay or area. */
    protected ApprovedPurchase approve(int couponType, int location, int minutes, boolean startStop, boolean monthAsked) {
        AtomicReference<ApprovedPurchase> a = new AtomicReference<>();
        // Region 12 is fixed, and ABC123 is sent as the plate only for a coupon type other than 0,
        // so openBayA1's call with type 0 sends null; any failure is rethrown from the callback.
        CommunicationsInterface.getCPInterface(context).getApprovedPurchase(couponType, 12, minutes, String.valueOf(startStop),
                String.valueOf(location), token(), couponType == 0 ? null : "ABC123", "false", "false", null,
                "35", false, monthAsked, false, null, new Callback<ApprovedPurchase>() {
                    @Override public void success(ApprovedPurchase p, Response r) { a.set(p); }
                    @Override public void failure(RetrofitError e) { throw e; }
                });
        waitUntil(() -> a.get() != null);
        return a.get();
    }

    /** Opens buying an hour on bay A1 (the extras gotoPurchaseFlow sends); waits for the vehicle screen. */
    protected void openBayA1() {
        ApprovedPurchase a = approve(0, 1, 60, false, false);
        // The extras carry the approved start, end and net cost, with 60 minutes and bay A1;
        // amount() reads AMOUNT back from this intent.
        purchase = Robolectric.buildActivity(ParkingPurchaseActivity.class, new Intent(context, ParkingPurchaseActivity.class)
                .putExtra("STARTDATE", a.startDate).putExtra("ENDDATE", a.endDate).putExtra("MINUTES", 60)
                .putExtra("AMOUNT", a.netCost).putExtra("BAY_NUMBER", "A1")).setup().get();
        waitFor(PurchaseSetupFragment.class);
    }

    protected double amount() {
        // Returns 0 when the AMOUNT extra is missing.
        return purchase.getIntent().getDoubleExtra("AMOUNT", 0);
    }

    /** On the vehicle screen: picks the vehicle (a visitor types the plate), then Next. */
    protected void vehicleNext(String plate) {
        View setup = screen().getView();
        // No authentication token means a visitor, who types the plate; a signed-in user picks it
        // from the spinner.
        if (token() == null) {
            ((TextView) setup.findViewById(R.id.vehicle_registration_text)).setText(plate);
        } else {
            Spinner spinner = setup.findViewById(R.id.vehicle_registration_spinner);
            // Waits for the vehicle list to load; the loop then selects each Vehicle entry whose
            // plate matches and skips entries that are not Vehicle objects. If nothing matches,
            // the selection stays as it was.
            settle(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 0);
            for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                Object v = spinner.getAdapter().getItem(i);
                if (v instanceof Vehicle && plate.equals(((Vehicle) v).licPlate)) spinner.setSelection(i);
            }
        }
        tap(setup.findViewById(R.id.btn_next));
    }

    protected void toCard() {
        vehicleNext("ABC123");
        // Leaves the balance screen for the card screen through its pay-with-credit-card button.
        tap(waitFor(PayWithBalanceSetupFragment.class).getView().findViewById(R.id.btn_pay_with_credit_card));
    }

    protected Fragment screen() {
        return purchase.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected <T extends Fragment> T waitFor(Class<T> type) {
        // Polls until the container shows a fragment of the given type whose view has been
        // created, then returns it cast to that type.
        settle(() -> type.isInstance(screen()) && screen().getView() != null);
        return type.cast(screen());
    }

    /** A person's tap: taps are seconds apart, as the app's double-tap guard expects. */
    protected void tap(View v) {
        try {
            // Clearing the static lastClickTime makes the guard treat any earlier click as long
            // past, so quick successive taps are not dropped; a missing class or field fails the
            // test with an IllegalStateException.
            Field last = Class.forName("nz.co.norrivio.paymypark.utils.AppHelper").getDeclaredField("lastClickTime");
            last.setAccessible(true);
            // The receiver is null because the field is static.
            last.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        v.performClick();
        settle(() -> true);
    }

    protected String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    protected String receipt(ResultFragment result) {
        // Strips the label's prefix, leaving the receipt number that server and database lookups
        // use.
        return text(result, R.id.receipt_label).replace("Receipt number: ", "");
    }

    protected void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        settle(() -> true);
    }

    /** The main screen's Buy parking tabs, through the drawer when it opened on current parking. */
    protected ParkingSelectionContainerFragment buyParking(Intent intent) {
        main = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        Supplier<Fragment> shown = () -> main.getSupportFragmentManager().findFragmentById(R.id.container);
        settle(() -> shown.get() != null && shown.get().getView() != null);
        // BaseActivity may open on another screen, such as current parking; the drawer's buy
        // parking entry then switches to the tabs.
        if (!(shown.get() instanceof ParkingSelectionContainerFragment)) tapDrawer(main, BaseActivity.BUY_PARKING);
        settle(() -> shown.get() instanceof ParkingSelectionContainerFragment && shown.get().getView() != null);
        return (ParkingSelectionContainerFragment) shown.get();
    }

    protected <T extends Fragment> T page(Class<T> type, Predicate<T> ready) {
        ParkingSelectionContainerFragment tabs = buyParking(new Intent(context, BaseActivity.class));
        AtomicReference<T> found = new AtomicReference<>();
        settle(() -> {
            // Scans the tab fragments on every poll; when several match and are ready, the last
            // one wins.
            for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null && ready.test(type.cast(f))) found.set(type.cast(f));
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Lays a list out as a screen with this much room for it would. */
    protected static void layOut(View list, int height) {
        // The width is fixed at 320 pixels and the height is the given one, both exact; the list
        // is then placed at the origin.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, height);
    }

    protected static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that checks the view itself before its children, returning the first
        // match in that order, or null.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    protected JsonElement serverGet(String query) {
        try (java.io.InputStream in = new URL(server.baseUrl() + query).openStream()) {
            // Reads the whole response body as UTF-8 and parses it with Gson; an IOException
            // becomes an IllegalStateException.
            return JsonParser.parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected double serverBalance() {
        return serverGet("/getUserDetails?authenticationToken=" + token()).getAsJsonObject().get("balance").getAsDouble();
    }

    protected JsonObject serverCoupon(String receipt) {
        for (JsonElement c : serverGet("/getCoupons?regionId=12&authenticationToken=" + token()).getAsJsonArray()) {
            // Looks through the user's coupons in region 12, returning null when none carries the
            // receipt.
            if (receipt.equals(c.getAsJsonObject().get("receipt").getAsString())) return c.getAsJsonObject();
        }
        return null;
    }

    protected static String money(double v) {
        // Locale.ENGLISH keeps a dot as the decimal separator, and two decimals are always shown,
        // so 2.5 becomes "2.50".
        return String.format(java.util.Locale.ENGLISH, "%.2f", v);
    }
}
