/*
 * Filter predicate for validation results. A session-expired result's purchase is recorded through
 * a new ParkingSessionExpiredFacade for the fragment's activity and dropped from the stream, while
 * every other result passes.
 */
package app.purchase;

import io.reactivex.rxjava3.functions.Predicate;

import nz.co.norrivio.paymypark.purchases.ParkingSessionExpiredFacade;
import nz.co.norrivio.paymypark.purchases.PayWithBalanceSetupFragment;
import nz.co.norrivio.paymypark.purchases.PurchaseValidator;

public final class SessionExpiredFilter implements Predicate<Object> {
    public final PayWithBalanceSetupFragment fragment;

    public SessionExpiredFilter(PayWithBalanceSetupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean test(Object obj) {
        PurchaseValidator.PurchaseValidationResult result = (PurchaseValidator.PurchaseValidationResult) obj;
        if (result instanceof PurchaseValidator.PurchaseValidationSessionExpired) {
            // Returning false after saving means downstream operators never see expired results,
            // so their handling must happen here.
            new ParkingSessionExpiredFacade().saveParkingSessionExpired(this.fragment.getActivity(), result.getPurchase());
            return false;
        }
        return true;
    }
}
