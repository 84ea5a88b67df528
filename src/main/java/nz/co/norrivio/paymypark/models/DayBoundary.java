package nz.co.norrivio.paymypark.models;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DayBoundary {
    public String message;
    public boolean chargeable;
    public double startHour;
    public double endHour;
    public String weekDay;

    /**
     * The fraction of dtime is read as minutes, not as a fraction of an hour: 8.3 is formatted to
     * "8.30" and gives 8:30, so "h.mma" prints "8.30AM". A whole hour such as 9.0 prints "9AM".
     */
    public String getFormattedTime(double dtime){

        Calendar cal24 = Calendar.getInstance();
        cal24.set(Calendar.HOUR_OF_DAY, Double.valueOf(dtime).intValue());

        SimpleDateFormat sdf;

        String string = String.valueOf(dtime);
        String decs = string.substring(string.indexOf(".") + 1); // "08"

        // String.valueOf of a whole double ends in ".0", which means an exact hour.
        if (decs.length() == 1 && decs.equals("0")){
            sdf = new SimpleDateFormat("ha", Locale.ENGLISH);
        } else {

            // force string to two decimal places before substring
            String dtimestr = String.format(Locale.ENGLISH, "%.2f", dtime);
            decs = dtimestr.substring(dtimestr.indexOf(".") + 1); // "08"

            cal24.set(Calendar.MINUTE, Integer.parseInt(decs));
            sdf = new SimpleDateFormat("h.mma", Locale.ENGLISH);
        }
        return sdf.format(cal24.getTime());
    }

    public String getFormattedTimeRange(){

        // Non-chargeable days have no time range, so this returns null.
        if (this.chargeable) {
            return getFormattedTime(this.startHour) + "-" + getFormattedTime(this.endHour);
        } else {
            return null;
        }
    }
}
