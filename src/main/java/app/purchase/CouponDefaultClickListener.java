/*
 * Dialog button handler that reports a stored approved coupon purchase as a success with both
 * period flags false. It gives the same result as CouponSuccessClickListener built with false for
 * each flag, and it ignores which dialog or button fired.
 */
package app.purchase;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.purchases.CouponPurchaseValidator;

public final class CouponDefaultClickListener implements DialogInterface.OnClickListener {
    public final CouponPurchaseValidator.CouponValidationSuccessCallback callback;
    public final ApprovedPurchase purchase;

    public CouponDefaultClickListener(CouponPurchaseValidator.CouponValidationSuccessCallback couponValidationSuccessCallback, ApprovedPurchase approvedPurchase) {
        this.callback = couponValidationSuccessCallback;
        this.purchase = approvedPurchase;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.callback.onCouponPurchaseSuccess(this.purchase, false, false);
    }
}
