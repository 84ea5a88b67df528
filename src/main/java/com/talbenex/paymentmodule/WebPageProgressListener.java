package com.talbenex.paymentmodule;

/**
 * Told when the PxPay web view starts and finishes loading a page.
 */
public interface WebPageProgressListener {
    void onPageStarted();

    void onPageFinished();
}
