/*
 * A coupon product that a user can buy for parking, exposing its pricing, period limits and
 * colours through Parkable and to a nested spinner as a row. getMaximumPeriod and getMaxPeriod
 * return the smallest of three caps in minutes: time left until the day boundary from
 * getDayBoundmax, the bay's own maxperiod and the coupon's maxPeriod. A cap that is disabled, zero
 * or cannot be worked out counts as MAX_PERIOD. The private monthly flag and the weekly code
 * together decide which of the is... predicates hold.
 */
package nz.co.norrivio.paymypark.models;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.nickwang.nestedspinner.NestedSpinnerDataSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nz.co.norrivio.paymypark.utils.BayHelper;
import nz.co.norrivio.paymypark.utils.Crashlytics;
import nz.co.norrivio.paymypark.utils.DayBoundaryHelper;
import nz.co.norrivio.paymypark.utils.FormHelper;

public class CouponType implements Parkable, NestedSpinnerDataSource {

    /**
     * Weekly code for daily coupons; isDaily also accepts a weekly code of 0.
     */
    private static final int COUPON_TYPE_DAILY_NEW = 10;

    /**
     * Cap in minutes used where no other limit applies; getTimeLimitString shows no limit for a
     * period equal to it.
     */
    public static final int MAX_PERIOD = 1005;

    private static final int COUPON_TYPE_N_HOURS = 9;
    private static final int COUPON_TYPE_FIXED_PERIOD = 11;
    private static final int COUPON_TYPE_MONTHLY = 8;

    public String couponName;
    public String couponBranch;
    public double couponCost;

    public int minPeriod;
    public int maxPeriod;
    public int incPeriod;
    public int onDemandMinPeriod;
    public String colour;
    public String groupBackgroundColour;
    public String couponGroup;

    public String startTime;
    public String endTime;

    public int couponTypeId;

    /**
     * With weekly 0, true means a calendar-monthly coupon; every other predicate needs it false.
     */
    private boolean monthly;

    public boolean plateChangeAvailable;
    public boolean tradeOnly;
    public int regionId;

    // see COUPON_TYPE_N_HOURS consts
    private int weekly;

    /**
     * Pattern for bs.eod strings and for the end-hour string built when there is no bay.
     */
    public static String dayBoundaryDateFormat = "HH:mm:ss";

    /**
     * Returns the minutes from now until today's end of day, taken from the bay's eod or, without
     * a bay, from today's boundary end hour cut to a whole hour. When the time cannot be parsed it
     * returns MAX_PERIOD, so the day boundary adds no cap. incPeriod is the divisor when
     * addIncrement is true, so it must not be zero.
     */
    public int getDayBoundmax(boolean addIncrement, BaySummary bs){

        SimpleDateFormat sdf = new SimpleDateFormat(dayBoundaryDateFormat, Locale.ENGLISH);

        try {

            Date d;
            if (bs != null){
                d = sdf.parse(bs.eod);
            } else {
                Double endHour = DayBoundaryHelper.getTodayDayBoundary().endHour;
                String dateStr = endHour.intValue() + ":00:00";
                d = sdf.parse(dateStr);
            }

            Calendar today = Calendar.getInstance();
            today.setTime(d);

            // finishCal starts at now and takes only the hour, minute and second of the parsed
            // time, so the target is today at that clock time and keeps the current milliseconds.
            Calendar finishCal = Calendar.getInstance();
            finishCal.set(Calendar.HOUR_OF_DAY, today.get(Calendar.HOUR_OF_DAY));
            finishCal.set(Calendar.MINUTE, today.get(Calendar.MINUTE));
            finishCal.set(Calendar.SECOND, today.get(Calendar.SECOND));

            Date now = new Date();
            // The difference in milliseconds is cast to int before the division, and the division
            // truncates toward zero; the result is negative once the end time has passed.
            int maxperiod = (int) (finishCal.getTimeInMillis() - now.getTime()) / (1000*60);
            if (!addIncrement) {
                return maxperiod;
            }
            // Example: 47 minutes left with an increment of 15 gives 3 whole periods plus a
            // remainder of 2, so 4 periods and a result of 60.
            int increment = this.incPeriod;
            // round up to a whole number of increments
            int periods = maxperiod / increment;
            if (maxperiod % increment > 0){
                periods = periods + 1;
            }
            return increment * periods;
        } catch (ParseException e) {
            e.printStackTrace();
            return CouponType.MAX_PERIOD;
        }
    }

    /**
     * Returns 0 when the colour string is null or Color.parseColor rejects it; rejections are also
     * logged to Crashlytics.
     */
    @Override
    public int getGroupBackgroundColour() {
        if (groupBackgroundColour == null){
            return 0;
        }

        try {
            return Color.parseColor(groupBackgroundColour);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return 0;
        }
    }

