package nz.co.norrivio.paymypark.utils.creditcard;

/**
 * Card details read from a scan. A month or year of 0 means the scan gave no expiry.
 */
public class CreditCard {
    public String cardNumber;
    public int expiryMonth;
    public int expiryYear;
    public String cvv;
}
