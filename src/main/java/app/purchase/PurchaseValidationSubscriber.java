/*
 * Adapts the callback-based PurchaseValidator.validatePurchase into an RxJava Single. Each
 * subscription runs one validation with the stored arguments and a SingleValidationCallback that
 * reports the outcome through that subscriber's emitter.
 */
package app.purchase;

import android.app.ProgressDialog;
import android.content.Context;

import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;

import nz.co.norrivio.paymypark.models.Purchase;
import nz.co.norrivio.paymypark.purchases.PurchaseValidator;

public final class PurchaseValidationSubscriber implements SingleOnSubscribe {
    public final double amount;
    public final boolean allowExpired;
    public final boolean checkBalance;
    public final boolean checkLimit;
    public final Context context;
    public final String couponCode;
    public final boolean forceRefresh;
    public final ProgressDialog progressDialog;
    public final Purchase purchase;
    public final boolean notifyOnly;
    /**
     * All eleven fields are fixed at construction and passed to validatePurchase in constructor
     * order, with the callback inserted after amount. The six boolean flags must stay in the same
     * order on both sides, since swapping them still compiles.
     */
    public final boolean skipChecks;

    public PurchaseValidationSubscriber(Context context, Purchase purchase, double amount, ProgressDialog progressDialog, String couponCode, boolean checkBalance, boolean checkLimit, boolean allowExpired, boolean notifyOnly, boolean skipChecks, boolean forceRefresh) {
        this.context = context;
        this.purchase = purchase;
        this.amount = amount;
        this.progressDialog = progressDialog;
        this.couponCode = couponCode;
        this.checkBalance = checkBalance;
        this.checkLimit = checkLimit;
        this.allowExpired = allowExpired;
        this.notifyOnly = notifyOnly;
        this.skipChecks = skipChecks;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void subscribe(SingleEmitter singleEmitter) {
        // RxJava calls subscribe once per subscriber, so subscribing twice runs validation twice.
        // The same progress dialog is passed to every run.
        PurchaseValidator.validatePurchase(this.context, this.purchase, this.amount, new PurchaseValidator.SingleValidationCallback(singleEmitter), this.progressDialog, this.couponCode, this.checkBalance, this.checkLimit, this.allowExpired, this.notifyOnly, this.skipChecks, this.forceRefresh);
    }
}
