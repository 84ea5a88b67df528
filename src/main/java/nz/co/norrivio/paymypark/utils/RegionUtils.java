/*
 * Keeps the chosen region's settings in the default SharedPreferences, refreshes that region's
 * background images, and moves the user to the home screen or through region setup. saveRegion and
 * saveRegionToSharedPreferences write the region fields first and then, on a new thread, ask the
 * server for image versions through updateRegionImages. Any known image whose server version is
 * newer than the stored one is fetched by updateImages and saved as Base64 text in internal
 * storage. After that check, goToHomeOrSetupRegion moves to the UI thread and starts an app data
 * download that ends on HomeActivity or a drawer refresh. Region lookups depend on "region_id"
 * already being stored in preferences.
 */
package nz.co.norrivio.paymypark.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;

import app.common.util.PaymentRequestHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.norrivio.paymypark.HomeActivity;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface.AppDataDownloadCallback;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.models.Region;
import nz.co.norrivio.paymypark.models.RegionImage;

import org.apache.commons.io.IOUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Contains functions to retrieve variables related to the current region
 * and check the last update time.
 */
public class RegionUtils {

    /**
     * Reports only whether the version-list request reached the server; onComplete(true) does not
     * mean any image was downloaded, because updateImages starts its own separate requests.
     */
    public interface RegionImagesCallback {
        void onComplete(boolean successful);
    }

    /**
     * Called by downloadAppData for success and for every failure kind alike, so it only means the
     * download attempt has ended.
     */
    public interface DownloadCallback {
        void onSuccess();
    }

    /**
     * Downloads one region image by name and records its version under a key made of the version
     * prefix followed by the region id, e.g. "home_image_version" and 7 give
     * "home_image_version7". The version is saved only after the file has been written.
     */
    public static void updateImages(Context context, int regionID, String fileName, String version) {
        WsCouponParkingInterface cpInterface = CommunicationsInterface.getCPInterface(context);
        cpInterface.getRegionImageByNameAync(regionID, fileName, new Callback<RegionImage>() {
            @Override
            public void success(RegionImage regionImage, Response response) {
                // Writing the file first means a version is never recorded for an image that is
                // not on disk.
                if (!writeRegionImageFileToInternalStorage(context, regionImage.fileName, regionImage.base64File)) {
                    return;
                }
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putInt(version + regionID, regionImage.version)
                        .commit();
            }

            // A failed download is dropped without a report; the stored version is left as it was,
            // so a later updateRegionImages call sees the image as outdated again.
            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Writes the region's fields synchronously on the caller's thread, then hands the image check
     * and navigation to a new thread so the network call does not run here. finishRun chooses the
     * download-then-home path and showDialog is passed on as the download's dialog flag; see
     * goToHomeOrSetupRegion.
     */
    public static void saveRegionToSharedPreferences(final Context context, Region currentRegion,
                                                     final boolean finishRun,
                                                     final boolean showDialog,
                                                     final ProgressDialog progressDialog) {
        // Must finish before the thread starts, because updateRegionImages reads "region_id" from
        // preferences to decide which region's images to check.
        saveRegionSharedPreference(context, currentRegion);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                navigateAfterUpdatingImages(context, finishRun, showDialog, progressDialog);
            }
        });
        t.start();
    }

