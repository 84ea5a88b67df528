package nz.co.norrivio.paymypark.communications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.jakewharton.retrofit.Ok3Client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import nz.co.norrivio.paymypark.BuildConfig;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.PMPDownloadError;
import nz.co.norrivio.paymypark.communications.dto.CommonConfig;
import nz.co.norrivio.paymypark.models.AppVersion;
import nz.co.norrivio.paymypark.models.Country;
import nz.co.norrivio.paymypark.models.Region;
import nz.co.norrivio.paymypark.utils.ActivePaymentProviderUtils;
import nz.co.norrivio.paymypark.utils.BalanceHelper;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.OrgUtils;
import nz.co.norrivio.paymypark.utils.PMPCache;
import nz.co.norrivio.paymypark.utils.RegionUtils;
import nz.co.norrivio.paymypark.utils.UserUtils;
import nz.co.norrivio.paymypark.utils.VehicleHelper;

import okhttp3.OkHttpClient;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;

/**
 * The app's way to the server. The server URL is the "url_override" default preference when one
 * is stored (debug builds with several environments), otherwise R.string.api_url. The services
 * are built once and kept until clearCPService, so a changed URL needs clearCPService or
 * getInitCPInterface to take effect.
 *
 * The object from getCPInterface is a CPInterface, which is also a CommunicationsInterface and a
 * WsCouponParkingInterface, so callers may hold it as any of the three. Retrofit 1 only builds
 * interfaces that extend nothing, so the Retrofit service is built for WsCouponParkingInterface
 * and the CPInterface object passes every call on to it.
 *
 * Callbacks of the asynchronous endpoints run on the main thread; the blocking endpoints run on
 * the caller's thread and throw RetrofitError.
 */
public interface CommunicationsInterface extends WsCouponParkingInterface {

    /**
     * The type getCPInterface returns. It adds nothing to the endpoints.
     */
    interface CPInterface extends CommunicationsInterface {
    }

    /**
     * Endpoints that are not tied to a region, served from the same server.
     */
    interface CommonInterface {
        @GET("/GetCountries")
        void getCountries(Callback<List<Country>> cb);
    }

    /**
     * Outcome of downloadAppData. Every method is called on the Handler given to the download.
     */
    interface AppDataDownloadCallback {
        void onAppDataDownloadSuccess();

        /**
         * message names what failed. suggestCacheReset is true when clearing the cached data may
         * help, as it does after a failed download of the cached lists.
         */
        void onAppDataDownloadFailed(String message, boolean suggestCacheReset);

        /**
         * The server requires a newer app. updateUrl may be null, meaning the store listing.
         */
        void onAppBelowMinVersion(String message, String updateUrl);

        void onAppMaintenanceMode(String message);
    }

    interface CheckAppCallback {
        void OnComplete();
    }

    /**
     * method is one of Constants.MIN_VERSION_BELOW_MODE (message and updateUrl set),
     * MIN_VERSION_MAINTENANCE_MODE (message set) or MIN_VERSION_FAILED (the check could not be
     * made; both null).
     */
    interface MinVersionCallback {
        void minVersion(String message, String updateUrl, int method);
    }

    /**
     * The cached services and the code that builds them.
     */
    final class Services {
        private static CPInterface cpService;
        private static RxWsCouponParkingInterface rxService;
        private static CommonInterface commonService;

        private Services() {
        }

        private static String getCommsUrl(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(Constants.URL_OVERRIDE, context.getResources().getString(R.string.api_url));
        }

