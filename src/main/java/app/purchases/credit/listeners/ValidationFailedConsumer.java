package app.purchases.credit.listeners;

import android.util.Log;

import io.reactivex.rxjava3.functions.Consumer;

import nz.co.norrivio.paymypark.purchases.ParkingPurchaseActivity;
import nz.co.norrivio.paymypark.purchases.ResultFragment;
import nz.co.norrivio.paymypark.purchases.credit.ParkingCreditCardFragment;

/**
 * Synthetic class which logs the error and shows a failed payment result when the validation is not successful
 */
public final class ValidationFailedConsumer implements Consumer<Throwable> {
    public final ParkingCreditCardFragment fragment;

    public ValidationFailedConsumer(ParkingCreditCardFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public final void accept(Throwable throwable) {
        // A failed validation shows a generic card failure, with no message and a zero amount, the
        // same result as a network error.
        Log.e("ParkingCreditCard", "Validation Failed", throwable);
        ((ParkingPurchaseActivity) fragment.getActivity())
                .showPaymentResult(false, null, 0.0, ResultFragment.PurchaseMethod.CREDIT_CARD, null);
    }
}
