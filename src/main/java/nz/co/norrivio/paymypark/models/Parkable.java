/*
 * Pricing and period limits for something a user can park under, such as CouponType, which works
 * in minutes.
 */
package nz.co.norrivio.paymypark.models;

import android.content.Context;

public interface Parkable {
    int getIncrement();
    int getMaximumPeriod(Context context, BaySummary bs, boolean addIncrement, boolean apply_max_day_boundary);
    int getMinimumPeriod();
    int getMinimumStartStopPeriod();
    double getRate(Context context, int mins);
    String getRateString(Context context, int minutes);
    String getTimeLimitString(Context context, int minutes, BaySummary bs);
}
