package nz.co.norrivio.paymypark.app;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.common.util.PaymentRequestHelper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;
import nz.co.norrivio.paymypark.communications.payments.TerminateParkingResponse;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.utils.BalanceHelper;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper;
import nz.co.norrivio.paymypark.utils.DateHelper;

/**
 * Foreground service that tracks the device against the parked car of one coupon and keeps an
 * ongoing notification with the distance; clients bind through LocalBinder in the same process.
 */
public class LocationForegroundService extends Service {

    private static final String EXTRA_STOP_SERVICE_FROM_NOTIFICATION = "STOP_SERVICE";
    private static final String EXTRA_LAUNCH_APP_FROM_NOTIFICATION = "LAUNCH_APP";

    private static final String PACKAGE_NAME =
            LocationForegroundService.class.getName();

    private static final String TAG = LocationForegroundService.class.getSimpleName();

    /**
     * Key of the extra that tells onStartCommand which notification action started the service;
     * its value is one of the two EXTRA_*_FROM_NOTIFICATION strings.
     */
    private static final String EXTRA_KEY_FROM_NOTIFICATION = PaymentRequestHelper.concat(PACKAGE_NAME,
            ".from_notification");

    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    /**
     * Half the requested interval, so with 10000 ms requested, updates arrive no closer than 5000
     * ms apart.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * The same id is used for startForeground and every notify call, so each update replaces the
     * one ongoing notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 80008000;

    private final IBinder mBinder = new LocalBinder();

    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    private LocationRequest mLocationRequest;

    /**
     * Provides access to the Fused Location Provider API.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Callback for changes in location.
     */
    private LocationCallback mLocationCallback;

    private Handler mServiceHandler;
    private NotificationManager mNotificationManager;

    private Location mLocation;
    private Location mCarLocation;

    private Coupon mCoupon;
    private Date mEndDate;
    private Date mBeginDate;
    private boolean mIsRunning;
    private boolean mHasNotified;

    public static void deliverLocation(LocationForegroundService context, Location location){
        context.onNewLocation(location);
    }

    public static Location setLocation(LocationForegroundService context, Location location){
        context.mLocation = location;
        return location;
    }

    public static String getTag(){ return TAG; }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Built once from the coupon and cached; requestLocationUpdates clears the cache so a later
     * coupon gets its own car position. Needs mCoupon set.
     */
    private Location getCarLocation(){
        if (mCarLocation == null){
            mCarLocation = new Location("car");
            mCarLocation.setLatitude(mCoupon.latitude);
            mCarLocation.setLongitude(mCoupon.longitude);
        }
        return mCarLocation;
    }

    private float getDistance(Location location){
        return location.distanceTo(getCarLocation());
    }

