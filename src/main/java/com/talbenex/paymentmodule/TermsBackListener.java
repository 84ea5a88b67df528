/*
 * Back button on the terms or privacy page. It shrinks the web view, shows the card page again and
 * restores the card page's submit and cancel buttons.
 */
package com.talbenex.paymentmodule;

import android.view.View;
import android.webkit.WebView;

public final class TermsBackListener implements View.OnClickListener
{
    private PaymentPageController owner;
    private WebView webView;

    public TermsBackListener(PaymentPageController owner, WebView webView) {
      this.owner = owner;
      this.webView = webView;
    }

    @Override
    public void onClick(View variableName)
    {
      // The fixed 20-pixel height replaces the half-screen height set when the page opened.
      webView.getLayoutParams().height = 20;
      owner.paymentDialog.showView(R.id.cardDetailsView);
      PaymentPageController.restoreCardDetails(owner);
    }
}
