/*
 * Dialog button handler that reports a purchase's session expiry to the stored validation
 * callback; when the callback is null, the click is ignored. The purchase is stored at
 * construction and passed on unchanged.
 */
package app.purchase;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.models.Purchase;
import nz.co.norrivio.paymypark.purchases.PurchaseValidator;

public final class SessionExpiredClickListener implements DialogInterface.OnClickListener {
    public final PurchaseValidator.PurchaseValidationCallback callback;
    public final Purchase purchase;

    public SessionExpiredClickListener(PurchaseValidator.PurchaseValidationCallback purchaseValidationCallback, Purchase purchase) {
        this.callback = purchaseValidationCallback;
        this.purchase = purchase;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (this.callback != null) {
            this.callback.onPurchaseValidationSessionExpired(this.purchase);
        }
    }
}
