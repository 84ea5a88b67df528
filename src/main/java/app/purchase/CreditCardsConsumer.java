/*
 * Final step of a card-loading stream for a parking purchase: it takes the card lookup result and
 * opens the activity's credit card fragment with the cards and the stored zone, session times and
 * showSaved flag. When a user exists but the saved cards could not be read, it shows a short
 * warning toast first.
 */
package app.purchase;

import android.widget.Toast;

import io.reactivex.rxjava3.functions.Consumer;

import nz.co.norrivio.paymypark.purchases.ParkingPurchaseActivity;
import nz.co.norrivio.paymypark.utils.CreditCardHelper;

public final class CreditCardsConsumer implements Consumer {
    public final ParkingPurchaseActivity activity;
    public final String sessionEnd;
    public final String sessionStart;
    public final boolean showSaved;
    public final String zoneId;

    public CreditCardsConsumer(ParkingPurchaseActivity parkingPurchaseActivity, String zoneId, String sessionStart, String sessionEnd, boolean showSaved) {
        this.activity = parkingPurchaseActivity;
        this.zoneId = zoneId;
        this.sessionStart = sessionStart;
        this.sessionEnd = sessionEnd;
        this.showSaved = showSaved;
    }

    @Override
    public final void accept(Object obj) {
        CreditCardHelper.UserCreditCardsResult result = (CreditCardHelper.UserCreditCardsResult) obj;
        if (result.hasUser && !result.userCards.isPresent()) {
            Toast.makeText(ParkingPurchaseActivity.mActivity, "Unable to retrieve your saved cards", 0).show();
        }
        // orNull passes null when no cards were loaded, so gotoCreditCardFrag receives a null card
        // list in that case.
        this.activity.gotoCreditCardFrag(result.userCards.orNull(), this.zoneId, this.sessionStart, this.sessionEnd, this.showSaved);
    }
}
