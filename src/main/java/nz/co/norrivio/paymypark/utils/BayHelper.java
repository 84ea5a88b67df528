/*
 * Holds one static list of bay summaries for the stored region, downloaded page by page from the
 * coupon parking service and cached under "GetBayList". Lookups by bay id or description are
 * answered from that list. Reads go through getBayList, which falls back to the cache. If the
 * cache is empty too, it starts a background thread with a PaymentSession and returns null for
 * now, so lookups give their not-found values until a list arrives. Bay details and bay coupons
 * are requested per bay, through Retrofit callbacks or, for coupons, as an RxJava Single.
 */
package nz.co.norrivio.paymypark.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import app.tasks.background.refresh.bays.PaymentSession;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.app.PMPDownloadError;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.RxWsCouponParkingInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.models.Bay;
import nz.co.norrivio.paymypark.models.BaySummary;
import nz.co.norrivio.paymypark.models.Coupon;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BayHelper {
    /**
     * Replaced only when a full paged download finishes or when the cache is read; a failed
     * download leaves it as it was.
     */
    private static ArrayList<BaySummary> bayList;

    /** call when you expect the asynchronous function to return a callback */
    public interface BayDetailsCallback {
        public void onBayDetailsSuccess(Bay bay);
        public void onBayDetailsFail();
    }

    /** call when you expect the asynchronous function to return a callback */
    public interface BayCouponCallback {
        public void onBayCouponSuccess(Coupon coupon);
        public void onBayCouponFail();
    }

    /**
     * Static synchronized, so it locks BayHelper.class and downloads cannot overlap. With
     * fromServer the caller is blocked until every page is fetched. Otherwise the cache is read
     * only when nothing is held yet.
     */
    public static synchronized void downloadBayList(Context c, WsCouponParkingInterface couponParkingService, boolean fromServer) throws PMPDownloadError {
        if (fromServer){
            ArrayList<BaySummary> allBaySummaryPages = new ArrayList<>();
            try {

                // multiple pages of data, so download them!
                downloadBayListRecursive(c, couponParkingService, null, allBaySummaryPages);


            } catch (PMPDownloadError pmpDownloadError) {
                throw pmpDownloadError;
            }

        }
        else {
            if (bayList == null)
                bayList = (ArrayList<BaySummary>) PMPCache.get(c).cacheForKey("GetBayList", new TypeToken<ArrayList<BaySummary>>(){}.getType());
        }

    }

    /**
     * Each call fetches the page after lastBayId (null for the first page) and appends it, and an
     * empty page ends the chain and publishes the whole list. For example, pages [1,2,3], [4,5]
     * and [] mean calls with null, "3" and "5", giving five bays. Recursion depth grows by one per
     * page.
     */
    private static void downloadBayListRecursive(Context c, WsCouponParkingInterface couponParkingService, String lastBayId, ArrayList<BaySummary> allBaySummaryPages) throws PMPDownloadError {
        try {
            int regionId = PreferenceManager.getDefaultSharedPreferences(c).getInt("region_id", 0);
            // this parkingBay list contains one "page" of data, starting after lastBayId
            List<BaySummary> parkingBay = couponParkingService.getBayList(regionId, lastBayId);
            allBaySummaryPages.addAll(parkingBay);
            if (parkingBay.size() > 0){
                // recursive call to download the next page, starting after the last bay id of this page
                downloadBayListRecursive(c, couponParkingService, "" + parkingBay.get(parkingBay.size() - 1).bayid, allBaySummaryPages);
            }
            else {
                // finally... we've reached the last page
                bayList = allBaySummaryPages;
                // This class writes the cache only here, so it never caches a partial download.
                PMPCache.get(c).setCacheForKey("GetBayList", bayList);
            }
        } catch (RetrofitError retrofitError) {
            // An error on any page discards every page gathered so far, and the field keeps its
            // old list.
            throw new PMPDownloadError(retrofitError.getMessage());
        }
    }

    public static void getBayCoupon(final Context context, int bayId, final BayCouponCallback listener){
        int regionId = PreferenceManager.getDefaultSharedPreferences(context).getInt("region_id", 0);
        String authToken = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null);
        // A missing token is sent as null. A null coupon or a null listener is routed through
        // failure(null), which does nothing when the listener is null.
        CommunicationsInterface.getCPInterface(context).getBayCoupon(regionId, "" + bayId, authToken, new Callback<Coupon>() {
            @Override
            public void success(Coupon coupon, Response response) {
                if (coupon != null && listener != null)
                    listener.onBayCouponSuccess(coupon);
                else
                    failure(null);
            }

            @Override
            public void failure(RetrofitError error) {
                if (listener != null)
                    listener.onBayCouponFail();
            }
        });

    }

    /**
     * Region and token are read when this method is called, not when the returned Single is
     * subscribed to.
     */
    public static Single<Coupon> getBayCouponRx(final Context context, int bayId) {
        RxWsCouponParkingInterface rxWsCouponParkingInterface = CommunicationsInterface.getRxCpService(context);
        int regionId = PreferenceManager.getDefaultSharedPreferences(context).getInt("region_id", 0);
        String authToken = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null);
        return rxWsCouponParkingInterface.getBayCoupon(regionId, "" + bayId, authToken);

    }

    /** calls the bay details method in the service, and activates the callback when done */
    public static void getBayDetails(final Context context, int bayId, final BayDetailsCallback listener) {
        int regionId = PreferenceManager.getDefaultSharedPreferences(context).getInt("region_id", 0);
        CommunicationsInterface.getCPInterface(context).getBayDetails(regionId, bayId, new Callback<Bay>() {
            @Override
            public void success(Bay bay, Response response) {
                // Unlike getBayCoupon, a null bay is passed straight to onBayDetailsSuccess.
                if (listener != null)
                    listener.onBayDetailsSuccess(bay);
            }

            @Override
            public void failure(RetrofitError error) {
                if (listener != null)
                    listener.onBayDetailsFail();
            }
        });
    }


    /**
     * A null bayDesc returns null; otherwise this returns the first bay with that description.
     */
    public static BaySummary getBayFromDescr(String bayDesc){

        List<BaySummary> bays = getBayList();
        if (bays != null) {
            for (BaySummary bay : bays) {
                if ((bayDesc != null) && (bayDesc.equals(bay.baydescription)))
                    return bay;
            }
        }
        return null;
    }

    /**
     * Lazy loader: it tries the cache first, then starts a background refresh without waiting for
     * it, so the first call after an empty cache returns null.
     */
    private static ArrayList<BaySummary> getBayList(){

        if(bayList == null) {
            Context context = AppHelper.getInstance().getApplicationContext();
            if (context != null) {
                bayList = (ArrayList<BaySummary>) PMPCache.get(context).cacheForKey("GetBayList", new TypeToken<ArrayList<BaySummary>>() {
                }.getType());
                if (bayList == null) {
                    BayHelper.refreshBayList(context);
                }
            }
        }
        return bayList;
    }

    public static ArrayList<String> getBayNumberList(Context c){

        // This local list shadows the static field of the same name. Its entries follow the order
        // of the bay list, and it is empty when no list is loaded.
        ArrayList<String> bayList = new ArrayList<>();
        List<BaySummary> bays = BayHelper.getBayList();
        if (bays != null) {
            for (BaySummary bay : bays){
                bayList.add(bay.baydescription);
            }
        }


        return bayList;
    }

    public static ArrayList<BaySummary> getBayObjList(){
        return getBayList();
    }

    /**
     * Same fallback as the area title: the region bay label, then the shared bay/area label, then
     * DefaultValue. Empty strings count as missing.
     */
    public static String getBayTitleText(Context context, String DefaultValue){
        if(context == null){
            return DefaultValue;
        }
        String bayTitleText = PreferenceManager.getDefaultSharedPreferences(context).getString("region_bay_text", "");
        if(!TextUtils.isEmpty(bayTitleText)) {
            return  bayTitleText;
        }
        bayTitleText = PreferenceManager.getDefaultSharedPreferences(context).getString("region_bay_area_text", "");
        if(!TextUtils.isEmpty(bayTitleText)) {
            return  bayTitleText;
        }

        return DefaultValue;
    }

    /**
     * Returns null when the id is unknown or no list is loaded.
     */
    public static String getDesc(int bayid){
        List<BaySummary> bays = getBayList();
        if (bays != null) {
            for (BaySummary bay : bays) {
                if (bayid == bay.bayid)
                    return bay.baydescription;
            }
        }
        return null;
    }

    /**
     * Returns 0 when no bay has this description or no list is loaded.
     */
    public static int getId(String bayDesc){
        List<BaySummary> bays = getBayList();
        if (bays != null) {
            for (BaySummary bay : bays) {
                if (bayDesc.equals(bay.baydescription))
                    return bay.bayid;
            }
        }
        return 0;
    }

    /**
     * Returns 0 when the bay is not found or no list is loaded.
     */
    public static double getLat(int bayid){
        List<BaySummary> bays = getBayList();
        if (bays != null) {
            for (BaySummary bay : bays) {
                if (bayid == bay.bayid)
                    return bay.lat;
            }
        }
        return 0;
    }

    /**
     * Returns 0 when the bay is not found or no list is loaded.
     */
    public static double getLng(int bayid){
        List<BaySummary> bays = getBayList();
        if (bays != null) {
            for (BaySummary bay : bays) {
                if (bayid == bay.bayid)
                    return bay.lng;
            }
        }
        return 0;
    }

    /**
     * Length of the longest bay description, or 0 when there are no bays.
     */
    public static int getMaxBayNumberLength() {
        int maxLength = 0;

        List<BaySummary> bays = getBayList();
        if (bays != null) {
            for (BaySummary bay : bays) {
                if (bay.baydescription.length() > maxLength) {
                    maxLength = bay.baydescription.length();
                }
            }
        }

        return maxLength;
    }

    /**
     * A null context is a no-op. Every call starts its own new thread, even if an earlier one is
     * still running.
     */
    public static void refreshBayList(Context context) {
        if(context == null){
            return;
        }
        new Thread(new PaymentSession(context)).start();
    }
}
