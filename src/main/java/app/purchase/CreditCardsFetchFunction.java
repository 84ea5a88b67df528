/*
 * Maps any incoming item to the lenient user card lookup for the stored activity. The item itself
 * is ignored, so this only serves to start the lookup after an upstream emission.
 */
package app.purchase;

import io.reactivex.rxjava3.functions.Function;

import nz.co.norrivio.paymypark.purchases.ParkingPurchaseActivity;
import nz.co.norrivio.paymypark.utils.CreditCardHelper;

public final class CreditCardsFetchFunction implements Function {
    public final ParkingPurchaseActivity activity;

    public CreditCardsFetchFunction(ParkingPurchaseActivity parkingPurchaseActivity) {
        this.activity = parkingPurchaseActivity;
    }

    @Override
    public final Object apply(Object obj) {
        return CreditCardHelper.getUserCreditCardsLenient(this.activity);
    }
}
