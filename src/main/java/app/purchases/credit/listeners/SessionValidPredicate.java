/*
 * Passes a validation result only while its session has not expired; a false return makes an
 * RxJava filter using this predicate drop the item.
 */
package app.purchases.credit.listeners;

import io.reactivex.rxjava3.functions.Predicate;

import nz.co.norrivio.paymypark.purchases.PurchaseValidator;

/**
 * Synthetic predicate which lets through validation results whose session has not expired
 */
public final class SessionValidPredicate implements Predicate<PurchaseValidator.PurchaseValidationResult> {

    /**
     * Holds no state, so this one shared instance can serve every caller.
     */
    public static final SessionValidPredicate INSTANCE = new SessionValidPredicate();

    public SessionValidPredicate(){
    }
    @Override
    public final boolean test(PurchaseValidator.PurchaseValidationResult validationResult) {
        if (validationResult.isSessionExpired()) {
            validationResult.getPurchase();
            return false;
        }
        return true;
    }
}
