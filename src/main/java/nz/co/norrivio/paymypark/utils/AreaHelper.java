/*
 * Keeps one static list of parking area summaries for the region stored under "region_id". The
 * list comes either from the coupon parking service, which also writes it to PMPCache under
 * "GetAreaList", or lazily from that cache. Spinner lists, name and id lookups and a
 * car-park-grouped nested list are all derived from it. Every read goes through getAreas, which
 * falls back to the cache through the application context while the list is still null, so the
 * read methods return empty results or null until some list exists. Area details are fetched
 * separately and asynchronously, and their outcome is delivered through AreaDetailsCallback.
 */
package nz.co.norrivio.paymypark.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.nickwang.nestedspinner.ExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.app.PMPDownloadError;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.models.ParkingArea;
import nz.co.norrivio.paymypark.models.ParkingAreaSummary;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AreaHelper {
    /**
     * Shared by every static method and null until a download or a cache read fills it; it is
     * replaced as a whole, never edited in place.
     */
    private static List<ParkingAreaSummary> areaSummaryList;


    /** call when you expect the asynchronous function to return a callback */
    public interface AreaDetailsCallback {
        public void onAreaDetailsSuccess(ParkingArea area);
        public void onAreaDetailsFail();
    }

    /**
     * Being static synchronized, this locks AreaHelper.class, so two downloads cannot overlap.
     * With fromServer the service call blocks the calling thread, and the result is cached and
     * replaces the list. A RetrofitError becomes a PMPDownloadError and leaves the previous list
     * untouched. Without fromServer the cache is read only when nothing is held yet.
     */
    public static synchronized void downloadAreaSummaryList(Context context, WsCouponParkingInterface couponParkingService, boolean fromServer) throws PMPDownloadError {

        if (fromServer){
            try {
                // A region id that was never stored falls back to 0.
                int regionId = PreferenceManager.getDefaultSharedPreferences(context).getInt("region_id", 0);
                areaSummaryList = couponParkingService.getAreaList(regionId, null);
                PMPCache.get(context).setCacheForKey("GetAreaList", areaSummaryList);
            } catch (RetrofitError retrofitError) {
                throw new PMPDownloadError("parking areas: " + retrofitError.getMessage());
            }
        }
        else {
            if (areaSummaryList == null) {
                areaSummaryList = (List<ParkingAreaSummary>) PMPCache.get(context).cacheForKey("GetAreaList", new TypeToken<ArrayList<ParkingAreaSummary>>(){}.getType());
            }

        }
    }

    /**
     * Linear search for the group whose header equals key. It returns null for a null list, a null
     * key or no match, so an area with a null car park name always starts a new group.
     */
    private static ExpandableListAdapter.DataSource<String, Object> findData(List<ExpandableListAdapter.DataSource<String, Object>> allData, String key) {
        if (allData != null && key != null) {
            for (ExpandableListAdapter.DataSource<String, Object> data : allData) {
                if (data.getGroupItem().equals(key))
                    return data;
            }
        }
        return null;
    }

    public static ArrayList<String> getAreaDescriptionList(Context context){

        ArrayList<String> areaList = new ArrayList<>();

        // The blank first entry shifts every area by one: the area at index i of the list appears
        // at index i + 1 here.
        areaList.add("");

        List<ParkingAreaSummary> areas = getAreas();
        if (areas != null) {
            for (ParkingAreaSummary area : areas){
                areaList.add(area.name);
            }
        }

        return areaList;
    }
    /** calls the parking area details method in the service, and activates the callback when done */
    public static void getAreaDetails(final Context context, int areaId, final AreaDetailsCallback listener) {
        // The request is asynchronous, so the listener runs later, when the service answers, not
        // before this method returns.
        int regionId = PreferenceManager.getDefaultSharedPreferences(context).getInt("region_id", 0);
        CommunicationsInterface.getCPInterface(context).getAreaDetails(regionId, areaId, new Callback<ParkingArea>() {
            @Override
            public void success(ParkingArea parkingArea, Response response) {
                // A null area or a null listener is routed through failure(null), which itself
                // does nothing when the listener is null.
                if (parkingArea != null && listener != null)
                    listener.onAreaDetailsSuccess(parkingArea);
                else
                    failure(null);
            }

            @Override
            public void failure(RetrofitError error) {
                if (listener != null)
                    listener.onAreaDetailsFail();
            }
        });

    }

    public static ArrayList<ParkingAreaSummary> getAreaList(){
        ArrayList<ParkingAreaSummary> areaList = new ArrayList<>();
        // The null head matches the blank first entry of getAreaDescriptionList, so the two lists
        // line up index for index.
        areaList.add(null);
        List<ParkingAreaSummary> areas = getAreas();
        if (areas != null)
            areaList.addAll(areas);
        return areaList;
    }

    /** Builds a nested list grouping the areas by car park name:
    CARPARK1
    |--area1
    CARPARK2
    |--area2
    |--area3
    */
    public static List<ExpandableListAdapter.DataSource<String, Object>> getAreaNestedList() {
        ArrayList<ExpandableListAdapter.DataSource<String, Object>> areaNestedList = new ArrayList<>();
        List<ParkingAreaSummary> areas = getAreas();
        if (areas != null) {
            // Groups keep the order in which their car park first appears. Areas A (car park X), B
            // (Y) and C (X) give X: [A, C], then Y: [B].
            for (ParkingAreaSummary area : areas) {
                // find the group for this car park
                ExpandableListAdapter.DataSource<String, Object> thisAreasData = findData(areaNestedList, area.carparkName);
                if (thisAreasData == null) {
                    // create the sub list holding the areas of this car park
                    List<Object> subData = new ArrayList<>();
                    subData.add(area);
                    thisAreasData = new ExpandableListAdapter.DataSource<String,Object>(area.carparkName, subData);
                    areaNestedList.add(thisAreasData);
                } else {
                    List<Object> subData = thisAreasData.getSubItems();
                    // An area that is already in the group, as judged by contains, is not added a
                    // second time.
                    if (!subData.contains(area))
                        subData.add(area);
                }

            }
        }

        return areaNestedList;
    }

    /**
     * Returns the first area whose name equals areaDesc, or null when none matches or no list is
     * loaded.
     */
    public static ParkingAreaSummary getAreaSummary(final Context context, String areaDesc){

        List<ParkingAreaSummary> areas = getAreas();
        if (areas != null) {
            for (ParkingAreaSummary area : areas) {
                if (area.name.equals(areaDesc))
                    return area;
            }
        }
        return null;
    }


    /**
     * Prefers the region's area label, then the shared bay/area label. An empty stored string
     * counts as missing, and a null context returns DefaultValue without reading preferences.
     */
    public static String getAreaTitleText(Context context, String DefaultValue){
        if(context == null){
            return DefaultValue;
        }
        String areaTitleText = PreferenceManager.getDefaultSharedPreferences(context).getString("region_area_text", "");
        if(!TextUtils.isEmpty(areaTitleText)) {
            return  areaTitleText;
        }
        areaTitleText = PreferenceManager.getDefaultSharedPreferences(context).getString("region_bay_area_text", "");
        if(!TextUtils.isEmpty(areaTitleText)) {
            return  areaTitleText;
        }

        return DefaultValue;
    }

    /**
     * Lazy loader behind every read. While the field is null it reads the cache through the
     * application context, and it returns null if there is no context or no cache entry.
     */
    private static List<ParkingAreaSummary> getAreas(){
        if (areaSummaryList == null) {
            Context context = AppHelper.getInstance().getApplicationContext();
            if (context != null)
                areaSummaryList = (List<ParkingAreaSummary>) PMPCache.get(context).cacheForKey("GetAreaList", new TypeToken<ArrayList<ParkingAreaSummary>>() {
                }.getType());
        }
        return areaSummaryList;
    }

    /**
     * Length of the longest area name, or 0 with no areas; for example, names of 8 and 12
     * characters give 12.
     */
    public static int getMaxLengthOfAreaAutoComplete() {
        int maxLength = 0;

        List<ParkingAreaSummary> areas = getAreas();
        if (areas != null) {
            for (ParkingAreaSummary area : areas) {
                if (area.name.length() > maxLength) {
                    maxLength = area.name.length();
                }
            }
        }

        return maxLength;
    }

    /**
     * Linear scan by id that returns the first match, or null.
     */
    public static ParkingAreaSummary getAreaSummary(Context c, int areaId) {

        List<ParkingAreaSummary> areas = getAreas();
        if (areas != null) {
            for (ParkingAreaSummary area : areas  ) {
                if (area.id == areaId)
                    return area;
            }
        }
        return null;
    }

}
