/*
 * Reads the text typed into a coupon dialog and routes it: NEXT or THIS, in any letter case, calls
 * CouponPurchaseValidator.doGAPAgain, while empty or unrecognised text shows a long toast and
 * reopens the fixed-period dialog with the same coupon, duration, callback and purchases. The
 * click handler only forwards the fields stored at construction to handleInput, so nothing changes
 * between clicks.
 */
package app.purchase;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.models.Purchase;
import nz.co.norrivio.paymypark.purchases.CouponPurchaseValidator;

public final class CouponInputClickListener implements DialogInterface.OnClickListener {
    public final ApprovedPurchase approvedPurchase;
    public final CouponPurchaseValidator.CouponValidationSuccessCallback callback;
    public final Context context;
    public final String couponCode;
    public final EditText input;
    public final Integer duration;
    public final Purchase purchase;

    public CouponInputClickListener(EditText editText, Context context, CouponPurchaseValidator.CouponValidationSuccessCallback couponValidationSuccessCallback, String couponCode, Integer duration, Purchase purchase, ApprovedPurchase approvedPurchase) {
        this.input = editText;
        this.context = context;
        this.callback = couponValidationSuccessCallback;
        this.couponCode = couponCode;
        this.duration = duration;
        this.purchase = purchase;
        this.approvedPurchase = approvedPurchase;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        handleInput(this.input, this.context, this.callback, this.couponCode, this.duration, this.purchase, this.approvedPurchase);
    }

    private void handleInput(EditText editText, Context context, CouponPurchaseValidator.CouponValidationSuccessCallback callback, String couponCode, Integer duration, Purchase purchase, ApprovedPurchase approvedPurchase) {
        // Upper-casing makes next, Next and NEXT all match. The text is not trimmed, so leading or
        // trailing spaces fall through to the incorrect-input branch.
        String upperCase = editText.getText().toString().toUpperCase();
        if (upperCase.isEmpty()) {
            Toast.makeText(context, "Enter Next to purchase for the next period or THIS to purchase for this period.", 1).show();
            // Reopening the dialog lets the user retry. The return keeps the empty case from also
            // showing the incorrect-input toast below.
            CouponPurchaseValidator.showFixedPeriodDialog(context, couponCode, duration, callback, approvedPurchase, purchase);
            return;
        }
        if (upperCase.equals("NEXT")) {
            // The fifth argument is the only one that differs, true for NEXT and false for THIS.
            // approvedPurchase is used only when the dialog is reopened.
            CouponPurchaseValidator.doGAPAgain(context, callback, couponCode, Boolean.valueOf(true), true, duration, purchase);
        } else if (upperCase.equals("THIS")) {
            CouponPurchaseValidator.doGAPAgain(context, callback, couponCode, Boolean.valueOf(true), false, duration, purchase);
        } else {
            Toast.makeText(context, "Incorrect input, try again.", 1).show();
            CouponPurchaseValidator.showFixedPeriodDialog(context, couponCode, duration, callback, approvedPurchase, purchase);
        }
    }
}
