/*
 * Main screen of the app: a navigation drawer beside one fragment container, with startup,
 * navigation, login state and back handling all run from here. On create it downloads app data,
 * then shows parking selection or current parking depending on intent extras and whether any
 * parking is active. Drawer rows are mapped to screens by switchSelectedFragment, whose row layout
 * depends on two things: whether an authentication token is stored in the default
 * SharedPreferences, and whether occupancy or a map URL is available. Screens are cached in
 * mFragmentMaps under their title keys, and showFragment both swaps the container and sets the
 * toolbar title. Delayed RxJava work is collected in one CompositeDisposable, which is disposed in
 * onDestroy. Free-park countdown events arrive through EventBus between onStart and onStop and are
 * shown through the drawer adapter.
 */
package nz.co.norrivio.paymypark.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.callbacks.ClearCacheClickListener;
import app.callbacks.PendingInvitesConsumer;
import app.callbacks.TermsDialogConsumer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nz.co.norrivio.paymypark.PayMyParkApplication;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.fcm.intent.PushNotificationParser;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.history.HistoryFragment;
import nz.co.norrivio.paymypark.models.Organisation;
import nz.co.norrivio.paymypark.models.Region;
import nz.co.norrivio.paymypark.occupancy.OccupancyFragment;
import nz.co.norrivio.paymypark.organisations.OrganisationListFragment;
import nz.co.norrivio.paymypark.organisations.OrganisationTopupFragment;
import nz.co.norrivio.paymypark.parking.CountdownTimerDetailFragment;
import nz.co.norrivio.paymypark.parking.CurrentParkingContainerFragment;
import nz.co.norrivio.paymypark.parking.FreeParkCountdownHelper;
import nz.co.norrivio.paymypark.parking.ParkingSelectionContainerFragment;
import nz.co.norrivio.paymypark.parking.UserFavoriteFragment;
import nz.co.norrivio.paymypark.purchases.AlertNotificationReceiver;
import nz.co.norrivio.paymypark.purchases.TopupFragment;
import nz.co.norrivio.paymypark.purchases.TopupSelectionDialog;
import nz.co.norrivio.paymypark.registration.LoginActivity;
import nz.co.norrivio.paymypark.registration.SettingsActivity;
import nz.co.norrivio.paymypark.registration.SignupFragment;
import nz.co.norrivio.paymypark.utils.ADREvent;
import nz.co.norrivio.paymypark.utils.ADREventLogger;
import nz.co.norrivio.paymypark.utils.AppHelper;
import nz.co.norrivio.paymypark.utils.Crashlytics;
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper;
import nz.co.norrivio.paymypark.utils.FragmentUtils;
import nz.co.norrivio.paymypark.utils.RegionSelectionHelper;
import nz.co.norrivio.paymypark.utils.RegionUtils;
import nz.co.norrivio.paymypark.utils.TimeHelper;
import nz.co.norrivio.paymypark.utils.UserUtils;
import nz.co.norrivio.paymypark.utils.VehicleHelper;
import nz.co.norrivio.paymypark.vehicles.VehicleListFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

/**
 * Implements the top-up selection callback because the drawer's top-up row opens
 * TopupSelectionDialog with this activity as its target. The dialog's answer comes back through
 * didSelectAccount or didClickCancel.
 */
public class BaseActivity extends ADRBaseActivity implements TopupSelectionDialog.TopupSelectionDialogCallback {
    /**
     * These strings serve both as toolbar titles in showFragment and as the keys that getFragment
     * and newFragment use for the fragment cache. Changing one changes both the visible title and
     * the cache key.
     */
    public static final String TIMER = "Timer";
    public static final String CURRENT_PARKING = "Current parking";
    public static final String BUY_PARKING = "Buy parking";
    public static final String HISTORY = "History";
    public static final String MY_VEHICLES = "My vehicles";
    public static final String USER_FAVOURITE = "Favourites";
    public static final String ORGANISATIONS = "Organisations";
    public static final String ABOUT_THIS_APP = "About this app";
    public static final String TOP_UP = "Top up";
    public static final String TOP_UP_ORG = "Top up organisation";
    public static final String FIND_A_PARK = "Find a park";
    /**
     * Set in onCreate and returned by getInstance(). Other classes and the delayed checks started
     * from onCreate reach the activity through it.
     */
    private static BaseActivity instance;
    private DrawerLayout mDrawerLayout;
    private ListView mNavigationDrawerList;
    private NavigationDrawerListAdapter mNavDrawerAdapter;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    /**
     * Holds the latest tick time from the free-park countdown and is emptied when the countdown
     * finishes. Each change is followed by a drawer list refresh.
     */
    public String eventCountdownTimerUpdate = "";
    /**
     * Assigned in initToolbar and passed to the ActionBarDrawerToggle in initNavigationDrawer. For
     * this reason onCreate calls initToolbar first.
     */
    public static Toolbar mToolbar;
    /**
     * Caches one fragment instance per title key. Returning to a screen through getFragment reuses
     * the same object until resetFragment drops that key.
     */
    private Map<String, Object> mFragmentMaps = new HashMap<>();
    private FrameLayout container;
    /**
     * The service is bound only after a successful logout. mBound tells onDestroy whether
     * unbindService is needed.
     */
    private LocationForegroundService mService = null;
    private boolean mBound = false;
    /**
     * Holds the last object passed to showFragment. Back handling and openCountdownFragment read
     * it to decide what to do.
     */
    private Object mCurrentFragment;
    /**
     * Time of the last back press that showed the exit toast. Because it starts at 0, the first
     * press only shows the toast.
     */
    private long exitTime = 0L;
    /**
     * Holds the delayed invite check, the terms check, the current-parking lookup and the timer
     * reload. Disposing it in onDestroy cancels any that have not fired yet.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * On connect, location updates are stopped if the service is already running. mBound is then
     * set so that onDestroy unbinds.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationForegroundService.LocalBinder binder = (LocationForegroundService.LocalBinder) service;
            mService = binder.getService();
            // stop location updates if the service is already running
            if (mService != null && mService.isRunning()) {
                mService.removeLocationUpdates();
            }
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBound = false;
        }
    };
    /**
     * Both location permission requests use this code. onRequestPermissionsResult therefore
     * handles them the same way, whichever call made the request.
     */
    private static final int LOCATION_ACCESS_CODE = 1;

