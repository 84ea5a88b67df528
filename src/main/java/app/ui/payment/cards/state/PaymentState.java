package app.ui.payment.cards.state;

import com.google.common.base.Optional;

import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.models.CardReference;
import nz.co.norrivio.paymypark.models.CouponUser;
import nz.co.norrivio.paymypark.utils.CreditCardHelper;

/**
 * Maps the user details lookup to the saved-card result used by the card payment screens.
 */
public final class PaymentState {

    /**
     * Used only after a stored token was found, so the result always has hasUser true. An absent
     * user (a failed lookup) gives absent cards; a user with no card list gives an empty list.
     */
    public static final Function<Optional<CouponUser>, CreditCardHelper.UserCreditCardsResult> userCardsMapper =
            user -> {
                if (!user.isPresent()) {
                    return new CreditCardHelper.UserCreditCardsResult(true, Optional.absent());
                }
                List<CardReference> cards = user.get().userCards;
                return new CreditCardHelper.UserCreditCardsResult(true,
                        Optional.of(cards != null ? cards : new ArrayList<CardReference>()));
            };
}
