/*
 * Wraps the callback-based coupon purchase as an RxJava Single. Each subscription calls
 * purchaseCouponWithBalance with every stored constructor value, and a SinglePurchaseCallback
 * around the emitter turns the outcome into the Single's result. CouponPurchaseSuccessConsumer
 * then splits a delivered PurchaseResponse into success or failure, while
 * CouponPurchaseErrorConsumer handles thrown errors.
 */
package app.coupons;

import android.content.Context;

import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;

import java.util.Date;

import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;
import nz.co.norrivio.paymypark.communications.payments.PurchaseResponse;
import nz.co.norrivio.paymypark.models.CouponType;

/**
 * Single subscriber implementation for coupon purchase calls.
 *
 * <p>Note that all parameters to the constructor
 * are passed on to {@link CouponPurchaseInterface#purchaseCouponWithBalance},
 * together with a callback that reports to the emitter.
 * </p>
 *
 * @see CouponType
 */
public final class CouponPurchaseSubscriber implements SingleOnSubscribe<PurchaseResponse> {
    public final Context context;
    public final CouponType couponType;
    public final String code;
    public final String sourceTopupType;
    public final double totalAmount;
    public final Date expiry;
    public final Date settlement;
    public final String notes;
    public final String email;
    public final boolean sendEmail;
    public final int quantity;
    public final int individualUses;
    /**
     * Boxed, so null can be stored here and in maxDiscount, and it is forwarded unchanged to the
     * purchase call.
     */
    public final Double minSpend;
    public final Double maxDiscount;
    public final String photo;
    public final boolean strict;

    /**
     * Only stores the arguments: no check and no network work happens until a subscriber arrives.
     */
    public CouponPurchaseSubscriber(Context context, CouponType couponType, String code, String sourceTopupType, double totalAmount,
                                Date expiry, Date settlement, String notes, String email, boolean sendEmail, int quantity,
                                int individualUses, Double minSpend, Double maxDiscount, String photo, boolean strict) {
        this.context = context;
        this.couponType = couponType;
        this.code = code;
        this.sourceTopupType = sourceTopupType;
        this.totalAmount = totalAmount;
        this.expiry = expiry;
        this.settlement = settlement;
        this.notes = notes;
        this.email = email;
        this.sendEmail = sendEmail;
        this.quantity = quantity;
        this.individualUses = individualUses;
        this.minSpend = minSpend;
        this.maxDiscount = maxDiscount;
        this.photo = photo;
        this.strict = strict;
    }

    @Override
    public final void subscribe(SingleEmitter<PurchaseResponse> emitter) {
        // Each subscription issues a fresh purchase, so subscribing twice, for example through a
        // retry, starts two purchases. The argument order must follow purchaseCouponWithBalance,
        // which differs from the constructor's order by taking the callback third, right after
        // couponType.
        CouponPurchaseInterface.purchaseCouponWithBalance(
                this.context, this.couponType, new CouponPurchaseInterface.SinglePurchaseCallback(emitter),
                this.code, this.sourceTopupType, this.totalAmount,
                this.expiry, this.settlement, this.notes, this.email, this.sendEmail, this.quantity,
                this.individualUses, this.minSpend, this.maxDiscount, this.photo, this.strict);
    }
}
