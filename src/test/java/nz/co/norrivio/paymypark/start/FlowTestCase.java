package nz.co.norrivio.paymypark.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import nz.co.norrivio.paymypark.AppTestCase;
import nz.co.norrivio.paymypark.HomeActivity;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.DynamicLaunchActivity;
import nz.co.norrivio.paymypark.app.IntroductionActivity;
import nz.co.norrivio.paymypark.app.LocationForegroundService;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.registration.LoginActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** The app as a user drives it from its launcher: the screens it opens, their views and dialogs. */
public abstract class FlowTestCase extends AppTestCase {

    /** A new process: no downloaded data in the app's statics; the system binds LocationForegroundService. */
    @Before
    public void freshProcess() throws ReflectiveOperationException {
        for (String f : new String[] {"PMPCache#instance", "CurrentParkingHelper#currentParking", "OrgUtils#organisations",
                "VehicleHelper#vehicleList", "RegionSelectionHelper#instance"}) {
            Field field = Class.forName("nz.co.norrivio.paymypark.utils." + f.split("#")[0]).getDeclaredField(f.split("#")[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context, LocationForegroundService.class),
                Robolectric.buildService(LocationForegroundService.class).create().get().onBind(null));
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Restarts the server stand-in on its seed as edit changes it. */
    protected void reseed(Consumer<JsonObject> edit) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8")).getAsJsonObject();
        edit.accept(seed);
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes("UTF-8"));
        server.stop();
        server = StubServer.start(server.port(), file);
        prefs().edit().putString("url_override", server.baseUrl()).putString("web_url_override", server.baseUrl()).commit();
        CommunicationsInterface.clearCPService();
    }

    protected static JsonObject settings(JsonObject seed) {
        return seed.getAsJsonObject("settings");
    }

    protected DynamicLaunchActivity launch(Intent intent) {
        return Robolectric.buildActivity(DynamicLaunchActivity.class, intent).setup().get();
    }

    /** A link opened outside the app, as a browser sends it: the one activity the package manager gives it to. */
    protected String linkTaker(Intent link) {
        List<ResolveInfo> takers = context.getPackageManager().queryIntentActivities(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(1, takers.size());
        return takers.get(0).activityInfo.name;
    }

    /** Waits until the app starts an activity of this type, and runs it with that intent. */
    protected <T extends Activity> T open(Class<T> type) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    protected void tap(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible view showing this text, or null. */
    protected static View shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !v.isShown());
        return found.isEmpty() ? null : found.get(0);
    }

    protected void clickText(Activity activity, String text) {
        shown(activity, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row showing this text (R.id.nav_title in the drawer, android.R.id.text1 elsewhere). */
    protected void tapRow(ListView list, String text) {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row.findViewById(list.getId() == R.id.nav_drawer_list ? R.id.nav_title : android.R.id.text1);
            if (text.equals(label.getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** First run: the launcher, the intro, the region chosen on its last slide, then the home screen. */
    protected HomeActivity firstRun(String region) {
        launch(new Intent(Intent.ACTION_MAIN));
        IntroductionActivity intro = open(IntroductionActivity.class);
        tapRow(intro.findViewById(R.id.listView), region);
        return open(HomeActivity.class);
    }

    /** The home screen's Log in, on a first run. */
    protected LoginActivity openLogin() {
        clickText(firstRun("Harbour City"), "Log in");
        return open(LoginActivity.class);
    }

    /** Types the e-mail and password and taps Log in; the first time, declines to keep them with Smart Lock. */
    protected void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email_text)).setText(email);
        ((EditText) login.findViewById(R.id.password_text)).setText(password);
        boolean asked = prefs().getBoolean("smart_lock_asked", false);
        login.findViewById(R.id.login_button).performClick();
        if (!asked) tap(alert("Allow to save password to your Google account"), DialogInterface.BUTTON_NEGATIVE);
    }

    /** Logs in from the home screen of a first run; the main screen it leads to. */
    protected BaseActivity signIn(String email, String password) {
        logIn(openLogin(), email, password);
        return open(BaseActivity.class);
    }
}
