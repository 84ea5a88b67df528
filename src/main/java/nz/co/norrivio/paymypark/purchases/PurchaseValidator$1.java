package nz.co.norrivio.paymypark.purchases;

import io.reactivex.rxjava3.core.SingleEmitter;

import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.models.Purchase;
import nz.co.norrivio.paymypark.models.SessionCost;

/**
 * Validation callback that reports to a Single: an approval emits a PurchaseValidationSuccess, an
 * expired session a PurchaseValidationSessionExpired, and a failed request the error.
 */
public class PurchaseValidator$1 implements PurchaseValidator.PurchaseValidationCallback {
    public final SingleEmitter<PurchaseValidator.PurchaseValidationResult> emitter;

    public PurchaseValidator$1(SingleEmitter<PurchaseValidator.PurchaseValidationResult> emitter) {
        this.emitter = emitter;
    }

    @Override
    public void onPurchaseValidationSuccess(ApprovedPurchase approvedPurchase, Purchase purchase, String licplate, SessionCost sessionCost) {
        this.emitter.onSuccess(new PurchaseValidator.PurchaseValidationSuccess(approvedPurchase, purchase, sessionCost));
    }

    @Override
    public void onPurchaseValidationSessionExpired(Purchase purchase) {
        this.emitter.onSuccess(new PurchaseValidator.PurchaseValidationSessionExpired(purchase));
    }

    @Override
    public void onPurchaseValidationFailure(Throwable throwable) {
        this.emitter.onError(throwable);
    }
}
