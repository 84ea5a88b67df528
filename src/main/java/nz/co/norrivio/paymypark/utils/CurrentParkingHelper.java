/*
 * Keeps one process-wide list of the user's current parking purchases and refreshes it by merging
 * coupons from the server with purchases stored in the LocalPurchase table. Each refresh goes
 * through doInnerDownloadCurrentParkingList. With no stored authentication token it uses only
 * local rows. Otherwise it fetches server coupons for a region, drops any flagged with an
 * invalid-token status, appends local rows and sorts the result. The merged list replaces the
 * static currentParking field, which the getters, anyActiveParking and getCoupon read, and
 * notifications are then initialised from it on a separate thread. The thread-based refresh
 * methods report back through CurrentParkingCallback on a Handler created on the calling thread,
 * so that thread needs a Looper.
 */
package nz.co.norrivio.paymypark.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;


import io.reactivex.rxjava3.core.Observable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.NotificationInterface;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.database.DatabaseGetter;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.models.CouponType;
import nz.co.norrivio.paymypark.models.Region;
import nz.co.norrivio.paymypark.models.Status;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CurrentParkingHelper {

    /**
     * Shared cache of the last refreshed list. It stays null until the first refresh with
     * doDownload true, and each refresh assigns a new list rather than editing the old one.
     */
    private static ArrayList<Coupon> currentParking = null;

    /**
     * Listener for the thread-based refresh methods; both methods run through the Handler created
     * on the thread that started the refresh.
     */
    public interface CurrentParkingCallback{
        void onCurrentParkingRefreshed();
        void onCurrentParkingRefreshFailed(String message);
    }

    /**
     * Returns the shared field itself, so it is null before any refresh, and a caller holding an
     * old reference does not see later refreshes.
     */
    public static ArrayList getCurrentParking(){
        return currentParking;
    }

    /**
     * Reads every LocalPurchase row into a Coupon and appends those that ended no more than 24
     * hours ago to the given list. It then sorts the whole list by Coupon's natural ordering. The
     * passed list is modified in place and returned.
     */
    public static ArrayList<Coupon> addLocalCoupons(Context context, ArrayList<Coupon> coupons){

        // A null input list is replaced by an empty one, so the result is never null.
        ArrayList<Coupon> result = (coupons == null)?new ArrayList<>():coupons;

        SQLiteDatabase db = DatabaseGetter.getDatabaseInstance(context);
        Cursor cursor = db.rawQuery("SELECT * from LocalPurchase", null);

        // The finally block closes the cursor even when a column read or number parse below
        // throws.
        try {
        // Go through all rows
        if (cursor.moveToFirst()) {
            do {
                Coupon coupon = new Coupon();
                coupon.id = cursor.getInt(cursor.getColumnIndex("id"));
                coupon.startDate = cursor.getString(cursor.getColumnIndex("startDate"));
                coupon.endDate = cursor.getString(cursor.getColumnIndex("endDate"));
                coupon.licPlate = cursor.getString(cursor.getColumnIndex("licPlate"));

                String cost = cursor.getString(cursor.getColumnIndex("cost"));
                coupon.cost = cost;
                // The cost text is also parsed into subTotal, and a null cost gives 0. Text that
                // is not a number makes Double.valueOf throw NumberFormatException out of this
                // method.
                coupon.subTotal = (cost!=null)?Double.valueOf(cost):0d;
                coupon.bayNumber = cursor.getInt(cursor.getColumnIndex("bayNumber"));
                coupon.couponTypeId = cursor.getInt(cursor.getColumnIndex("couponTypeId"));
                coupon.receipt = cursor.getString(cursor.getColumnIndex("receipt"));
                // Boolean.valueOf(String) yields true only for "true" in any case; null or any
                // other stored text gives false.
                coupon.onDemand = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("onDemand")));

                // Only StartStatus is filled, from the otherExt column; every other Status field
                // keeps its default.
                Status status = new Status();
                status.StartStatus = cursor.getInt(cursor.getColumnIndex("otherExt"));
                coupon.status = status;

                coupon.baseStartDate = cursor.getString(cursor.getColumnIndex("baseStartDate"));
                coupon.areaNumber = cursor.getInt(cursor.getColumnIndex("areaNumber"));
                coupon.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                coupon.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                // timeSlot is read from the hourlyRate column.
                coupon.timeSlot = cursor.getInt(cursor.getColumnIndex("hourlyRate"));
                coupon.isManualTimer = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("isManualTimer")));
                coupon.manualTimerExpiryTime = cursor.getString(cursor.getColumnIndex("manualTimerExpiryTime"));
                coupon.regionId = cursor.getInt(cursor.getColumnIndex("regionId"));

                // getColumnIndex returns -1 when a column is absent, so regionName is read only
                // from tables that have that column.
                if (cursor.getColumnIndex("regionName")!=-1) {
                    coupon.regionName = cursor.getString(cursor.getColumnIndex("regionName"));
                }

                // locationDescription goes to bayDescription when the bay number is positive,
                // otherwise to areaDescription when the area number is positive. When both are
                // zero or less, neither is set.
                if (coupon.bayNumber >0 ){
                    coupon.bayDescription = cursor.getString(cursor.getColumnIndex("locationDescription"));
                }
                else if (coupon.areaNumber > 0){
                    coupon.areaDescription = cursor.getString(cursor.getColumnIndex("locationDescription"));
                }

                // Filters out stale purchases. For example, a purchase whose local end was 25
                // hours ago is not added.
                if (endWithinRange(coupon, context)) {
                    result.add(coupon);
                }
                // freeMinutes is set after the add, but the list holds the same object, so added
                // coupons still receive it; a stored 0 becomes null.
                int freeMins = cursor.getInt(cursor.getColumnIndex("freeMinutes"));
                coupon.freeMinutes = (freeMins==0)?null:cursor.getInt(cursor.getColumnIndex("freeMinutes"));
            } while (cursor.moveToNext());
        }
        } finally {
            cursor.close();
        }

        // Sorts server and local coupons together.
        Collections.sort(result);

        return result;
    }

    /**
     * Checks whether any cached parking (hourly, daily, hours coupon or unknown type) is currently in progress.
     * @return True if any such parking is in progress
     */
    public static boolean anyActiveParking(Context context){
        // Any exception during the scan, such as one from the coupon type lookup, makes the method
        // return false.
        try {
            if (currentParking == null || currentParking.size() == 0) {
                return false;
            }
            for (Coupon coupon : currentParking) {
                CouponType type = ParkingHelper.getCouponWithId(context, coupon.couponTypeId, coupon.regionId);
                // A coupon counts only when its type is unknown (null), daily or an hours coupon,
                // and its state is IN_PROGRESS. Coupons of any other type are skipped even while
                // in progress.
                if ((type == null || type.isDaily() || type.isHoursCoupon()) && coupon.getState() == Coupon.State.IN_PROGRESS) {
                    return true;
                }
            }
        }
        catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Get a list of current parking as per the preferences for the active region. Useful for getting timely status
     * information. Normally use downloadCurrentParkingList followed by getCurrentParkingList if you have access to
     * interface instances.
     */
    public static synchronized Observable<List<Coupon>> currentParkingInRegion(Context context){
        // The download runs when subscribed, on the subscriber's scheduler. It emits one list and
        // never calls onComplete. Network errors are swallowed, so the list can hold only local
        // purchases.
        return Observable.create(s -> {
            WsCouponParkingInterface wcpi = CommunicationsInterface.getCPInterface(context);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // region_id defaults to 0 when not stored, and that value is passed unchanged to the
            // server request.
            int sharedRegion = sharedPreferences.getInt("region_id", 0);
            List<Coupon> coupons = doDownloadCurrentParkingList(context, wcpi, true, false, sharedRegion);
            s.onNext(coupons);
        });
    }

    /**
     * Refresh variant that logs network errors instead of throwing them.
     */
    private static synchronized List<Coupon> doDownloadCurrentParkingList(Context context, WsCouponParkingInterface wcpi, boolean doDownload, final boolean initNotifications, int regionId){
        return doInnerDownloadCurrentParkingList(context, wcpi, doDownload, initNotifications, regionId, false);
    }

    /**
     * When doDownload is false, nothing is fetched and the current cache, possibly null, is
     * returned. When true, both branches replace currentParking before it is returned.
     */
    private static synchronized List<Coupon> doInnerDownloadCurrentParkingList(final Context context, WsCouponParkingInterface wcpi, boolean doDownload, final boolean initNotifications, int regionId, boolean throwNetError){
        if (doDownload) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            String authToken = sharedPreferences.getString("authentication_token", null);
            final ArrayList<Coupon> result;
            // With no stored token, only local purchases make up the list.
            if (authToken == null){
                result = addLocalCoupons(context, new ArrayList<>());
                currentParking = result;
                // Notification setup runs off the calling thread. Because it reads
                // getCurrentParking() when it runs, a newer list assigned in between is the one it
                // sees.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationInterface.initialiseNotifications(getCurrentParking(), context.getApplicationContext(),initNotifications);
                    }
                });
                thread.start();
            }
            else {
                ArrayList<Coupon> responseCoupons = new ArrayList<Coupon>();

                try{
                    // The token is read again from preferences for the request, using the regionId
                    // passed in.
                    responseCoupons = wcpi.getCoupons(sharedPreferences.getString("authentication_token", null),regionId);
                }
                catch (Exception exception){
                    Crashlytics.logException(exception);
                    Log.d("CPH", exception.toString());
                    if (throwNetError && exception instanceof RetrofitError) {
                        throw exception;
                    }
                }

                // The server list is copied so the removals below leave the response object
                // untouched; a null or empty response gives an empty list.
                final ArrayList<Coupon> coupons = (responseCoupons != null && responseCoupons.size() > 0) ? new ArrayList<>(responseCoupons) : new ArrayList<>();
                synchronized (coupons) {
                    Iterator<Coupon> couponIter = coupons.iterator();
                    while (couponIter.hasNext()) {
                        Coupon coupon = couponIter.next();
                        // Every server coupon is marked as a registered purchase, which
                        // getChangePlateMins requires; local rows never get this flag here.
                        coupon.registeredPurchase = true;
                        // A coupon carrying the invalid-auth-token status is removed, and the
                        // stored token and balance are cleared with commit, which writes
                        // synchronously. The next refresh then takes the no-token path.
                        if (coupon.status.GenStatus == Constants.GenStatus.RESULT_INVALID_AUTH_TOKEN.ordinal()) {
                            couponIter.remove();
                            sharedPreferences.edit().remove("authentication_token").remove("balance").commit();
                        }
                    }
                }
                // Local purchases are appended after the server coupons and the combined list is
                // sorted.
                result = addLocalCoupons(context, coupons);
                currentParking = result;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationInterface.initialiseNotifications(getCurrentParking(), context.getApplicationContext(), initNotifications);
                    }
                });
                thread.start();
            }
        }
        return currentParking;
    }

    /**
     * Refreshes with region 0, swallowing network errors and discarding the returned list.
     */
    public static synchronized void downloadCurrentParkingList(Context context, WsCouponParkingInterface wcpi, boolean doDownload, final boolean initNotifications){
        doDownloadCurrentParkingList(context, wcpi, doDownload, initNotifications, 0);
    }

    /**
     * Refreshes with region 0 and rethrows a RetrofitError from the coupon request to the caller.
     */
    public static synchronized void getCurrentParkingList(Context context, WsCouponParkingInterface wcpi, boolean doDownload, final boolean initNotifications){
         doInnerDownloadCurrentParkingList(context, wcpi, doDownload, initNotifications, 0, true);
    }

    /**
     * Will get the current parking list from the cached value with any local states applied.
     * @return The cached current parking list
     */
    public static List<Coupon> getCurrentParkingList(Context context){
        // Returns the cache without any fetch; it is null before the first refresh.
        return currentParking;
    }

    /**
     * True when the coupon's local end time is no more than 24 hours in the past. For example, an
     * end at 09:00 yesterday fails a check made at 10:00 today. An end date that cannot be parsed
     * leaves endDate null, and the coupon is then treated as within range.
     */
    private static boolean endWithinRange(Coupon coupon, Context context) {
        boolean isWithin = true;

        Calendar calendar = Calendar.getInstance();
        // The cutoff is now minus 24 hours. The check below uses strict before(), so an end
        // exactly at the cutoff still counts as within range.
        calendar.add(Calendar.HOUR_OF_DAY, -24);

        Date endDate = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
            // getLocalEndDate must give "HH:mm:ss dd-MM-yyyy"; any other text fails to parse, and
            // the coupon is then kept.
            endDate = dateFormat.parse(coupon.getLocalEndDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.d("CPH", "end " + endDate + " checktime " + calendar.getTime());
        if (endDate != null && endDate.before(calendar.getTime())) {
            isWithin = false;
        }
        return isWithin;
    }

    /**
     * Gets the number of minutes within which the purchase can be changed regardless of if its expired or not
     * @param context The context
     * @param coupon The purchase
     * @return The number of minutes within which a purchase can be changed regardless of expiration. If 0 then no changes are allowed.
     */
    public static int getChangePlateMins(Context context, Coupon coupon){
        // A result of 0 means no change is allowed. Only a logged-in user's registered purchases
        // that are not manual timers, have no extendedRef and are not expired can get a window.
        int changePlateMins = 0;

        if (UserUtils.isLoggedIn(context)) {
            if (!coupon.isManualTimer && TextUtils.isEmpty(coupon.extendedRef) && coupon.getState() != Coupon.State.EXPIRED && coupon.registeredPurchase) {
                // The region comes from the cache; if it is not cached, no window is granted.
                Region region = RegionUtils.getRegionFromCache(context, coupon.regionId);
                if (region == null){
                    return 0;
                } else {
                    CouponType couponType = ParkingHelper.getCouponWithId(context, coupon.couponTypeId, coupon.regionId);
                    // The window depends on the type. An unknown type uses changePlateMinutes from
                    // the chain start. A daily coupon uses changePlateCouponMinutes from the
                    // purchase date. An hours coupon uses changePlateCouponMinutes from the chain
                    // start. For example, a chain started at 10:00 with 15 minutes returns 15 at
                    // 10:10 and 0 at 10:20.
                    if (couponType == null && isChangPlateDateValid(coupon.getPurchaseChainStartDate(), region.changePlateMinutes)) {
                        changePlateMins = region.changePlateMinutes;
                    } else if (couponType != null && couponType.isDaily() && isChangPlateDateValid(coupon.getPurchaseDate(), region.changePlateCouponMinutes)) {
                        changePlateMins = region.changePlateCouponMinutes;
                    } else if (couponType != null && couponType.isHoursCoupon() && isChangPlateDateValid(coupon.getPurchaseChainStartDate(), region.changePlateCouponMinutes)) {
                        changePlateMins = region.changePlateCouponMinutes;
                    }
                }
            }
        }
        // The result is the configured window length, not the minutes left in it.
        return changePlateMins;
    }

    private static boolean isChangPlateDateValid(String startDateString, int minutes){
        // Zero or negative minutes, or a start string that fails to parse, gives false.
        if (minutes > 0) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
                Date startDate = dateFormat.parse(startDateString);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startDate);
                calendar.add(Calendar.MINUTE, minutes);
                //If startDate+minutes is later than now then we can change plate
                if (calendar.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                    return true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Linear search of the cache by receipt. It returns null when there is no cache or no match,
     * and the first match wins when receipts repeat.
     */
    public static Coupon getCoupon(String receiptNumber) {
        if (currentParking != null) {
            for (Coupon coupon : currentParking) {
                if (coupon.receipt.equals(receiptNumber))
                    return coupon;
            }
        }
        return null;
    }

    /**
     * This function will get the current parking from the server and then initialise notifications.
     * @param appContext The application context
     * @param currentParkingCallback Callback to track when done
     */
    public static void refreshCurrentParkingList(final Context appContext, final CurrentParkingCallback currentParkingCallback, final boolean initNotifications){
        // The Handler binds to the calling thread's Looper; on a thread without one, its
        // constructor throws before any thread starts.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Refresh the latest current parking list from the server.
                    downloadCurrentParkingList(appContext, CommunicationsInterface.getCPInterface(appContext), true, initNotifications);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(currentParkingCallback != null) {
                                currentParkingCallback.onCurrentParkingRefreshed();
                            }
                        }
                    });
                }
                catch (RetrofitError exception){
                    // The failure is delivered on the caller's thread with the exception text as
                    // the message.
                    Crashlytics.logException(exception);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(currentParkingCallback != null) {
                                currentParkingCallback.onCurrentParkingRefreshFailed(exception.toString());
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * This function will get the current parking from the server and then applies notifications.
     * Network errors are reported through the callback.
     * @param appContext The application context
     * @param currentParkingCallback Callback to track when done.
     */
    public static void getCurrentParkingList(final Context appContext, final CurrentParkingCallback currentParkingCallback, final boolean initNotifications){
        // The Handler binds to the calling thread's Looper, so this method needs such a thread, as
        // the refresh method above does.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Refresh the latest current parking list from the server.
                    getCurrentParkingList(appContext, CommunicationsInterface.getCPInterface(appContext), true, initNotifications);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(currentParkingCallback != null) {
                                currentParkingCallback.onCurrentParkingRefreshed();
                            }
                        }
                    });
                }
                catch (RetrofitError exception){
                    // The failure is posted back to the caller's thread before the callback sees
                    // it.
                    Crashlytics.logException(exception);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(currentParkingCallback != null) {
                                currentParkingCallback.onCurrentParkingRefreshFailed(exception.toString());
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Show the dialog indicating that we are not in the correct region
     * @param context The context
     * @param coupon The coupon information
     * @param localEndTime The parking end time
     */
    public static void showCurrentParkingOutOfRegionDialog(final Context context, final Coupon coupon, final String localEndTime) {
        //create an AlertDialog to inform the user we need to do region switching
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Location validation failed")
                .setIconAttribute(android.R.attr.alertDialogIcon);

        // The message names coupon.regionName twice and the passed end time as given.
        builder.setMessage("You need to switch to region " + coupon.regionName + " before " + localEndTime + ". Switch to " + coupon.regionName + "?");

        // Yes fetches the region list asynchronously and switches to every region whose name
        // equals the coupon's region name. If no name matches, nothing happens and no message is
        // shown.
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                WsCouponParkingInterface wcpi = CommunicationsInterface.getCPInterface(context);

                //List of regions
                wcpi.getRegionList(new Callback<List<Region>>() {
                    @Override
                    public void success(List<Region> regionList, Response response) {
                        for (Region region : regionList) {
                            if (region.regionName.equals(coupon.regionName)) {
                                //region switching
                                ProgressDialog progressDialog = ProgressDialog.show(context, null, "Switching region");

                                // The progress dialog is passed on to
                                // saveRegionToSharedPreferences and is not dismissed in this
                                // method.
                                RegionUtils.saveRegionToSharedPreferences(context, region, false, false, progressDialog);

                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Only a failed region-list request shows this toast; a list without a
                        // matching region does not.
                        Toast.makeText(context, "Failed to switch to " + coupon.regionName, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // No only dismisses the dialog; there is no other action.
        builder.setNegativeButton("No", null);

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Shows a timeout toast on any screen.
     */
    public static void showSocketTimeoutToast(final Context toastContext) {
        // Posts to the main Looper, so the toast can be requested from background threads such as
        // the refresh threads above.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(toastContext, toastContext.getResources().getString(R.string.error_timeout), Toast.LENGTH_LONG).show();
            }
        });
    }
}
