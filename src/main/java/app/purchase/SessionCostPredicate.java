/*
 * Filter predicate for session-cost responses on the credit card path. It lets through only a
 * present SessionCost whose GenStatus equals the ordinal of RESULT_SUCCESS, logging it to the
 * session tracker. Anything else is handed to the activity's invalid-cost handler and dropped.
 */
package app.purchase;

import com.google.common.base.Optional;

import io.reactivex.rxjava3.functions.Predicate;

import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.purchases.ParkingPurchaseActivity;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.ApiResponseEvent;

public final class SessionCostPredicate implements Predicate {
    public final ParkingPurchaseActivity activity;

    public SessionCostPredicate(ParkingPurchaseActivity parkingPurchaseActivity) {
        this.activity = parkingPurchaseActivity;
    }

    @Override
    public final boolean test(Object obj) {
        Optional optional = (Optional) obj;
        // GenStatus is compared with the enum's ordinal, so reordering Constants.GenStatus changes
        // which code counts as success. An absent Optional goes straight to the handler.
        if (optional.isPresent()
                && ((SessionCost) optional.get()).status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
            AdrSessionTracker.getInstance()
                    .log(new ApiResponseEvent("[GSC]success status:", ((SessionCost) optional.get()).status));
            return true;
        }
        this.activity.onReceiveInvalidSessionCostForCreditCard(optional);
        return false;
    }
}
