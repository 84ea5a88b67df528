/*
 * Error handler for pay-with-balance validation that logs the throwable. It then tells the host
 * ParkingPurchaseActivity to show a failed balance payment result with a zero amount and no
 * response.
 */
package app.purchase;

import android.util.Log;

import io.reactivex.rxjava3.functions.Consumer;

import nz.co.norrivio.paymypark.purchases.ParkingPurchaseActivity;
import nz.co.norrivio.paymypark.purchases.PayWithBalanceSetupFragment;
import nz.co.norrivio.paymypark.purchases.ResultFragment;

public final class PayWithBalanceValidationErrorConsumer implements Consumer<Object> {
    public final PayWithBalanceSetupFragment fragment;

    public PayWithBalanceValidationErrorConsumer(PayWithBalanceSetupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object obj) {
        // The cast relies on use as an onError consumer, which only receives Throwables.
        Throwable e = (Throwable) obj;
        Log.e("Pay with Balance", "Validation Failed", e);
        ((ParkingPurchaseActivity) this.fragment.getActivity())
                .showPaymentResult(false, null, 0.0, ResultFragment.PurchaseMethod.BALANCE, null);
    }
}
