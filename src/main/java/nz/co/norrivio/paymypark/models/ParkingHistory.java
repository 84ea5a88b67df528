/*
 * A past parking purchase, built on Coupon, that rewrites the inherited date strings into one
 * display form, DATE_FORMAT. Start, actual end and purchase-chain start dates are parsed with
 * "HH:mm:ss dd-MM-yyyy" through DateHelper and formatted again. The purchase date is read as a GMT
 * "yyyy-MM-dd HH:mm:ss" value and shifted to the device's time zone. Each getter returns its input
 * unchanged when conversion fails, so callers may get either form. isOngoing and
 * getPurchaseDateTime parse the display form back into a Date.
 */
package nz.co.norrivio.paymypark.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import nz.co.norrivio.paymypark.utils.DateHelper;

public class ParkingHistory extends Coupon {

    /**
     * The display format for every converted date, and the format used to parse them back.
     */
    private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

    public double totalFee;
    private String organisationName;

    /**
     * Returns null when DateHelper cannot parse the input, so callers fall back to the raw string.
     */
    private String convertStandToComms(String stdDate){

        Date d = DateHelper.stringToDate(stdDate, "HH:mm:ss dd-MM-yyyy");
        if (d != null) {
            String b = DateHelper.dateToString(d, DATE_FORMAT);
            return b;
        }
        return null;
    }

    /**
     * Parses the value in GMT and formats it in the default zone; a GMT time of 10:00:00 on a
     * device twelve hours ahead prints as 22:00:00. A value that does not match the pattern throws
     * ParseException.
     */
    private String convertToLocalTime(String dateString) throws ParseException {
        TimeZone srcTimeZone = TimeZone.getTimeZone("GMT");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        formatter.setTimeZone(srcTimeZone);
        Date GMTDate = formatter.parse(dateString);

        TimeZone destTimeZone = TimeZone.getDefault();
        formatter = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        formatter.setTimeZone(destTimeZone);
        return formatter.format(GMTDate);
    }

    @Override
    public String getActualEndDate() {
        String endDate = super.getActualEndDate();
        String converted = convertStandToComms(endDate);
        if (converted != null) {
            endDate = converted;
        }
        return endDate;
    }

    /**
     * Return parking location, area or bay with label either being the description
     * or a default "Area" or "Bay" label.
     * @return "NA" if parking area and bay are 0
     */
    public String getLocationDescrition(){

        // The area takes precedence when both the area and bay numbers are non-zero.
        if (areaNumber != 0){
            return (areaDescription != null) ? areaDescription : "Area";
        } else if (bayNumber != 0) {
            return (bayDescription != null) ? bayDescription : "Bay";
        } else {
            return "NA";
        }
    }

    public String getOrganisationName() {
        return this.organisationName;
    }

    @Override
    public String getPurchaseChainStartDate() {

        String formattedDate;

        String inputDate = super.getPurchaseChainStartDate();

        String converted = convertStandToComms(inputDate);
        if (converted != null) {
            formattedDate = converted;
        } else {
            formattedDate = inputDate;
        }
        return formattedDate;
    }

    @Override
    public String getPurchaseDate() {
        String converted;
        // Any failure, such as a null or wrongly formatted value, is caught so the raw
        // purchaseDate is returned.
        try {
            converted = convertToLocalTime(purchaseDate);
        } catch (Exception e) {
            e.printStackTrace();
            converted = null;
        }

        if (converted != null){
            return converted;
        }
        return purchaseDate;
    }

    public Date getPurchaseDateTime() {
        // Parses the display string from getPurchaseDate back into a Date.
        return DateHelper.stringToDate(getPurchaseDate(), DATE_FORMAT);
    }

    @Override
    public String getStartDate() {
        String startDate = super.getStartDate();
        String formattedDate;
        String converted = convertStandToComms(startDate);
        if (converted != null) {
            formattedDate = converted;
        } else {
            formattedDate = startDate;
        }
        return formattedDate;
    }

    public double getTotalFee(){return this.totalFee;}

    /**
     * Ongoing only when the end time is after now; false when the end date does not parse in the
     * display format.
     */
    public boolean isOngoing() {
        String end = getActualEndDate();

        Date d = DateHelper.stringToDate(end, DATE_FORMAT);
        if (d != null){
            Date now = new Date();
            return d.after(now);
        } else {
            return false;
        }
    }

    public void setOrganisationName(String organisationName) {
        this.organisationName = organisationName;
    }

    /**
     * getPurchaseDate expects this value as GMT "yyyy-MM-dd HH:mm:ss"; in any other form it is
     * returned unconverted.
     */
    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public void setTotalFee(double totalFee) {
        this.totalFee = totalFee;
    }
}
