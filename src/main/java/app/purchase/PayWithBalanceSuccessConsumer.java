/*
 * Success handler for a pay-with-balance purchase. It logs an ecommerce_purchase analytics event
 * carrying the receipt and the amount in NZD. Then, if the fragment is still attached to an
 * activity, it asks that ParkingPurchaseActivity to show a successful balance payment result.
 */
package app.purchase;

import android.util.Log;

import io.reactivex.rxjava3.functions.Consumer;

import nz.co.norrivio.paymypark.communications.payments.PurchaseResponse;
import nz.co.norrivio.paymypark.purchases.ParkingPurchaseActivity;
import nz.co.norrivio.paymypark.purchases.PayWithBalanceSetupFragment;
import nz.co.norrivio.paymypark.purchases.ResultFragment;
import nz.co.norrivio.paymypark.utils.ADREvent;
import nz.co.norrivio.paymypark.utils.ADREventLogger;

public final class PayWithBalanceSuccessConsumer implements Consumer {
    public final PayWithBalanceSetupFragment fragment;

    public PayWithBalanceSuccessConsumer(PayWithBalanceSetupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object obj) {
        PurchaseResponse response = (PurchaseResponse) obj;
        Log.d("PWBSF", "Success");
        ADREventLogger.getInstance()
                .logEvent(new ADREvent("ecommerce_purchase").putString("item_category", "Purchased parking")
                .putString("Purchase_CType", "Balance").putString("receipt", response.receipt)
                .putString("currency", "NZD").putDouble("value", response.amount));
        // The event is logged even when the fragment has no activity. The null check covers a
        // response that arrives after the fragment detaches, and the cast assumes the host is a
        // ParkingPurchaseActivity.
        if (this.fragment.getActivity() != null) {
            ((ParkingPurchaseActivity) this.fragment.getActivity())
                    .showPaymentResult(true, null, ResultFragment.PurchaseMethod.BALANCE, response);
        }
    }
}
