/*
 * Runnable that applies a text, visibility and click listener to the button returned by
 * PaymentDialog.getBackButton, so the change can be posted to the UI thread. The button is looked
 * up again for each setter, and a null listener clears any handler set earlier.
 */
package com.talbenex.paymentmodule;

import android.view.View;

public final class PrimaryButtonUpdater implements Runnable {

    private PaymentDialog dialog;
    private String text;
    private int visibility;
    private View.OnClickListener clickListener;
    public PrimaryButtonUpdater(PaymentDialog dialog, String text,
                                int visibility, View.OnClickListener clickListener) {
        this.dialog = dialog;
        this.text = text;
        this.visibility = visibility;
        this.clickListener = clickListener;
    }

    @Override
    public final void run() {
        PaymentDialog.getBackButton(this.dialog).setText(this.text);
        PaymentDialog.getBackButton(this.dialog).setVisibility(
                this.visibility);
        PaymentDialog.getBackButton(this.dialog).setOnClickListener(
                this.clickListener);
    }
}
