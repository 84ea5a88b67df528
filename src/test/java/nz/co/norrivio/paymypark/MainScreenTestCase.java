package nz.co.norrivio.paymypark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.internal.LinkedTreeMap;

import java.util.List;

import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.PasswordEncryptOr;
import nz.co.norrivio.paymypark.communications.User;
import nz.co.norrivio.paymypark.models.Region;
import nz.co.norrivio.paymypark.utils.RegionUtils;
import nz.co.norrivio.paymypark.utils.SharedPrefsUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The main screen (BaseActivity) as a returning user sees it: a region chosen as the intro's
 * region slide stores it, optionally logged in as LoginFragment does, then the drawer.
 */
public abstract class MainScreenTestCase extends AppTestCase {

    /**
     * ButterKnife ignores a click until the main looper has run the re-enable it posted after the
     * previous one; a test that ends before that would leave every later click ignored.
     */
    @org.junit.Before
    public void enableButterKnifeClicks() throws ReflectiveOperationException {
        java.lang.reflect.Field enabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }

    /** Stores the region from the server's list the way the region slide does (RegionUtils). */
    protected void selectRegion(int regionId) {
        Region[] chosen = new Region[1];
        CommunicationsInterface.getCPInterface(context).getRegionList(new Callback<List<Region>>() {
            @Override
            public void success(List<Region> regions, Response response) {
                for (Region r : regions) {
                    if (r.regionId == regionId) {
                        chosen[0] = r;
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        waitUntil(() -> chosen[0] != null);
        RegionUtils.storeRegion(context, chosen[0]);
    }

    /** Logs in as LoginFragment.login does: the user details and the email are stored. */
    protected void logIn(String email, String password) {
        User user = new User();
        user.emailAddress = email;
        user.password = PasswordEncryptOr.getEncryptedPassword(password);
        CommsWrapper wrapper = new CommsWrapper();
        wrapper.user = user;
        boolean[] done = new boolean[1];
        CommunicationsInterface.getCPInterface(context).loginUser(wrapper, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                SharedPrefsUtils.saveUserDetailsToSharedPrefs(context, (LinkedTreeMap) o);
                android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("emailAddress", email).commit();
                done[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        waitUntil(() -> done[0]);
    }

    /** Starts the main screen and waits until its app data is in and the first page shows. */
    protected BaseActivity startMain() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return activity;
    }

    /** Taps the drawer row with this title. */
    protected void tapDrawer(BaseActivity activity, String title) {
        ListView list = activity.findViewById(R.id.nav_drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                View row = list.getAdapter().getView(i, null, list);
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** Waits for a showing AppCompat alert (as DialogFragments build them) with this title. */
    protected androidx.appcompat.app.AlertDialog awaitAppCompatAlert(String title) {
        androidx.appcompat.app.AlertDialog[] found = new androidx.appcompat.app.AlertDialog[1];
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof androidx.appcompat.app.AlertDialog && d.isShowing() && showsText(d.getWindow().getDecorView(), title)) {
                    found[0] = (androidx.appcompat.app.AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The first view of this type in the tree, or null. */
    protected static <T extends View> T viewOfType(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = viewOfType(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean showsText(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (showsText(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until the activity starts this activity class, and returns the intent. */
    protected Intent awaitStarted(Activity from, Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The app keeps downloaded data in statics; clearing them starts a test as a fresh process does. */
    protected static void resetAppStatics() throws ReflectiveOperationException {
        String p = "nz.co.norrivio.paymypark.";
        for (String f : new String[] {"utils.PMPCache#instance", "utils.CurrentParkingHelper#currentParking",
                "utils.OrgUtils#organisations", "utils.VehicleHelper#vehicleList", "utils.TopUpHelper#topUpLimit",
                "utils.TopUpHelper#topupAmounts", "utils.TopUpHelper#topupAmountsOrg", "utils.RegionSelectionHelper#instance",
                "communications.payments.dps.DPSPaymentProvider#dpsService"}) {
            java.lang.reflect.Field field = Class.forName(p + f.split("#")[0]).getDeclaredField(f.split("#")[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
