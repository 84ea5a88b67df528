package nz.co.norrivio.paymypark.currentparking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import nz.co.norrivio.paymypark.MainScreenTestCase;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.LocationForegroundService;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;
import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.communications.payments.PurchaseResponse;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sam (Harbour City, $40 balance, vehicles ABC123 and TRD456) logged in as LoginFragment does, with
 * parking bought from the balance the way the purchase screens buy it (getApprovedPurchase, then
 * CouponPurchaseInterface.purchaseCouponWithBalance), and the main screen to reach the jobs from.
 */
public abstract class SignedInTestCase extends MainScreenTestCase {
    protected BaseActivity main;
    protected LocationForegroundService locationService;
    /** What the last parking bought was approved for (held, for start-stop). */
    protected double lastNetCost;

    protected void signIn() {
        signIn("sam@example.com", "Parking#2024");
    }

    protected void signIn(String email, String password) {
        // The app keeps these in statics, which outlive a test's application.
        nz.co.norrivio.paymypark.database.DatabaseGetter.closeDatabase();
        nz.co.norrivio.paymypark.utils.VehicleHelper.clearVehicles();
        // The system binds LocationForegroundService for the screens that ask; here it is made and handed over.
        locationService = Robolectric.buildService(LocationForegroundService.class).create().get();
        shadowOf((android.app.Application) context).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(context, LocationForegroundService.class), locationService.onBind(null));
        selectRegion(12);
        logIn(email, password);
    }

    private final List<org.robolectric.android.controller.ActivityController<?>> started = new ArrayList<>();

    /** Pauses what the test started, so the screens' timers stop with the test. */
    @org.junit.After
    public void pauseScreens() {
        for (org.robolectric.android.controller.ActivityController<?> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
    }

    @Override
    protected BaseActivity startMain() {
        org.robolectric.android.controller.ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class).setup();
        started.add(c);
        main = c.get();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(nz.co.norrivio.paymypark.R.id.container) != null);
        return main;
    }

    /** Opens the main screen and the drawer row with this title. */
    protected BaseActivity open(String drawerRow) {
        main = startMain();
        tapDrawer(main, drawerRow);
        settle(() -> true);
        return main;
    }

    /**
     * Buys parking on a bay of region 12 for the plate from the balance, started minutesAgo minutes
     * ago (the server's clock is set back while it sells); returns the receipt.
     */
    protected String buy(int bay, int minutes, boolean startStop, String plate, int minutesAgo) {
        server.store().clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(-minutesAgo));
        try {
            String token = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null);
            AtomicReference<ApprovedPurchase> approved = new AtomicReference<>();
            CommunicationsInterface.getCPInterface(context).getApprovedPurchase(0, 12, minutes, String.valueOf(startStop),
                    String.valueOf(bay), token, plate, "false", "false", null, "35", false, false, false, null,
                    new Callback<ApprovedPurchase>() {
                        @Override public void success(ApprovedPurchase a, Response r) { approved.set(a); }
                        @Override public void failure(RetrofitError e) { throw e; }
                    });
            waitUntil(() -> approved.get() != null);
            AtomicReference<String> receipt = new AtomicReference<>();
            ApprovedPurchase a = approved.get();
            lastNetCost = a.netCost;
            CouponPurchaseInterface.purchaseCouponWithBalance(context, null, new CouponPurchaseInterface.Callback() {
                @Override public void onCouponPurchaseSuccess(PurchaseResponse p) { receipt.set(p.receipt); }
                @Override public void onCouponPurchaseFailure(int code, String message) { throw new AssertionError(message); }
            }, plate, "sam@example.com", a.netCost, null, null, String.valueOf(bay), null, startStop, a.offeringId, 0,
                    -41.2841, 174.7763, null, false);
            waitUntil(() -> receipt.get() != null);
            return receipt.get();
        } finally {
            server.store().clock = Clock.systemUTC();
        }
    }

    /** The view of the showing fragment of this class (looked for in child fragments too), once it is up. */
    protected View fragmentView(Class<? extends androidx.fragment.app.Fragment> type) {
        AtomicReference<View> found = new AtomicReference<>();
        settle(() -> {
            found.set(find(main.getSupportFragmentManager(), type));
            return found.get() != null;
        });
        return found.get();
    }

    private static View find(androidx.fragment.app.FragmentManager fm, Class<? extends androidx.fragment.app.Fragment> type) {
        for (androidx.fragment.app.Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return f.getView();
            if (f.isAdded()) {
                View v = find(f.getChildFragmentManager(), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The list row of the current parking for this plate (built by the list's adapter, listeners bound). */
    protected View row(String plate) {
        android.widget.ListView list = fragmentView(nz.co.norrivio.paymypark.parking.CurrentParkingListFragment.class)
                .findViewById(nz.co.norrivio.paymypark.R.id.coupon_list);
        settle(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(plate)) return row;
        }
        throw new AssertionError("no row for " + plate);
    }

    /** Builds the activity the app started last (as the system would), or null. */
    @SuppressWarnings("unchecked")
    protected <T extends android.app.Activity> T startedActivity(Class<T> type) {
        Intent next = shadowOf((android.app.Application) context).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) return null;
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
        started.add(c);
        return c.get();
    }

    /** The texts of the visible views under v, in order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The dialog shown last, once one with this text in it shows. */
    protected Dialog dialogWith(String text) {
        AtomicReference<Dialog> found = new AtomicReference<>();
        try {
            settle(() -> {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d.isShowing() && String.join("\n", texts(d.getWindow().getDecorView())).contains(text)) found.set(d);
                }
                return found.get() != null;
            });
        } catch (AssertionError e) {
            List<List<String>> shown = new ArrayList<>();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) shown.add(texts(d.getWindow().getDecorView()));
            }
            throw new AssertionError("no dialog with \"" + text + "\"; showing " + shown);
        }
        return found.get();
    }

    /** The message of an alert dialog. */
    protected static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the dialog's button with this label. */
    protected void tap(Dialog dialog, String label) {
        for (View b : buttons(dialog.getWindow().getDecorView())) {
            if (label.contentEquals(((TextView) b).getText())) {
                b.performClick();
                settle(() -> true);
                return;
            }
        }
        throw new AssertionError("no button " + label + " in " + texts(dialog.getWindow().getDecorView()));
    }

    private static List<View> buttons(View v) {
        List<View> out = new ArrayList<>();
        if (v instanceof android.widget.Button && v.getVisibility() == View.VISIBLE) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(buttons(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
