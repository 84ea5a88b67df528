/*
 * Represents a daily time window, stored as start and end time strings, together with its tariff,
 * status, maximum stay and message. The strings are parsed with BaySummary's day-boundary format,
 * keeping only hour and minute. parseDate places them on today's date and parseDateAt on a given
 * date's day. Membership checks, ordering by start time and the parkability test on the status
 * code feed ParkingLocation's period lookups.
 */
package nz.co.norrivio.paymypark.models;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.Crashlytics;

public class ParkingPeriod implements Comparable<ParkingPeriod> {
    public int id;

    public String sop;

    public String eop;

    public double tariff;

    public Integer freeMinutes;

    public Status status;

    public int maxMinutes;

    public String message;

    public static Date parseDate(String date) throws ParseException {
        SimpleDateFormat inputDateFormat = new SimpleDateFormat(BaySummary.dayBoundaryDateFormat, Locale.ENGLISH);
        Date d = inputDateFormat.parse(date);
        // Copies hour and minute onto today's date with seconds and milliseconds zeroed, so a
        // parsed 17:30 becomes 17:30 today.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, d.getHours());
        c.set(Calendar.MINUTE, d.getMinutes());
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date parseDateAt(Date currentTime, String date) throws ParseException {
        SimpleDateFormat inputDateFormat = new SimpleDateFormat(BaySummary.dayBoundaryDateFormat, Locale.ENGLISH);
        Date d = inputDateFormat.parse(date);
        Calendar c = Calendar.getInstance();
        // Anchors to currentTime's day, so checks against a chosen date compare times on that same
        // day.
        c.setTime(currentTime);
        c.set(Calendar.HOUR_OF_DAY, d.getHours());
        c.set(Calendar.MINUTE, d.getMinutes());
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public Date getPeriodStart() {
        try {
            return this.parseDate(this.sop);
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            // Returns null after logging when sop cannot be parsed.
            return null;
        }
    }

    //parse start date only
    public Date getStartDateAt(Date currentTime) {
        try {
            return parseDateAt(currentTime, sop);
        } catch (ParseException e) {
            // Parse failures return null without logging; getUpcomingUnavailablePeriodAt treats
            // that null as the end of its scan.
            return null;
        }
    }

    public boolean inPeriod(Context context) {
        try {
            Date d = new Date();

            Date sdate = this.parseDate(this.sop);
            Date edate = this.parseDate(this.eop);

            // Both ends are exclusive, so the exact start minute counts as outside, whereas
            // timeInPeriod includes it. A window whose end is at or before its start never
            // matches.
            return d.after(sdate) && d.before(edate);
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return false;
        }
    }

    public boolean inPeriodAt(Date currentTime) {
        try {
            Date sdate = parseDateAt(currentTime, sop);
            Date edate = parseDateAt(currentTime, eop);

            return currentTime.after(sdate) && currentTime.before(edate);
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return false;
        }
    }

    public boolean isNotParkable(Context context) {
        return this.isNotParkable();
    }

    public boolean timeInPeriod(Context context, Date date) {
        return this.timeInPeriod(date);
    }

    @Override
    public int compareTo(ParkingPeriod another) {
        try {
            // Orders periods by start time of day; an unparsable start makes the pair compare as
            // equal.
            return this.parseDate(sop).compareTo(this.parseDate(another.sop));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public boolean isNotParkable() {
        // Free parking counts as not parkable, alongside no parking, clearway and bus stop. status
        // must be non-null.
        return this.status.PeriodStatus == Constants.PeriodStatus.RESULT_NO_PARKING.ordinal() || this.status.PeriodStatus == Constants.PeriodStatus.RESULT_CLEARWAY.ordinal() || this.status.PeriodStatus == Constants.PeriodStatus.RESULT_BUSSTOP.ordinal() || this.status.PeriodStatus == Constants.PeriodStatus.RESULT_FREE_PARKING.ordinal();
    }

    public boolean timeInPeriod(Date currentTime) {
        try {
            Date sdate = parseDateAt(currentTime, sop);
            Date edate = parseDateAt(currentTime, eop);
            // Start inclusive, end exclusive: with 08:00-17:00, 08:00 is inside and 17:00 is not.
            return !currentTime.before(sdate) && currentTime.before(edate);
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return false;
        }
    }
}
