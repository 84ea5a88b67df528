/*
 * WebViewClient that feeds page events into two optional listeners. Starts and finishes of page
 * loads go to the progress listener, and each started URL is stored as status text. Load errors
 * and redirects to the success or fail addresses go to the UiCallback. When either listener is
 * null, its events are simply not forwarded.
 */
package com.talbenex.paymentmodule;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PaymentWebViewClient extends WebViewClient {

    private UiCallback callbacks = null;
    private WebPageProgressListener progressListener = null;

    public final void setProgressListener(WebPageProgressListener l) {
        this.progressListener = l;
    }

    public final void setCallbacks(UiCallback callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {

        if (this.progressListener != null)
            this.progressListener.onPageFinished();

        super.onPageFinished(view, url);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {

        super.onPageStarted(view, url, favicon);

        if (this.progressListener != null)
            this.progressListener.onPageStarted();

        // Stored so a later applyState can reload the page the user was on.
        TransactionManager.getInstance().setStatusText(url);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The raw WebView error code is passed on; PaymentCallbackHandler, for one, treats -8 as a
        // timeout.
        if (this.callbacks != null)
            this.callbacks.onStateChanged(errorCode);

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Returning true stops the WebView from loading these addresses, so they never reach the
        // network. This happens even when no callbacks are set.
        if (url.startsWith("https://success/")) {
            if (this.callbacks != null)
                this.callbacks.onMessage(url);

            return true;
        }

        if (url.startsWith("https://fail/")) {
            // Redirects to the fail address go to onUrl instead of onMessage; any other URL loads
            // normally.
            if (this.callbacks != null)
                this.callbacks.onUrl(url);

            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }
}
