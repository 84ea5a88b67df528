/*
 * Holds raw card fields for a new card, a saved-card reference and a save flag; every card value,
 * including the expiry, is a plain string.
 */
package nz.co.norrivio.paymypark.communications.payments;

import nz.co.norrivio.paymypark.models.CardReference;

public class PaymentInput {

    public String cardholderName;
    public String cardNumber;
    public String cvv;
    public String expiryMonth;
    public String expiryYear;
    public boolean saveCard;
    public String cardNote;

    public CardReference existingCard;
}