    /**
     * Does nothing for logged-out users. Otherwise PendingInvitesConsumer is called once after a
     * five-second delay. With no scheduler given, delay runs on RxJava's computation scheduler, so
     * the consumer is not called on the main thread.
     */
    private void checkOrganisationInvites() {
        if (!UserUtils.isLoggedIn(getInstance())) {
            return;
        }
        Disposable subscribe = Observable.just(1)
                .delay(5, TimeUnit.SECONDS)
                .subscribe(new PendingInvitesConsumer(this));
        disposables.add(subscribe);
    }

    /**
     * The terms dialog is shown only when a terms link is stored and the stored current version is
     * lower than the new one. For example, current 2 and new 3 shows the dialog for version 3
     * after three seconds on the main thread, while both at their default of 0 shows nothing.
     */
    private void checkTermsUpdated() {
        String terms_and_conditions_link = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("terms_and_conditions_link", null);
        int tandcVerCurrent = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("terms_and_conditions_ver_current", 0);
        int tandcVerNew = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("terms_and_conditions_ver_new", 0);
        if (!TextUtils.isEmpty(terms_and_conditions_link)) {
            if (tandcVerCurrent < tandcVerNew) {
                Disposable subscribe = Observable.timer(3, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                        .subscribe(new TermsDialogConsumer(this, terms_and_conditions_link, tandcVerNew));
                disposables.add(subscribe);
            }
        }
    }

    /**
     * Starts the app data download; its callback decides the first screen. The failure callback
     * paints the container, which onCreate assigns before calling this.
     */
    private void downloadAppData() {
        CommunicationsInterface.downloadAppData(this, false, false, false, new CommunicationsInterface.AppDataDownloadCallback() {
            // Opens History when the DeepLinkUserKey extra contains "androidHistory". Because
            // goToPage acts only for logged-in users, a logged-out user stays on parking
            // selection.
            private boolean handleDeeplink(Intent intent) {
                if (intent != null
                        && intent.hasExtra("DeepLinkUserKey")
                        && intent.getStringExtra("DeepLinkUserKey").contains("androidHistory")) {
                    goToPage(HISTORY);
                    return true;
                }
                return false;
            }

            // Launch time is logged in seconds, as the interval divided by 1000. For example, 2350
            // ms is logged as "2.35".
            private void showMainScreen() {
                long interval = TimeHelper.printInterval("BaseActivity downloadAppData end");
                ADREventLogger.getInstance().logEvent(new ADREvent("app_open").putString("Launch_time", String.valueOf(((double) interval) / 1000.0d)));

                // Operator precedence: the && group binds first, so BUY_PARKING=true (Home's "Pay
                // for parking") or BUY_AGAIN=true (a notification's "Buy again") always chooses
                // parking selection. Otherwise selection is shown only when there is no coupon
                // receipt, no CURRENT_PARKING flag and no active parking. In every other case
                // Current parking is opened.
                if (getIntent().getStringExtra("COUPON_RECEIPT") == null
                        && !getIntent().getBooleanExtra("CURRENT_PARKING", false)
                        && !CurrentParkingHelper.anyActiveParking(BaseActivity.this)
                        || getIntent().getBooleanExtra("BUY_PARKING", false)
                        || getIntent().getBooleanExtra("BUY_AGAIN", false)) {
                    // When OPEN_TOPUP is set, onCreate has already called goToTopUp. Parking
                    // selection is skipped here so it does not replace the top-up screen.
                    if (!getIntent().getBooleanExtra("OPEN_TOPUP", false)) {
                        initParkingSelection();
                        handleDeeplink(getIntent());
                    }
                } else {
                    goToCurrentParking();
                }
            }

            @Override
            public void onAppDataDownloadSuccess() {

                // Waits for the first list of current parking in the region, using an empty list
                // if none is emitted. The lookup runs on the io scheduler and the result is
                // handled on the main thread. The BiConsumer ignores both the list and the error,
                // so showMainScreen runs whether the lookup succeeds or fails.
                Disposable subscribe = CurrentParkingHelper.currentParkingInRegion(BaseActivity.this)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .first(new ArrayList<>())
                        .subscribe((list, throwable) -> showMainScreen());
                disposables.add(subscribe);

                // The user data download starts right away and does not wait for the lookup above.
                CommunicationsInterface.downloadUserData(BaseActivity.this);
            }

            @Override
            public void onAppDataDownloadFailed(String message, boolean empty) {
                // A dialog cannot be shown for a destroyed activity, so a late failure is dropped.
                if (isDestroyed()) {
                    return;
                }
                // empty selects a message suggesting a cache reset and adds the Reset Cache button
                // below. The failure message fills the string's format argument.
                int msgId = empty ? R.string.message_initial_download_failed_try_cache_reset : R.string.message_initial_download_failed;
                // Replaces the blue startup background set in onCreate.
                container.setBackgroundColor(getResources().getColor(R.color.background_dark));
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setIconAttribute(android.R.attr.alertDialogIcon);
                builder.setTitle("Data download failed");
                builder.setMessage(getString(msgId, message));
                if (empty) {
                    builder.setNeutralButton("Reset Cache", new ClearCacheClickListener(new ResetCacheTarget(BaseActivity.this)));
                }
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                });
                // The dialog cannot be cancelled, and Ok finishes the activity. The user must
                // either close the screen or reset the cache.
                builder.setCancelable(false);
                Dialog dialog = builder.create();
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onAppMaintenanceMode(String maintenanceMessage) {
                // no op
            }

            @Override
            public void onAppBelowMinVersion(String version, String message) {
                // Version handling is left entirely to AppHelper.
                AppHelper.handleMinVersion(BaseActivity.this, version, message);
            }
        }, new Handler(), false, false);
    }

