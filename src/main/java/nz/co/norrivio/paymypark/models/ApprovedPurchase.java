/*
 * Holds an approved purchase's amounts, organisation, status, offering id, start and end date
 * strings, optional free minutes and message.
 */
package nz.co.norrivio.paymypark.models;

public class ApprovedPurchase {
    public double escrow;
    public Organisation organisation;
    public double balance;
    public Status status;
    public double netCost;
    public int offeringId;

    public String startDate;
    public String endDate;
    public Integer freeMinutes;
    public String message;
}
