/*
 * Click handler for the result page's back button: it dismisses the payment dialog and then hands
 * the stored transaction result to the caller.
 */
package com.talbenex.paymentmodule;

import android.view.View;

public final class DismissButtonClickListener implements View.OnClickListener {

    private PaymentWebPageState owner;

    public DismissButtonClickListener(PaymentWebPageState owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        this.owner.paymentDialog.dismiss();
        TransactionManager.getInstance().deliverResult();
    }
}
