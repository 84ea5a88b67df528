/*
 * Application object that sets up process-wide services and tracks whether any activity is
 * visible. onCreate initialises the event logger, session tracker, helper and Realm, logs the
 * stored user details, creates notification channels, migrates an old region preference and starts
 * a wearable connection check that logs its outcome. A lifecycle callback counts started minus
 * stopped activities, which isInBackground reads, and records the last resumed activity for
 * getCurrentActivity. The free-park countdown helper is built on first request and then shared.
 */
package nz.co.norrivio.paymypark;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.google.android.play.core.splitcompat.SplitCompat;

import io.realm.Realm;

import nz.co.norrivio.paymypark.communications.fcm.FirebaseMessageUtils;
import nz.co.norrivio.paymypark.parking.FreeParkCountdownHelper;
import nz.co.norrivio.paymypark.utils.ADREvent;
import nz.co.norrivio.paymypark.utils.ADREventLogger;
import nz.co.norrivio.paymypark.utils.AppHelper;
import nz.co.norrivio.paymypark.utils.RegionUtils;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;

/**
 * Class to keep track of number of activities so that we can work out if we are foreground or background
 */
public class PayMyParkApplication extends Application {
    /**
     * Created on the first call to getFreeParkCountdownHelper and reused for the rest of the
     * process.
     */
    private FreeParkCountdownHelper freeParkCountdownHelper;
    /**
     * Built and connected once, in logWearables; its callbacks only log whether a connection was
     * made.
     */
    private GoogleApiClient mApiClient;
    /**
     * Started activities minus stopped ones; when one activity opens another, the new one starts
     * before the old one stops, so the count goes from 1 to 2 and back to 1 without passing
     * through 0.
     */
    private int mActivityCount = 0;
    /**
     * Set only when an activity resumes and not cleared on pause or destroy, so it holds the most
     * recently resumed activity.
     */
    private Activity currentActivity = null;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // MultiDex.install has to run here, before onCreate, so classes in secondary dex files can
        // load during startup; SplitCompat.install gives the context access to code and resources
        // from installed feature splits.
        MultiDex.install(this);
        SplitCompat.install(newBase);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public FreeParkCountdownHelper getFreeParkCountdownHelper() {
        if (freeParkCountdownHelper == null) {
            freeParkCountdownHelper = new FreeParkCountdownHelper(this);
        }
        return freeParkCountdownHelper;
    }

    /**
     * Reports if the app is in background.
     */
    public boolean isInBackground() {
        // Zero means every started activity has also stopped, so none is visible; since the count
        // starts at 0, this is also true before the first activity starts.
        return mActivityCount == 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ADREventLogger.getInstance().init(this);
        AdrSessionTracker.getInstance().init(this);
        AppHelper.getInstance().init(this);
        // Realm.init must run before any Realm instance is opened elsewhere in the app.
        Realm.init(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Each missing key falls back to "Logged out", so the event carries that text instead of
        // null for absent values.
        String username = preferences.getString("emailAddress", "Logged out");
        String authToken = preferences.getString("authentication_token", "Logged out");
        String apiUrl = preferences.getString("url_override", "Logged out");

        // The token itself is a secret, so only whether one is stored is logged
        ADREventLogger.getInstance().logEvent(new ADREvent("User_details")
                .putString("Username", username)
                .putString("AuthToken", authToken.equals("Logged out") ? "Logged out" : "Present")
                .putString("CommsURL", apiUrl)
        );

        // These run after ADREventLogger.init above, which the wearable callbacks log through.
        createNotificationChannel();
        doSharedPreferencesMigration();
        logWearables();

        // The Application is created before any activity, so registering here lets the count see
        // every activity start and stop.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                setCurrentActivity(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mActivityCount++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mActivityCount--;
            }
        });
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String name = "Parking";
            // Low importance shows parking notifications without sound or a heads-up popup.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(getString(R.string.notification_channel_id), name, importance);
            mChannel.setDescription("All Parking Notifications");
            // Creating a channel whose ID already exists does not reset its importance, so this
            // can run on every launch without undoing the user's channel settings.
            notificationManager.createNotificationChannel(mChannel);

            name = "User";
            // High importance lets user notices pop up, while setSound(null, null) keeps them
            // silent.
            importance = NotificationManager.IMPORTANCE_HIGH;
            mChannel = new NotificationChannel(getString(R.string.notification_channel_id_1), name, importance);
            mChannel.setSound(null, null);
            mChannel.setDescription("User notice");
            notificationManager.createNotificationChannel(mChannel);

            // The push channel, on which PMPFirebaseMessagingService posts.
            FirebaseMessageUtils.INSTANCE.createChannel(this, false);
        }
    }

    /**
     * Migrates a region name saved under the old preferences layout.
     */
    private void doSharedPreferencesMigration() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The empty default stands for no saved region, and then the migration is skipped.
        String regionName = sharedPreferences.getString("region_name", "");
        if (!regionName.equals("")) {
            RegionUtils.doSharedPreferencesMigration(this, regionName);
        }
    }

    private void logWearables() {
        // The logged event records "Yes" when the client connects and "No" when connecting fails;
        // a suspended connection logs nothing.
        mApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        ADREventLogger.getInstance().logEvent(new ADREvent("Wearable_check").putString("Wearable_Connected", "Yes"));
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        ADREventLogger.getInstance().logEvent(new ADREvent("Wearable_check").putString("Wearable_Connected", "No"));
                    }
                })
                .build();
        mApiClient.connect();
    }

    private void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }
}
