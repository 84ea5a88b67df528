/*
 * Models a parking location whose availability, price and warnings come from its list of
 * time-of-day periods. Context methods work from the present clock, while the methods ending in At
 * take an explicit Date. Both kinds first find a period for that time, then read its status,
 * tariff and message to build rates, titles and warning text. Several lookups sort the shared
 * periods list in place by start time, and getNextParkingPeriod(current) and
 * getUpcomingUnavailablePeriodAt rely on that order. Subclasses supply the location wording used
 * in messages and decide whether the location can change.
 */
package nz.co.norrivio.paymypark.models;

import android.content.Context;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.Crashlytics;
import nz.co.norrivio.paymypark.utils.FormHelper;
import nz.co.norrivio.paymypark.utils.TimeHelper;

public abstract class ParkingLocation {
    public int id;

    public String name;

    public Status status;

    public int minPeriod;

    public int incrementPeriod;

    /**
     * Maximum stay, passed to FormHelper for the time-limit text and subtracted from the lead time
     * when scanning for upcoming unavailable periods.
     */
    public int maxParking;

    /**
     * When above zero, getRateString shows one hourly rate with this cap instead of the
     * period-change breakdown.
     */
    public double maxCost;

    public int minODPeriod;

    public double minODCost;

    /**
     * Must be non-null, since lookups iterate it directly. Several methods sort it in place by
     * start time, so positions depend on the last sort.
     */
    public List<ParkingPeriod> periods;

    public boolean mobility;

    public boolean transferable;

    /**
     * Counts as a step tariff only with two or more steps; see isStepTariff.
     */
    public List<StepTariff> tariffSteps;

    public String stepTariffDescription;

    /**
     * Returns null only for an empty list. Otherwise it returns the first period containing the
     * present moment, with both ends exclusive, or the first list element when none does. A
     * non-empty list therefore never gives null here.
     */
    public ParkingPeriod getCurrentParkingPeriod(Context context) {
        if (periods.size() == 0) {
            return null;
        }

        for (ParkingPeriod parkingPeriod : periods) {
            if (parkingPeriod.inPeriod(context)) {
                return parkingPeriod;
            }
        }

        return periods.get(0);
    }



    /**
     * Ignores the context and returns the period just after currentPeriod in start-time order, or
     * null.
     */
    public ParkingPeriod getNextParkingPeriod(Context context, ParkingPeriod currentPeriod) {
        return this.getNextParkingPeriod(currentPeriod);
    }


    //No parking available warning message
    public String getParkingNotAvailableMessage(Context context) {
        ParkingPeriod currentPeriod = this.getCurrentParkingPeriod(context);
        ParkingPeriod nextPeriod = this.getNextParkingPeriod(context);

        // Both lookups give null only for an empty list. Otherwise a message is built only when
        // the current period has a non-parkable status, using its own message or a default text.
        if (currentPeriod == null && nextPeriod == null) {
            return "Parking not available for this " + this.getLocationString() + ": no available parking periods.";
        } else if (currentPeriod != null && currentPeriod.isNotParkable(context)) {
            if (currentPeriod.status.PeriodStatus == Constants.PeriodStatus.RESULT_CLEARWAY.ordinal()) {
                return "Parking not available for this " + this.getLocationString() + ": " + (currentPeriod.message == null ? "Clearway in operation. Do not park." : currentPeriod.message);
            } else if (currentPeriod.status.PeriodStatus == Constants.PeriodStatus.RESULT_BUSSTOP.ordinal()) {
                return "Parking not available for this " + this.getLocationString() + ": " + (currentPeriod.message == null ? "Bus stop in operation. Do not park." : currentPeriod.message);
            } else if (currentPeriod.status.PeriodStatus == Constants.PeriodStatus.RESULT_NO_PARKING.ordinal()) {
                return "Parking not available for this " + this.getLocationString() + ": " + (currentPeriod.message == null ? this.getLocationString() + " closed." : currentPeriod.message);
            } else if (currentPeriod.status.PeriodStatus == Constants.PeriodStatus.RESULT_FREE_PARKING.ordinal()) {
                // For free parking, the period's own message is returned without the prefix when
                // it has one.
                return currentPeriod.message == null ? "Parking not available for this " + this.getLocationString() + ": Free parking." : currentPeriod.message;
            }
        }

        // Null means parking is available now.
        return null;
    }


