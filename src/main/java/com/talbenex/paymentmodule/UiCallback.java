/*
 * Callbacks for completion, integer state changes, text messages and URLs.
 */
package com.talbenex.paymentmodule;

public abstract interface UiCallback {
    void onCompleted();
    void onStateChanged(int state);
    void onMessage(String message);
    void onUrl(String url);
}
