/*
 * Input for starting an A2A top-up; amount is later parsed as a double.
 */
package nz.co.norrivio.paymypark.communications.payments.a2a;

public class A2ARequest {
    public String amount;
    public String authenticationToken;
    public int organisationId;
}