    //Parking available warning
    public String getParkingAvailableWarningMessage(Context context) {
        ParkingPeriod currentPeriod = this.getCurrentParkingPeriod(context);
        ParkingPeriod nextPeriod = this.getNextParkingPeriod(context);

        // Any current period wins, so its message is returned even when it is null or empty.
        if (currentPeriod != null) {
            return currentPeriod.message;
        } else if (nextPeriod != null && !nextPeriod.isNotParkable(context)) {
            return nextPeriod.message;
        }

        return null;
    }

    /**
     * The period that follows the current one by start time. It is null when the current period is
     * last or the list is empty.
     */
    public ParkingPeriod getFollowingParkingPeriod(Context context) {
        ParkingPeriod currentPeriod = this.getCurrentParkingPeriod(context);
        return this.getNextParkingPeriod(context, currentPeriod);
    }

    //further warnings
    public String getFurtherWarningMessage(Context context) {
        ParkingPeriod currentPeriod = this.getCurrentParkingPeriod(context);
        ParkingPeriod followingPeriod = this.getFollowingParkingPeriod(context);

        // An empty current message falls through to the following period's message, which may
        // itself be null.
        if (currentPeriod != null && !TextUtils.isEmpty(currentPeriod.message)) {
            return currentPeriod.message;
        } else if (followingPeriod != null) {
            return followingPeriod.message;
        }

        return null;
    }


    //earliest period by start time
    public ParkingPeriod getNextParkingPeriod(Context context) {
        // The context is ignored, and the call reorders periods as a side effect.
        return this.getNextParkingPeriod();
    }



    //check to show warning
    public boolean shouldShowWarning(Context context) {
        ParkingPeriod currentPeriod = this.getCurrentParkingPeriod(context);
        ParkingPeriod nextPeriod = this.getNextParkingPeriod(context);

        // True when the current period has text, or when the earliest period is parkable and has
        // text.
        if (currentPeriod != null && !TextUtils.isEmpty(currentPeriod.message)) {
            return true;
        } else if (nextPeriod != null && !nextPeriod.isNotParkable(context) && !TextUtils.isEmpty(nextPeriod.message)) {
            return true;
        }

        return false;
    }


    //get current parking restriction title
    public String getParkingNotAvailableTitle(Context context) {
        ParkingPeriod currentPeriod = this.getCurrentParkingPeriod(context);
        ParkingPeriod nextPeriod = this.getNextParkingPeriod(context);
        String title = "Parking not available";

        if (currentPeriod == null && nextPeriod == null) {
            return title;
        }

        // Free parking gets a title of its own. Every other case keeps the default title, even
        // when parking is available.
        if (currentPeriod != null && currentPeriod.isNotParkable(context)) {
            if (currentPeriod.status.PeriodStatus == Constants.PeriodStatus.RESULT_FREE_PARKING.ordinal()) {
                return "Free Parking";
            }
        }

        return title;
    }

    public abstract boolean canChangeLocation(Context context);

    public abstract String getLocationString();

    public double getRate(Context context, int mins) {
        ParkingPeriod currentPeriod = this.getCurrentParkingPeriod(context);

        //fall back to the next period when there is no current one
        if (currentPeriod == null && getNextParkingPeriod(context) != null && !getNextParkingPeriod(context).isNotParkable(context)) {
            currentPeriod = getNextParkingPeriod(context);
        }

        if (currentPeriod != null) {

            //use next period's tariff if given minutes run past the current period
            if (mins > getMinsTillEop(context, currentPeriod, false)) {
                if (getNextParkingPeriod(context, currentPeriod) != null) {
                    return getNextParkingPeriod(context, currentPeriod).tariff;
                }
            }

            return currentPeriod.tariff;
        } else {
            return 0.0;
        }
    }