    /**
     * Provides a simple way of getting a device's location and is well suited for
     * applications that do not require a fine-grained location and that do not need location
     * updates. Gets the best and most recent location currently available, which may be null
     * in rare cases when a location is not available.
     *
     * Note: this method should be called after location permission has been granted.
     */
    private void getLastLocation() {
        try {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                setLocation(LocationForegroundService.this,
                                        task.getResult());
                            } else {
                                Log.w(TAG, "Failed to get location.");
                            }
                        }
                    });
        } catch (SecurityException unlikely) { //in case permission is revoked after activity is paused
            Log.e(TAG, "Lost location permission." + unlikely);
        }
    }

    /**
     * Returns an empty string for a null location, so the notification starts blank until the
     * first fix. Example: 1234.5 m gives "1.2km" and 850.9 m gives "850m", since metres are
     * truncated, not rounded.
     */
    private String getLocationText(Location location) {
        if (location == null)
            return "";

        float distToCar = getDistance(location);
        String txtDistToCar;

        // The km text uses the default locale, so the decimal separator can be a comma.
        if (distToCar >= 1000){
            float distInKm = distToCar / 1000;
            txtDistToCar = String.format("%.1f", distInKm) + "km";
        } else {
            int distInM = (int) distToCar;
            txtDistToCar = PaymentRequestHelper.appendIntToString(new StringBuilder(), distInM, "m");
        }

        String carLPN;
        if (mCoupon != null)
            carLPN = PaymentRequestHelper.builder(" to vehicle:").append(mCoupon.licPlate).toString();
        else
            carLPN = ":";

        return PaymentRequestHelper.appendAllToString(PaymentRequestHelper.builder("Distance"), carLPN, " is ", txtDistToCar);
    }

    private String getLocationTitle() {
        return String.format("Updated: %1$s", DateFormat.getDateTimeInstance().format(new Date()));
    }

    private Notification getNotification() {
        // Request codes 0 and 1 keep the two PendingIntents distinct; with the same code
        // FLAG_UPDATE_CURRENT would make both actions carry the last extra.
        PendingIntent launchAppIntent = getPendIntent(0, EXTRA_LAUNCH_APP_FROM_NOTIFICATION);
        PendingIntent stopServiceIntent = getPendIntent(1, EXTRA_STOP_SERVICE_FROM_NOTIFICATION);

        String text = getLocationText(mLocation);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                .addAction(R.drawable.icon_launch, "Launch App", launchAppIntent)
                .addAction(R.drawable.icon_stop, "Stop Parking", stopServiceIntent)
                .setContentText(text)
                .setContentTitle(getLocationTitle())
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.icon_notification_car)
                .setColor(getResources().getColor(R.color.iconic_blue))
                .setTicker(text)
                .setWhen(System.currentTimeMillis());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder.setChannelId(getString(R.string.notification_channel_id));
        }

        // The arrival sound plays only once per coupon: after the begin date (start plus 10
        // minutes), when within 50 m of the car, and while mHasNotified is false.
        if (mBeginDate != null && mBeginDate.compareTo(new Date()) < 0){
            if (mLocation != null){
                float distToCar = getDistance(mLocation);

                if (distToCar < 50.0f){
                    if (!mHasNotified){
                        setNotificationSound(builder);
                        mHasNotified = true;
                    }
                }
            }
        }

        return builder.build();
    }

    /**
     * Opens BaseActivity from the service context, which needs FLAG_ACTIVITY_NEW_TASK; the receipt
     * lets the activity show this coupon. Needs mCoupon set.
     */
    private Intent getNotificationIntent(){
        Intent notificationIntent = new Intent(this, BaseActivity.class);

        notificationIntent.setAction(Intent.ACTION_VIEW);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("COUPON_RECEIPT", mCoupon.receipt);

        return notificationIntent;
    }

    private PendingIntent getPendIntent(int id, String extra){
        Intent intent = new Intent(this, LocationForegroundService.class);
        intent.putExtra(EXTRA_KEY_FROM_NOTIFICATION, extra);
        return PendingIntent.getService(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the current coupon of the service
     * @return Coupon
     */
    public Coupon getCoupon(){
        return mCoupon;
    }

    /**
     * Returns the current status of the service
     * @return boolean
     */
    public boolean isRunning(){
        return mIsRunning;
    }

    /**
     * Method to update service when notifying the user that they are near their car
     * @param location  The new device location
     */
    private void onNewLocation(Location location) {
        mLocation = location;

        if (serviceIsRunningInForeground(this)) {
            if (mEndDate != null && mEndDate.compareTo(new Date()) >= 0) {
                mNotificationManager.notify(NOTIFICATION_ID, getNotification());
            } else
                removeLocationUpdates();
        }
    }

    /**
     * Parses the coupon start as local time and adds 10 minutes; e.g. start 09:00:00 gives
     * 09:10:00. The pattern must match the output of DateHelper.convertGMTToLocal, or parse
     * throws.
     */
    private Date postponeBeginDate() throws ParseException{
        String currentCouponStartDateLocal = DateHelper.convertGMTToLocal(DateHelper.convertCommsToStandard(mCoupon.startDate));
        final DateFormat format = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
        Date beginDate = format.parse(currentCouponStartDateLocal);
        Calendar cal = Calendar.getInstance();
        cal.setTime(beginDate);
        cal.add(Calendar.MINUTE, 10);
        return cal.getTime();
    }

    /**
     * Returns true if this is a foreground service.
     *
     * @param context The      {@link Context}.
     */
    private boolean serviceIsRunningInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if (getClass().getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "in onBind()");
        return mBinder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                deliverLocation(LocationForegroundService.this, locationResult.getLastLocation());
            }
        };

        createLocationRequest();
        getLastLocation();

        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mServiceHandler = new Handler(handlerThread.getLooper());

        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Clears pending work on the handler and quits the handler thread; super.onDestroy is
        // not called.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.getLooper().quit();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "in onRebind()");
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is also started without extras from requestLocationUpdates; those starts
        // only log and return.
        String startedFromNotification = intent.getStringExtra(EXTRA_KEY_FROM_NOTIFICATION);

        Log.i(TAG, "Service started " + startedFromNotification);

        if (startedFromNotification != null) {
            if (EXTRA_LAUNCH_APP_FROM_NOTIFICATION.equals(startedFromNotification)){
                getApplication().startActivity(getNotificationIntent());
            } else if (EXTRA_STOP_SERVICE_FROM_NOTIFICATION.equals(startedFromNotification)) {
                // Order matters: updates and the foreground state are dropped before the server is
                // asked to terminate the coupon, which stopParking still reads from mCoupon.
                removeLocationUpdates();
                stopSelf();
                stopParking();
                getApplication().startActivity(getNotificationIntent());
            }
        }

        // Tells the system to not try to recreate the service after it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        Log.i(TAG, "in onUnbind()");

        // Ensures onRebind() is called when a client re-binds.
        return true;
    }

    /**
     * Removes location updates and stops the service. A
     * {@link SecurityException} is only logged.
     */
    public void removeLocationUpdates() {
        Log.i(TAG, "Removing location updates");
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            stopForeground(true);
            stopSelf();
            mIsRunning = false;
        } catch (SecurityException unlikely) { //in case permission is revoked after activity is paused
            Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes a request for location updates. A
     * {@link SecurityException} is only logged.
     */
    public void requestLocationUpdates(Coupon coupon) {
        Log.i(TAG, "Requesting location updates");
        mCoupon = coupon;
        mCarLocation = null;
        mHasNotified = false;
        try{
            final DateFormat format = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
            mEndDate = format.parse(mCoupon.getLocalEndDate());
            mBeginDate = postponeBeginDate();
        } catch (Exception e){
            e.printStackTrace();
        }

        startService(new Intent(getApplicationContext(), LocationForegroundService.class));
        try {
            getLastLocation();
            // Callbacks run on the caller's looper, so this must be called from a thread that has
            // a Looper, normally the main thread.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
            startForeground(NOTIFICATION_ID, getNotification());
            mIsRunning = true;
        } catch (SecurityException unlikely) { //in case permission is revoked after activity is paused
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Plays the preferred sound directly on Android O and later, otherwise sets it on the builder
     */
    private void setNotificationSound(NotificationCompat.Builder builder) {
        try {
            Uri notification = NotificationHelper.getPrefSoundResourceId(this, mCoupon, null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                RingtoneManager.getRingtone(this, notification).play();
            } else {
                builder.setSound(notification);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method to stop parking
     */
    private void stopParking(){
        // A failed or refused termination is told, as the parking goes on (one that had already
        // ended counts as stopped); on a reply, the balance and the current parking list are
        // refreshed.
        CouponPurchaseInterface.terminateParking(this, mCoupon,
            new CouponPurchaseInterface.TerminateCallback() {
                @Override
                public void onCouponTerminateFailure(int code, String responseMessage) {
                    if (!"Already Terminated".equals(responseMessage)) {
                        Toast.makeText(LocationForegroundService.this, "Stop parking failed.", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCouponTerminateSuccess(TerminateParkingResponse response) {
                    if ((int) response.status != Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
                        Toast.makeText(LocationForegroundService.this, "Stop parking failed.", Toast.LENGTH_SHORT).show();
                    }
                    // Refresh the balance after terminating
                    BalanceHelper.refreshBalance(LocationForegroundService.this, null);
                    // Refresh the current parking list
                    CurrentParkingHelper.refreshCurrentParkingList(LocationForegroundService.this,
                            null, false);
                }
            }
        );
    }

    /**
     * Class used for the client Binder.  Since this service runs in the same process as its
     * clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public LocationForegroundService getService() {
            // Return this service instance so clients can call public methods
            return LocationForegroundService.this;
        }
    }
}
