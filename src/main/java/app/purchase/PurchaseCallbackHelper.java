/*
 * Groups a static helper that accepts a purchase validation callback and the purchase it concerns.
 */
package app.purchase;

import nz.co.norrivio.paymypark.models.Purchase;
import nz.co.norrivio.paymypark.purchases.PurchaseValidator;

public final class PurchaseCallbackHelper {

    public static void notifyValidationCallback(final PurchaseValidator.PurchaseValidationCallback callback, final Purchase purchase) {
    }
}
