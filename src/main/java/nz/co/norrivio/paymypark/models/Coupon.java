/*
 * Models one parking purchase as received from the server, and can be written to and read from a
 * Parcel. Its date fields are server strings that getters convert through DateHelper into local
 * "HH:mm:ss dd-MM-yyyy" text. The time, state and display methods then parse that text again, and
 * manual-timer coupons take a separate conversion path. getState classifies a coupon as queued, in
 * progress or expired from the chain start and end, and compareTo sorts by that state and then by
 * date. Display text also draws on cached coupon types and regions through ParkingHelper and
 * RegionUtils.
 */
package nz.co.norrivio.paymypark.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.Crashlytics;
import nz.co.norrivio.paymypark.utils.DateHelper;
import nz.co.norrivio.paymypark.utils.ParkingHelper;
import nz.co.norrivio.paymypark.utils.RegionUtils;

public class Coupon implements Comparable<Coupon>, Parcelable {

    public String startDate;
    public int id;
    public String endDate;
    public String licPlate;
    public String cost;
    public int areaNumber;
    public String areaDescription;

    /**
     * Converts purchaseDate from the server form to standard form, then from GMT to local time; if
     * either step throws ParseException the raw purchaseDate string is returned unchanged.
     */
    public String getPurchaseDate() {
        try {
            String gmtPurchaseDate = DateHelper.convertCommsToStandard(this.purchaseDate);
            return DateHelper.convertGMTToLocal(gmtPurchaseDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return this.purchaseDate;
        }
    }

    public int bayNumber;
    public String bayDescription;
    public int couponTypeId;
    public String receipt;
    public String couponName;
    public boolean registeredPurchase;
    /**
     * Marks a coupon that a later coupon extends; getRefCoupon only follows such coupons, and the
     * free-minutes total returns null for them.
     */
    public boolean alreadyExtended;
    public boolean onDemand;

    /**
     * A value of 1 marks an hourly-rate coupon through isHourlyRate; any other value is treated as
     * a fixed coupon by the text methods.
     */
    public int timeSlot;
    public double subTotal;

    /**
     * A StartStatus equal to RESULT_OTHER_EXT's ordinal marks a P&D extension, which changes the
     * chain start and adds the P&D labels.
     */
    public Status status;

    /**
     * When set, it is matched against other coupons' receipt fields to find the coupon this one
     * extends, and it adds the EXTENDED labels.
     */
    public String extendedRef;

    public double actualCost;

    public int organisationId;
    public Double latitude;
    public Double longitude;
    public String jobNote;
    public int regionId;

    /**
     * Switches date conversion to the manual-timer path, keeps the coupon out of QUEUED and
     * replaces the whole description text.
     */
    public boolean isManualTimer;
    public String actualEndDate;


    public String regionName;
    /**
     * Used as the chain start by getPurchaseChainStartDate unless the status marks a P&D
     * extension.
     */
    public String baseStartDate; // When the chain started
    public String movedDate; // When the last move happened
    public String manualTimerExpiryTime;

    public String message;

    public PaymentStatus paymentStatus;

    /**
     * Nullable; it travels in the parcel behind a presence byte and is summed along an extension
     * chain by getActualFreeMinutesFromCurrentParkingList.
     */
    public Integer freeMinutes;

    public String purchaseDate;

    /**
     * Same conversion as getPurchaseDate but applied to actualEndDate, with no manual-timer
     * branch; on ParseException it returns the raw endDate field rather than actualEndDate.
     */
    public String getActualEndDate(){
        try {
            String gmtEndDate = DateHelper.convertCommsToStandard(actualEndDate);
            return DateHelper.convertGMTToLocal(gmtEndDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return endDate;
        }
    }

    /**
     * Prefers actualEndDate when it is non-empty, otherwise endDate. Manual-timer dates are
     * normalised with convertManualTimerToStandard and passed through convertLocalToGMT first, and
     * both paths end in convertGMTToLocal, whose output the callers parse as "HH:mm:ss
     * dd-MM-yyyy". On ParseException it logs to Crashlytics and returns null, which getTimeLeft
     * checks for.
     */
    public String getLocalEndDate(){
        try {
            String endDate = actualEndDate != null && !actualEndDate.isEmpty() ? actualEndDate : this.endDate;

            if(isManualTimer){
                endDate = DateHelper.convertManualTimerToStandard(endDate);
            }else {
                endDate = DateHelper.convertCommsToStandard(endDate);
            }

            return  DateHelper.convertGMTToLocal(isManualTimer ? DateHelper.convertLocalToGMT(endDate) : endDate);
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return null;
        }
    }

    /**
     * True only when the chain start and the local end fall on the same year and day of year in
     * the default time zone. So 23:00 to 01:00 the next day gives false, while 00:10 to 23:50 on
     * one day gives true.
     */
    public boolean lengthLessThanDay() {
        Date parkingEnd = null;
        Date parkingStart = null;
        try {
            SimpleDateFormat commsDate = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
            parkingEnd = commsDate.parse(getLocalEndDate());
            parkingStart = commsDate.parse(getPurchaseChainStartDate());

        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        start.setTime(parkingStart);
        end.setTime(parkingEnd);
        return start.get(Calendar.YEAR) == end.get(Calendar.YEAR) && start.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Shows the end time if start and end fall on the same day, otherwise the end date
     */
    public String getEndText() {

        // Both formats use English, so an end at 17:05 shows as "5:05PM" for a same-day chain, and
        // otherwise as the day number and abbreviated month name.
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.ENGLISH);
        SimpleDateFormat dateFormat = new SimpleDateFormat("d LLL", Locale.ENGLISH);

        Date endDate = null;
        try {
            SimpleDateFormat commsDate = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
            endDate = commsDate.parse(getLocalEndDate());
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        if (lengthLessThanDay()) {
            return timeFormat.format(endDate);
        } else {
            return dateFormat.format(endDate);
        }
    }


    /**
     * Mirrors getEndText for the chain start: it shows the time of day when the chain starts and
     * ends on the same day, and otherwise the day and abbreviated month.
     */
    public String getStartText() {

        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.ENGLISH);
        SimpleDateFormat dateFormat = new SimpleDateFormat("d LLL", Locale.ENGLISH);

        Date startDate = null;
        try {
            SimpleDateFormat commsDate = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
            startDate = commsDate.parse(getPurchaseChainStartDate());
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        if (lengthLessThanDay()) {
            return timeFormat.format(startDate);
        } else {
            return dateFormat.format(startDate);
        }
    }

    /**
     * The long is divided down to minutes before the cast to int.
     * The result is truncated toward zero, so 90,000 ms gives 1 minute.
     */
    public int getRemaining() {
        // Negative once the end has passed, because getTimeLeft is not clamped; 0 when the local
        // end date is unavailable.
        int remaining;

        // We get millis
        long timeLeft = getTimeLeft();

        timeLeft /= 1000; // This gives us seconds
        timeLeft /= 60; // This gives us minutes
        remaining = (int) timeLeft;

        return remaining;
    }

    /**
     * Milliseconds from now to the local end date, parsed in the default time zone; 0 when
     * getLocalEndDate returns null, negative after the end.
     */
    public long getTimeLeft() {

        if (getLocalEndDate() == null) {
            return 0;
        }
        // Parse the local end date
        Date endDate = null;
        try {
            SimpleDateFormat commsDate = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);

            endDate = commsDate.parse(getLocalEndDate());
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        Date nowDate = new Date();

        return endDate.getTime() - nowDate.getTime();
    }

    /**
     * A same-day chain formats the remaining time with the caller's pattern, while a longer chain
     * is split into whole days and hours. The length argument picks "2d 5h" when it is "short" and
     * "2 days 5 hours" otherwise.
     */
    public String getTimerText(String pattern, String length) {
        String timerText = "";
        Date timeLeftTime = new Date(getTimeLeft());
        // 1/ if days are hidden, we use the format passed to us
        // 2/ if days are not hidden, we need to use another way to create the text

        if (lengthLessThanDay()) {
            Calendar timeLeftCalendar = Calendar.getInstance();
            timeLeftCalendar.setTime(timeLeftTime);
            // The remaining milliseconds are treated as an instant after the epoch. Subtracting
            // the zone offset cancels the shift SimpleDateFormat applies, so 5,400,000 ms
            // formatted with "HH:mm" gives "01:30" in any zone.
            timeLeftCalendar.add(Calendar.MILLISECOND, -TimeZone.getDefault().getOffset(timeLeftCalendar.getTimeInMillis()));

            SimpleDateFormat displayFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
            timerText = displayFormat.format(timeLeftCalendar.getTime());
        } else {

            // Integer division truncates at each step, so 53 hours 59 minutes left gives 2 days
            // and 5 hours.
            long secondsBetween = timeLeftTime.getTime() / 1000;
            long minutesBetween = secondsBetween / 60;
            long hoursBetween = minutesBetween / 60;

            if (length.equals("short")) {
                timerText = (hoursBetween / 24) + "d " + (hoursBetween % 24) + "h";
            } else {
                timerText = (hoursBetween / 24) + " days " + (hoursBetween % 24) + " hours";
            }

        }
        return timerText;
    }

    /**
     * The start in local "HH:mm:ss dd-MM-yyyy", as getActualEndDate gives the end. On a parse
     * failure the raw startDate is returned.
     */
    public String getStartDate() {
        try {
            return DateHelper.convertGMTToLocal(DateHelper.convertCommsToStandard(startDate));
        } catch (ParseException e) {
            e.printStackTrace();
            return startDate;
        }
    }

    /**
     * Minutes from the start of the purchase chain to its end.
     */
    public int getParkingLength() {
        try {
            SimpleDateFormat commsDate = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
            Date parkingEnd = commsDate.parse(getLocalEndDate());
            Date parkingStart = commsDate.parse(getPurchaseChainStartDate());
            // Divides by 60,000 ms per minute and truncates, so a chain of 90 minutes 30 seconds
            // gives 90; a ParseException gives 0.
            return (int) ((parkingEnd.getTime() - parkingStart.getTime()) / 60000);
        } catch (ParseException e) {
            Crashlytics.logException(e);
            return 0;
        }
    }

    /**
     * Picks the raw start: the coupon's own startDate when the status marks a P&D extension, else
     * baseStartDate when set, else startDate. It then converts that value just as getLocalEndDate
     * converts the end, and returns null after logging on ParseException.
     */
    public String getPurchaseChainStartDate() {
        try {
            String startDate;

            if (this.status != null && this.status.StartStatus == Constants.StartStatus.RESULT_OTHER_EXT.ordinal()) {
                // This is a P&D (has been extended), so start date should just be the start date of the current
                // coupon
                startDate = this.startDate;
            } else {
                startDate = this.baseStartDate != null ? this.baseStartDate : this.startDate;
            }

            if(isManualTimer){
                startDate = DateHelper.convertManualTimerToStandard(startDate);
            }else{
                startDate = DateHelper.convertCommsToStandard(startDate);
            }

            return DateHelper.convertGMTToLocal(isManualTimer ? DateHelper.convertLocalToGMT(startDate) : startDate);
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return null;
        }
    }

    /**
     * Picks movedDate, then baseStartDate, then startDate, and converts with the server-to-local
     * path only, without the manual-timer branch; returns null on ParseException.
     */
    public String getPurchaseChainLastMovedDate() {
        try {
            String startDate = this.startDate;
            if(this.movedDate != null){
                startDate = this.movedDate;
            }else if(this.baseStartDate != null){
                startDate = this.baseStartDate;
            }
            return DateHelper.convertGMTToLocal(DateHelper.convertCommsToStandard(startDate));
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return null;
        }
    }

    /**
     * Area wins over bay: any non-zero areaNumber gives area text, bay text needs areaNumber 0 and
     * a non-zero bayNumber, and both zero gives an empty string. Descriptions of three characters
     * or fewer get "AREA" and the separator, so "12" with ' ' gives "AREA 12". Longer ones stand
     * alone, or follow "METER NUMBER" when the region's area title contains "Meter Number".
     */
    public String getLocationText(Context context, char separator) {
        String locationText = "";

        if (this.areaNumber != 0) {
            // We need to know how the area should be shown in this particular region
            // Default to unknown (something is very wrong in this case)
            if (areaDescription == null) {
                locationText = "AREA" + separator + "(UNKNOWN)";
            } else {
                if (areaDescription.length() > 3) {
                    locationText = getAreaTitleText(context, "");
                    if (locationText.contains("Meter Number")) {
                        locationText = "METER NUMBER" + separator + areaDescription;
                    } else {
                        locationText = areaDescription + "";
                    }
                } else {
                    locationText = "AREA" + separator + areaDescription;
                }
            }
        } else if (this.bayNumber != 0) {
            if(bayDescription != null){
                locationText = "BAY" + separator + bayDescription;
            }else{
                locationText = "UNKNOWN";
            }
        }

        return locationText;
    }

    /**
     * Builds "type - location". Hourly coupons show START-STOP or FIXED PERIOD; other coupons show
     * the cached type's name with COUPON or TRADE COUPON, and nothing when the type is not cached.
     * A set extendedRef appends " - EXTENDED"; otherwise a P&D status appends " - P&D EXTENDED".
     * Manual timers discard all of this and return a fixed label.
     */
    public String getDescription(Context context) {
        CouponType couponType = ParkingHelper.getCouponWithId(context, couponTypeId, regionId);
        String typeText = "";

        if(isHourlyRate()){
            typeText = onDemand ? "START-STOP" : "FIXED PERIOD";
        }else {
            if (couponType != null) {
                if (couponType.tradeOnly) {
                    typeText = typeText + couponType.couponName + " TRADE COUPON";
                } else {
                    typeText = typeText + couponType.couponName + " COUPON";
                }
            }
        }
        String couponText = typeText + " - " + getLocationText(context, ' ');
        if (extendedRef != null) {
            couponText += " - EXTENDED"; // This is a direct extend
        }else if(this.status != null && this.status.StartStatus == Constants.StartStatus.RESULT_OTHER_EXT.ordinal()) {
            // This coupon has been extended
            couponText += " - P&D EXTENDED";
        }

        if(isManualTimer){
            couponText = "Countdown Parking timer";
        }

        return couponText;
    }

    /**
     * A fixed coupon gives the type name, then "Coupon" or "Trade Coupon", then the type's cost to
     * two decimals, so a type named "A" costing 8 gives "A Coupon $8.00". When the type is not
     * cached, only " Coupon" remains. An hourly coupon gives several lines: its mode with
     * subTotal, the bay or area, the start time, and the end time once it has expired. Any
     * extension suffix is added to the last of these lines.
     */
    public String getTypeAmountDescription(Context context) {

        StringBuilder typeAmountText = new StringBuilder();

        if (!this.isHourlyRate()) {
            CouponType couponType = ParkingHelper.getCouponWithId(context, couponTypeId, regionId);
            if (couponType != null) {
                typeAmountText.append(couponType.couponName);
            }
            if (couponType != null && couponType.tradeOnly) {
                typeAmountText.append(" Trade Coupon");
            } else {
                typeAmountText.append(" Coupon");
            }
            if (couponType != null) {
                typeAmountText.append(" $" + String.format(Locale.ENGLISH, "%.2f", couponType.couponCost));
            }
        } else {
            typeAmountText.append((this.onDemand ? "Start-stop" : "Fixed Period") + " $" + String.format(Locale.ENGLISH, "%.2f", this.subTotal));

            typeAmountText.append("\n");

            if (bayNumber != 0) {
                typeAmountText.append("Bay " + bayDescription);
            } else {

                if (areaDescription != null && areaDescription.length() > 3) {
                    String titleText = getAreaTitleText(context, "");
                    if (titleText.contains("Meter Number")) {
                        typeAmountText.append("METER NUMBER " + areaDescription);
                    } else {
                        typeAmountText.append(areaDescription + "");
                    }
                } else {
                    // Descriptions that are null or at most three characters long get the "Parking
                    // Area" prefix instead of standing alone.
                    typeAmountText.append("Parking Area " + areaDescription);
                }

            }
            typeAmountText.append("\nStart time: " + getStartText());

            if (getState() == State.EXPIRED) {
                typeAmountText.append("\nEnd time: " + getEndText());
            }
            if (this.extendedRef != null) {
                typeAmountText.append(" - Extended"); // This is a direct extend
            } else if (this.status != null && this.status.StartStatus == Constants.StartStatus.RESULT_OTHER_EXT.ordinal()) {
                typeAmountText.append(" - P&D Extension"); // This coupon has been extended
            }

        }

        return typeAmountText.toString();
    }

    /**
     * Parses the chain start and the local end in the default zone and compares them with now.
     * QUEUED needs a non-manual coupon whose start is still ahead and comes before its end.
     * Otherwise a time past the end gives EXPIRED, and anything else, including the exact end
     * instant, gives IN_PROGRESS. For a 10:00 to 11:00 chain, 09:30 is QUEUED, 10:30 is
     * IN_PROGRESS and 11:01 is EXPIRED.
     */
    public State getState() {

        Date purchaseChainStartDate = null;
        Date parkingEnd = null;
        try {
            SimpleDateFormat commsDate = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
            purchaseChainStartDate = commsDate.parse(getPurchaseChainStartDate());
            parkingEnd = commsDate.parse(getLocalEndDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date nowDate = new Date();

        if (!isManualTimer && nowDate.before(purchaseChainStartDate) && purchaseChainStartDate.before(parkingEnd)) {
            // Coupon is queued for a future time
            return State.QUEUED;
        } else if (nowDate.after(parkingEnd)) {
            return State.EXPIRED;
        } else {
            return State.IN_PROGRESS;
        }
    }

    public boolean isHourlyRate() {
        return timeSlot == 1;
    }

    /**
     * Swaps the operands of compareTo, so sorting puts expired coupons first, then queued, then in
     * progress, with each group's date order inverted.
     */
    public static class ReverseComparator implements Comparator<Coupon> {

        @Override
        public int compare(Coupon lhs, Coupon rhs) {
            return rhs.compareTo(lhs);
        }
    }


    /**
     * The natural order is IN_PROGRESS, then QUEUED, then EXPIRED. Within a state, queued coupons
     * sort by chain start ascending, in-progress coupons by local end ascending and expired
     * coupons by local end descending. A ParseException gives 0. Because getState is recomputed
     * against the current time on every call, the order of a list can change as time passes.
     */
    @Override
    public int compareTo(Coupon another) {
        if (another.getState() == this.getState()) {
            if (this.getState() == State.QUEUED) {
                try {
                    SimpleDateFormat commsDate = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);

                    Date thisDate = commsDate.parse(getPurchaseChainStartDate());
                    Date thatDate = commsDate.parse(another.getPurchaseChainStartDate());
                    return thisDate.compareTo(thatDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return 0;
                }

            } else {
                try {
                    SimpleDateFormat commsDate = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);

                    Date thisDate = commsDate.parse(getLocalEndDate());
                    Date thatDate = commsDate.parse(another.getLocalEndDate());
                    if (this.getState() != State.IN_PROGRESS) {
                        // Order expired by end date descending
                        return thatDate.compareTo(thisDate);
                    } else {
                        // Order IN PROGRESS by end date ascending
                        return thisDate.compareTo(thatDate);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return 0;

        } else if (this.getState() == State.IN_PROGRESS) {
            return -1;
        } else if (this.getState() == State.EXPIRED) {
            return 1;
        } else if (another.getState() == State.IN_PROGRESS) {
            return 1;
        } else if (another.getState() == State.EXPIRED) {
            return -1;
        }
        return 0;

    }

    public enum State {
        /**
         * Current time is before overall check-in
         */
        QUEUED,
        /**
         * Current time after overall start time and before overall end time
         */
        IN_PROGRESS,
        /**
         * Current time after overall end time
         */
        EXPIRED,
    }

    /**
     * Leaves every field at its Java default.
     */
    public Coupon() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a field added on one side
     * must go at the same position on the other, or every later read is misaligned. Booleans
     * travel as one byte, with any non-zero value meaning true. Nullable Double and Integer fields
     * travel as a presence byte, followed by the value only when that byte is non-zero.
     */
    public Coupon(Parcel in) {
        id = in.readInt();
        startDate = in.readString();
        endDate = in.readString();
        actualEndDate = in.readString();

        licPlate = in.readString();
        cost = in.readString();
        areaNumber = in.readInt();
        areaDescription = in.readString();
        bayNumber = in.readInt();
        bayDescription = in.readString();

        this.couponTypeId = in.readInt();
        this.receipt = in.readString();
        this.couponName = in.readString();

        registeredPurchase = in.readByte() != 0;

        this.onDemand = in.readByte() != 0;
        this.alreadyExtended = in.readByte() != 0;

        timeSlot = in.readInt();

        status = in.readParcelable(Status.class.getClassLoader());

        extendedRef = in.readString();

        this.subTotal = in.readDouble();

        baseStartDate = in.readString();
        movedDate = in.readString();


        organisationId = in.readInt();

        if (in.readByte() == 0) {
            latitude = null;
        } else {
            latitude = in.readDouble();
        }
        if (in.readByte() == 0) {
            longitude = null;
        } else {
            longitude = in.readDouble();
        }

        jobNote = in.readString();

        this.actualCost = in.readDouble();

        regionId = in.readInt();
        this.regionName = in.readString();

		isManualTimer = in.readByte() != 0;
        manualTimerExpiryTime = in.readString();

        message = in.readString();

        // Status and PaymentStatus are nested Parcelables, read with their own class loaders.
        paymentStatus = in.readParcelable(PaymentStatus.class.getClassLoader());

        if(in.readByte() == 0){
            freeMinutes = null;
        }else{
            freeMinutes = in.readInt();
        }

        purchaseDate = in.readString();
    }

    /**
     * Returns 0 because no special objects such as file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field declared in the class, and this sequence defines the layout
     * Coupon(Parcel) reads back. The date getters therefore work on the receiving side from the
     * same raw strings.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(actualEndDate);
        dest.writeString(licPlate);
        dest.writeString(cost);
        dest.writeInt(areaNumber);
        dest.writeString(areaDescription);
        dest.writeInt(bayNumber);
        dest.writeString(bayDescription);

        dest.writeInt(this.couponTypeId);
        dest.writeString(this.receipt);
        dest.writeString(this.couponName);

        dest.writeByte((byte) (registeredPurchase ? 1 : 0));

        dest.writeByte((byte) (this.onDemand ? 1 : 0));
        dest.writeByte((byte) (this.alreadyExtended ? 1 : 0));

        dest.writeInt(timeSlot);

        dest.writeParcelable(status, flags);

        dest.writeString(extendedRef);

        dest.writeDouble(this.subTotal);

        dest.writeString(baseStartDate);
        dest.writeString(movedDate);

        dest.writeInt(organisationId);

            if (latitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(latitude);
        }

        if (longitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(longitude);
        }

        dest.writeString(jobNote);

        dest.writeDouble(this.actualCost);

        dest.writeInt(regionId);
        dest.writeString(this.regionName);

        dest.writeByte((byte) (isManualTimer ? 1 : 0));
        dest.writeString(manualTimerExpiryTime);

        dest.writeString(message);

        dest.writeParcelable(paymentStatus, flags);


        if(freeMinutes == null){
            dest.writeByte((byte) 0);
        }else{
            dest.writeByte((byte) 1);
            dest.writeInt(freeMinutes);
        }
        dest.writeString(purchaseDate);
    }

    /**
     * Android looks up this static field by name to rebuild Coupons from a Parcel and to make
     * typed arrays of them.
     */
    public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

    /**
     * Get the text which explains whether a zone is known as an area or a meter
     */
    private String getAreaTitleText(Context context, String defaultAreaText) {
        String areaTitle = defaultAreaText;
        if (context != null) {
            Region region = RegionUtils.getRegionFromCache(context, regionId);
            if (region != null) {

                areaTitle = region.areaText;
                if (TextUtils.isEmpty(areaTitle)) {
                    areaTitle = region.bayAreaText;
                    if (TextUtils.isEmpty(areaTitle)) {
                        areaTitle = defaultAreaText;
                    }
                }
            }
        }
        return areaTitle;
    }

    // Returns null if it finds nothing
    private Coupon getRefCoupon(List<Coupon> coupons, String extendedRef){
        // Returns the first coupon in list order that is marked alreadyExtended and whose receipt
        // equals extendedRef.
        if (coupons != null && !TextUtils.isEmpty(extendedRef)){
            for(Coupon coupon : coupons){
                if(coupon.alreadyExtended && coupon.receipt.equals(extendedRef)){
                    return coupon;
                }
            }
        }

        return null;
    }

    /**
     * This method allows us to work out the actual free minutes of the parking referring the entire purchase chain above us
     */
    public Integer getActualFreeMinutesFromCurrentParkingList(List<Coupon> coupons){
        try{
            // Returns null for a null list or for a coupon that is already extended; with no
            // extendedRef it returns its own freeMinutes, which may be null.
            if(coupons != null && !alreadyExtended){
                if(TextUtils.isEmpty(this.extendedRef)){
                    return this.freeMinutes;
                }else{
                    List<Coupon> chain = new ArrayList<>();

                    // Walks back from this coupon through each receipt its extendedRef names,
                    // keeping coupons with non-null freeMinutes until no match is found. So this
                    // coupon with 15 extending one with 10, which extends one with null, gives 25.
                    Coupon currentCoupon = this;
                    do{
                        if(currentCoupon.freeMinutes != null){
                            chain.add(currentCoupon);
                        }
                        currentCoupon = getRefCoupon(coupons, currentCoupon.extendedRef);
                    }while(currentCoupon != null);

                    int freeMinutes = 0;
                    for(Coupon coupon : chain){
                        freeMinutes += coupon.freeMinutes;
                    }
                    // A total of 0, including a chain where no coupon has freeMinutes, returns
                    // null rather than 0.
                    if(freeMinutes > 0){
                        return freeMinutes;
                    }
                }
            }
        }catch(Exception e){}
        // Any exception during the walk, such as a listed coupon with a null receipt, also ends
        // here with null.
        return null;
    }
}
