/*
 * Holds a stored card's reference, redacted number, transaction id, note, optional provider and
 * organisation ids, and expiry month and year.
 */
package nz.co.norrivio.paymypark.models;

public class CardReference {
    public String cardReference;
    public String redactCard;
    public String transactionId;
    public String note;
    public Integer creditProviderId;

    public Integer organisationId;

    public Integer expiryMonth;
    public Integer expiryYear;
}
