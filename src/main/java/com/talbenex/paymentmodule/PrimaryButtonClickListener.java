/*
 * Click handler that hands the button press to PaymentDialog.pauseFlow for the dialog it was
 * created with.
 */
package com.talbenex.paymentmodule;

import android.view.View;

public final class PrimaryButtonClickListener implements View.OnClickListener {

    private PaymentDialog dialog;

    public PrimaryButtonClickListener(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        PaymentDialog.pauseFlow(this.dialog);
    }
}
