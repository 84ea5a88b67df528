/*
 * Base class for the Buy parking tests. Before each test it returns to the server port and seed
 * that the run first used, clears the app's static caches and binds the location service. It also
 * moves the clock's time zone so that local time reads 10:30. Helpers call the server's API
 * directly to choose a region, log in and buy parking, each blocking with waitUntil until its
 * callback fills an AtomicReference. Other helpers start BaseActivity, make sure Buy parking is
 * showing, and then reach its pager tabs, views and started activities through base.
 */
package nz.co.norrivio.paymypark.parking;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import nz.co.norrivio.paymypark.AppTestCase;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.LocationForegroundService;
import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;
import nz.co.norrivio.paymypark.communications.PasswordEncryptOr;
import nz.co.norrivio.paymypark.communications.User;
import nz.co.norrivio.paymypark.communications.payments.PurchaseResponse;
import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.models.Region;
import nz.co.norrivio.paymypark.utils.BayHelper;
import nz.co.norrivio.paymypark.utils.AppHelper;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.DateHelper;
import nz.co.norrivio.paymypark.utils.RegionUtils;
import nz.co.norrivio.paymypark.utils.SharedPrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import stubs.server.StubServer;

/**
 * Buy parking as a user reaches it: the region from the server's list stored as RegionUtils stores
 * it, a login as LoginFragment makes it, then the main screen (BaseActivity), which downloads the
 * region's data and shows the tabs, or Current parking when there is some (then its drawer's row).
 */
public abstract class BuyParkingTestCase extends AppTestCase {
    /**
     * Sam's login, used by logInSam and by subclasses.
     */
    protected static final String SAM = "sam@example.com";
    /**
     * Set by openBuyParking; container(), pager(), tab() and started() read it, so they need that
     * call first.
     */
    protected BaseActivity base;
    /**
     * The JVM's default zone before localTime changed it, put back after each test.
     */
    private TimeZone zone;
    /**
     * Static, so it outlives each test instance: it stays 0 until the first test and then holds
     * that test's server port.
     */
    private static int port;

    /** A fresh process (the app keeps its lists in statics), on the stand-in's first port, at 10:30 local time. */
    @Before
    public void freshProcess() throws ReflectiveOperationException, IOException {
        // When a later test finds the server on another port, the server is restarted on the first
        // port with the unedited seed.
        if (port != 0 && server.port() != port) {
            restartServer(port, Paths.get("stubs/server/seed.json"));
        }
        port = server.port();
        String p = "nz.co.norrivio.paymypark.utils.";
        for (String f : new String[] {"PMPCache#instance", "ParkingHelper#couponCouponTypes", "CurrentParkingHelper#currentParking",
                "AreaHelper#areaSummaryList", "BayHelper#bayList", "OrgUtils#organisations", "VehicleHelper#vehicleList",
                "DayBoundaryHelper#dayBoundaries", "TopUpHelper#topUpLimit", "RegionSelectionHelper#instance"}) {
            // Each entry names a class in the utils package and one of its static fields; for
            // example, "BayHelper#bayList" clears BayHelper.bayList, so lists left by an earlier
            // test are not reused.
            ReflectionHelpers.setStaticField(Class.forName(p + f.split("#")[0]), f.split("#")[1], null);
        }
        // Butterknife's debounce turns this flag off on a click and back on in a posted task;
        // forcing it on means a click from an earlier test cannot block this test's first tap.
        ReflectionHelpers.setStaticField(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        // Binding LocationForegroundService returns the binder from a service Robolectric has
        // created, so the app's bindService calls connect.
        shadowOf((android.app.Application) context).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(context, LocationForegroundService.class),
                Robolectric.buildService(LocationForegroundService.class).create().get().onBind(null));
        zone = TimeZone.getDefault();
        // Every test starts at 10:30 local time unless it calls localTime again.
        localTime(10, 30);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Moves the device's and the server's time zone to one where it is now hour:minute (tariffs and day boundaries are local). */
    protected void localTime(int hour, int minute) {
        // Minutes since midnight UTC, from the epoch milliseconds.
        int now = (int) ((System.currentTimeMillis() / 60000) % 1440);
        // The offset in minutes is kept within -720 to +719. For example, at 22:00 UTC (1320) with
        // 10:30 wanted (630): floorMod(630 - 1320 + 720, 1440) - 720 = -690, which is UTC-11:30,
        // and 22:00 - 11:30 = 10:30.
        ZoneOffset local = ZoneOffset.ofTotalSeconds((Math.floorMod(hour * 60 + minute - now + 720, 1440) - 720) * 60);
        TimeZone.setDefault(TimeZone.getTimeZone(local));
        // The server gets the same offset, so both sides agree on the day and the tariff.
        server.store().zone = local;
    }

    /** Restarts the server on the seed as changed by edit. */
    protected void reseed(Consumer<JsonObject> edit) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(seed);
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // The restart creates a new server with a new store, so the offset set by localTime is
        // saved here and copied across.
        java.time.ZoneId z = server.store().zone;
        // The same port is kept, so URLs already stored in preferences still reach the server.
        restartServer(server.port(), file);
        server.store().zone = z;
    }

