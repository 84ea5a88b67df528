/*
 * Given a SessionCost, starts the lenient card lookup for the fragment's activity and zips it with
 * the cost into a Pair. The Pair holds the cards result first and the cost second, the shape
 * CreditCardsPairConsumer unpacks.
 */
package app.purchase;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Function;

import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.purchases.PayWithBalanceSetupFragment;
import nz.co.norrivio.paymypark.utils.CreditCardHelper;

import org.javatuples.Pair;

public final class PayWithBalanceCardsFunction implements Function {
    public final PayWithBalanceSetupFragment fragment;

    public PayWithBalanceCardsFunction(PayWithBalanceSetupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object apply(Object obj) {
        SessionCost cost = (SessionCost) obj;
        // Pair::with must keep the cards result first and the cost second to match the consumer.
        return CreditCardHelper.getUserCreditCardsLenient(this.fragment.getActivity()).zipWith(Single.just(cost), Pair::with);
    }
}
