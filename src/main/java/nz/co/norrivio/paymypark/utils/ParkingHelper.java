/*
 * Keeps a process-wide list of coupon types and serves it filtered to the region id stored in
 * default shared preferences. The list comes either from per-region web service downloads or from
 * the PMPCache entry under "GetAvailableCouponList". getFilteredCoupons is the common read path:
 * getCoupons lazily loads the static list, the filter keeps entries whose regionId matches, and
 * getCouponNestedList and getCouponTypeList reshape that result for list UIs. Separately, it turns
 * a bay or area summary into full details, through a Retrofit callback or an RxJava Single, in
 * both cases for the stored region. The static list is shared by all callers, and only the
 * download method is synchronized.
 */
package nz.co.norrivio.paymypark.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nickwang.nestedspinner.ExpandableListAdapter.DataSource;

import io.reactivex.rxjava3.core.Single;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.app.PMPDownloadError;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.RxWsCouponParkingInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.models.Bay;
import nz.co.norrivio.paymypark.models.BaySummary;
import nz.co.norrivio.paymypark.models.CouponType;
import nz.co.norrivio.paymypark.models.ParkingArea;
import nz.co.norrivio.paymypark.models.ParkingAreaSummary;
import nz.co.norrivio.paymypark.models.ParkingLocation;
import nz.co.norrivio.paymypark.models.ParkingLocationSummary;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ParkingHelper {

    private static final String TAG = "ParkingHelper";

    /**
     * For a bay or area summary, getParkingLocation calls one of these two methods per request;
     * for any other summary type it calls neither.
     */
    public interface ParkingLocationCallback {
        void onParkingLocationGetSuccessful(ParkingLocation location);
        void onParkingLocationGetFailed(String error);
    }

    /**
     * Coupon types of every downloaded region, not just the selected one. It is null until loaded
     * from PMPCache or downloaded, and this class only ever replaces it as a whole rather than
     * editing it.
     */
    private static List<CouponType> couponCouponTypes;

    /**
     * With a single region selected, nothing is downloaded: the static list is only loaded from
     * PMPCache if it is still null. With multiple regions, the region ids come from the
     * "region_LIST" preference; when those can't be read, only the "region_id" region (0 if unset)
     * is fetched. Both download paths write the result to the static field and to PMPCache, and
     * any RetrofitError becomes a PMPDownloadError. The getAvailableCouponList calls return their
     * list directly, so they block the calling thread.
     */
    public static synchronized void downloadCouponTypes(final Context ctx, WsCouponParkingInterface cpInterface, boolean areMultipleRegionsSelected) throws PMPDownloadError {
        if(!areMultipleRegionsSelected) {
            getCouponTypes(ctx);
        }else{
            ArrayList<Integer> regionIds = getRegionIdsFromSP(ctx);
            if(regionIds!=null){
                List<CouponType> downloadedCouponTypes = new ArrayList<>();
                // A region that fails stops the download, so the stored list is only replaced
                // when every region has been downloaded.
                for(int i : regionIds) {
                    try {
                        List<CouponType> couponTypesPerRegion = cpInterface.getAvailableCouponList(i, false, false, 0);
                        downloadedCouponTypes.addAll(couponTypesPerRegion);
                    }catch (RetrofitError retrofitError) {
                        throw new PMPDownloadError(" parking coupons: " + retrofitError.getMessage());
                    }
                }
                // Assigned only after the loop finishes, so readers of the static field never see
                // a partly built list.
                couponCouponTypes = downloadedCouponTypes;
                // Stored under the key that getCouponTypes reads back whenever the static field is
                // null.
                PMPCache.get(ctx).setCacheForKey("GetAvailableCouponList", couponCouponTypes);
            }else {
                // "region_LIST" is missing or unparseable, so the code falls back to the single
                // currently selected region.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
                int currentRegionId = sp.getInt("region_id", 0);
                try {
                    couponCouponTypes = cpInterface.getAvailableCouponList(currentRegionId, false, false, 0);
                } catch (RetrofitError retrofitError) {
                    throw new PMPDownloadError(" parking coupons: " + retrofitError.getMessage());
                }
                PMPCache.get(ctx).setCacheForKey("GetAvailableCouponList", couponCouponTypes);
            }
        }
    }

    /**
     * Linear search by group title. Returns null for a null list, a null search string or no
     * match.
     */
    private static DataSource<String, Object> findData(List<DataSource<String, Object>> expandableListCouponTypes, String searchString) {
        if(expandableListCouponTypes != null && searchString != null) {
            for (DataSource<String, Object> data : expandableListCouponTypes) {
                if (data.getGroupItem().equals(searchString)) return data;
            }
        }
        return null;
    }

    /**
     * Groups the current region's coupons by couponGroup, keeping the first-seen order of groups
     * and of coupons inside each group. Example: coupons A (group X), B (group Y) and C (group X)
     * give [X: A, C] and [Y: B]. Never returns null; the result is empty when nothing is loaded.
     */
    public static List<DataSource<String, Object>> getCouponNestedList(Context ctx){
        List<DataSource<String, Object>> expandableListData = new ArrayList<>();
        List<CouponType> coupons = getFilteredCoupons(ctx, CType.COUPON);
        if (coupons != null) {
            for (CouponType couponType : coupons) {
                DataSource<String, Object> nestedListItem = findData(expandableListData, couponType.couponGroup);
                if (nestedListItem == null) {
                    List<Object> couponTypes = new ArrayList<>();
                    couponTypes.add(couponType);
                    expandableListData.add(new DataSource<>(couponType.couponGroup, couponTypes));
                } else {
                    List<Object> couponTypes = nestedListItem.getSubItems();
                    // Skips a coupon already in its group, as judged by CouponType.equals.
                    if(!couponTypes.contains(couponType))couponTypes.add(couponType);
                }

            }
        }
        return expandableListData;
    }

    public static ArrayList<CouponType> getCouponTypeList(Context ctx){
        ArrayList<CouponType> cTypeList = new ArrayList<>();
        // Index 0 is always null and the region's coupons follow from index 1, so callers must map
        // positions with an offset of one.
        cTypeList.add(null);
        List<CouponType> temp = getFilteredCoupons(ctx, CType.COUPON);
        if(temp != null) cTypeList.addAll(temp);
        return cTypeList;
    }

    /**
     * Restores the static list from PMPCache only while it is null; a list already in memory, even
     * an empty one, is never reloaded. The TypeToken passes the full generic type
     * ArrayList<CouponType> to the cache lookup, which a plain class literal can't express.
     */
    private static void getCouponTypes(final Context ctx) {
        if(couponCouponTypes==null)
            couponCouponTypes = (List<CouponType>) PMPCache.get(ctx).cacheForKey("GetAvailableCouponList", new TypeToken<ArrayList<CouponType>>(){}.getType());
    }

    /**
     * Searches the whole static list, across all regions, and matches both ids because one list
     * can hold several regions. Returns null when nothing is loaded or nothing matches.
     */
    public static CouponType getCouponWithId(Context ctx, int couponTypeId, int regionId) {
        getCouponTypes(ctx);
        if(couponCouponTypes == null) return null;
        for(CouponType couponType : couponCouponTypes){
            if(couponType.regionId == regionId && couponType.couponTypeId == couponTypeId) return couponType;
        }
        return null;
    }

    /**
     * Only COUPON has a backing list; HOURLY and TRADE make getCoupons return null.
     */
    public enum CType{
        HOURLY, COUPON, TRADE
    }

    /**
     * For COUPON, returns the shared static field itself, so a caller that changes this list
     * changes it for everyone.
     */
    public static List<CouponType> getCoupons(Context context, CType type) {
        switch (type) {
            case HOURLY:
                return null;
            case COUPON:
                getCouponTypes(context);
                return couponCouponTypes;
            case TRADE:
            default:
                return null;
        }
    }

    /**
     * Copies the shared list before filtering, so the result is a fresh list that callers may
     * change. Example: with region_id 3 and coupons for regions 3, 5 and 3, two coupons are
     * returned. An unset region_id defaults to 0 and so matches only coupons whose regionId is 0.
     * Never returns null.
     */
    public static List<CouponType> getFilteredCoupons(Context ctx, CType type){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        int regionId = sharedPreferences.getInt("region_id", 0);

        List<CouponType> temp = getCoupons(ctx, type);
        List<CouponType> couponTypes = new ArrayList<>();
        if(temp != null) couponTypes.addAll(temp);
        List<CouponType> filteredCoupons = new ArrayList<>();

        if(couponTypes.size() > 0){
            for(CouponType couponType : couponTypes){
                if(couponType.regionId == regionId){
                    filteredCoupons.add(couponType);
                }
            }
        }

        return filteredCoupons;
    }

    /**
     * Dispatches on the summary's runtime type: a BaySummary fetches bay details by bayid, and a
     * ParkingAreaSummary fetches area details by id, both for the stored region. A null response
     * body is reported as a failure. Any other summary, including null, makes no request and never
     * calls the callback.
     */
    public static void getParkingLocation(Context ctx, ParkingLocationSummary locationSummary, final ParkingLocationCallback callback){
        WsCouponParkingInterface cpInterface = CommunicationsInterface.getCPInterface(ctx);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        int regionId = sharedPreferences.getInt("region_id", 0);
        if(locationSummary instanceof BaySummary){
            BaySummary baySummary = (BaySummary) locationSummary;
            cpInterface.getBayDetails(regionId, baySummary.bayid, new Callback<Bay>() {
                @Override
                public void success(Bay bay, Response response) {
                    if(bay != null){
                        callback.onParkingLocationGetSuccessful(bay);
                    }else{
                        callback.onParkingLocationGetFailed("Empty response object");
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    callback.onParkingLocationGetFailed(error.toString());
                }
            });
        }else if(locationSummary instanceof ParkingAreaSummary){
            ParkingAreaSummary areaSummary = (ParkingAreaSummary) locationSummary;
            cpInterface.getAreaDetails(regionId, areaSummary.id, new Callback<ParkingArea>() {
                @Override
                public void success(ParkingArea parkingArea, Response response) {
                    if(parkingArea != null){
                        callback.onParkingLocationGetSuccessful(parkingArea);
                    }else{
                        callback.onParkingLocationGetFailed("Empty response object");
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    callback.onParkingLocationGetFailed(error.toString());
                }
            });
        }
    }

    /**
     * Rx counterpart of getParkingLocation with the same dispatch on summary type. An unsupported
     * or null summary gives an errored Single carrying IllegalArgumentException instead of making
     * no request.
     */
    public static Single<? extends ParkingLocation> getParkingLocationRx(Context ctx, ParkingLocationSummary locationSummary){
        RxWsCouponParkingInterface cpInterface = CommunicationsInterface.getRxCpService(ctx);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        int regionId = sharedPreferences.getInt("region_id", 0);
        if(locationSummary instanceof BaySummary){
            BaySummary baySummary = (BaySummary) locationSummary;
            return cpInterface.getBayDetails(regionId, baySummary.bayid);
        }else if(locationSummary instanceof ParkingAreaSummary){
            ParkingAreaSummary areaSummary = (ParkingAreaSummary) locationSummary;
            return cpInterface.getAreaDetails(regionId, areaSummary.id);
        }else{
            return Single.error(new IllegalArgumentException("Parking location summary must refere to a bay or area."));
        }
    }

    /**
     * Reads the region ids stored as a JSON array under "region_LIST". Returns null when the key
     * is absent, since Gson yields null for null input, or when parsing throws;
     * downloadCouponTypes treats that as "use the selected region only".
     */
    private static ArrayList<Integer> getRegionIdsFromSP(Context ctx){
        try {
            Type type = new TypeToken<ArrayList<Integer>>() {
            }.getType();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            String regionIdsJson = sharedPreferences.getString("region_LIST", null);
            return new Gson().fromJson(regionIdsJson, type);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

}