    private void restartServer(int at, Path seed) throws IOException {
        server.stop();
        server = StubServer.start(at, seed);
        // Both the API and the web address overrides are pointed at the new server, and commit()
        // writes them before the next request.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("url_override", server.baseUrl()).putString("web_url_override", server.baseUrl()).commit();
        // Called after the overrides are committed, so whatever it clears is rebuilt against the
        // new base URL.
        CommunicationsInterface.clearCPService();
        // System properties point the time check and the connectivity check at the local server.
        System.setProperty("paymypark.ntpPort", String.valueOf(server.ntpPort()));
        System.setProperty("paymypark.connectivityCheckUrl", server.baseUrl() + "/generate_204");
    }

    protected static JsonObject region(JsonObject seed, int regionId) {
        for (JsonElement r : seed.getAsJsonArray("regions")) {
            // Matches on the nested info.regionId; when ids repeat, the first match is returned.
            if (r.getAsJsonObject().getAsJsonObject("info").get("regionId").getAsInt() == regionId) return r.getAsJsonObject();
        }
        // A region id that is not in the seed fails the test straight away.
        throw new AssertionError("no region " + regionId);
    }

    protected static void samsBalance(JsonObject seed, double balance) {
        // Sets the balance on the second entry (index 1) in the seed's users array.
        seed.getAsJsonArray("users").get(1).getAsJsonObject().addProperty("balance", balance);
    }

    protected void chooseRegion(int regionId) {
        AtomicReference<List<Region>> regions = new AtomicReference<>();
        CommunicationsInterface.getCPInterface(context).getRegionList(new Callback<List<Region>>() {
            @Override public void success(List<Region> r, Response response) { regions.set(r); }
            @Override public void failure(RetrofitError error) { throw error; }
        });
        // Blocks until the region list has arrived; a server error is thrown from the callback
        // instead.
        waitUntil(() -> regions.get() != null);
        for (Region region : regions.get()) {
            // Stores every region with a matching id; if none matches, the region already stored
            // stays as it was.
            if (region.regionId == regionId) RegionUtils.storeRegion(context, region);
        }
    }

    @SuppressWarnings("rawtypes")
    protected void logIn(String email, String password) {
        CommsWrapper wrapper = new CommsWrapper();
        wrapper.user = new User();
        wrapper.user.emailAddress = email;
        // The password goes through the same encryption as the app's own login before it is sent.
        wrapper.user.password = PasswordEncryptOr.getEncryptedPassword(password);
        AtomicReference<LinkedTreeMap> map = new AtomicReference<>();
        CommunicationsInterface.getCPInterface(context).loginUser(wrapper, new Callback<Object>() {
            @Override public void success(Object o, Response response) { map.set((LinkedTreeMap) o); }
            @Override public void failure(RetrofitError error) { throw error; }
        });
        waitUntil(() -> map.get() != null);
        // The login response map is saved the way the app saves it; the email is then stored
        // separately, under emailAddress.
        SharedPrefsUtils.saveUserDetailsToSharedPrefs(context, map.get());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("emailAddress", email).commit();
    }

    protected void logInSam() {
        logIn(SAM, "Parking#2024");
    }