    /**
     * Caches a freshly fetched region list. On a new thread it refreshes the stored fields of the
     * current region, checks images with no callback, saves the list's region ids as JSON and
     * caches the whole list under "GetRegionList", which getRegionFromCache reads back. A null
     * context returns at once without starting the thread.
     */
    public static void saveRegion(final Context context, final List<Region> regions) {
        if (context == null) {
            return;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The id in preferences is the earlier selection, so this only refreshes the
                // stored fields of that same region; if it is no longer in the list, nothing is
                // stored.
                Region currentRegion = getCurrentRegion(context, regions);
                if (currentRegion != null) {
                    storeRegion(context, currentRegion);
                }
                // Runs even when no region matched; it then queries whatever id is stored, or 0 if
                // none was ever saved.
                updateRegionImages(context, null);

                //cache the available region ids
                List<Integer> regionIds = new ArrayList<>();
                for (Region r : regions) {
                    regionIds.add(r.regionId);
                }
                Gson gson = new Gson();
                // Example: regions with ids 3 and 12 give the string "[3,12]".
                String json = gson.toJson(regionIds);
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("region_LIST", json).commit();

                // Same key that getRegionFromCache reads with a TypeToken for ArrayList<Region>,
                // so the key and the element type must change together.
                PMPCache.get(context).setCacheForKey("GetRegionList", regions);
            }
        });
        t.start();
    }

    /**
     * Copies the region's settings into flat preference keys in one commit. Latitude, longitude
     * and radius are turned into strings with + "", so readers must parse them back; only the id
     * and free minutes type are stored as ints.
     */
    private static void saveRegionSharedPreference(Context context, Region currentRegion) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt("region_id", currentRegion.regionId)
                .putBoolean("region_bays_available", currentRegion.bayAllowed)
                .putBoolean("region_zones_available", currentRegion.areaAllowed)
                .putString("region_lat", currentRegion.regionLat + "")
                .putString("region_lon", currentRegion.regionLng + "")
                .putString("region_name", currentRegion.regionName)
                .putString("region_radius_metres", currentRegion.radiusMeters + "")
                .putBoolean("region_occupancy_available", currentRegion.occupancyAvailable)
                .putBoolean("location_movement_allowed", currentRegion.areaMoveAllowed)
                .putString("map_url", currentRegion.kmlUrl)
                .putString("region_coupon_parking_link_text", currentRegion.couponInfoText)
                .putString("region_coupon_parking_link_url", currentRegion.couponInfoUrl)
                .putBoolean("free_parking", currentRegion.freeParking)
                .putBoolean("region_large_list", currentRegion.largeList)
                .putBoolean("region_area_by_search", currentRegion.areaBySearch)
                .putString("region_bay_area_text", currentRegion.bayAreaText)
                .putBoolean("region_numeric_search", currentRegion.numericSearch)
                .putBoolean("region_coupon_large_list", currentRegion.couponLargeList)
                .putBoolean("region_coupon_nested_list", currentRegion.couponNestedList)
                .putString("region_coupon_tile", currentRegion.couponTitle)
                .putBoolean("region_show_filters", currentRegion.showFilters)
                .putInt("region_free_minutes", currentRegion.freeMinutesType)
                .putString("region_bay_tab_title", currentRegion.bayTabTitle)
                .putString("region_area_tab_title", currentRegion.areaTabTitle)
                .putString("region_coupon_tab_title", currentRegion.couponTabTitle)
                .putBoolean("region_area_and_bay_active", currentRegion.areaAndBayActive)
                .putString("region_tabs_default", currentRegion.tabsDefault)
                .putString("region_tabs_order", currentRegion.tabsOrder)
                .putString("region_bay_text", currentRegion.bayText)
                .putString("region_area_text", currentRegion.areaText)
                .putBoolean("region_area_nested", currentRegion.areaNested)
                .putBoolean("region_ignore_area_day_boundary", currentRegion.ignoreAreaDayBoundary)
                .commit();
    }

    /**
     * Public entry point; context must be an Activity, because goToHomeOrSetupRegion casts it.
     * Navigation happens after the image version request ends, whether it succeeded or failed.
     */
    public static void navigateAfterUpdatingImages(final Context context,
                                                   final boolean finishRun,
                                                   final boolean showDialog,
                                                   final ProgressDialog progressDialog) {
        updateImagesAndNavigateToHomeOrSetupRegion(context, finishRun, showDialog, progressDialog);
    }

    private static void updateImagesAndNavigateToHomeOrSetupRegion(final Context context,
                                                                   final boolean finishRun,
                                                                   final boolean showDialog,
                                                                   final ProgressDialog progressDialog) {
        updateRegionImages(context, new RegionImagesCallback() {
            @Override
            public void onComplete(boolean successful) {
                // The successful flag is ignored, so a failed image check never blocks navigation.
                openHomeOrSetupRegion(context, finishRun, showDialog, progressDialog);
            }
        });
    }

    public static void openHomeOrSetupRegion(Context context,
                                             boolean finishRun,
                                             boolean showDialog,
                                             ProgressDialog progressDialog) {
        goToHomeOrSetupRegion(context, finishRun, showDialog, progressDialog);
    }

    /**
     * Asks the server which images exist for the stored region and at what versions. For each of
     * the three known backgrounds (home, coupon, hourly) whose server version is higher than the
     * stored one, it starts an updateImages download. The callback, if given, fires once the list
     * has been scanned, before those downloads finish, and gets false when the request fails or
     * throws a RetrofitError.
     */
    public static void updateRegionImages(final Context context,
                                          final RegionImagesCallback callback) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        WsCouponParkingInterface cpInterface = CommunicationsInterface.getCPInterface(context);
        // Defaults to 0 when no region has been saved yet.
        final int regionID = sp.getInt("region_id", 0);

        try {
            cpInterface.getRegionImagesVersionAsync(regionID, new Callback<List<RegionImage>>() {
                @Override
                public void success(List<RegionImage> regionImages, Response response) {
                    for (RegionImage image : regionImages) {
                        // Expected file names for the three backgrounds of this region; an image
                        // whose name matches none of them is ignored.
                        String bh = PaymentRequestHelper.buildImageName(PaymentRequestHelper.newNameBuilder("home_background_"), regionID, ".png");
                        String bc = PaymentRequestHelper.buildImageName(PaymentRequestHelper.newNameBuilder("coupon_parking_background_"), regionID, ".png");
                        String bhr = PaymentRequestHelper.buildImageName(PaymentRequestHelper.newNameBuilder("hourly_parking_background_"), regionID, ".png");
                        // A missing stored version reads as 0, so any positive server version
                        // starts a download. Example: server 3 against stored 2 downloads; 2
                        // against 2 does not.
                        if (image.fileName.equals(bh) &&
                                image.version > sp.getInt(PaymentRequestHelper.newNameBuilder("home_image_version").append(regionID).toString(), 0)) {
                            updateImages(context, regionID, bh, "home_image_version");
                        } else if (image.fileName.equals(bc) && image.version > sp.getInt(PaymentRequestHelper.newNameBuilder("coupon_image_version").append(regionID).toString(), 0)) {
                            updateImages(context, regionID, bc, "coupon_image_version");
                        } else if (image.fileName.equals(bhr) && image.version > sp.getInt(PaymentRequestHelper.newNameBuilder("hourly_image_version").append(regionID).toString(), 0)) {
                            updateImages(context, regionID, bhr, "hourly_image_version");
                        }
                    }
                    // Reached right after the loop, while the downloads started above may still be
                    // running.
                    if (callback != null) {
                        callback.onComplete(true);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (callback != null) {
                        callback.onComplete(false);
                    }
                }
            });
        } catch (RetrofitError e) {
            // Covers an error thrown while issuing the call, as opposed to one delivered to
            // failure(); both paths report false so the caller still carries on.
            Crashlytics.logException(e);
            if (callback != null) {
                callback.onComplete(false);
            }
        }
    }

    public static void openHomeScreen(Activity activity) {
        goToHomeScreen(activity);
    }

    public static void runSetupRegion(Activity activity, boolean finishRun, ProgressDialog progressDialog) {
        setupRegion(activity, finishRun, progressDialog);
    }

    /**
     * The finishRun argument here reaches downloadAppData as its showDialog flag.
     */
    public static void runDownloadAppData(Activity activity, boolean finishRun, DownloadCallback callback) {
        downloadAppData(activity, finishRun, callback);
    }

    /**
     * Public alias for saveRegionSharedPreference; the write is synchronous because it uses
     * commit().
     */
    public static void storeRegion(Context context, Region region) {
        saveRegionSharedPreference(context, region);
    }

    /**
     * update says whether region data should be refreshed, lastUpdateTime carries the server
     * timestamp in that case, and regions is the fetched list, or null after a network failure.
     */
    public interface DataLastUpdatedCallback {
        void onComplete(boolean update, String lastUpdateTime, List<Region> regions);
    }

    /**
     * Checks if the region data needs to be refreshed by comparing the time of the last refresh with the time
     * the current region was last updated on the server.
     */
    public static void checkLastUpdated(final Context context, final DataLastUpdatedCallback callback) {
        WsCouponParkingInterface cpInterface = CommunicationsInterface.getCPInterface(context);
        cpInterface.getRegionList(new Callback<List<Region>>() {
            @Override
            public void success(List<Region> regions, Response response) {
                Region currentRegion = getCurrentRegion(context, regions);
                if (currentRegion == null) {
                    // No current region found, report that an update is needed
                    callback.onComplete(true, null, regions);
                    return;
                }
                // The server's updated text is parsed with the pattern "yyyy-MM-dd HH:mm:ss"; a
                // null result is treated as needing an update.
                Date lastUpdated = DateHelper.stringToDate(currentRegion.updated, "yyyy-MM-dd HH:mm:ss");
                if (lastUpdated == null) {
                    // Update time could not be read, report that an update is needed
                    callback.onComplete(true, null, regions);
                    return;
                }

                // Time of the previous refresh saved under "data_last_updated"; if it is missing
                // or cannot be parsed, a refresh is requested.
                String lastRegionUpdate = PMPCache.get(context).getAsString("data_last_updated");
                Date currentLastUpdate = DateHelper.stringToDate(lastRegionUpdate, "yyyy-MM-dd HH:mm:ss");

                // after() is strict: a server time one second later than the cached one gives
                // true, and an equal time gives false.
                if (currentLastUpdate == null || lastUpdated.after(currentLastUpdate)) {
                    // Only this branch passes the server timestamp back; the two earlier true
                    // branches pass null.
                    callback.onComplete(true, currentRegion.updated, regions);
                } else {
                    callback.onComplete(false, null, regions);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A network failure reports no update and a null list, so callers must handle
                // regions being null.
                callback.onComplete(false, null, null);
            }
        });
    }

    /**
     * Fills in region preferences that are not yet set and stores the current app version code.
     */
    public static void doSharedPreferencesMigration(final Context context, String jsonString) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String currentRegionName = PreferenceManager.getDefaultSharedPreferences(context).getString("region_name", "");

        // Defaults are written only when a key is absent, so values already saved from the server
        // are kept. A region not listed here gets no defaults, and an empty saved name matches no
        // case.
        switch (currentRegionName) {
            case "Wellington City":
                if (!sp.contains("region_occupancy_available")) {
                    editor.putBoolean("region_occupancy_available", true);
                }
                if (!sp.contains("location_movement_allowed")) {
                    editor.putBoolean("location_movement_allowed", true);
                }
                break;

            case "New Plymouth District Council":
                if (!sp.contains("region_occupancy_available")) {
                    editor.putBoolean("region_occupancy_available", false);
                }
                if (!sp.contains("location_movement_allowed")) {
                    editor.putBoolean("location_movement_allowed", false);
                }
                break;

            case "Timaru District Council":
                if (!sp.contains("region_occupancy_available")) {
                    editor.putBoolean("region_occupancy_available", false);
                }
                if (!sp.contains("location_movement_allowed")) {
                    editor.putBoolean("location_movement_allowed", false);
                }
                break;

            case "Tauranga City Council":
                if (!sp.contains("map_url")) {
                    editor.putString("map_url", "https://www.google.com/maps/d/viewer?mid=1hY2coFis4eYp7zzuHg_Bvt2GnZw");
                }
                break;
        }

        int versionCode;
        try {
            // The package's integer version code; if the lookup fails, 0 is stored instead.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionCode = 0;
        }

        // Written for every region, including names that match no case above.
        editor.putInt("REGION_DATA_VERSION", versionCode);
        // The defaults and the version share one editor, so they are applied together in a single
        // synchronous commit.
        editor.commit();
    }

    /**
     * Calculate the current region.
     */
    public static Region getCurrentRegion(Context context, List<Region> regionList) {
        if (context == null) {
            return null;
        }

        // 0 when no region has been saved, in which case null is returned unless some region has
        // id 0.
        int regionID = PreferenceManager.getDefaultSharedPreferences(context).getInt("region_id", 0);
        return getRegion(context, regionList, regionID);
    }

    /**
     * Linear search that returns the first region with the given id, or null for a null context or
     * list or when no id matches; context is only checked for null and is not otherwise used.
     */
    public static Region getRegion(Context context, List<Region> regionList, int regionID) {
        if (context != null && regionList != null) {
            for (Region r : regionList) {
                if (regionID == r.regionId) {
                    return r;
                }
            }
        }

        return null;
    }

    /**
     * Reads the list that saveRegion cached under "GetRegionList", using a TypeToken so Gson can
     * rebuild ArrayList<Region>; a null result from the cache makes getRegion return null.
     */
    public static Region getRegionFromCache(Context context, int regionID) {
        if (context == null) {
            return null;
        }

        Type type = new TypeToken<ArrayList<Region>>() {
        }.getType();
        List<Region> regions = (List<Region>) PMPCache.get(context).cacheForKey("GetRegionList", type);

        return getRegion(context, regions, regionID);
    }

    /**
     * Stores the Base64 text exactly as received, not decoded bytes.
     * getRegionImageFileFromInternalStorage decodes it on read. A write error is printed to the
     * log and gives false.
     */
    public static boolean writeRegionImageFileToInternalStorage(Context context,
                                                                String fileName,
                                                                String base64) {
        FileOutputStream outputStream = null;
        try {
            // MODE_PRIVATE replaces any existing file with that name.
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // A null base64 throws here and is caught, so the method returns false.
            outputStream.write(base64.getBytes());
            // Closing here lets an error on close reach the catch and return false; closeQuietly
            // in finally covers the paths where this line is never reached.
            outputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Loads the background for the stored region from a file named background + region id +
     * ".png", e.g. "home_background_" and 5 give "home_background_5.png", then decodes its Base64
     * text into a Bitmap. A missing file, a read error, running out of memory, or undecodable
     * Base64 or image data all give null instead of throwing.
     */
    public static Bitmap getRegionImageFileFromInternalStorage(Context context, String background) {
        try {
            /* Get local file */
            String file = background + PreferenceManager.getDefaultSharedPreferences(context).getInt("region_id", 0) + ".png";
            // Scans the directory listing for an exact name match, so an absent file falls through
            // to null.
            for (String filename : context.getFilesDir().list()) {
                if (filename.equals(file)) {
                    File localFile = new File(context.getFilesDir() + "/" + filename);
                    if (!localFile.exists()) {
                        break;
                    }
                    // b stays null if reading fails, and decoding is then skipped.
                    byte[] b = null;
                    try {
                        FileInputStream input = new FileInputStream(localFile);
                        try {
                            b = IOUtils.toByteArray(input);
                        } finally {
                            input.close();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }

                    byte[] decodedString = (b != null ? Base64.decode(b, Base64.DEFAULT) : null);
                    if (decodedString != null) {
                        try {
                            return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        } catch (OutOfMemoryError e) {
                            return null;
                        } catch (Exception e) {
                            return null;
                        }
                    }

                    // Stops after the single matching name, whether or not decoding produced a
                    // bitmap.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Get Max allowed change plate time for the current region.
     */
    public static int getChangePlateMinutes(Context context) {
        if (context == null) {
            return -1;
        }

        int regionID = PreferenceManager.getDefaultSharedPreferences(context).getInt("region_id", 0);
        // Uses the cached list because changePlateMinutes is not among the keys
        // saveRegionSharedPreference stores.
        Region region = getRegionFromCache(context, regionID);

        if (region != null) {
            return region.changePlateMinutes;
        }

        // -1 means unknown: no context, no cached list, or the stored region is not in it.
        return -1;
    }

    /**
     * Posts to the UI thread so it can be called from a background callback. CLEAR_TOP removes
     * activities above an existing HomeActivity, and the calling activity is finished.
     */
    private static void goToHomeScreen(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(activity, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }

    private static void goToHomeOrSetupRegion(final Context context,
                                              final boolean finishRun,
                                              final boolean showDialog,
                                              final ProgressDialog progressDialog) {
        // The cast throws ClassCastException if context is not an Activity, so callers must pass
        // one.
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // With finishRun true, app data is downloaded and home is then opened whatever the
                // outcome; with false, setupRegion decides between opening home and refreshing the
                // drawer.
                if (finishRun) {
                    runDownloadAppData(activity, showDialog, new DownloadCallback() {
                        @Override
                        public void onSuccess() {
                            try {
                                if (progressDialog != null) {
                                    if (activity != null) {
                                        // The dialog is dismissed only while the activity is
                                        // alive, and the catch means a failed dismissal still lets
                                        // navigation go ahead.
                                        if (!activity.isDestroyed()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Runs even if dismissing the dialog failed.
                            openHomeScreen(activity);
                        }
                    });
                } else {
                    runSetupRegion(activity, showDialog, progressDialog);
                }
            }
        });
    }

    /**
     * Every outcome, including failure, the minimum-version notice and maintenance mode, calls
     * onSuccess, so the caller always moves on to the home screen. The positional flags go
     * straight to CommunicationsInterface.downloadAppData and differ from setupRegion's call only
     * in the last one.
     */
    private static void downloadAppData(final Activity activity, final boolean showDialog,
                                        final DownloadCallback callback) {
        AppDataDownloadCallback appDataDownloadCallback = new AppDataDownloadCallback() {
            @Override
            public void onAppDataDownloadSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onAppDataDownloadFailed(String reason, boolean logout) {
                callback.onSuccess();
            }

            @Override
            public void onAppBelowMinVersion(String titleOfDialog, final String url) {
                callback.onSuccess();
            }

            @Override
            public void onAppMaintenanceMode(String message) {
                callback.onSuccess();
            }
        };

        CommunicationsInterface.downloadAppData(activity,
                true,
                true,
                showDialog,
                appDataDownloadCallback,
                new Handler(),
                false,
                true);
    }

    /**
     * Downloads data for the region and handles the result itself. On success it dismisses the
     * dialog and then either restarts HomeActivity (showDialog false) or refreshes the drawer,
     * which casts the activity and so needs a BaseActivity. On failure it dismisses the dialog
     * and, when showDialog is false, shows an alert. The minimum-version and maintenance callbacks
     * do nothing here.
     */
    private static void setupRegion(final Activity activity,
                                    final boolean showDialog,
                                    final ProgressDialog progressDialog) {
        AppDataDownloadCallback appDataDownloadCallback = new AppDataDownloadCallback() {
            @Override
            public void onAppDataDownloadSuccess() {
                // The dialog is dismissed only while the activity is neither finishing nor
                // destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
                // Open the home screen, or refresh the navigation drawer
                if (!showDialog) {
                    // Builds the Intent from the application context and finishes this activity,
                    // so home replaces it.
                    Intent intent = new Intent(activity.getApplicationContext(), HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    ((BaseActivity) activity).refreshmNavDrawerAdapter();
                }
            }

            @Override
            public void onAppDataDownloadFailed(String reason, boolean logout) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (!showDialog) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Data download failed")
                            .setIconAttribute(android.R.attr.alertDialogIcon);

                    builder.setMessage("Unable to download app data for new region. " +
                            "Please restart the app and try again");
                    // Cannot be cancelled and the builder adds no buttons, so the alert stays on
                    // screen.
                    builder.setCancelable(false);
                    builder.create().show();
                }
            }

            @Override
            public void onAppBelowMinVersion(String titleOfDialog, final String url) {
            }

            @Override
            public void onAppMaintenanceMode(String message) {
            }
        };

        // Download the app data for this region
        CommunicationsInterface.downloadAppData(activity,
                true,
                true,
                showDialog,
                appDataDownloadCallback,
                new Handler(),
                false,
                false);
    }
}
