package nz.co.norrivio.paymypark;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.utils.PMPCache;
import nz.co.norrivio.paymypark.utils.RegionSelectionHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * Runs the app under Robolectric against the server stand-in, started in-process on a free port of 127.0.0.1
 * and set as the app's server and web site (the url_override / web_url_override settings).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /** One port for the test class: a request that a test's background work sends after it ends finds a server. */
    private static int port;
    protected StubServer server;
    protected Context context;

    @Before
    public void startServer() throws IOException {
        server = StubServer.start(port);
        port = server.port();
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("url_override", server.baseUrl())
                .putString("web_url_override", server.baseUrl())
                .commit();
        CommunicationsInterface.clearCPService();
        // Singletons a new process would not have: they hold the previous test's preferences.
        ReflectionHelpers.setStaticField(PMPCache.class, "instance", null);
        ReflectionHelpers.setStaticField(RegionSelectionHelper.class, "instance", null);
        // Robolectric installs no provider of the manifest: Firebase's starts as the system would start it.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "nz.co.norrivio.paymypark.firebaseinitprovider");
        // The fixed hosts the app asks (time check, captive-portal check) answered by the stand-in.
        System.setProperty("paymypark.ntpHost", "127.0.0.1");
        System.setProperty("paymypark.ntpPort", String.valueOf(server.ntpPort()));
        System.setProperty("paymypark.connectivityCheckUrl", server.baseUrl() + "/generate_204");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: the server's answers come back through it. */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }

    /** Runs the main looper with its clock moving on, so timers, transitions and delayed posts fire, until the condition holds. */
    protected void settle(BooleanSupplier condition) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** The latest showing alert with this title, once one shows. */
    protected AlertDialog alert(String title) {
        AlertDialog[] found = new AlertDialog[1];
        settle(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }
}
