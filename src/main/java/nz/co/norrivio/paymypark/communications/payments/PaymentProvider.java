/*
 * Base for payment back ends. Subclasses implement the blocking purchase and top-up calls, and
 * this class wraps them in RxJava Single or Observable sources built from subscriber objects that
 * receive this provider and the call arguments. It also builds PurchaseResponse values for success
 * and error, so subclasses return one shared shape. Each purchase and top-up passes its
 * idempotency key straight through to the subscriber.
 */
package nz.co.norrivio.paymypark.communications.payments;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;

import app.payment.rx.TopUpPurchaseSubscriber;
import app.payment.rx.ParkingPaymentSubscriber;
import app.payment.rx.AlternateParkingPaymentSubscriber;
import app.payment.rx.AlternateTopUpPurchaseSubscriber;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.util.UUID;

import nz.co.norrivio.paymypark.models.ParkingRequest;

public abstract class PaymentProvider {

    public abstract PurchaseResponse parkingPurchaseWithNewCard(Context context, ParkingRequest parkingRequest, PaymentInput paymentInput, UUID idempotencyKey);
    /**
     * Hands this provider and all arguments to ParkingPaymentSubscriber; as with any Single.create
     * source, nothing runs until the Single is subscribed.
     */
    public Single<PurchaseResponse> doParkingPurchaseWithNewCardRx(Context context, ParkingRequest parkingRequest, PaymentInput paymentInput, UUID idempotencyKey) {
        return Single.create(new ParkingPaymentSubscriber(this, context, parkingRequest, paymentInput, idempotencyKey)); }

    public abstract PurchaseResponse parkingPurchaseWithSavedCard(Context context, ParkingRequest parkingRequest, PaymentInput paymentInput, UUID idempotencyKey);
    /**
     * Same shape as the new-card wrapper, but it builds the Single through
     * AlternateParkingPaymentSubscriber.
     */
    public Single<PurchaseResponse> doParkingPurchaseWithSavedCardRx(Context context, ParkingRequest parkingRequest, PaymentInput paymentInput, UUID idempotencyKey) {
        return Single.create(new AlternateParkingPaymentSubscriber(this, context, parkingRequest, paymentInput, idempotencyKey)); }

    /**
     * The amount is parsed from autopayResponse, so "12.50" gives 12.5, a non-numeric string
     * throws NumberFormatException and null throws NullPointerException.
     */
    public PurchaseResponse createSuccessResponse(String autopayResponse, String receipt) {
        PurchaseResponse pr = new PurchaseResponse();

        pr.success = true;
        pr.amount = Double.valueOf(autopayResponse);
        pr.receipt = receipt;

        return pr;
    }

    public PurchaseResponse createErrorResponse(String message, int code) {
        PurchaseResponse pr = new PurchaseResponse();

        pr.success = false;
        pr.errorMessage = message;
        pr.errorCode = code;

        return pr;
    }

    /**
     * Here the receipt string, not the map, is parsed into amount, and the receipt field stays
     * null; for example, receipt "3.00" gives amount 3.0.
     */
    public PurchaseResponse createSuccessResponseWithUserData(LinkedTreeMap autopayResponse, String receipt) {
        PurchaseResponse pr = new PurchaseResponse();

        pr.success = true;
        pr.userData = autopayResponse;
        pr.amount = Double.valueOf(receipt);

        return pr;
    }

    /**
     * Top-ups produce an Observable, where parking purchases produce a Single; this new-card
     * variant goes through AlternateTopUpPurchaseSubscriber.
     */
    public Observable<PurchaseResponse> getTopupNewCardObservable(Context context, TopUpPurchaseInput input, UUID idempotencyKey) {
        return Observable.create(new AlternateTopUpPurchaseSubscriber(this, context, input, idempotencyKey));
    }

    /**
     * The saved-card top-up goes through TopUpPurchaseSubscriber with the same arguments.
     */
    public Observable<PurchaseResponse> getTopupSavedCardObservable(Context context, TopUpPurchaseInput input, UUID idempotencyKey) {
        return Observable.create(new TopUpPurchaseSubscriber(this, context, input, idempotencyKey)); }


    public abstract PurchaseResponse topUpWithNewCard(Context context, TopUpPurchaseInput input, UUID idempotencyKey);

    public abstract PurchaseResponse topUpWithSavedCard(Context context, TopUpPurchaseInput input, UUID idempotencyKey);

    /**
     * Returns true if provider is capable of saving a new card that isn't being used with a parking payment.
     *
     */
    public abstract boolean canProviderDoStandaloneCardSave();
}
