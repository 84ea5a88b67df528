package nz.co.norrivio.paymypark.utils;

import android.util.Log;


import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelper {

    /**
     * Convert a UTC date (i.e. from comms) and into a "readable" time format
     * @param original Assumes original is in the format yyyy-MM-dd HH:mm:ss followed by one trailing character; the output is in the format HH:mm:ss dd-MM-yyyy
     * @return The converted date in a string format
     */
    public static String convertCommsToStandard(String original) throws ParseException {

        if(original == null || original.length()==0){
            throw new ParseException(original == null?"Source is null": "Source is empty", 0);
        }

        String input = original.substring(0, original.length()-1);
        SimpleDateFormat commsSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date commsDate = null;
        commsDate = commsSDF.parse(input);

        SimpleDateFormat utcSDF = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
        return utcSDF.format(commsDate);
    }

    /**
     * Convert a UTC date (i.e. from comms) and into a "readable" time format
     * @param original Assumes original is in the format yyyy-MM-dd HH:mm:ss followed by one trailing character; the output is in the format hh:mm a
     * @return The converted date in a string format
     */
    public static String convertCommsToStandard2(String original) throws ParseException {

        if(original == null || original.length()==0){
            throw new ParseException("source is null", 0);
        }

        String input = original.substring(0, original.length()-1);
        SimpleDateFormat commsSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date commsDate = null;
        commsDate = commsSDF.parse(input);

        SimpleDateFormat utcSDF = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        return utcSDF.format(commsDate);
    }

    /**
     * Convert a GMT date into the time zone of the local machine.
     * @return The converted date in a string format
     */
    public static String convertGMTToLocal(String dateString) throws ParseException {

        TimeZone gmt = TimeZone.getTimeZone("GMT");
        SimpleDateFormat isoSDF = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
        isoSDF.setTimeZone(gmt);
        Date date = isoSDF.parse(dateString);

        TimeZone localTimezone = TimeZone.getDefault();
        SimpleDateFormat localSDF = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
        localSDF.setTimeZone(localTimezone);
        String localTimeString = localSDF.format(date);

        return localTimeString;
    }

    /**
     * Convert a date in the time zone of the local machine into GMT.
     * @return The converted date in a string format
     */
    public static String convertLocalToGMT(String dateString) throws ParseException {

        TimeZone localTimezone = TimeZone.getDefault();
        SimpleDateFormat localSDF = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
        localSDF.setTimeZone(localTimezone);
        Date date = localSDF.parse(dateString);


        TimeZone gmt = TimeZone.getTimeZone("GMT");
        SimpleDateFormat isoSDF = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
        isoSDF.setTimeZone(gmt);
        String dateOutput = isoSDF.format(date);

        Log.d("DateConvert", "Local: " + dateString + " GMT: " + dateOutput);

        return dateOutput;
    }

    /**
     * Convert a manual timer string into the correct format for display on the app
     * @param original Assumes original is in the format yyyy-MM-dd HH:mm:ss and the output is in the format HH:mm:ss dd-MM-yyyy
     * @return The converted date in a string format
     */
    public static String convertManualTimerToStandard(String original) throws ParseException {

        if(original == null || original.length()==0){
            throw new ParseException("source is null", 0);
        }

        String input = original.substring(0, original.length());
        SimpleDateFormat commsSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date commsDate = null;
        commsDate = commsSDF.parse(input);

        SimpleDateFormat utcSDF = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
        return utcSDF.format(commsDate);
    }

    /**
     * Convert a date to a calendar.
     */
    public static Calendar dataToCalendar(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Convert a date to a string
     */
    public static String dateToString(Date date, String format) {
        if (date == null) {
            return null;
        }
        // A null format falls back to the app's standard "HH:mm:ss dd-MM-yyyy" pattern. Formatting
        // uses the default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat((format != null)?format:"HH:mm:ss dd-MM-yyyy");
        String output = simpleDateFormat.format(date);
        return output;
    }

    /**
     * Formats now in the device zone and then converts it to GMT. Seconds are kept, and any
     * milliseconds are dropped.
     */
    public static String getGMTNow() throws ParseException {

        Date date = new Date();
        SimpleDateFormat localSDF = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
        String dateOutput = localSDF.format(date);

        return DateHelper.convertLocalToGMT(dateOutput);
    }

    /**
     * Round-trips the string to check it. Returns null when it cannot be parsed; a null input
     * throws instead.
     */
    public static String getCommsDate(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date parsedDate = sdf.parse(dateString);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * Returns null for a null string or a failed parse; callers cannot tell these two cases apart.
     */
    public static Date stringToDate(String dateString, String format) {
        if(dateString == null){
            return null;
        }
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat((format != null) ? format : "HH:mm:ss dd-MM-yyyy");
            return simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

}
