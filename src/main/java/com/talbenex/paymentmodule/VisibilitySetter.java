/*
 * Runnable that applies a stored visibility value to the terms and conditions holder of a
 * PaymentDialog, for posting onto the UI thread.
 */
package com.talbenex.paymentmodule;

public final class VisibilitySetter implements Runnable {

    private PaymentDialog dialog;
    private int visibility;

    public VisibilitySetter(PaymentDialog dialog, int visibility) {
        this.dialog = dialog;
        this.visibility = visibility;
    }

    @Override
    public final void run() {
        PaymentDialog.getTermsAndConditionsHolder(this.dialog).setVisibility(
                this.visibility);
    }
}
