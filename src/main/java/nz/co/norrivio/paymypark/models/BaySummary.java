/*
 * Holds one parking bay's summary fields and answers two questions about its end-of-day time. The
 * eod string is parsed with the "HH:mm:ss" pattern held in dayBoundaryDateFormat.
 * getFormattedEndDate formats that time for display as hour, minute and AM/PM marker. isAfterEOD
 * moves the time onto today's date and compares it with the current time.
 */
package nz.co.norrivio.paymypark.models;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BaySummary implements ParkingLocationSummary {
    /**
     * Shared and mutable: both eod methods read this pattern, so changing it changes how every
     * instance parses eod.
     */
    public static String dayBoundaryDateFormat = "HH:mm:ss";

    public int bayid;
    public String baydescription;
    public double lat;
    public double lng;
    public boolean mobility;
    public int maxperiod;
    public int penaltyTime;

    public int coupontypeid;
    public String eod; //end of day

    public String sod;

    public String fontColour;
    public String backgroundColour;


    @Override
    public String getDisplayName() {
        return "Bay " + baydescription;
    }

    /**
     * Returns null when eod fails to parse, and the Context is not used; in an English locale
     * "17:30:00" formats as "5:30PM".
     */
    public String getFormattedEndDate(Context context){
        SimpleDateFormat sdfDay = new SimpleDateFormat(dayBoundaryDateFormat);
        try {
            Date date = sdfDay.parse(this.eod);
            SimpleDateFormat sdfDisplay = new SimpleDateFormat("h:mma");
            return sdfDisplay.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Determine if the current time is after the end of day for this bay
     */
    public boolean isAfterEOD(Context context){
        Log.d("BAy", "EOD " + eod);

        SimpleDateFormat sdf = new SimpleDateFormat(dayBoundaryDateFormat, Locale.ENGLISH);
        try {
            Date date = sdf.parse(this.eod);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Only hour, minute and second come from eod and the date stays today's, so "17:30:00"
            // gives true at 18:00 and false at 09:00; a parse failure also gives false.
            Calendar cal2 = Calendar.getInstance();
            cal2.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
            cal2.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
            cal2.set(Calendar.SECOND, cal.get(Calendar.SECOND));
            Date now = new Date();
            Log.d("Bay", "Now " + now + " EOD " + cal2.getTime());
            if(cal2.getTime().before(now)){
                Log.d("Bay", "After eod");
                return true;
            }else{
                Log.d("Bay", "Before eod");
            }
            return false;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }
}
