package nz.co.norrivio.paymypark.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import nz.co.norrivio.paymypark.app.PMPDownloadError;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.models.DayBoundary;

import retrofit.RetrofitError;

/**
 * Caches day boundaries in memory, backed by the PMPCache entry "GetDayBoundaryList".
 */
public class DayBoundaryHelper {

    private static List<DayBoundary> dayBoundaries;

    /**
     * Downloads the day boundary list
     * @param context The context
     * @param wcpi The parking interface
     * @param forceDownload If we should force download data from the server
     * @throws PMPDownloadError If the download fails
     */
    public static void downloadDayBoundaryList(Context context, WsCouponParkingInterface wcpi, boolean forceDownload) throws PMPDownloadError {
        // A forced download replaces both the memory list and the cache. A failure leaves both
        // unchanged and is rethrown as PMPDownloadError.
        if (forceDownload) {
            try {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                int sharedRegion = sharedPreferences.getInt("region_id", 0);
                dayBoundaries = wcpi.getDayBoundaryList(sharedRegion);
                PMPCache.get(context).setCacheForKey("GetDayBoundaryList", dayBoundaries);
            } catch (RetrofitError re) {
                throw new PMPDownloadError("day boundaries: " + re.getMessage());
            }
        } else if (dayBoundaries == null) {
            dayBoundaries = (List<DayBoundary>) PMPCache.get(context).cacheForKey("GetDayBoundaryList", new TypeToken<ArrayList<DayBoundary>>() {
            }.getType());
        }
    }

    public static DayBoundary getTodayDayBoundary() {
        // The English locale keeps day names such as "Monday" matching the server's weekDay values
        // on any device language.
        SimpleDateFormat format = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        String day = format.format(new Date());
        return getDayBoundary(day);
    }

    /**
     * Gets a single day boundary for a particular week day. The days must match e.g. "Monday" etc.
     * @param weekDay The week day
     * @return The day boundary for this week day. Null if not found.
     */
    public static DayBoundary getDayBoundary(String weekDay) {
        List<DayBoundary> db = getDayBoundaryList();
        if (db != null) {
            Iterator<DayBoundary> iter = db.iterator();
            while (iter.hasNext()) {
                DayBoundary dayBoundary = iter.next();
                // Only the server value is trimmed, and the match is case-sensitive. A null
                // weekDay throws NullPointerException.
                if (dayBoundary.weekDay.trim().equals(weekDay))
                    return dayBoundary;
            }
        }
        return null;
    }

    private static List<DayBoundary> getDayBoundaryList() {
        if (dayBoundaries == null) {
            // Loads lazily from the cache using the app context; this stays null if no context is
            // available.
            Context context = AppHelper.getInstance().getApplicationContext();
            if (context != null) {
                dayBoundaries = (List<DayBoundary>) PMPCache.get(context).cacheForKey("GetDayBoundaryList", new TypeToken<ArrayList<DayBoundary>>() {
                }.getType());
            }
        }
        return dayBoundaries;
    }

    public static boolean insideDayBoundary() {
        SimpleDateFormat format = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        String day = format.format(new Date());
        DayBoundary dayBoundary = getDayBoundary(day);
        if (dayBoundary == null)
            return false;
        if (!dayBoundary.chargeable)
            return false;
        Calendar now = Calendar.getInstance();
        // The time is in fractional hours, so 14:30 becomes 14.5, to compare with startHour and
        // endHour. Both bounds count as inside.
        double timeNow = now.get(Calendar.HOUR_OF_DAY);
        timeNow += (double) now.get(Calendar.MINUTE) / 60d;
        if (timeNow > dayBoundary.endHour) {
            // After the end hour, so outside of boundary
            return false;
        }
        if (timeNow < dayBoundary.startHour) {
            // Before the start hour
            return false;
        }
        return true;
    }

    /**
     * True only on a chargeable day before its start hour. Unknown days, non-chargeable days and
     * times after the end all give false.
     */
    public static boolean beforeDayBoundary() {
        SimpleDateFormat format = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        String day = format.format(new Date());
        DayBoundary dayBoundary = getDayBoundary(day);
        if (dayBoundary == null)
            return false;
        if (!dayBoundary.chargeable)
            return false;
        Calendar now = Calendar.getInstance();
        double timeNow = now.get(Calendar.HOUR_OF_DAY);
        timeNow += (double) now.get(Calendar.MINUTE) / 60d;
        if (timeNow > dayBoundary.endHour) {
            // After the end hour, so outside of boundary
            return false;
        }
        if (timeNow < dayBoundary.startHour) {
            // Before the start hour
            return true;
        }
        return false;
    }
}
