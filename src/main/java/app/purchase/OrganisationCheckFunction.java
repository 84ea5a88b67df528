/*
 * Stateless RxJava Function that passes an ApprovedPurchase through unchanged but throws
 * IllegalArgumentException when its organisation is null, which RxJava turns into an error for the
 * stream. The shared INSTANCE can be reused because it holds no state.
 */
package app.purchase;

import io.reactivex.rxjava3.functions.Function;

import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.purchases.ParkingPurchaseActivity;

public final class OrganisationCheckFunction implements Function {
    public static final OrganisationCheckFunction INSTANCE = new OrganisationCheckFunction();

    public OrganisationCheckFunction() {
    }

    @Override
    public final Object apply(Object obj) {
        ApprovedPurchase purchase = (ApprovedPurchase) obj;
        int i = ParkingPurchaseActivity.LOCATION_ACCESS_CODE;
        if (purchase.organisation == null) {
            throw new IllegalArgumentException("Received approved purchase with null organisation for initial request for organisation");
        }
        return purchase;
    }
}
