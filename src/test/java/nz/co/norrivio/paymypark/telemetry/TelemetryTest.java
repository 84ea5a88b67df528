/*
 * Checks what the app reports about its own use: a reminder event for a payment left open, the
 * purchase-session record posted once a purchase finishes, and a failed request recorded by
 * Crashlytics as a non-fatal. The user events are read from the test server's store, waiting with
 * settle until the expected type arrives. The non-fatal is read from Crashlytics' files on the
 * device. Each test signs in Sam first, using helpers from PayTestCase.
 */
package nz.co.norrivio.paymypark.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.Realm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.purchases.PayTestCase;
import nz.co.norrivio.paymypark.purchases.PayWithBalanceSetupFragment;
import nz.co.norrivio.paymypark.purchases.ResultFragment;
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSession;

import org.junit.Test;

import stubs.server.Store;

/** Jobs 81-83: user events, the purchase session, crash reporting. */
public class TelemetryTest extends PayTestCase {

    /**
     * Polls until the server has any event of this type, then returns the first one in the store's
     * order; all assertions are made on that one event.
     */
    private Store.UserEvent event(String type) {
        settle(() -> server.store().userEvents().stream().anyMatch(e -> type.equals(e.eventType)));
        return server.store().userEvents().stream().filter(e -> type.equals(e.eventType)).findFirst().get();
    }

    @Test
    public void job81_aPaymentLeftOpenIsReportedAsAUserEvent() {
        signInSam();
        openBayA1();
        // Moves the main looper's clock on by two minutes without a real wait, so work posted with
        // that delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Store.UserEvent e = event("Continue_payment");
        assertEquals("User: sam@example.com 's payment has not yet been completed", e.message);
        assertEquals(SAM, e.userEmail);
        assertEquals("142", e.deviceVersion);
    }

    @Test
    public void job82_aPurchaseSessionIsPostedWithItsEventsThenRemoved() {
        signInSam();
        openBayA1();
        vehicleNext("ABC123");
        tap(waitFor(PayWithBalanceSetupFragment.class).getView().findViewById(R.id.btn_payment));
        waitFor(ResultFragment.class);
        Store.UserEvent e = event("SessionTracker");
        assertEquals(SAM, e.userEmail);
        // The message of a SessionTracker event is itself a JSON session, which is parsed here to
        // check its fields.
        JsonObject session = JsonParser.parseString(e.message).getAsJsonObject();
        assertEquals(12, session.get("regionId").getAsInt());
        assertEquals(SAM, session.get("username").getAsString());
        assertTrue(session.has("finalisedTime"));
        JsonArray events = session.getAsJsonArray("eventList");
        assertEquals("di", events.get(0).getAsJsonObject().get("type").getAsString());
        // In the serialised JSON, a line break inside a string is written as a backslash followed
        // by n, which is why the regex needs a literal backslash before n, e.g. "...$3.50\nBay
        // A1".
        assertTrue(events.toString(), events.toString().matches(".*PurchaseSetup->Description:Fixed Period 1 hour \\$[0-9.]+\\\\nBay A1.*"));
        // Once the session has been posted, no AdrSession rows may be left in Realm.
        settle(() -> Realm.getDefaultInstance().where(AdrSession.class).findAll().isEmpty());
    }

    @Test
    public void job83_aFailedDownloadIsRecordedAsANonFatal() throws Exception {
        signInSam();
        // Port 1 on the loopback address has nothing listening, so the request fails to connect;
        // the override is written before the service is cleared so that the next request uses it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("url_override", "http://127.0.0.1:1").commit();
        CommunicationsInterface.clearCPService();
        AtomicReference<String> failed = new AtomicReference<>();
        CurrentParkingHelper.getCurrentParkingList(context, new CurrentParkingHelper.CurrentParkingCallback() {
            @Override public void onCurrentParkingRefreshed() { }
            @Override public void onCurrentParkingRefreshFailed(String message) { failed.set(message); }
        }, false);
        // Waits for the failure callback, so the error has already happened before the crash files
        // are read.
        settle(() -> failed.get() != null);
        // Crashlytics keeps the non-fatal in the open session's events until it may send them.
        Path sessions = context.getFilesDir().toPath().resolve(".com.google.firebase.crashlytics.files.v2:" + context.getPackageName())
                .resolve("open-sessions");
        // The text of the event files must name the Retrofit error class.
        settle(() -> nonFatals(sessions).contains("retrofit.RetrofitError"));
    }

    /**
     * Joins the text of every file named event... anywhere beneath the sessions folder, returning
     * an empty string while nothing is there yet, so that settle keeps polling.
     */
    private static String nonFatals(Path sessions) {
        StringBuilder all = new StringBuilder();
        try (Stream<Path> files = Files.walk(sessions)) {
            files.filter(p -> p.getFileName().toString().startsWith("event")).forEach(p -> {
                try {
                    // A file that cannot be read because it is still being written is skipped on
                    // this pass and read on a later one.
                    all.append(new String(Files.readAllBytes(p)));
                } catch (java.io.IOException e) {
                    // being written
                }
            });
        } catch (java.io.IOException | java.io.UncheckedIOException e) {
            // not there yet
        }
        return all.toString();
    }
}
