/*
 * Acts as an RxJava Single source that performs a saved-card parking purchase through the payment
 * provider at subscription time, so the call runs on the subscribing scheduler and its result or
 * failure reaches the subscriber.
 */
package app.payment.rx;

import android.content.Context;

import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;

import java.util.UUID;

import nz.co.norrivio.paymypark.communications.payments.PaymentInput;
import nz.co.norrivio.paymypark.communications.payments.PaymentProvider;
import nz.co.norrivio.paymypark.models.ParkingRequest;

public final class AlternateParkingPaymentSubscriber implements SingleOnSubscribe {
    public final PaymentProvider provider;
    public final Context context;
    public final ParkingRequest request;
    public final PaymentInput paymentInput;
    /**
     * Passed unchanged on every subscription, so subscribing twice repeats the purchase with the
     * same identifier.
     */
    public final UUID transactionId;

    public AlternateParkingPaymentSubscriber(PaymentProvider paymentProvider, Context context, ParkingRequest request, PaymentInput paymentInput, UUID transactionId) {
        this.provider = paymentProvider;
        this.context = context;
        this.request = request;
        this.paymentInput = paymentInput;
        this.transactionId = transactionId;
    }

    @Override
    public final void subscribe(final SingleEmitter emitter) {
        try {
            // A null result from the provider is turned by RxJava into a NullPointerException
            // error rather than a success.
            emitter.onSuccess(provider.parkingPurchaseWithSavedCard(context, request, paymentInput, transactionId));
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onError(e);
        }
    }
}