    /** Buys fixed-period parking in region 12 from the user's balance, as the purchase screens do. */
    protected PurchaseResponse park(int locationId, String plate, int minutes) {
        AtomicReference<ApprovedPurchase> approved = new AtomicReference<>();
        // Uses the token saved by logIn; without a login it is null.
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null);
        // Approval comes first, for region 12 and the given minutes; its cost, dates and offering
        // id then feed the purchase.
        CommunicationsInterface.getCPInterface(context).getApprovedPurchase(0, 12, minutes, "false", String.valueOf(locationId),
                token, plate, "false", "false", null, null, false, false, false, null, new Callback<ApprovedPurchase>() {
                    @Override public void success(ApprovedPurchase a, Response response) { approved.set(a); }
                    @Override public void failure(RetrofitError error) { throw error; }
                });
        waitUntil(() -> approved.get() != null);
        ApprovedPurchase a = approved.get();
        AtomicReference<PurchaseResponse> bought = new AtomicReference<>();
        CouponPurchaseInterface.purchaseCouponWithBalance(context, null, new CouponPurchaseInterface.Callback() {
            @Override public void onCouponPurchaseSuccess(PurchaseResponse r) { bought.set(r); }
            @Override public void onCouponPurchaseFailure(int status, String message) { throw new AssertionError(message); }
        }, plate, null, a.netCost, DateHelper.stringToDate(a.startDate, Constants.COMMS_DATE_FORMAT),
                DateHelper.stringToDate(a.endDate, Constants.COMMS_DATE_FORMAT), null, null, false, a.offeringId, 0, null, null, null, false);
        // A purchase failure throws an AssertionError from the callback; otherwise the wait ends
        // with the response.
        waitUntil(() -> bought.get() != null);
        return bought.get();
    }

    /** The main screen, then its drawer's "Buy parking" when it opened on Current parking. */
    protected ParkingSelectionContainerFragment openBuyParking() {
        base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Waits for any screen, because the main screen opens on Current parking when parking is
        // running.
        settle(() -> base.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        if (container() == null) {
            ListView drawer = base.findViewById(R.id.nav_drawer_list);
            // Row 0 of the drawer is used to reach Buy parking.
            drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        }
        settle(() -> container() != null && container().getView() != null);
        return container();
    }

    protected ParkingSelectionContainerFragment container() {
        Fragment f = base.getSupportFragmentManager().findFragmentById(R.id.container);
        // Returns null while any other screen is in the container.
        return f instanceof ParkingSelectionContainerFragment ? (ParkingSelectionContainerFragment) f : null;
    }

    protected ViewPager pager() {
        return container().getView().findViewById(R.id.pager);
    }

    /** Swipes to a tab and returns its page once shown. */
    protected Fragment tab(int position) {
        pager().setCurrentItem(position);
        // The page to return is taken from the adapter at the same position, and its view is
        // waited on.
        Fragment f = ((FragmentPagerAdapter) pager().getAdapter()).getItem(position);
        settle(() -> f.getView() != null);
        return f;
    }

    /** Buy parking's bay tab, with a bay number typed once the region's bays have downloaded. */
    protected AdvancedTimedParkingFragment2 typeBay(String number) {
        AdvancedTimedParkingFragment2 bay = (AdvancedTimedParkingFragment2) tab(0);
        // Waits until the bay entry exists and the region's bays have downloaded; a maximum
        // bay-number length above 0 shows the download is done.
        settle(() -> view(bay, R.id.select_bay_entry) != null && BayHelper.getMaxBayNumberLength() > 0);
        ((TextView) view(bay, R.id.select_bay_entry)).setText(number);
        return bay;
    }

    /** Waits for the purchase button to offer a price. */
    protected String priced(Fragment f) {
        // The button counts as priced only when it is enabled and its text starts with "Buy".
        settle(() -> view(f, R.id.btn_purchase).isEnabled() && text(f, R.id.btn_purchase).startsWith("Buy"));
        return text(f, R.id.btn_purchase);
    }

    /** A tap not within a second of the last one (AppHelper.isMultipleClick). */
    protected void tap(View v) {
        // Setting the last click time to 0 makes the next click look more than a second after the
        // last one, so it is not dropped.
        ReflectionHelpers.setStaticField(AppHelper.class, "lastClickTime", 0L);
        v.performClick();
    }

    /** The activity of this type the main screen started last. */
    protected Intent started(Class<?> type) {
        // peek leaves the start request queued; only the next request is inspected, so if a
        // different activity was started first, the wait never ends.
        settle(() -> shadowOf(base).peekNextStartedActivity() != null
                && type.getName().equals(shadowOf(base).peekNextStartedActivity().getComponent().getClassName()));
        // Takes the request off the queue, so a second call waits for a new start.
        return shadowOf(base).getNextStartedActivity();
    }

    /** The screen shown in an activity's container, once its view is up. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T screen(FragmentActivity activity, int container, Class<T> type) {
        // Waits for both the right screen type and its view, because the fragment can be attached
        // before its view exists.
        settle(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(container))
                && activity.getSupportFragmentManager().findFragmentById(container).getView() != null);
        return (T) activity.getSupportFragmentManager().findFragmentById(container);
    }

    /** The first view of the given type under v. */
    protected static <T extends View> T find(View v, Class<T> type) {
        // Searches depth first, checking the view itself before its children in order; returns
        // null when no view matches.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    protected static View view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    protected static String text(Fragment f, int id) {
        View v = view(f, id);
        // Fails with a clear assertion when the id is not in the fragment's view, rather than with
        // a NullPointerException on the cast.
        assertNotNull(v);
        return ((TextView) v).getText().toString();
    }
}
