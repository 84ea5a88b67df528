/*
 * Static helpers that test a PurchaseValidationResult and narrow it to its success or
 * session-expired subtype. Stream operators can check a result and then cast it without repeating
 * instanceof code.
 */
package app.purchase;

import nz.co.norrivio.paymypark.purchases.PurchaseValidator;

public final class PurchaseValidationResults {

    public static boolean isSuccessResult(PurchaseValidator.PurchaseValidationResult purchaseValidationResult) {
        return purchaseValidationResult instanceof PurchaseValidator.PurchaseValidationSuccess;
    }

    public static boolean isSessionExpiredResult(PurchaseValidator.PurchaseValidationResult purchaseValidationResult) {
        return purchaseValidationResult instanceof PurchaseValidator.PurchaseValidationSessionExpired;
    }

    /**
     * Narrows by the result's own isSuccess(). A non-success result throws
     * IllegalArgumentException, so call this only after a success check, for example after
     * filtering with isSuccessResult.
     */
    public static PurchaseValidator.PurchaseValidationSuccess forceSuccess(PurchaseValidator.PurchaseValidationResult purchaseValidationResult) {
        if (purchaseValidationResult.isSuccess()) {
            return (PurchaseValidator.PurchaseValidationSuccess) purchaseValidationResult;
        }
        throw new IllegalArgumentException("Tried to force non-success Purchase validation result to success");
    }

    /**
     * Same pattern as forceSuccess, keyed on isSessionExpired().
     */
    public static PurchaseValidator.PurchaseValidationSessionExpired forceSessionExpired(PurchaseValidator.PurchaseValidationResult purchaseValidationResult) {
        if (purchaseValidationResult.isSessionExpired()) {
            return (PurchaseValidator.PurchaseValidationSessionExpired) purchaseValidationResult;
        }
        throw new IllegalArgumentException("Tried to force non-session-expired PurchaseValidationResult to SessionExpired.");
    }
}
