package com.talbenex.paymentmodule;

/**
 * What the payment dialog asks of the flow it runs.
 */
public interface PaymentFlow {
    // Shows the page for the current payment step; called when the dialog starts.
    void start();

    // Shows the terms and conditions page; called when its link is tapped.
    void pause();

    // Shows the privacy policy page; called when its link is tapped.
    void resume();

    // Leaves the entry pages and shows the results page; called once a result has arrived.
    void cancel();

    // The dialog is gone; the flow stops taking callbacks.
    void destroy();
}