    @Override
    public int getGroupTextColour() {
        // As an ARGB int, -1 is opaque white.
        return -1;
    }

    @Override
    public int getIncrement() {
        return this.incPeriod;
    }

    /**
     * bayNumber is a bay description resolved through BayHelper. Example: coupon maxPeriod 120,
     * bay maxperiod 180 and 90 minutes left in the day give ctmax 120, which lowers baymax to 120,
     * and then dbmax 90 is returned.
     */
    public int getMaxPeriod(String bayNumber, boolean addIncrement, boolean applyDayBoundmax) {
        BaySummary bs = null;
        if (bayNumber != null) {
            bs = BayHelper.getBayFromDescr(bayNumber);
        }
        int dbmax =  MAX_PERIOD;
        if (applyDayBoundmax){
            dbmax = getDayBoundmax(addIncrement, bs);
        }
        int baymax =  MAX_PERIOD;
        if (bs != null && bs.maxperiod != 0){
            baymax = bs.maxperiod;
        }
        int ctmax = MAX_PERIOD;
        if (this.maxPeriod != 0){
            ctmax = maxPeriod;
        }
        if (ctmax < baymax){
            baymax = ctmax;
        }
        if (dbmax < baymax){
            return dbmax;
        }
        return baymax;
    }

    /**
     * Ignores context and looks up the bay again by its description.
     */
    @Override
    public int getMaximumPeriod(Context context, BaySummary bs, boolean addIncrement, boolean applyDayBoundmax) {
        Log.d("CT", "GetMaxPeriod called");
        String baydescription = null;
        if (bs != null) {
            baydescription = bs.baydescription;
        }
        return getMaxPeriod(baydescription, addIncrement, applyDayBoundmax);
    }

    @Override
    public int getMinimumPeriod() {
        return this.minPeriod;
    }

    @Override
    public int getMinimumStartStopPeriod() {
        return this.onDemandMinPeriod;
    }

    /**
     * The rate is the flat couponCost for any number of minutes; getRateString prints it with a
     * "$" sign and two decimals.
     */
    @Override
    public double getRate(Context context, int minutes) {
        return this.couponCost;
    }

    @Override
    public String getRateString(Context context, int minutes){
        return "$" + String.format(Locale.ENGLISH, "%.2f", getRate(context, minutes)) + " per hour";
    }

    @Override
    public int getSubBackgroundColour() {
        if (this.colour == null){
            return 0;
        }

        try {
            return Color.parseColor(this.colour);
        } catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
            return 0;
        }
    }

    @Override
    public int getSubTextColour() {
        return -1;
    }

    /**
     * Returns an empty string when there is no branch, otherwise the branch followed by the cost
     * to two decimals. The decimal separator follows the default locale.
     */
    @Override
    public String getSubText() {
        if (TextUtils.isEmpty(this.couponBranch)) {
            return "";
        }

        return String.format("%s $%.2f", couponBranch, couponCost);
    }

    /**
     * A bay limit wins over the coupon's own limit; zero or MAX_PERIOD counts as no limit, and
     * null is returned when neither has one.
     */
    @Override
    public String getTimeLimitString(Context context, int minutes, BaySummary bs) {

        if (bs != null && bs.maxperiod != 0 && bs.maxperiod != MAX_PERIOD) {
            return "Time limit " + FormHelper.getTimeString(bs.maxperiod);
        } else if (this.maxPeriod != 0 && this.maxPeriod != MAX_PERIOD) {
            return "Time limit " + FormHelper.getTimeString(maxPeriod);
        }
        return null;
    }

    public boolean isCalendarMonthly() {
        return this.monthly && this.weekly == 0;
    }

    /**
     * Daily when monthly is false and weekly is 0 or COUPON_TYPE_DAILY_NEW.
     */
    public boolean isDaily() {
        return (!this.monthly && (this.weekly == 0 || this.weekly == COUPON_TYPE_DAILY_NEW));
    }

    /**
     * Weekly codes 1 to 7 inclusive.
     */
    public boolean isDaysOrWeeksCoupon() {
        return (!this.monthly && this.weekly > 0 && this.weekly < COUPON_TYPE_MONTHLY);
    }

    public boolean isFixedPeriodCoupon() {
        return (!this.monthly && this.weekly == COUPON_TYPE_FIXED_PERIOD);
    }

    public boolean isHoursCoupon() {
        return (!this.monthly && this.weekly == COUPON_TYPE_N_HOURS);
    }

    /**
     * Holds when the monthly flag is false and weekly is COUPON_TYPE_MONTHLY, unlike
     * isCalendarMonthly, which needs the flag true and weekly 0.
     */
    public boolean isMonthly() {
        return (!this.monthly && this.weekly == COUPON_TYPE_MONTHLY);
    }
}
