/*
 * Manages the user's vehicles: adding, editing and deleting them through asynchronous web-service
 * callbacks, and downloading the vehicle list into the static vehicleList that the getters read.
 * The list can be downloaded by a blocking call (downloadVehicleList), on a background thread with
 * results posted through a Handler (refreshVehicleList), or as an RxJava Single. Filtering keeps
 * vehicles in the current trade region (the region_id preference) and either includes or excludes
 * organisation vehicles (organisationId above 0). The getters read the cache, so a download must
 * have completed first; clearVehicles drops the cache so the next download fetches again.
 */
package nz.co.norrivio.paymypark.utils;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.app.PMPDownloadError;
import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.models.Vehicle;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VehicleHelper {

    /**
     * The last downloaded list, where null means it has not been loaded. Add, edit and delete do
     * not update it.
     */
    private static ArrayList<Vehicle> vehicleList;

    /**
     * Sends the stored authentication token, the plate and the nickname when it is non-empty; the
     * server's result is forwarded to responseCallback when that is non-null.
     */
    public static void addVehicle(Context context, Vehicle vehicle, final Callback<Object> responseCallback) {

        final WsCouponParkingInterface couponParkingInterface = CommunicationsInterface.getCPInterface(context);

        final CommsWrapper commsWrapper = new CommsWrapper();
        commsWrapper.authenticationToken = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null);
        // A new Vehicle carrying only the plate, so other fields of the argument are not sent.
        commsWrapper.reqdVehicle = new Vehicle(vehicle.licPlate);

        if (!TextUtils.isEmpty(vehicle.nickname)) {
            commsWrapper.reqdVehicle.nickname = vehicle.nickname;
        }

        couponParkingInterface.addVehicle(commsWrapper, new Callback<Object>() {
            @Override
            public void failure(RetrofitError error) {
                if (responseCallback != null) {
                    responseCallback.failure(error);
                }
            }

            @Override
            public void success(Object obj, Response response) {
                if (responseCallback != null) {
                    responseCallback.success(obj, response);
                }
            }
        });

    }

    public static void clearVehicles() {
        VehicleHelper.vehicleList = null;
    }

    /**
     * Sends the plate and, when non-zero, the organisation id; on failure only the error message
     * reaches deleteCallback.
     */
    public static void deleteVehicle(Vehicle vehicle, Context context, final DeleteCallback deleteCallback) {

        final WsCouponParkingInterface couponParkingInterface = CommunicationsInterface.getCPInterface(context);

        final CommsWrapper commsWrapper = new CommsWrapper();
        commsWrapper.authenticationToken = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null);
        commsWrapper.reqdVehicle = new Vehicle(vehicle.licPlate);
        // An organisationId of 0 marks a personal vehicle, and in that case the wrapper's
        // organisationId is left unset.
        if (vehicle.organisationId != 0) {
            commsWrapper.organisationId = vehicle.organisationId;
        }

        couponParkingInterface.deleteVehicle(commsWrapper, new Callback<Object>() {
            @Override
            public void failure(RetrofitError error) {
                if (deleteCallback != null) {
                    deleteCallback.onDeleteFail(error.getMessage());
                }
            }

            @Override
            public void success(Object obj, Response response) {
                if (deleteCallback != null) {
                    deleteCallback.onDeleteSuccess();
                }

            }
        });

    }

    /**
     * Blocks the calling thread. It returns at once when a list is cached and forceRefresh is
     * false. A RetrofitError becomes PMPDownloadError, while any other exception is swallowed and
     * the previous list is kept.
     */
    public static void downloadVehicleList(Context context, WsCouponParkingInterface couponParkingInterface, boolean forceRefresh) throws PMPDownloadError {

        if (vehicleList != null && !forceRefresh) return;

        try {
            vehicleList = couponParkingInterface.getVehicleList(PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null));
        } catch (RetrofitError ex) {
            throw new PMPDownloadError(ex.getMessage());
        } catch (Exception e) {
            // Other errors leave the cached list unchanged
        }
    }

    public static Single<? extends List<Vehicle>> downloadVehicleListRx(Context context, boolean forceRefresh) {

        if (vehicleList != null && !forceRefresh) {
            // A cached list is emitted without any network call.
            return Single.just(vehicleList);
        }

        return CommunicationsInterface.getRxCpService(context)
                .getVehicleList(PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null))
                .doOnSuccess(vehicleList1 -> vehicleList = vehicleList1);
    }

    public static void editVehicle(Context context, Vehicle vehicle, final Callback<Object> responseCallback) {

        final WsCouponParkingInterface couponParkingInterface = CommunicationsInterface.getCPInterface(context);

        final CommsWrapper commsWrapper = new CommsWrapper();
        commsWrapper.authenticationToken = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null);
        commsWrapper.reqdVehicle = new Vehicle(vehicle.licPlate);
        // Unlike addVehicle, this always sends the nickname, even when it is empty or null.
        commsWrapper.reqdVehicle.nickname = vehicle.nickname;
        if (vehicle.organisationId != 0) {
            commsWrapper.organisationId = vehicle.organisationId;
        }

        couponParkingInterface.editVehicle(commsWrapper, new Callback<Object>() {
            @Override
            public void failure(RetrofitError error) {
                if (responseCallback != null) {
                    responseCallback.failure(error);
                }
            }

            @Override
            public void success(Object obj, Response response) {
                if (responseCallback != null) {
                    responseCallback.success(obj, response);
                }

            }
        });

    }

    /**
     * With withinRegionOnly, keeps vehicles that are in the region_id trade region and are
     * personal, plus organisation vehicles when these are included. For example, with
     * organisationIds 0, 5 and -1, all in the region, and includeOrganisationVehicles true, the
     * result holds 0 and 5. A negative id matches neither condition.
     */
    public static List<Vehicle> filterVehicleList(List<Vehicle> vehicles, Context context, boolean withinRegionOnly, boolean includeOrganisationVehicles) {
        List<Vehicle> vehicleList;
        if (withinRegionOnly) {
            // Filter to only display vehicles supported in the currently selected trade region
            int currentRegion = PreferenceManager.getDefaultSharedPreferences(context).getInt("region_id", 0);
            vehicleList = new ArrayList<>();
            for (Vehicle curVehicle : vehicles) {

                if (curVehicle.isTradeVehicleInRegion(currentRegion)) {
                    if ((includeOrganisationVehicles && curVehicle.organisationId > 0) || (curVehicle.organisationId == 0)) {
                        vehicleList.add(curVehicle);
                    }
                }
            }

        } else {

            if (includeOrganisationVehicles) {
                // Returns the caller's list object itself rather than a copy.
                return vehicles;
            }

            vehicleList = new ArrayList<>();
            for (Vehicle curVehicle : vehicles) {

                if (curVehicle.organisationId == 0) {
                    vehicleList.add(curVehicle);
                }
            }
        }

        return vehicleList;
    }

    /**
     * Filters the cache to vehicles in trade_region_id, where 0 means no region filter.
     */
    private static List<Vehicle> getCombinedVehicleList(Context context, int trade_region_id) {

        List<Vehicle> vehicleList = new ArrayList<>();
        for (Vehicle curVehicle : VehicleHelper.vehicleList) {

            if (trade_region_id != 0 && !curVehicle.isTradeVehicleInRegion(trade_region_id)) {
               continue;
            }

            // Add it to the list
            vehicleList.add(curVehicle);
        }

        return vehicleList;
    }

    /**
     * Returns the cached vehicles whose organisationId is above 0; context is not used.
     */
    public static List<Vehicle> getOnlyOrgVehicles(Context context) {

        List<Vehicle> vehicleList = new ArrayList<>();
        for (Vehicle curVehicle : VehicleHelper.vehicleList) {

            if (curVehicle.organisationId > 0) {
                vehicleList.add(curVehicle);
            }
        }

        return vehicleList;
    }

    /**
     * Applies filterVehicleList's rules to the cache. When region filtering is off and
     * organisation vehicles are included, it returns the cache list itself, which is null if
     * nothing has been downloaded.
     */
    public static List<Vehicle> getVehicleList(Context context, boolean withinRegionOnly, boolean includeOrganisationVehicles) {
        List<Vehicle> vehicleList;
        if (withinRegionOnly) {
            vehicleList = filterVehicleList(VehicleHelper.vehicleList, context, withinRegionOnly, includeOrganisationVehicles);
        } else {

            if (includeOrganisationVehicles) {
                vehicleList = VehicleHelper.vehicleList;
            } else {
                vehicleList = new ArrayList<>();
                for (Vehicle curVehicle : VehicleHelper.vehicleList) {

                    if (curVehicle.organisationId == 0) {
                        vehicleList.add(curVehicle);
                    }
                }
            }

        }

        return vehicleList;
    }

    public static void refreshVehicleList(final Context context, final DownloadCallback callback, final boolean withinRegionOnly, final boolean includeOrganisationVehicles) {

        // The Handler is bound to the calling thread's Looper, so callbacks run on that thread and
        // the caller must have a Looper, such as the main thread.
        final Handler handler = new Handler();

        // Run this in the background - not the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    WsCouponParkingInterface couponParkingInterface = CommunicationsInterface.getCPInterface(context);

                    // A failure other than RetrofitError is swallowed inside downloadVehicleList,
                    // so the callback then receives the previously cached list.
                    downloadVehicleList(context, couponParkingInterface, true);

                    if (callback != null) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                List<Vehicle> vehicleList = getVehicleList(context, withinRegionOnly, includeOrganisationVehicles);

                                if (vehicleList != null) {
                                    callback.onDownloadSuccess(vehicleList);
                                } else {
                                    // A null result is reported as "data error".
                                    callback.onDownloadFail("data error");
                                }
                            }
                        });
                    }

                } catch (final PMPDownloadError e) {

                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onDownloadFail(e.getMessage());
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Always fetches a fresh list and filters that result directly rather than the cache; the
     * subscriber chooses threads through Rx schedulers.
     */
    public static Single<? extends List<Vehicle>> refreshVehicleListRx(Context context, final boolean withinRegionOnly, final boolean includeOrganisationVehicles) {
        return downloadVehicleListRx(context, true)
                .map(vehicles -> filterVehicleList(vehicles, context, withinRegionOnly, includeOrganisationVehicles));
    }

    /**
     * refreshVehicleList calls this on the thread that called refreshVehicleList.
     */
    public static interface DownloadCallback {
        void onDownloadSuccess(List<Vehicle> orderedVehicleList);
        void onDownloadFail(String failureReason);
    }

    public interface DeleteCallback {
        void onDeleteSuccess();
        void onDeleteFail(String failureReason);
    }
}
