/*
 * Declares one callback that receives the coupon type a user selects.
 */
package nz.co.norrivio.paymypark.parking;

import nz.co.norrivio.paymypark.models.CouponType;

public interface ParkingSelectionInterface {
	void onCouponSelected(CouponType coupon);
}
