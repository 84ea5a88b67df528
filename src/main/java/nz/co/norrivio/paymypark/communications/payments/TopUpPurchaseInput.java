/*
 * Inputs for one top-up; the amount is a string and organisationId may be null.
 */
package nz.co.norrivio.paymypark.communications.payments;

public class TopUpPurchaseInput {
	
	public String authToken;
	public String amount;
	public Integer organisationId;
	public PaymentInput paymentInput;

}
