/*
 * Checks card expiry against the device clock, from either a numeric month and year or an MM/yy
 * string.
 */
package nz.co.norrivio.paymypark.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CreditCardUtils {

    /**
     * A card stays valid through its whole expiry month. With the current month at 5, month 4 of
     * this year is expired but month 5 is not. A null month or year counts as not expired.
     */
    public static boolean isExpired(Integer month, Integer year){
        if(month == null || year == null)
            return false;

        Calendar currentDate = Calendar.getInstance();
        int currentYear = currentDate.get(Calendar.YEAR);
        int currentMonth = currentDate.get(Calendar.MONTH);
        currentMonth++; // January is '0'

        if (year < currentYear)
            return true;

        if(year == currentYear && month < currentMonth)
            return true;

        return false;
    }

    /**
     * Two-digit years are read in the hundred years starting from the current date moved to 2000,
     * so 07/28 becomes July 2028. Unparseable text leaves the calendar in year 2000, so it reads
     * as expired.
     */
    public static boolean isExpiredByTextview(String textviewValue){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2000);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yy");
        dateFormat.set2DigitYearStart(calendar.getTime());
        try {
            calendar.setTime(dateFormat.parse(textviewValue));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return isExpired(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
    }
}
