/*
 * Acts as an RxJava Observable source that performs a saved-card top-up through the payment
 * provider at subscription time, emitting its single result and then completing.
 */
package app.payment.rx;

import android.content.Context;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import java.util.UUID;

import nz.co.norrivio.paymypark.communications.payments.PaymentProvider;
import nz.co.norrivio.paymypark.communications.payments.TopUpPurchaseInput;

public final class TopUpPurchaseSubscriber implements ObservableOnSubscribe {
    public final PaymentProvider provider;
    public final Context context;
    public final TopUpPurchaseInput input;
    /**
     * Passed unchanged on every subscription, so resubscribing repeats the top-up with the same
     * identifier.
     */
    public final UUID transactionId;

    public TopUpPurchaseSubscriber(PaymentProvider paymentProvider, Context context, TopUpPurchaseInput input, UUID transactionId) {
        this.provider = paymentProvider;
        this.context = context;
        this.input = input;
        this.transactionId = transactionId;
    }

    @Override
    public final void subscribe(final ObservableEmitter emitter) {
        try {
            // If topUpWithSavedCard throws, no item is emitted, onComplete is skipped, and the
            // exception is printed and sent through onError instead.
            emitter.onNext(provider.topUpWithSavedCard(context, input, transactionId));
            emitter.onComplete();
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onError(e);
        }
    }
}
