/*
 * Tests two location features: the find-my-car map on a parking's details screen, and the location
 * foreground service's distance notification. Each test signs in, grants fine location, buys
 * parking and opens its details through the current parking list. Fake GPS fixes are fed to the
 * LocationManager shadow. Map state is read from GoogleMap markers, and the service's notification
 * from the NotificationManager shadow. The stop tests deliver the notification's Stop Parking
 * intent straight to the service's onStartCommand, then poll the server or count toasts.
 */
package nz.co.norrivio.paymypark.currentparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.LocationForegroundService;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.parking.CurrentParkingDetailActivity;
import nz.co.norrivio.paymypark.parking.CurrentParkingListFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 54-55: the car on the map, and the distance to it in the location service's notification. */
public class CarLocationTest extends SignedInTestCase {

    @Before
    public void signInSam() {
        signIn();
        // Fine location is granted before each test, so only the app's own consent dialogs are
        // left to answer.
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Opens Current parking, clicks the row for the plate, and returns the details activity that
     * click started.
     */
    private CurrentParkingDetailActivity details(String plate) {
        open("Current parking");
        ListView list = fragmentView(CurrentParkingListFragment.class).findViewById(R.id.coupon_list);
        list.performItemClick(row(plate), 0, 0);
        return startedActivity(CurrentParkingDetailActivity.class);
    }

    private static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void job54_showsTheCarAndTheUserOnTheMapOnceConsented() {
        buy(1, 60, false, "ABC123", 0);
        CurrentParkingDetailActivity detail = details("ABC123");
        detail.findViewById(R.id.wheres_my_car_layout).performClick();
        tap(dialogWith("Show your location?"), "Allow");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_consent_granted_current_location_find_car", false));

        MapView mapView = detail.findViewById(R.id.find_car_map);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        // The map arrives through a callback, so settle waits until it is set and the car's single
        // marker is on it.
        mapView.getMapAsync(map::set);
        settle(() -> map.get() != null && map.get().getMarkers().size() == 1);
        Marker car = map.get().getMarkers().get(0);
        assertEquals("Your car", car.getTitle());
        assertEquals(-41.2841, car.getPosition().latitude, 1e-9);

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A user fix near the car should add a second marker titled You beside Your car.
        shadowOf(lm).simulateLocation(at(-41.2850, 174.7770));
        settle(() -> map.get().getMarkers().size() == 2);
        List<String> titles = new ArrayList<>();
        for (Marker m : map.get().getMarkers()) titles.add(m.getTitle());
        Collections.sort(titles);
        assertEquals("[You, Your car]", titles.toString());
        assertEquals("Location for ABC123", detail.getTitle().toString());
    }

    @Test
    public void job54_refusingConsentAsksNoMore() {
        buy(1, 60, false, "ABC123", 0);
        CurrentParkingDetailActivity detail = details("ABC123");
        detail.findViewById(R.id.wheres_my_car_layout).performClick();
        // Refusing stores the asked flag, which is a different key from the granted one; the map
        // still loads with only the car marker.
        tap(dialogWith("Show your location?"), "Don't allow");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_consent_asked_current_location_find_car", false));
        MapView mapView = detail.findViewById(R.id.find_car_map);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        mapView.getMapAsync(map::set);
        settle(() -> map.get() != null && map.get().getMarkers().size() == 1);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(-41.2850, 174.7770));
        // Settling on a true condition just lets pending work run, so a You marker would be there
        // by now if the refusal were ignored.
        settle(() -> true);
        assertEquals(1, map.get().getMarkers().size());
    }

    /** Turns on "close to vehicle" for this parking and moves the user: the service's notification. */
    private Notification trackingNotification(String plate) {
        CurrentParkingDetailActivity detail = details(plate);
        // Turning on close-to-vehicle and continuing past the location notice is expected to start
        // the location service.
        detail.findViewById(R.id.ll_closed_to_vehicle).performClick();
        tap(dialogWith("Use of your location"), "Continue");
        assertTrue(locationService.isRunning());

        // The system lists the service as a foreground one once it has called startForeground.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, LocationForegroundService.class);
        info.foreground = true;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        // About 111 m north of the car (-41.2841, 174.7763).
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(-41.2831, 174.7763));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The location update is handled asynchronously, so wait until the notification with id
        // 80008000 has been posted.
        settle(() -> shadowOf(nm).getNotification(80008000) != null);
        return shadowOf(nm).getNotification(80008000);
    }

    @Test
    public void job55_tracksTheDistanceAndStopsParkingFromTheNotification() {
        String receipt = buy(7, 0, true, "TRD456", 15);
        Notification n = trackingNotification("TRD456");
        assertEquals(receipt, locationService.getCoupon().receipt);
        // The fix is 0.001 degrees of latitude north of the car, which is about 111 m; the text
        // shows that as 111m with no space after the colon.
        assertEquals("Distance to vehicle:TRD456 is 111m", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // "Stop Parking" as the system delivers it: the service is started with the action's intent.
        Intent stop = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        // The title is checked so the intent taken from the second action is the stop one.
        assertEquals("Stop Parking", n.actions[1].title.toString());
        // Start id 2 follows the service's first start, and the flags argument is 0.
        locationService.onStartCommand(stop, 0, 2);
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null);
        // The stop runs in the background, so poll the server's coupons until this receipt has an
        // end date.
        settle(() -> {
            for (Coupon c : CommunicationsInterface.getCPInterface(context).getCoupons(token, 0)) {
                if (receipt.equals(c.receipt)) return c.actualEndDate != null;
            }
            return false;
        });
        // After the stop the service must no longer run, and BaseActivity must be opened with the
        // stopped coupon's receipt.
        assertTrue(!locationService.isRunning());
        Intent launched = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals(receipt, launched.getStringExtra("COUPON_RECEIPT"));
    }

    @Test
    public void job55_aStopTheServerRefusesOrNeverGetsIsTold() {
        buy(7, 0, true, "TRD456", 0);
        Intent stop = shadowOf(trackingNotification("TRD456").actions[1].actionIntent).getSavedIntent();
        // Toasts are counted from here, so each failed attempt must raise the count by one.
        int toasts = ShadowToast.shownToastCount();
        // Started just now, so under the bay's minimum period: the server refuses.
        locationService.onStartCommand(stop, 0, 2);
        settle(() -> ShadowToast.shownToastCount() == toasts + 1);
        assertEquals("Stop parking failed.", ShadowToast.getTextOfLatestToast());
        // With the server stopped, the next attempt cannot connect and must show the same failure
        // toast; it uses a new start id, 3.
        server.stop();
        locationService.onStartCommand(stop, 0, 3);
        settle(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("Stop parking failed.", ShadowToast.getTextOfLatestToast());
    }
}
