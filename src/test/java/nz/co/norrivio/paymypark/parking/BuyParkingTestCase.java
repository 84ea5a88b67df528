package nz.co.norrivio.paymypark.parking;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import nz.co.norrivio.paymypark.AppTestCase;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.PasswordEncryptOr;
import nz.co.norrivio.paymypark.communications.User;
import nz.co.norrivio.paymypark.models.Region;
import nz.co.norrivio.paymypark.utils.RegionUtils;
import nz.co.norrivio.paymypark.utils.SharedPrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import stubs.server.StubServer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Reaches "Buy parking" the way the app does after a region is chosen: the region from the server's
 * list is stored as RegionUtils stores it, the user (if any) logs in through loginUser as LoginFragment
 * does, and BaseActivity downloads the region's data and opens the Buy parking tabs.
 */
public abstract class BuyParkingTestCase extends AppTestCase {
    protected BaseActivity base;
    private TimeZone zone;

    /**
     * The app reads the device clock, so the tests move the device's (and the server's) time zone to
     * one where it is now 10:30 local time: inside the seed's 8am-6pm day boundaries, on any day.
     */
    @Before
    public void tenThirtyLocalTime() {
        zone = TimeZone.getDefault();
        int nowMinutes = (int) ((System.currentTimeMillis() / 60000) % 1440);
        int offset = Math.floorMod(10 * 60 + 30 - nowMinutes + 720, 1440) - 720;
        ZoneOffset local = ZoneOffset.ofTotalSeconds(offset * 60);
        TimeZone.setDefault(TimeZone.getTimeZone(local));
        server.store().zone = local;
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Runs the main looper, moving its clock on, so scene transitions and timers finish. */
    protected void settle(java.util.function.BooleanSupplier condition) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Restarts the server on a copy of the seed changed by edit (settings no other test needs). */
    protected void reseed(java.util.function.Consumer<JsonObject> edit) throws java.io.IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(seed);
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        java.time.ZoneId z = server.store().zone;
        server.stop();
        server = StubServer.start(0, file);
        server.store().zone = z;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("url_override", server.baseUrl()).putString("web_url_override", server.baseUrl()).commit();
        CommunicationsInterface.clearCPService();
    }

    protected static JsonObject region(JsonObject seed, int regionId) {
        for (com.google.gson.JsonElement r : seed.getAsJsonArray("regions")) {
            if (r.getAsJsonObject().getAsJsonObject("info").get("regionId").getAsInt() == regionId) return r.getAsJsonObject();
        }
        return null;
    }

    protected void chooseRegion(int regionId) {
        AtomicReference<List<Region>> regions = new AtomicReference<>();
        CommunicationsInterface.getCPInterface(context).getRegionList(new Callback<List<Region>>() {
            @Override public void success(List<Region> r, Response response) { regions.set(r); }
            @Override public void failure(RetrofitError error) { throw error; }
        });
        waitUntil(() -> regions.get() != null);
        for (Region region : regions.get()) {
            if (region.regionId == regionId) RegionUtils.storeRegion(context, region);
        }
    }

    @SuppressWarnings("rawtypes")
    protected void logIn(String email, String password) {
        CommsWrapper wrapper = new CommsWrapper();
        wrapper.user = new User();
        wrapper.user.emailAddress = email;
        wrapper.user.password = PasswordEncryptOr.getEncryptedPassword(password);
        AtomicReference<LinkedTreeMap> map = new AtomicReference<>();
        CommunicationsInterface.getCPInterface(context).loginUser(wrapper, new Callback<Object>() {
            @Override public void success(Object o, Response response) { map.set((LinkedTreeMap) o); }
            @Override public void failure(RetrofitError error) { throw error; }
        });
        waitUntil(() -> map.get() != null);
        SharedPrefsUtils.saveUserDetailsToSharedPrefs(context, map.get());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("emailAddress", email).commit();
    }

    /** Starts the main screen and waits for the Buy parking tabs. */
    protected ParkingSelectionContainerFragment openBuyParking() {
        base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        settle(() -> container() != null && container().getView() != null);
        return container();
    }

    protected ParkingSelectionContainerFragment container() {
        for (Fragment f : base.getSupportFragmentManager().getFragments()) {
            if (f instanceof ParkingSelectionContainerFragment) return (ParkingSelectionContainerFragment) f;
        }
        return null;
    }

    /** The page fragment of the given tab, once its view is up. */
    protected Fragment tab(int position) {
        ViewPager pager = container().getView().findViewById(nz.co.norrivio.paymypark.R.id.pager);
        pager.setCurrentItem(position);
        settle(() -> container().getChildFragmentManager().getFragments().size() > position);
        Fragment f = ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        assertNotNull(f.getView());
        return f;
    }

    protected View view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }
}
