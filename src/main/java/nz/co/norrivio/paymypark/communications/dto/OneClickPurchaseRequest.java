/*
 * Request body for a one-click purchase. The constructor creates the nested purchase object and
 * presets its device version, so callers fill in only the remaining fields.
 */
package nz.co.norrivio.paymypark.communications.dto;

import nz.co.norrivio.paymypark.models.UserFavorite;

public class OneClickPurchaseRequest extends RequestBody {

	public OneClickPurchase oneClickPurchase;

	public OneClickPurchaseRequest() {
		super();

		oneClickPurchase = new OneClickPurchase();
		// Always the string "142", whatever device runs the code.
		oneClickPurchase.deviceVersion = String.valueOf(142);
	}

	/**
	 * Inner, non-static class, so each instance is tied to an enclosing request; the constructor
	 * creates the one this request uses.
	 */
	public class OneClickPurchase {

		public UserFavorite userFavourite;
		public String emailAddress;
		public double latitude;
		public double longitude;
		public boolean addVehicle;
		public String moved;
		public boolean movedAsked;
		public boolean monthShortAsked;
		public boolean changeMonth;
		public boolean continuePurchase;
		public String deviceVersion;
	}
}
