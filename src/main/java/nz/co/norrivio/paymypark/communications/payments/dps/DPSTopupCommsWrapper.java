/*
 * Holds an auth token and an integer top-up amount as public fields.
 */
package nz.co.norrivio.paymypark.communications.payments.dps;

public class DPSTopupCommsWrapper
{
	public String authenticationToken;

	public int amount;
}
