/*
 * Holds only a numeric provider id, with no other configuration.
 */
package nz.co.norrivio.paymypark.communications.payments;

public class PaymentProviderConfig {

    public int id;
}
