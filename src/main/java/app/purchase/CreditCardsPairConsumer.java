/*
 * Consumes the Pair built by PayWithBalanceCardsFunction, whose first value is the card lookup
 * result and whose second is the session cost. It opens the fragment's credit card screen with
 * both.
 */
package app.purchase;

import android.widget.Toast;

import io.reactivex.rxjava3.functions.Consumer;

import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.purchases.PayWithBalanceSetupFragment;
import nz.co.norrivio.paymypark.utils.CreditCardHelper;

import org.javatuples.Pair;

public final class CreditCardsPairConsumer implements Consumer {
    public final PayWithBalanceSetupFragment fragment;

    public CreditCardsPairConsumer(PayWithBalanceSetupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object obj) {
        Pair pair = (Pair) obj;
        CreditCardHelper.UserCreditCardsResult cardsResult = (CreditCardHelper.UserCreditCardsResult) pair.getValue0();
        SessionCost sessionCost = (SessionCost) pair.getValue1();
        // A user with no loaded cards gets a short toast. In either case orNull hands null onward
        // when the cards are absent.
        if (cardsResult.hasUser && !cardsResult.userCards.isPresent()) {
            Toast.makeText(this.fragment.getActivity(), "Unable to retrieve your saved cards", 0).show();
        }
        this.fragment.gotoCreditCardFrag(cardsResult.userCards.orNull(), sessionCost);
    }
}
