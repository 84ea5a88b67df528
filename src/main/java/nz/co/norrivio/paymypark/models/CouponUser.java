/*
 * An account holder's name, money balances, saved card references and status.
 */
package nz.co.norrivio.paymypark.models;

import java.util.List;

public class CouponUser {
	public String emailAddress;

	public String firstName;
	public String lastName;

	public double balance;
	public double escrow;

	public List<CardReference> userCards;

	public Status status;

}