    public String getRateString(Context context, int mins) {
        // A positive maxCost selects the capped single-rate format; the rate shown still depends
        // on mins through getRate.
        double rate = maxCost;

        SimpleDateFormat inputDateFormat = new SimpleDateFormat("h:mma", Locale.ENGLISH);

        if (rate > 0) {
            return "$" + String.format(Locale.ENGLISH, "%.2f", this.getRate(context, mins)) + " per hour" + " (max $" + String.format(Locale.ENGLISH, "%.2f", this.maxCost) + ")";
        } else {
            // Comparing the rate for zero minutes with the rate for the full stay shows whether
            // the stay crosses into a period with a different tariff.
            if (getRate(context, 0) != getRate(context, mins)) {
                //there is a change in price given current time and time entered.

                ParkingPeriod currentPeriod = this.getCurrentParkingPeriod(context);
                if (currentPeriod == null && getNextParkingPeriod(context) != null && !getNextParkingPeriod(context).isNotParkable(context)) {
                    currentPeriod = getNextParkingPeriod(context);
                }

                ParkingPeriod nextPeriod = getNextParkingPeriod(context, currentPeriod);

                if (currentPeriod != null && nextPeriod != null) {
                    try {
                        // Times print in the h:mma pattern, e.g. 5:30PM. The first line gives the
                        // current rate until the current period ends, and the second gives the
                        // later rate across the next period's window.
                        return "$" + String.format(Locale.ENGLISH, "%.2f", this.getRate(context, 0)) + "/hr till " + inputDateFormat.format(ParkingPeriod.parseDate(currentPeriod.eop)) + " \n $" + String.format(Locale.ENGLISH, "%.2f", this.getRate(context, mins)) + "/hr " + inputDateFormat.format(ParkingPeriod.parseDate(nextPeriod.sop)) + " - " + inputDateFormat.format(ParkingPeriod.parseDate(nextPeriod.eop));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // After a parse failure nothing is returned here, so execution reaches the
                        // final return null.
                        Crashlytics.logException(e);
                    }
                } else {
                    // An empty string is returned when the rate changes but no next period can be
                    // found.
                    return "";
                }
            } else {
                return "$" + String.format(Locale.ENGLISH, "%.2f", this.getRate(context, mins)) + " per hour";
            }
        }

        return null;
    }

    //step tariffs show their description instead of a rate
    public String getRateStringCompat(Context context, int minutes) {
        if (isStepTariff()) {
            return stepTariffDescription;
        }

        return getRateString(context, minutes);
    }

