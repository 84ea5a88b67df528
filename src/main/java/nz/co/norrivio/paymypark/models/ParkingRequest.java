/*
 * A plain data holder for a parking purchase. Most values, including the dates and the amount, are
 * kept as strings, while the coordinates and ids are boxed so they can be left null.
 */
package nz.co.norrivio.paymypark.models;

//payload to purchase parking
public class ParkingRequest {
    public String bayNumber;
    public String startDate;
    public String endDate;
    public String emailAddress;
    public String purchaseAmount;
    public String uniqueId;
    public String extended;
    public String jobNote;
    public String dpsTransactionId;
    public String authenticationToken;
    public CardReference creditCard;
    public int offeringId;
    public CouponType couponType;
    public String billingId;
    public boolean saveFavorite;
    public String onDemand;

    public Double latitude;
    public Double longitude;
    public Integer organisationId;
    public Integer regionId;
}
