/*
 * Runnable that loads a given URL into the WebView of the page state behind a
 * WebPaymentResultListener, for posting onto the WebView's thread.
 */
package com.talbenex.paymentmodule;

public final class PaymentUrlLoader implements Runnable {

    private WebPaymentResultListener owner;
    private String url;

    public PaymentUrlLoader(WebPaymentResultListener owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        this.owner.owner.webView.loadUrl(this.url);
    }
}
