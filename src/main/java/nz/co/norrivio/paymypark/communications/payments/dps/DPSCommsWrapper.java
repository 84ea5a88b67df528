/*
 * Plain holder for card details and a session ID, with expiry month and year as ints.
 */
package nz.co.norrivio.paymypark.communications.payments.dps;

public class DPSCommsWrapper
{
	public String CardNumber;
	public String Cvc2;
	public int ExpiryMonth;
	public int ExpiryYear;
	public String SessionId;
	public String CardHolderName;

}
