/*
 * Response pairing an approved purchase with a location string and a coupon result; its field
 * names are capitalised.
 */
package nz.co.norrivio.paymypark.communications.dto;

import nz.co.norrivio.paymypark.models.ApprovedPurchase;

public class OneClickPurchaseResponse {
	
	public ApprovedPurchase ApprovedResponse;
	public String Location;
	public CouponResponse Coupon;

}
