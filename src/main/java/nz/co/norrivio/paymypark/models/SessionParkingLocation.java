/*
 * Mutable bean describing one parking session at an area or bay: the constructor fixes the type
 * and location id, and setters fill in the remaining fields. Start and end dates are kept as
 * strings while sessionTimeout is a Date, and no method here converts or compares them.
 */
package nz.co.norrivio.paymypark.models;

import java.util.Date;

public class SessionParkingLocation {

    /**
     * Labels for the two parking types; the constructor and setParkingType accept any string and
     * never compare it against these.
     */
    public static String TYPE_AREA = "Area";
    public static String TYPE_BAY = "Bay";

    private String parkingType;
    private String parkingLocationId;
    private boolean continued;
    private String endDate;
    private String licplate;
    private int minutes;
    private double purchaseCost;
    private String receiptEmail;
    private int regionId;
    private Date sessionTimeout;
    private String startDate;
    /**
     * Starts false and changes only through setShowed; no other method here reads or sets it.
     */
    private boolean showed;

    /**
     * Only type and location id are set here; continued and showed start false, minutes,
     * purchaseCost and regionId start at zero, and every other reference field starts null.
     */
    public SessionParkingLocation(String parkingType, String parkingLocationId) {
        this.parkingType = parkingType;
        this.parkingLocationId = parkingLocationId;
    }

    public boolean isShowed() {
        return showed;
    }

    public void setShowed(boolean showed) {
        this.showed = showed;
    }

    public String getParkingType() {
        return parkingType;
    }

    public void setParkingType(String parkingType) {
        this.parkingType = parkingType;
    }

    public String getParkingLocationId() {
        return parkingLocationId;
    }

    public void setParkingLocationId(String parkingLocationId) {
        this.parkingLocationId = parkingLocationId;
    }

    public boolean isContinued() {
        return continued;
    }

    public void setContinued(boolean continued) {
        this.continued = continued;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getLicplate() {
        return licplate;
    }

    public void setLicplate(String licplate) {
        this.licplate = licplate;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public double getPurchaseCost() {
        return purchaseCost;
    }

    public void setPurchaseCost(double purchaseCost) {
        this.purchaseCost = purchaseCost;
    }

    public String getReceiptEmail() {
        return receiptEmail;
    }

    public void setReceiptEmail(String receiptEmail) {
        this.receiptEmail = receiptEmail;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public Date getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * Stores the given Date reference itself, so later changes to that Date object show through
     * getSessionTimeout.
     */
    public void setSessionTimeout(Date sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
}