    /**
     * Runs the app data download again on the given activity, as after a cache reset.
     */
    public static void downloadData(BaseActivity activity) {
        activity.downloadAppData();
    }

    /**
     * Creates a fragment lazily on first use and caches it. A null from newFragment is not cached,
     * so an unknown key returns null every time, and showFragment ignores null.
     */
    private Object getFragment(String key) {
        if (mFragmentMaps.containsKey(key)) {
            return mFragmentMaps.get(key);
        } else {
            Object fragment = newFragment(key);
            if (fragment != null) {
                mFragmentMaps.put(key, fragment);
            }
            return fragment;
        }
    }

    public static BaseActivity getInstance() {
        return instance;
    }

    /**
     * Runs on every onStart. When consent was granted and the permission is still held, it checks
     * for a region change. When consent was never asked and either the permission is held or
     * Android would show a rationale, it asks for consent. In every other case it does nothing,
     * including when consent was given but the permission was later revoked.
     */
    private void handleAutoswitchRegionsConsent() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        boolean consentGranted = sharedPreferences.getBoolean("user_consent_granted_autoswitch_regions", false);
        boolean consentAsked = sharedPreferences.getBoolean("user_consent_asked_autoswitch_regions", false);

        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (consentGranted && hasPermission) {
            // case where consent was previously granted and permission still extant
            RegionSelectionHelper.getInstance(getApplication()).checkRegionChanged();
        } else if (!consentAsked
                && (hasPermission
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))) {
            // case where we've never asked consent before
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_request_permission_autoswitch_region_title);
            builder.setMessage(R.string.dialog_request_permission_autoswitch_region_message);
            builder.setNegativeButton(R.string.consent_response_denied, (dialog, which) -> onAutoSwitchConsentResponse(false));
            builder.setPositiveButton(R.string.consent_response_granted, (dialog, which) -> onAutoSwitchConsentResponse(true));
            // The answer is handled by onAutoSwitchConsentResponse.
            builder.create().show();
        }
    }

    /**
     * Always shows a new ParkingSelectionContainerFragment instead of the cached one. After logout
     * or a drawer reload, selection therefore starts fresh. Row 0 is highlighted because it is Buy
     * parking in every drawer layout.
     */
    private void initParkingSelection() {
        setTitle(BUY_PARKING);
        showFragment(new ParkingSelectionContainerFragment());
        mNavDrawerAdapter.setSelectedItem(0);
    }

    private void initToolbar() {
        // Initializing Toolbar and setting it as the actionbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != mToolbar) {
            setSupportActionBar(mToolbar);
        }
    }

    /**
     * Maps a title key to a new fragment. It returns null for a null, empty or unrecognised key.
     */
    private Object newFragment(String key) {
        if (key == null || key.length() == 0) {
            return null;
        } else if (key.equals(BUY_PARKING)) {
            return new ParkingSelectionContainerFragment();
        } else if (key.equals(CURRENT_PARKING)) {
            return new CurrentParkingContainerFragment();
        } else if (key.equals(HISTORY)) {
            return new HistoryFragment();
        } else if (key.equals(MY_VEHICLES)) {
            return new VehicleListFragment();
        } else if (key.equals(TOP_UP)) {
            return new TopupFragment();
        } else if (key.equals(ABOUT_THIS_APP)) {
            return new AboutFragment();
        } else if (key.equals(ORGANISATIONS)) {
            return new OrganisationListFragment();
        } else if (key.equals(USER_FAVOURITE)) {
            return new UserFavoriteFragment();
        } else if (key.equals(FIND_A_PARK)) {
            return new OccupancyFragment();
        } else if (key.equals(TIMER)) {
            return new CountdownTimerDetailFragment();
        } else if (key.equals(TOP_UP_ORG)) {
            return new OrganisationTopupFragment();
        } else {
            return null;
        }
    }

    /**
     * Records that consent was asked and the answer. A "yes" runs the region check now, or
     * requests location permission first; the result goes to onRequestPermissionsResult.
     */
    private void onAutoSwitchConsentResponse(boolean consent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Marking consent as asked stops handleAutoswitchRegionsConsent from showing the dialog
        // again, whatever the answer.
        editor.putBoolean("user_consent_asked_autoswitch_regions", true);
        editor.putBoolean("user_consent_granted_autoswitch_regions", consent);
        editor.apply();
        if (consent) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                RegionSelectionHelper.getInstance(getApplication())
                        .checkRegionChanged();
            } else {
                ActivityCompat
                        .requestPermissions(this, new String[]
                                {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_ACCESS_CODE);
            }
        }
    }

    /**
     * Opens the web help page in whatever app handles ACTION_VIEW for it.
     */
    private void openHelp() {
        String url = String.format(Locale.ENGLISH, CommunicationsInterface.getWebUrl(this) + "/help.aspx");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Tries to open map_url in the Google Maps app first. If that app is missing it tries any app
     * that can view the URL, and otherwise shows a toast.
     */
    private void openParkingMap() {
        String url = String.format(Locale.ENGLISH, "%s", PreferenceManager.getDefaultSharedPreferences(this).getString("map_url", ""));
        Intent paymyparksubscribe = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        paymyparksubscribe.setPackage("com.google.android.apps.maps");
        if (paymyparksubscribe.resolveActivity(getPackageManager()) != null) {
            startActivity(paymyparksubscribe);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (browserIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(browserIntent);
            } else {
                Toast.makeText(this, "There is no available app to open this url", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts a notification whose tap broadcasts to AlertNotificationReceiver with
     * NOTIFICATION_TYPE GOTO_LOG_IN. The fixed ID means a later post replaces the earlier
     * notification instead of adding another. Any exception is caught so that onCreate continues.
     */
    private void promptNotLoginNotification() {
        try {
            final int NOTIFICATION_ID = 80008002;
            Intent openCurrentParking = new Intent(this, AlertNotificationReceiver.class);
            openCurrentParking.putExtra("NOTIFICATION_TYPE", "GOTO_LOG_IN");
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this, 0, openCurrentParking, PendingIntent.FLAG_UPDATE_CURRENT);

            String notificationText = "You are not logged in, please click to login your account.";
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id_1))
                    .setContentTitle("Not logged in")
                    .setContentText(notificationText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                    .setContentIntent(pendingIntent2)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.ic_personal_white)
                    .setWhen(System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId(getString(R.string.notification_channel_id_1));
            }
            NotificationHelper.setNotificationSound(this, mBuilder, "None");
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update the regions (settings) if data is out of date.
     *
     * See {@link #onStart} declaration.
     */
    private void refreshRegions() {
        RegionUtils
                .checkLastUpdated(this, new RegionUtils.DataLastUpdatedCallback() {
                    @Override
                    public void onComplete(boolean needsUpdate, String lastUpdated, List<Region> regions) {
                        // When no region list comes back, nothing is saved and no data download is
                        // started.
                        if (regions == null) {
                            return;
                        }

                        // save the regions
                        RegionUtils.saveRegion(BaseActivity.this, regions);

                        // if data download is out of date, update now
                        if (needsUpdate) {
                            CommunicationsInterface.doDataDownload(BaseActivity.this, null, null, true, false, false);
                        }
                    }
                });
    }

    /**
     * Drops the cached fragment for the key, so the next getFragment call for it builds a new one.
     */
    private void resetFragment(String key) {
        if (key == null || key.length() == 0) {
            return;
        }
        if (mFragmentMaps != null && mFragmentMaps.containsKey(key)) {
            mFragmentMaps.remove(key);
        }
    }

    /**
     * Login and signup are shown only while no authentication token is stored; logout is shown
     * only while one is.
     */
    private void setButtons() {
        Button login_button = (Button) findViewById(R.id.login_button);
        Button signup_button = (Button) findViewById(R.id.signup_button);
        Button logout_button = (Button) findViewById(R.id.logout_button);
        String authToken = PreferenceManager.getDefaultSharedPreferences(this).getString("authentication_token", null);

        if (authToken == null) {
            signup_button.setVisibility(View.VISIBLE);
            login_button.setVisibility(View.VISIBLE);
            logout_button.setVisibility(View.GONE);
        } else {
            signup_button.setVisibility(View.GONE);
            login_button.setVisibility(View.GONE);
            logout_button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a drawer row to a screen using four layouts chosen by login state and
     * isOccupancyAvailable. Logged out with occupancy: 0 buy, 1 current, 2 map or Find a park, 3
     * timer, 5 about, 6 help. Logged out without occupancy: 0 buy, 1 current, 2 timer, 4 about, 5
     * help. Logged in with occupancy: 0 buy, 1 current, 2 history, 3 map, 4 timer, 5 vehicles, 6
     * top up, 7 organisations, 8 favourites, 10 about, 11 help. Logged in without occupancy: the
     * same rows from 3 onward, each shifted down by one. Rows not listed, such as settings, do
     * nothing here.
     */
    private void switchSelectedFragment(int position) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String authToken = sharedPreferences.getString("authentication_token", null);
        if (authToken == null) {
            if (isOccupancyAvailable()) {
                switch (position) {
                    case 0:
                        showFragment(getFragment(BUY_PARKING));
                        break;
                    case 1:
                        showFragment(getFragment(CURRENT_PARKING));
                        break;
                    case 2:
                        // From Android M onward, fine location must be granted before the map or
                        // Find a park opens. Without it, a permission request is made and
                        // onRequestPermissionsResult finishes the navigation. Below M, permissions
                        // are granted at install.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {
                                String string = sharedPreferences.getString("map_url", "");
                                if (!string.equals("")) {
                                    openParkingMap();
                                } else {
                                    showFragment(getFragment(FIND_A_PARK));
                                }
                            } else {
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_ACCESS_CODE);
                            }
                        } else {
                            String string1 = sharedPreferences.getString("map_url", "");
                            if (!string1.equals("")) {
                                openParkingMap();
                            } else {
                                showFragment(getFragment(FIND_A_PARK));
                            }
                        }
                        break;
                    case 3:
                        showFragment(getFragment(TIMER));
                        break;
                    case 5:
                        showFragment(getFragment(ABOUT_THIS_APP));
                        break;
                    case 6:
                        // Help opens outside the app, and parking selection is placed behind it in
                        // the container.
                        openHelp();
                        showFragment(getFragment(BUY_PARKING));
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        showFragment(getFragment(BUY_PARKING));
                        break;
                    case 1:
                        showFragment(getFragment(CURRENT_PARKING));
                        break;
                    case 2:
                        showFragment(getFragment(TIMER));
                        break;
                    case 4:
                        showFragment(getFragment(ABOUT_THIS_APP));
                        break;
                    case 5:
                        openHelp();
                        showFragment(getFragment(BUY_PARKING));
                        break;
                }
            }
        } else {
            if (isOccupancyAvailable()) {
                switch (position) {
                    case 0:
                        showFragment(getFragment(BUY_PARKING));
                        break;
                    case 1:
                        showFragment(getFragment(CURRENT_PARKING));
                        break;
                    case 2:
                        showFragment(getFragment(HISTORY));
                        break;
                    case 3:
                        String string2 = sharedPreferences.getString("map_url", "");
                        if (!string2.equals("")) {
                            openParkingMap();
                            showFragment(getFragment(BUY_PARKING));
                        } else {
                            showFragment(getFragment(FIND_A_PARK));
                        }
                        break;
                    case 4:
                        showFragment(getFragment(TIMER));
                        break;
                    case 5:
                        showFragment(getFragment(MY_VEHICLES));
                        break;
                    case 6:
                        showFragment(getFragment(TOP_UP));
                        break;
                    case 7:
                        showFragment(getFragment(ORGANISATIONS));
                        break;
                    case 8:
                        showFragment(getFragment(USER_FAVOURITE));
                        break;
                    case 10:
                        showFragment(getFragment(ABOUT_THIS_APP));
                        break;
                    case 11:
                        openHelp();
                        showFragment(getFragment(BUY_PARKING));
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        showFragment(getFragment(BUY_PARKING));
                        break;
                    case 1:
                        showFragment(getFragment(CURRENT_PARKING));
                        break;
                    case 2:
                        showFragment(getFragment(HISTORY));
                        break;
                    case 3:
                        showFragment(getFragment(TIMER));
                        break;
                    case 4:
                        showFragment(getFragment(MY_VEHICLES));
                        break;
                    case 5:
                        showFragment(getFragment(TOP_UP));
                        break;
                    case 6:
                        showFragment(getFragment(ORGANISATIONS));
                        break;
                    case 7:
                        showFragment(getFragment(USER_FAVOURITE));
                        break;
                    case 9:
                        showFragment(getFragment(ABOUT_THIS_APP));
                        break;
                    case 10:
                        openHelp();
                        showFragment(getFragment(BUY_PARKING));
                        break;
                }
            }
        }
    }

    @Override
    public void didClickCancel() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        goToBuyParking();
    }

    @Override
    public void didSelectAccount(Organisation org) {
        if (org != null) {
            switchToTopUp(org, true);
        } else {
            switchToTopUp(null, true);
        }
    }

    /**
     * Row 0 is Buy parking in all four layouts of switchSelectedFragment, so the highlight matches
     * the screen.
     */
    public void goToBuyParking() {
        switchSelectedFragment(0);
        mNavDrawerAdapter.setSelectedItem(0);
    }

    public void goToCurrentParking() {
        switchSelectedFragment(1);
        mNavDrawerAdapter.setSelectedItem(1);
    }

    /**
     * The map row is 3 when logged in and 2 when logged out, but only in the occupancy layouts.
     * Without occupancy those rows are other screens, so the method returns without doing
     * anything.
     */
    public void goToOccupancy() {
        if (!isOccupancyAvailable()) {
            return;
        }
        if (UserUtils.isLoggedIn(this)) {
            switchSelectedFragment(3);
            mNavDrawerAdapter.setSelectedItem(3);
            return;
        }
        switchSelectedFragment(2);
        mNavDrawerAdapter.setSelectedItem(2);
        return;
    }

    /**
     * Acts only for logged-in users, and only TOP_UP and HISTORY have their own rows. Any other
     * key falls back to row 0, parking selection. For example, TOP_UP goes to row 6 with occupancy
     * and row 5 without. Going this way shows TopupFragment directly, while tapping that row opens
     * the selection dialog instead.
     */
    public void goToPage(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (UserUtils.isLoggedIn(this)) {
            int pos = 0;
            if (isOccupancyAvailable()) {
                if (key.equals(TOP_UP)) {
                    pos = 6;
                } else if (key.equals(HISTORY)) {
                    pos = 2;
                }
            } else {
                if (key.equals(TOP_UP)) {
                    pos = 5;
                } else if (key.equals(HISTORY)) {
                    pos = 2;
                }
            }
            switchSelectedFragment(pos);
            mNavDrawerAdapter.setSelectedItem(pos);
        }
    }

    public void goToTopUp() {
        goToPage(TOP_UP);
    }

    /**
     * Called from onCreate and again from reloadNavDrawer, and it builds a new adapter each time.
     * It reads mToolbar, so initToolbar must run first.
     */
    public void initNavigationDrawer() {
        // enable ActionBar app icon to behave as action to toggle nav drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mNavDrawerAdapter = new NavigationDrawerListAdapter(this);
        mNavigationDrawerList = (ListView) findViewById(R.id.nav_drawer_list);
        // setting the nav drawer list adapter
        mNavigationDrawerList.setAdapter(mNavDrawerAdapter);


        RelativeLayout username_layout = (RelativeLayout) findViewById(R.id.username_layout);
        String authToken = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).getString("authentication_token", null);
        if (authToken != null) {
            username_layout.setVisibility(View.VISIBLE);
        } else {
            username_layout.setVisibility(View.GONE);
        }

        TextView username_text = (TextView) findViewById(R.id.drawer_username);
        String username = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).getString("emailAddress", "");
        username_text.setText(username);

        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            // Opening the drawer refreshes its rows and hides the soft keyboard if a view has
            // focus.
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                mNavDrawerAdapter.notifyDataSetChanged();
                View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager inputmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }

            // Passing 0 instead of the real offset keeps the toggle icon from animating as the
            // drawer slides.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, 0);
            }
        };

        mNavigationDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private void gotoFragment(int selectedItem) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                switchSelectedFragment(selectedItem);
            }
            private void gotoSettings() {
                Intent intent = new Intent(BaseActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
            @Override
            public void onItemClick(AdapterView parent, View view, int selectedItem, long id) {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
                boolean show = preferences.getBoolean("region_dialog_toggle", true);

                if (show) {
                    RegionSelectionHelper
                            .getInstance(BaseActivity.this.getApplication())
                            .checkRegionChanged();
                }
                TimeHelper.checkTime(BaseActivity.this);
                mNavDrawerAdapter.setSelectedItem(selectedItem);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                Boolean isOccupancyAvailable = sharedPreferences.getBoolean("region_occupancy_available", false);
                String authToken = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this.getApplicationContext()).getString("authentication_token", null);
                if (authToken == null) {
                    // This condition is the same test as isOccupancyAvailable. It picks which row
                    // numbers mean settings and help, to match the layouts in
                    // switchSelectedFragment.
                    if (isOccupancyAvailable || !sharedPreferences.getString("map_url", "").equals("")) {
                        if (selectedItem == 4 || selectedItem == 6) {
                            if (selectedItem == 4) {
                                gotoSettings();
                            } else if (selectedItem == 6) {
                                openHelp();
                                goToBuyParking();
                            }
                        } else {
                            gotoFragment(selectedItem);
                        }
                    } else {
                        if (selectedItem == 3 || selectedItem == 5) {
                            if (selectedItem == 3) {
                                gotoSettings();
                            } else if (selectedItem == 5) {
                                openHelp();
                                goToBuyParking();
                            }
                        } else {
                            gotoFragment(selectedItem);
                        }
                    }
                } else {
                    if (isOccupancyAvailable || !sharedPreferences.getString("map_url", "").equals("")) {
                        if (selectedItem == 9) {
                            gotoSettings();
                        } else if (selectedItem == 11) {
                            openHelp();
                            goToBuyParking();
                        } else if (selectedItem == 6) {
                            // The dialog reports back through didSelectAccount or didClickCancel.
                            TopupSelectionDialog.show(BaseActivity.this, BaseActivity.this);
                        } else {
                            gotoFragment(selectedItem);
                        }
                    } else {
                        if (selectedItem == 8) {
                            gotoSettings();
                        } else if (selectedItem == 10) {
                            openHelp();
                            goToBuyParking();
                        } else if (selectedItem == 5) {
                            TopupSelectionDialog.show(BaseActivity.this, BaseActivity.this);
                        } else {
                            gotoFragment(selectedItem);
                        }
                    }
                }
            }
        });
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
        setButtons();
    }

    /**
     * Returns true when the region has occupancy data or when any map URL is stored. A region with
     * only a map URL therefore also uses the occupancy drawer layouts.
     */
    public boolean isOccupancyAvailable() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getBoolean("region_occupancy_available", false) || !sharedPreferences.getString("map_url", "").equals("");
    }

    @Override
    public void onBackPressed() {
        // Nested fragment back stacks are handled first, then parking selection's own back
        // handling, and only then the exit rule below.
        if (FragmentUtils.onBackPressed(getSupportFragmentManager()))
            return;

        if (mCurrentFragment!=null){
            Timber.d("OnBackPressed, current frag %s", mCurrentFragment.getClass().toString());
        } else {
            Timber.d("OnBackPressed, current frag is null");
        }
        // let the parking selection fragment handle back first
        if (mCurrentFragment != null && mCurrentFragment instanceof ParkingSelectionContainerFragment) {
            if (((ParkingSelectionContainerFragment) mCurrentFragment).handleBackPressed()) {
                return;
            }
        }

        // two back presses within two seconds exit the app
        long currentTimeMillis = new Date().getTime();
        // For example, a press at 10000 ms sets exitTime. A press at 11500 ms is 1500 ms later, so
        // the activity exits. A press at 12500 ms would instead show the toast again and reset
        // exitTime.
        if (currentTimeMillis - exitTime < 2000) {
            super.onBackPressed();
        } else {
            exitTime = currentTimeMillis;
            Toast.makeText(this, "Click twice to exit PayMyPark", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        container = (FrameLayout) findViewById(R.id.container);
        container.setBackgroundColor(getResources().getColor(R.color.iconic_blue));

        // Set before the later calls that go through getInstance(), such as the timer reload and
        // checkOrganisationInvites.
        BaseActivity.instance = this;

        CommunicationsInterface.generateRxCpService(this);

        downloadAppData();
        initToolbar();
        initNavigationDrawer();
        new PushNotificationParser(this).parse(getIntent());

        // showMainScreen skips parking selection when this extra is set, so the top-up screen
        // stays in place.
        if (getIntent().getBooleanExtra("OPEN_TOPUP", false)) {
            goToTopUp();
        }

        // Logged-out users get a notification that leads to login.
        if(!UserUtils.isLoggedIn(this)) {
            promptNotLoginNotification();
        }

        // Restarts the free-park countdown. Its disposable is tracked so that onDestroy can stop
        // it.
        Disposable subscribe = ((PayMyParkApplication) BaseActivity.getInstance().getApplicationContext())
                .getFreeParkCountdownHelper()
                .reloadTimer(BaseActivity.getInstance());
        disposables.add(subscribe);

        checkOrganisationInvites();
        checkTermsUpdated();
    }

    @Override
    public void onDestroy() {
        // Unbinds only when logout bound the service; otherwise there is nothing to unbind.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        // Cancels pending delays so that no dialog or screen switch fires after destruction.
        disposables.dispose();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FreeParkCountdownHelper.FreeParkCountDownOnTickMessageEvent event) {
        // The event already arrives on the main thread. runOnUiThread therefore runs the update
        // immediately.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                eventCountdownTimerUpdate = event.getTime();
                mNavDrawerAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent means later getIntent() reads see the new extras. The drawer is
        // then rebuilt and a fresh parking selection is shown, whatever those extras are.
        this.setIntent(intent);

        this.reloadNavDrawer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {

        // Lets the drawer toggle consume the home button before normal menu handling.
        if (mActionBarDrawerToggle.onOptionsItemSelected(mi)) {
            return true;
        }

        return super.onOptionsItemSelected(mi);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the toggle icon with the drawer state after the activity is restored.
        mActionBarDrawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case LOCATION_ACCESS_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String string = sharedPreferences.getString("map_url", "");
                    if (!string.equals("")) {
                        openParkingMap();
                    } else {
                        showFragment(new OccupancyFragment());
                    }
                } else {
                    showFragment(new ParkingSelectionContainerFragment());
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes drawer rows, such as the countdown text, when returning to the screen.
        mNavDrawerAdapter.notifyDataSetChanged();
    }

    public void onSidebarLoginButtonClicked(View view) {
        Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
        startActivity(intent);
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Asks for confirmation, then calls the logout service with the stored token. On both success
     * and failure, the same six preference keys are removed, the drawer adapter is rebuilt for the
     * logged-out layout and parking selection is shown. This means the user is logged out locally
     * even if the server call fails.
     */
    public void onSidebarLogoutButtonClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Log out");
        builder.setMessage("Are you sure you want to log out?");

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int id) {
                final android.app.ProgressDialog progressDialog = android.app.ProgressDialog.show(BaseActivity.this, null, getResources().getString(R.string.logging_out));

                WsCouponParkingInterface wsCouponParkingInterface = CommunicationsInterface.getCPInterface(BaseActivity.this);
                CommsWrapper commsWrapper = new CommsWrapper();
                commsWrapper.authenticationToken = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).getString("authentication_token", null);

                wsCouponParkingInterface.logout(commsWrapper, new Callback<Object>() {
                    @Override
                    public void failure(RetrofitError error) {
                        PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit()
                                .remove("authentication_token")
                                .remove("emailAddress")
                                .remove("balance")
                                .remove("redacted_card_number")
                                .remove("billingId")
                                .remove("email_receipt")
                                .commit();

                        mNavDrawerAdapter = new NavigationDrawerListAdapter(BaseActivity.this);
                        mNavigationDrawerList.setAdapter(mNavDrawerAdapter);

                        RelativeLayout username_layout = (RelativeLayout) findViewById(R.id.username_layout);
                        username_layout.setVisibility(View.GONE);
                        setButtons();
                        progressDialog.dismiss();

                        //Log to Crashlytics
                        Crashlytics.logException(error);
                        Log.d("BA", error.toString());

                        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                        builder.setMessage(getResources().getString(R.string.error_unknown));
                        builder.setPositiveButton("OK", null);
                        builder.create().show();

                        // Freshly logged out should call reset
                        initParkingSelection();
                    }

                    @Override
                    public void success(Object object, Response response) {
                        ADREventLogger.getInstance().logEvent("Logout", "");

                        NotificationInterface.cancelAllNotification(BaseActivity.this);

                        // Binding stops location updates through mServiceConnection if the service
                        // is running. It also sets mBound so that onDestroy unbinds.
                        bindService(new Intent(BaseActivity.this, LocationForegroundService.class), mServiceConnection,
                                Context.BIND_AUTO_CREATE);
                        PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit()
                                .remove("authentication_token")
                                .remove("emailAddress")
                                .remove("balance")
                                .remove("redacted_card_number")
                                .remove("billingId")
                                .remove("email_receipt")
                                .commit();

                        mNavDrawerAdapter = new NavigationDrawerListAdapter(BaseActivity.this);
                        mNavigationDrawerList.setAdapter(mNavDrawerAdapter);

                        RelativeLayout username_layout = (RelativeLayout) findViewById(R.id.username_layout);
                        username_layout.setVisibility(View.GONE);

                        setButtons();
                        progressDialog.dismiss();
                        Toast.makeText(BaseActivity.this, BaseActivity.this.getResources().getString(R.string.logout_successful), Toast.LENGTH_SHORT).show();

                        mDrawerLayout.closeDrawer(GravityCompat.START);

                        // These keys were just removed, so username and auth read as their
                        // defaults "User" and "Auth". The URL is url_override if one is stored,
                        // otherwise "CommsURL".
                        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String username = sharedPreferences.getString("emailAddress", "User");
                        String auth = sharedPreferences.getString("authentication_token", "Auth");
                        String url = sharedPreferences.getString("url_override", "CommsURL");

                        VehicleHelper.clearVehicles();

                        ADREventLogger.getInstance()
                                .logEvent(new ADREvent("Logged_out")
                                        .putString("Username", username)
                                        .putString("Authentication_token", auth)
                                        .putString("Comms_URL", url));

                        // Freshly logged out should call reset
                        initParkingSelection();
                    }
                });

            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    public void onSidebarSignupButtonClicked(View view) {
        // Uses a new SignupFragment and sets the title here because showFragment has no title for
        // this type.
        showFragment(new SignupFragment());
        setTitle("Register");
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so countdown events are received only while the
        // activity is started.
        EventBus.getDefault().register(this);

        // check if regions have been updated on server and redownload if necessary
        refreshRegions();

        // Runs on every start, but the consent dialog is shown at most until it has been answered
        // once.
        handleAutoswitchRegionsConsent();

        TimeHelper.checkTime(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * If the timer is already current, it is shown again. Otherwise the current fragment is
     * removed and a new CountdownTimerDetailFragment is shown instead of the cached one.
     */
    public void openCountdownFragment() {
        mDrawerLayout.closeDrawer(GravityCompat.START);

        if (mCurrentFragment instanceof CountdownTimerDetailFragment) {
            // timer already current, show it again
            showFragment(mCurrentFragment);
        } else {
            // remove current first
            if ((mCurrentFragment != null) && (mCurrentFragment instanceof Fragment)) {
                getSupportFragmentManager().beginTransaction()
                        .remove((Fragment) mCurrentFragment)
                        .commitAllowingStateLoss();
            }

            showFragment(new CountdownTimerDetailFragment());
        }
    }

    public void refreshmNavDrawerAdapter() {
        mNavDrawerAdapter.notifyDataSetChanged();
    }

    public void reloadNavDrawer() {
        // reload nav drawer
        this.initNavigationDrawer();

        // reload parking selection
        this.initParkingSelection();
    }

    /**
     * Ignores null, and does nothing once the activity is destroyed. Objects that are not
     * Fragments still become mCurrentFragment but are not placed in the container.
     * commitAllowingStateLoss lets the swap happen even after state has been saved. A type not
     * listed below keeps the previous title.
     */
    public void showFragment(Object fragment) {
        if (fragment == null) {
            return;
        }
        if (!isDestroyed()) {
            if (fragment instanceof Fragment) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, (Fragment) fragment)
                        .commitAllowingStateLoss();
            }
            mCurrentFragment = fragment;
            // set toolbar title
            if (mCurrentFragment instanceof ParkingSelectionContainerFragment) {
                setTitle(BUY_PARKING);
            } else if (mCurrentFragment instanceof CurrentParkingContainerFragment) {
                setTitle(CURRENT_PARKING);
            } else if (mCurrentFragment instanceof HistoryFragment) {
                setTitle(HISTORY);
            } else if (mCurrentFragment instanceof VehicleListFragment) {
                setTitle(MY_VEHICLES);
            } else if (mCurrentFragment instanceof TopupFragment) {
                setTitle(TOP_UP);
            } else if (mCurrentFragment instanceof AboutFragment) {
                setTitle(ABOUT_THIS_APP);
            } else if (mCurrentFragment instanceof OrganisationListFragment) {
                setTitle(ORGANISATIONS);
            } else if (mCurrentFragment instanceof UserFavoriteFragment) {
                setTitle(USER_FAVOURITE);
            } else if (mCurrentFragment instanceof OccupancyFragment) {
                setTitle(FIND_A_PARK);
            } else if (mCurrentFragment instanceof CountdownTimerDetailFragment) {
                setTitle(TIMER);
            } else if (mCurrentFragment instanceof OrganisationTopupFragment) {
                setTitle(TOP_UP_ORG);
            }
        }
    }

    /**
     * When openDrawer is true, the drawer is closed. The organisation screen comes from the cache,
     * so setOrganisation updates that same instance on every call.
     */
    public void switchToTopUp(Organisation organisation, boolean openDrawer) {
        if (openDrawer) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }

        if (organisation == null) {
            showFragment(getFragment(TOP_UP));
        } else {
            OrganisationTopupFragment fragment = (OrganisationTopupFragment) getFragment(TOP_UP_ORG);
            fragment.setOrganisation(organisation);
            showFragment(fragment);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FreeParkCountdownHelper.FreeParkCountDownOnFinishMessageEvent event) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty string clears the countdown text before the drawer rows are refreshed.
                eventCountdownTimerUpdate = "";
                mNavDrawerAdapter.notifyDataSetChanged();
            }
        });
    }
}