    public int getMinsTillEop(Context context, ParkingPeriod period, boolean roundUp) {
        // maxMinutes is the result used if either time fails to parse.
        int minsTillEop = period.maxMinutes;
        try {
            // Counts from now when the period is active, otherwise from its start today, so a
            // future period reports its full length.
            Date date = period.inPeriod(context) ? new Date() : ParkingPeriod.parseDate(period.sop);
            minsTillEop = TimeHelper.getMinutesDiff(date, ParkingPeriod.parseDate(period.eop));
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Rounds up to a whole number of increments. With 47 minutes and an increment of 10 there
        // are 4 multiples and a remainder of 7, giving 5 x 10 = 50. incrementPeriod must be
        // non-zero here, or the division throws.
        if (roundUp) {
            int increment = this.incrementPeriod;

            int multiples = minsTillEop / increment;

            multiples = (minsTillEop % increment) > 0 ? multiples + 1 : multiples;

            return multiples * increment;
        }

        return minsTillEop;
    }


    public String getTimeLimitString(Context context, int minutes) {
        // Uses the location-wide maxParking, whereas getTimeLimitStringAt uses the active period's
        // maxMinutes.
        return "Time limit " + FormHelper.getTimeString(maxParking);
    }

    /**
     * True for an empty list or for a non-parkable current period, which includes free parking.
     */
    public boolean isParkingUnavailable(Context context) {
        ParkingPeriod currentPeriod = this.getCurrentParkingPeriod(context);
        ParkingPeriod nextPeriod = this.getNextParkingPeriod(context);

        if (currentPeriod == null && nextPeriod == null) {
            return true;
        } else if (currentPeriod != null && currentPeriod.isNotParkable(context)) {
            return true;
        }

        return false;
    }

    //minutes from the given time until the end of the period, optionally rounded up to the increment
    public int getMinsTillEopAt(Date currentTime, ParkingPeriod period, boolean roundUp) {
        // Same calculation as getMinsTillEop, but both parsed times take currentTime's date
        // instead of today.
        int minsTillEop = period.maxMinutes;
        try {
            Date date = period.inPeriodAt(currentTime) ? currentTime : ParkingPeriod.parseDateAt(currentTime, period.sop);
            minsTillEop = TimeHelper.getMinutesDiff(date, ParkingPeriod.parseDateAt(currentTime, period.eop));
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Rounding matches getMinsTillEop; for example, 60 minutes with an increment of 15 stays
        // at 60.
        if (roundUp) {
            int increment = this.incrementPeriod;

            int multiples = minsTillEop / increment;

            multiples = (minsTillEop % increment) > 0 ? multiples + 1 : multiples;

            return multiples * increment;
        }

        return minsTillEop;
    }

    public double getRateAt(Date date, int minutes) {
        // Unlike getCurrentParkingPeriod, periodActiveAtTime can return null. The fallback to the
        // earliest parkable period therefore applies whenever date lies outside every period.
        ParkingPeriod currentPeriod = this.periodActiveAtTime(date);

        if (currentPeriod == null && getNextParkingPeriod() != null && !getNextParkingPeriod().isNotParkable()) {
            currentPeriod = getNextParkingPeriod();
        }

        if (currentPeriod != null) {

            // Same one-tariff rule as getRate, with the remaining minutes measured from date.
            if (minutes > getMinsTillEopAt(date, currentPeriod, false)) {
                if (getNextParkingPeriod(currentPeriod) != null) {
                    return getNextParkingPeriod(currentPeriod).tariff;
                }
            }

            return currentPeriod.tariff;
        } else {
            return 0.0;
        }
    }



    public String getParkingNotAvailableMessageAt(Date currentDate) {
        // A date between periods in a non-empty list gets null, because nextPeriod is the earliest
        // period and so is not null.
        ParkingPeriod currentPeriod = this.periodActiveAtTime(currentDate);
        ParkingPeriod nextPeriod = this.getNextParkingPeriod();

        if (currentPeriod == null && nextPeriod == null) {
            return "Parking not available for this " + this.getLocationString() + ": no available parking periods.";
        } else if (currentPeriod != null && currentPeriod.isNotParkable()) {
            if (currentPeriod.status.PeriodStatus == Constants.PeriodStatus.RESULT_CLEARWAY.ordinal()) {
                return "Parking not available for this " + this.getLocationString() + ": " + (currentPeriod.message == null ? "Clearway in operation. Do not park." : currentPeriod.message);
            } else if (currentPeriod.status.PeriodStatus == Constants.PeriodStatus.RESULT_BUSSTOP.ordinal()) {
                return "Parking not available for this " + this.getLocationString() + ": " + (currentPeriod.message == null ? "Bus stop in operation. Do not park." : currentPeriod.message);
            } else if (currentPeriod.status.PeriodStatus == Constants.PeriodStatus.RESULT_NO_PARKING.ordinal()) {
                return "Parking not available for this " + this.getLocationString() + ": " + (currentPeriod.message == null ? this.getLocationString() + " closed." : currentPeriod.message);
            } else if (currentPeriod.status.PeriodStatus == Constants.PeriodStatus.RESULT_FREE_PARKING.ordinal()) {
                return currentPeriod.message == null ? "Parking not available for this " + this.getLocationString() + ": Free parking." : currentPeriod.message;
            }
        }

        return null;
    }

    public String getParkingNotAvailableTitleAt(Date currentDate) {
        ParkingPeriod currentPeriod = this.periodActiveAtTime(currentDate);
        ParkingPeriod nextPeriod = this.getNextParkingPeriod();
        String title = "Parking not available";

        if (currentPeriod == null && nextPeriod == null) {
            return title;
        }

        if (currentPeriod != null && currentPeriod.isNotParkable()) {
            if (currentPeriod.status.PeriodStatus == Constants.PeriodStatus.RESULT_FREE_PARKING.ordinal()) {
                return "Free Parking";
            }
        }

        return title;
    }

    public String getParkingAvailableWarningMessageAt(Date date) {
        ParkingPeriod currentPeriod = this.periodActiveAtTime(date);

        // Order matters: active-period text comes first, then the earliest period's text when
        // nothing is active, then a warning about an unavailable period starting soon. An active
        // period without text falls through to the upcoming check. So does a missing active period
        // whose parkable earliest period has no text. A null or non-parkable earliest period ends
        // with null.
        if (currentPeriod != null && !TextUtils.isEmpty(currentPeriod.message)) {
            return currentPeriod.message;
        } else if (currentPeriod == null) {
            ParkingPeriod nextPeriod = this.getNextParkingPeriod();
            if (nextPeriod != null && !nextPeriod.isNotParkable()) {
                if (!TextUtils.isEmpty(nextPeriod.message)) {
                    return nextPeriod.message;
                }
            } else {
                return null;
            }
        }

        if (shouldShowWarningForUpcomingUnavailablePeriodAt(date)) {
            return getUpcomingUnavailablePeriodWarningMessage(date);
        }

        return null;
    }

    public String getFurtherWarningMessageAt(Date date) {
        ParkingPeriod currentPeriod = this.periodActiveAtTime(date);
        // The following period is matched by identity in the sorted list, so it is null when no
        // period is active.
        ParkingPeriod followingPeriod = this.getNextParkingPeriod(currentPeriod);

        if (currentPeriod != null && !TextUtils.isEmpty(currentPeriod.message)) {
            return currentPeriod.message;
        } else if (followingPeriod != null) {
            return followingPeriod.message;
        }

        return null;
    }

    public boolean shouldShowWarningAt(Date date) {
        // Follows the same branch order as getParkingAvailableWarningMessageAt, answering whether
        // that order finds a warning.
        ParkingPeriod currentPeriod = this.periodActiveAtTime(date);

        if (currentPeriod != null && !TextUtils.isEmpty(currentPeriod.message)) {
            return true;
        } else if (currentPeriod == null) {
            ParkingPeriod nextPeriod = this.getNextParkingPeriod();
            if (nextPeriod != null && !nextPeriod.isNotParkable()) {
                if (!TextUtils.isEmpty(nextPeriod.message)) {
                    return true;
                }
            } else {
                return false;
            }
        }

        if (shouldShowWarningForUpcomingUnavailablePeriodAt(date)) {
            return true;
        }

        return false;
    }

    public int getMinimumPeriod() {
        return minPeriod;
    }

    public int getIncrement() {
        return incrementPeriod;
    }

    public int getMaximumPeriod(Context context, boolean removeOffset) {
        return maxParking;
    }

    public double getMaxCost() {
        return maxCost;
    }

    public double getMinimumODCost() {
        return minODCost;
    }

    public int getMinimumODPeriod() {
        return minODPeriod;
    }

    public boolean isParkingUnavailableAt(Date date) {
        // Unavailable when the list is empty or the period active at date is not parkable; a date
        // between periods counts as available.
        ParkingPeriod currentPeriod = this.periodActiveAtTime(date);
        ParkingPeriod nextPeriod = this.getNextParkingPeriod();

        if (currentPeriod == null && nextPeriod == null) {
            return true;
        } else if (currentPeriod != null && currentPeriod.isNotParkable()) {
            return true;
        }

        return false;
    }

    public ParkingPeriod periodActiveAtTime(Date date) {
        // Start is inclusive and end exclusive through timeInPeriod. The first match in the list's
        // current order wins, and null means no period covers date.
        for (ParkingPeriod parkingPeriod : this.periods) {
            if (parkingPeriod.timeInPeriod(date)) {
                return parkingPeriod;
            }
        }

        return null;
    }

    public ParkingPeriod getNextParkingPeriod(ParkingPeriod currentPeriod) {
        // Sorting first makes positions follow start time. The match uses reference equality, so
        // currentPeriod must be an element of this list; null or an outside period gives null.
        Collections.sort(this.periods);
        for (int i = 0; i < periods.size(); i++) {
            if (periods.get(i) == currentPeriod) {
                if (periods.size() > i + 1) {
                    return periods.get(i + 1);
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    public ParkingPeriod periodActiveAtTime(Context context, Date date) {
        return periodActiveAtTime(date);
    }

    public ParkingPeriod getNextParkingPeriod() {
        if (periods.size() == 0) {
            return null;
        }

        // Sorts the shared list in place before taking the earliest start.
        Collections.sort(periods);
        return periods.get(0);
    }

    public boolean shouldShowWarningForUpcomingUnavailablePeriodAt(Date currentTime) {
        return getUpcomingUnavailablePeriodAt(currentTime) != null;
    }

    public ParkingPeriod getUpcomingUnavailablePeriodAt(Date currentTime) {
        // Sorting before indexOf makes later indices mean later start times. With no active period
        // the index is -1, so the scan starts from the first period.
        Collections.sort(periods);
        ParkingPeriod currentPeriod = this.periodActiveAtTime(currentTime);
        int currentPeriodIndex = periods.indexOf(currentPeriod);
        for (int i = (currentPeriodIndex + 1); i < periods.size(); i++) {
            ParkingPeriod period = periods.get(i);
            // The start is placed on currentTime's day, and an unparsable start stops the scan.
            Date startDate = period.getStartDateAt(currentTime);

            if (startDate == null) {
                break;
            }

            int upcomingEventNotificationTimeMins = 30;

            //too far in future
            if (TimeHelper.getMinutesDiff(currentTime, startDate) - maxParking > upcomingEventNotificationTimeMins) {
                return null;
            }

            // Periods with an initialised or success status, or without a message, are skipped;
            // the first other period in range is returned.
            if (period.status.PeriodStatus == Constants.PeriodStatus.RESULT_INITIALISED.ordinal() || period.status.PeriodStatus == Constants.PeriodStatus.RESULT_SUCCESS.ordinal() || period.message == null) {
                continue;
            } else {
                return period;
            }
        }

        return null;
    }

    public String getUpcomingUnavailablePeriodWarningMessage(Date currentTime) {
        ParkingPeriod period = getUpcomingUnavailablePeriodAt(currentTime);

        if (period == null) {
            return null;
        }

        return period.message;
    }

    public String getTimeLimitStringAt(Date date) {
        ParkingPeriod currentPeriod = this.periodActiveAtTime(date);
        // Falls back to the earliest period, so a non-empty list always yields a limit string.
        if (currentPeriod == null) {
            currentPeriod = getNextParkingPeriod();
        }

        if (currentPeriod != null) {
            return "Time limit " + FormHelper.getTimeString(currentPeriod.maxMinutes);
        }

        return "";
    }

    public boolean isBay() {
        return this instanceof Bay;
    }

    /**
     * Casts without checking. Call it only after isBay returns true; otherwise a
     * ClassCastException is thrown.
     */
    public Bay forceToBay() {
        return (Bay) this;
    }


    public boolean isStepTariff () {
        // A single step counts as a normal tariff; two or more make it a step tariff.
        return tariffSteps != null && tariffSteps.size() > 1;
    }

}
