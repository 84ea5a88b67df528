/*
 * Pairs the result string with the auth token for the purchaseA2ATopUp confirmation call in
 * A2APaymentProvider.
 */
package nz.co.norrivio.paymypark.communications.payments.a2a;

public class A2ATopUpRequest {
    public String result;
    public String authenticationToken;

    public A2ATopUpRequest(String result, String authenticationToken) {
        this.result = result;
        this.authenticationToken = authenticationToken;
    }
}
