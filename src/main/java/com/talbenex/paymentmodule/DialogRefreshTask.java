/*
 * A Runnable that, when run, calls cancelFlow on the PaymentDialog it was built with.
 */
package com.talbenex.paymentmodule;

public final class DialogRefreshTask implements Runnable {
    private PaymentDialog dialog;

    public DialogRefreshTask(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        this.dialog.cancelFlow();
    }
}
