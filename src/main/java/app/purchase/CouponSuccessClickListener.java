/*
 * Dialog button handler that passes a stored approved purchase and two period flags to the coupon
 * validation success callback on each click.
 */
package app.purchase;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.purchases.CouponPurchaseValidator;

public final class CouponSuccessClickListener implements DialogInterface.OnClickListener {
    public final CouponPurchaseValidator.CouponValidationSuccessCallback callback;
    public final ApprovedPurchase purchase;
    /**
     * Both flags are fixed at construction. The constructor and the callback both take
     * useNextPeriod before useFixedPeriod, so swapped arguments at a call site swap their meaning
     * without any error.
     */
    public final boolean useFixedPeriod;
    public final boolean useNextPeriod;

    public CouponSuccessClickListener(CouponPurchaseValidator.CouponValidationSuccessCallback callback, ApprovedPurchase approvedPurchase, boolean useNextPeriod, boolean useFixedPeriod) {
        this.callback = callback;
        this.purchase = approvedPurchase;
        this.useNextPeriod = useNextPeriod;
        this.useFixedPeriod = useFixedPeriod;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.callback.onCouponPurchaseSuccess(this.purchase, this.useNextPeriod, this.useFixedPeriod);
    }
}
