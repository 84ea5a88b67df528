/*
 * Holds the card BIN and last four digits from a preauth reply.
 */
package nz.co.norrivio.paymypark.communications.payments.sp;

public class SPCard {
    public String last4Digits;
    public String bin;
}
