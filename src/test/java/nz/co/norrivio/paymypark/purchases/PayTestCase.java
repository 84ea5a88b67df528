package nz.co.norrivio.paymypark.purchases;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import nz.co.norrivio.paymypark.MainScreenTestCase;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.LocationForegroundService;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.database.DatabaseGetter;
import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.models.Vehicle;
import nz.co.norrivio.paymypark.parking.ParkingSelectionContainerFragment;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Paying for parking: Sam (region 12, $40, ABC123 and the courier vans of Harbour Couriers) or a
 * visitor, the region's data loaded as BaseActivity loads it, and ParkingPurchaseActivity opened
 * with the extras the parking screen sends once the server approved the purchase.
 */
public abstract class PayTestCase extends MainScreenTestCase {
    protected static final String SAM = "sam@example.com";
    protected ParkingPurchaseActivity purchase;
    protected BaseActivity main;

    /** The app keeps downloaded data and handles in statics; each test starts as a fresh process does. */
    @Before
    public void freshProcess() throws Exception {
        String p = "nz.co.norrivio.paymypark.";
        for (String f : new String[] {"utils.PMPCache#instance", "utils.ParkingHelper#couponCouponTypes",
                "utils.CurrentParkingHelper#currentParking", "utils.AreaHelper#areaSummaryList", "utils.BayHelper#bayList",
                "utils.OrgUtils#organisations", "utils.VehicleHelper#vehicleList", "utils.DayBoundaryHelper#dayBoundaries",
                "utils.TopUpHelper#topUpLimit", "utils.RegionSelectionHelper#instance",
                "communications.payments.dps.DPSPaymentProvider#dpsService"}) {
            Field field = Class.forName(p + f.split("#")[0]).getDeclaredField(f.split("#")[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        DatabaseGetter.closeDatabase();
        System.setProperty("paymypark.dpsUrl", server.baseUrl() + "/pxmi3");
        // The system binds LocationForegroundService for the screens that ask for it.
        shadowOf((android.app.Application) context).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(context, LocationForegroundService.class),
                Robolectric.buildService(LocationForegroundService.class).create().get().onBind(null));
    }

    /** Sam in Harbour City, with the region's and his data downloaded. */
    protected void signInSam() {
        selectRegion(12);
        logIn(SAM, "Parking#2024");
        loadData();
    }

    /** What BaseActivity's start does: the region's lists and the user's data from the server. */
    protected void loadData() {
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

    /** The parking screen's approval (getApprovedPurchase) of a purchase on a bay or area of region 12. */
    protected ApprovedPurchase approve(int location, int minutes, boolean startStop, String plate, Integer orgId) {
        AtomicReference<ApprovedPurchase> approved = new AtomicReference<>();
        CommunicationsInterface.getCPInterface(context).getApprovedPurchase(0, 12, minutes, String.valueOf(startStop),
                String.valueOf(location), token(), plate, "false", "false", orgId, "35", false, false, false, null,
                new Callback<ApprovedPurchase>() {
                    @Override public void success(ApprovedPurchase a, Response r) { approved.set(a); }
                    @Override public void failure(RetrofitError e) { throw e; }
                });
        waitUntil(() -> approved.get() != null);
        return approved.get();
    }

    /** The intent AdvancedTimedParkingFragment2.gotoPurchaseFlow sends for an approved purchase on bay A1. */
    protected Intent bayA1(int minutes) {
        ApprovedPurchase a = approve(1, minutes, false, null, null);
        return new Intent(context, ParkingPurchaseActivity.class).putExtra("STARTDATE", a.startDate)
                .putExtra("ENDDATE", a.endDate).putExtra("MINUTES", minutes).putExtra("AMOUNT", a.netCost)
                .putExtra("ORGANISATION_ID", 0).putExtra("BAY_NUMBER", "A1");
    }

    /** Opens the purchase and waits for the vehicle details screen. */
    protected ParkingPurchaseActivity open(Intent intent) {
        purchase = Robolectric.buildActivity(ParkingPurchaseActivity.class, intent).setup().get();
        settle(() -> screen() instanceof PurchaseSetupFragment && screen().getView() != null);
        return purchase;
    }

    /** On the vehicle details screen: picks the vehicle (or types the plate when logged out), then Next. */
    protected void vehicleNext(String plate) {
        Fragment setup = screen();
        if (token() == null) {
            ((TextView) setup.getView().findViewById(R.id.vehicle_registration_text)).setText(plate);
        } else {
            Spinner spinner = setup.getView().findViewById(R.id.vehicle_registration_spinner);
            settle(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 0);
            for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                Object item = spinner.getAdapter().getItem(i);
                if (item instanceof Vehicle && plate.equals(((Vehicle) item).licPlate)) spinner.setSelection(i);
            }
        }
        tap(setup.getView().findViewById(R.id.btn_next));
    }

    /** The screen the purchase shows. */
    protected Fragment screen() {
        return purchase.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected <T extends Fragment> T waitFor(Class<T> type) {
        settle(() -> type.isInstance(screen()) && screen().getView() != null);
        return type.cast(screen());
    }

    /** A user's tap; taps of a person are seconds apart, which the app's double-tap guard expects. */
    protected void tap(View v) {
        try {
            Field last = Class.forName("nz.co.norrivio.paymypark.utils.AppHelper").getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        assertNotNull(v);
        v.performClick();
        settle(() -> true);
    }

    protected String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    protected void settle(java.util.function.BooleanSupplier condition) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Waits for an alert with this title and returns it. */
    protected AlertDialog alert(String title) {
        AtomicReference<AlertDialog> found = new AtomicReference<>();
        settle(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()
                        && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) found.set((AlertDialog) d);
            }
            return found.get() != null;
        });
        return found.get();
    }

    protected String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    protected void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        settle(() -> true);
    }

    /** The main screen's Buy parking tabs, through the drawer when the app opened on current parking. */
    protected ParkingSelectionContainerFragment buyParking() {
        main = startMain();
        if (!(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ParkingSelectionContainerFragment)) {
            tapDrawer(main, BaseActivity.BUY_PARKING);
        }
        settle(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ParkingSelectionContainerFragment
                && main.getSupportFragmentManager().findFragmentById(R.id.container).getView() != null);
        return (ParkingSelectionContainerFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The first page of the Buy parking tabs of this type whose view is up and matches. */
    protected <T extends Fragment> T page(Class<T> type, java.util.function.Predicate<T> ready) {
        ParkingSelectionContainerFragment tabs = buyParking();
        AtomicReference<T> found = new AtomicReference<>();
        settle(() -> {
            for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null && ready.test(type.cast(f))) found.set(type.cast(f));
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** The first view of this type in the tree. */
    protected static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The next screen the main screen opened of this type, passing over others (the new-features page). */
    protected Intent opened(Class<?> screen) {
        AtomicReference<Intent> found = new AtomicReference<>();
        settle(() -> {
            for (Intent i; found.get() == null && (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) found.set(i);
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** A GET to the server stand-in, as JSON. */
    protected JsonElement serverGet(String pathAndQuery) {
        try (InputStream in = new URL(server.baseUrl() + pathAndQuery).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's balance on the server. */
    protected double serverBalance() {
        return serverGet("/getUserDetails?authenticationToken=" + token()).getAsJsonObject().get("balance").getAsDouble();
    }
}