        /**
         * With a null callbackExecutor the callbacks run on the main thread.
         */
        private static RestAdapter buildRestAdapter(Context context, java.util.concurrent.Executor callbackExecutor) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30 * 1000, TimeUnit.MILLISECONDS)
                    .readTimeout(30 * 1000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30 * 1000, TimeUnit.MILLISECONDS)
                    .build();
            RestAdapter.Builder builder = new RestAdapter.Builder()
                    .setEndpoint(getCommsUrl(context))
                    .setClient(new Ok3Client(okHttpClient))
                    .setLogLevel(RestAdapter.LogLevel.NONE);
            if (callbackExecutor != null) {
                builder.setExecutors(Executors.newCachedThreadPool(), callbackExecutor);
            }
            return builder.build();
        }

        private static CPInterface buildCPService(Context context) {
            final WsCouponParkingInterface service = buildRestAdapter(context, null).create(WsCouponParkingInterface.class);
            // Every CPInterface method is declared by WsCouponParkingInterface, so the call goes
            // to the Retrofit service as it is; its exceptions are thrown unwrapped.
            return (CPInterface) Proxy.newProxyInstance(CPInterface.class.getClassLoader(),
                    new Class<?>[]{CPInterface.class},
                    (proxy, method, args) -> {
                        try {
                            return method.invoke(service, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        }

        /**
         * The Rx service runs its callbacks on the HTTP thread, so a Single does not wait for the
         * main thread to deliver its result.
         */
        private static RxWsCouponParkingInterface buildRxService(Context context) {
            return new RxWsCouponParkingInterface(buildRestAdapter(context, Runnable::run).create(WsCouponParkingInterface.class));
        }

        /**
         * The message of a maintenance reply: HTTP 503 whose body is an AppVersion with the
         * message to show. Null for any other error.
         */
        private static String getMaintenanceMessage(RetrofitError error) {
            if (error.getResponse() == null || error.getResponse().getStatus() != 503) {
                return null;
            }
            String message = null;
            try {
                AppVersion appVersion = (AppVersion) error.getBodyAs(AppVersion.class);
                if (appVersion != null) {
                    message = appVersion.message;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            return message != null ? message : "PayMyPark is down for maintenance. Please try again later.";
        }

        private static boolean isBelowMinVersion(AppVersion appVersion) {
            return appVersion != null && appVersion.level > BuildConfig.VERSION_CODE;
        }

        /**
         * Refreshes the stored settings of the current region and the cached region list before
         * the download reads them. A failed request leaves both as they were.
         */
        private static void refreshRegion(final Context context, final Runnable then) {
            RegionUtils.checkLastUpdated(context, new RegionUtils.DataLastUpdatedCallback() {
                @Override
                public void onComplete(boolean update, String lastUpdateTime, List<Region> regions) {
                    if (regions != null) {
                        Region currentRegion = RegionUtils.getCurrentRegion(context, regions);
                        if (currentRegion != null) {
                            RegionUtils.storeRegion(context, currentRegion);
                        }
                        PMPCache.get(context).setCacheForKey("GetRegionList", regions);
                    }
                    then.run();
                }
            });
        }
    }

    /**
     * The service for the server in the current settings, built on first use.
     */
    static CPInterface getCPInterface(Context context) {
        synchronized (Services.class) {
            if (Services.cpService == null) {
                Services.cpService = Services.buildCPService(context);
            }
            return Services.cpService;
        }
    }

    /**
     * Used at launch right after the environment may have been chosen: drops the cached services
     * and builds them for the URL now stored.
     */
    static CPInterface getInitCPInterface(Context context) {
        clearCPService();
        return getCPInterface(context);
    }

    static RxWsCouponParkingInterface getRxCpService(Context context) {
        synchronized (Services.class) {
            if (Services.rxService == null) {
                generateRxCpService(context);
            }
            return Services.rxService;
        }
    }

    /**
     * Builds the Rx service for the current URL, replacing any earlier one.
     */
    static RxWsCouponParkingInterface generateRxCpService(Context context) {
        synchronized (Services.class) {
            Services.rxService = Services.buildRxService(context);
            return Services.rxService;
        }
    }

    /**
     * Forgets every built service, so the next call builds them for the URL then stored.
     */
    static void clearCPService() {
        synchronized (Services.class) {
            Services.cpService = null;
            Services.rxService = null;
            Services.commonService = null;
        }
    }

    static CommonInterface getCommonInterface(Context context) {
        synchronized (Services.class) {
            if (Services.commonService == null) {
                Services.commonService = Services.buildRestAdapter(context, null).create(CommonInterface.class);
            }
            return Services.commonService;
        }
    }

    /**
     * The web site: the "web_url_override" default preference when stored, otherwise the first of
     * R.array.web_url_options. Pages are appended to it, e.g. getWebUrl(context) + "/help.aspx".
     */
    static String getWebUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(Constants.WEB_URL_OVERRIDE, context.getResources().getStringArray(R.array.web_url_options)[0]);
    }

    /**
     * Downloads the data the app works from (see doDataDownload) and reports to callback on
     * handler.
     *
     * @param forceRefresh         download the region's lists again even when cached
     * @param forceRefreshUserData download the user's parking, vehicles and organisations again
     * @param refreshRegion        first fetch the region list and store the current region's
     *                             settings again
     * @param checkVersion         first check the app version: a version below the minimum or
     *                             maintenance mode is reported instead of downloading
     * @param fromFirstLoad        a first load after choosing a region: only region images are
     *                             refreshed instead of the user's parking and details
     */
    static void downloadAppData(final Context context,
                                final boolean forceRefresh,
                                final boolean forceRefreshUserData,
                                final boolean refreshRegion,
                                final AppDataDownloadCallback callback,
                                final Handler handler,
                                final boolean checkVersion,
                                final boolean fromFirstLoad) {
        final Runnable download = () -> doDataDownload(context, handler, callback, forceRefresh, forceRefreshUserData, fromFirstLoad);
        final Runnable checkAndDownload = () -> {
            if (checkVersion) {
                checkAppVersionHandler(context, callback, handler, false, download::run);
            } else {
                download.run();
            }
        };

        if (refreshRegion) {
            Services.refreshRegion(context, checkAndDownload);
        } else {
            checkAndDownload.run();
        }
    }

    /**
     * Java entry to the Kotlin download in CommunicationsInterface.kt. It runs in the background
     * and reports only through handler, so a null handler gets no report.
     */
    static void doDataDownload(Context context,
                               Handler handler,
                               AppDataDownloadCallback callback,
                               boolean forceRefresh,
                               boolean forceRefreshUserData,
                               boolean fromFirstLoad) {
        CommunicationsInterfaceKt.doDataDownload(context, handler, callback, forceRefresh, forceRefreshUserData, fromFirstLoad);
    }

    /**
     * Refreshes the logged-in user's balance, vehicles and organisations on a new thread. Errors
     * are only printed.
     */
    static void downloadUserData(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doDownloadUserData(getCPInterface(context), context, true);
                } catch (PMPDownloadError e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Blocking, so it must run off the main thread. Does nothing when no user is logged in. The
     * balance is always asked for; vehicles and organisations only when forceRefresh is set or
     * none are held yet.
     */
    static void doDownloadUserData(WsCouponParkingInterface cpInterface, Context context, boolean forceRefresh) throws PMPDownloadError {
        if (!UserUtils.isLoggedIn(context)) {
            return;
        }
        BalanceHelper.downloadBalance(context, cpInterface, true, null);
        VehicleHelper.downloadVehicleList(context, cpInterface, forceRefresh);
        OrgUtils.downloadOrganisationList(context, cpInterface, forceRefresh);
    }

    /**
     * Asks for the current terms and conditions and stores their link and version, which
     * BaseActivity compares with the version the user accepted. The reply's keyDescription is the
     * link and its value the version number. A failed request changes nothing.
     */
    static void getTermsUpdate(WsCouponParkingInterface cpInterface, final Context context) {
        getTermsUpdate(cpInterface, context, () -> {
        });
    }

    /**
     * As getTermsUpdate; then runs once the reply has been handled, whatever it was.
     */
    static void getTermsUpdate(WsCouponParkingInterface cpInterface, final Context context, final Runnable then) {
        cpInterface.getTermsUpdated(new Callback<CommonConfig>() {
            @Override
            public void success(CommonConfig commonConfig, Response response) {
                if (commonConfig == null || commonConfig.getValue() == null) {
                    then.run();
                    return;
                }
                try {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(Constants.TERMS_LINK, commonConfig.getKeyDescription())
                            .putInt(Constants.TERMS_VERSION_NEW, Integer.parseInt(commonConfig.getValue().trim()))
                            .commit();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                then.run();
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                then.run();
            }
        });
    }

    /**
     * Gives the notification settings their defaults on the first load, leaving any value the
     * user already has, and marks the first load done.
     */
    static void setDefaultNotificationSettings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains(Constants.NOTIFICATION_LESS_ONE_DAY)) {
            editor.putString(Constants.NOTIFICATION_LESS_ONE_DAY, "10");
        }
        if (!preferences.contains(Constants.NOTIFICATION_MONTHLY_COUPON_EXPIRY)) {
            editor.putString(Constants.NOTIFICATION_MONTHLY_COUPON_EXPIRY, "3");
        }
        if (!preferences.contains(Constants.NOTIFICATION_WEEKLY_COUPON_EXPIRY)) {
            editor.putString(Constants.NOTIFICATION_WEEKLY_COUPON_EXPIRY, "1");
        }
        if (!preferences.contains(Constants.START_STOP_NOTIFICATION)) {
            editor.putString(Constants.START_STOP_NOTIFICATION, "2 hour warning");
        }
        if (!preferences.contains(Constants.PARKING_EXPIRED_NOTIFICATION)) {
            editor.putBoolean(Constants.PARKING_EXPIRED_NOTIFICATION, true);
        }
        if (!preferences.contains(Constants.END_OF_DAY_NOTIFICATION)) {
            editor.putBoolean(Constants.END_OF_DAY_NOTIFICATION, true);
        }
        if (!preferences.contains(Constants.NOTIFICATION_SOUNDS)) {
            editor.putString(Constants.NOTIFICATION_SOUNDS, "Car Horn");
        }
        editor.putBoolean(Constants.FIRST_LOAD, true);
        editor.commit();
    }

    /**
     * Checks the app version with the server, then calls checkAppCallback on handler. A version
     * below the server's minimum, maintenance mode and a failed check go to callback instead.
     * With downloadConfig the payment provider, the terms and (on a first load) the default
     * notification settings are fetched first, off the main thread.
     */
    static void checkAppVersionHandler(final Context context,
                                       final AppDataDownloadCallback callback,
                                       final Handler handler,
                                       final boolean downloadConfig,
                                       final CheckAppCallback checkAppCallback) {
        final CPInterface cpInterface = getCPInterface(context);
        cpInterface.getMinOsLevel("Android", new Callback<AppVersion>() {
            @Override
            public void success(final AppVersion appVersion, Response response) {
                if (Services.isBelowMinVersion(appVersion)) {
                    handler.post(() -> callback.onAppBelowMinVersion(appVersion.message, appVersion.url));
                    return;
                }
                if (!downloadConfig) {
                    handler.post(checkAppCallback::OnComplete);
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ActivePaymentProviderUtils.fetchActiveProviderFromApi(context, cpInterface);
                            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.FIRST_LOAD, false)) {
                                setDefaultNotificationSettings(context);
                            }
                            getTermsUpdate(cpInterface, context, () -> handler.post(checkAppCallback::OnComplete));
                        } catch (final PMPDownloadError e) {
                            handler.post(() -> callback.onAppDataDownloadFailed(e.errorString, true));
                        }
                    }
                }).start();
            }

            @Override
            public void failure(RetrofitError error) {
                final String maintenanceMessage = Services.getMaintenanceMessage(error);
                if (maintenanceMessage != null) {
                    handler.post(() -> callback.onAppMaintenanceMode(maintenanceMessage));
                } else {
                    handler.post(() -> callback.onAppDataDownloadFailed(" app version: " + error.getMessage(), false));
                }
            }
        });
    }

    /**
     * Asks the server for the minimum app version and tells callback when this app is below it or
     * the server is in maintenance; an up-to-date app gets no call. The answer arrives on the main
     * thread.
     */
    static void checkAppVersionNumber(WsCouponParkingInterface cpInterface, Activity activity, final MinVersionCallback callback) {
        cpInterface.getMinOsLevel("Android", new Callback<AppVersion>() {
            @Override
            public void success(AppVersion appVersion, Response response) {
                if (Services.isBelowMinVersion(appVersion)) {
                    callback.minVersion(appVersion.message, appVersion.url, Constants.MIN_VERSION_BELOW_MODE);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                String maintenanceMessage = Services.getMaintenanceMessage(error);
                if (maintenanceMessage != null) {
                    callback.minVersion(maintenanceMessage, null, Constants.MIN_VERSION_MAINTENANCE_MODE);
                } else {
                    callback.minVersion(null, null, Constants.MIN_VERSION_FAILED);
                }
            }
        });
    }
}
