/*
 * Click handler that hands the button press to PaymentDialog.resumeFlow for the dialog it was
 * created with.
 */
package com.talbenex.paymentmodule;

import android.view.View;

public final class SecondaryButtonClickListener implements View.OnClickListener {

    private PaymentDialog dialog;

    public SecondaryButtonClickListener(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        PaymentDialog.resumeFlow(this.dialog);
    }
}
