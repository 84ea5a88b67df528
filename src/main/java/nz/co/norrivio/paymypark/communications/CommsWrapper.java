/*
 * Holds the values of one server request as public mutable fields: plate, bay, region, amounts,
 * dates, card, account and coupon details. It has no behaviour, and any field left unset stays
 * null.
 */
package nz.co.norrivio.paymypark.communications;

import nz.co.norrivio.paymypark.models.CardReference;
import nz.co.norrivio.paymypark.models.ParkingRequest;
import nz.co.norrivio.paymypark.models.Vehicle;

public class CommsWrapper {
    public String licPlate;
    public String bayNumber;
    public Vehicle reqdVehicle;
    public String regionId;
    public String amount;
    public String startDate;
    public String endDate;
    public String onDemand;
    public String emailAddress;
    public CardReference creditCard;
    public String saveCard;
    public String cardReference;
    public String billingId;
    public String authenticationToken;
    public String dpsTransactionId;
    public User user;
    public Integer requiredAccessStatus;
    public String password;
    public String topupAmount;
    /**
     * A separate field from licPlate; setting one does not set the other.
     */
    public String licplate;
    public Integer organisationId;
    public String receipt;
    public ParkingRequest requiredCoupon;
    public String extended;
}
