/*
 * Drives the WebView page of the payment dialog. applyState picks the endpoint and prepares the
 * WebView, using the shared PaymentWebViewClient as its client and this object as progress
 * listener. It then acts on the current PaymentStep: start a new request, reload the last visited
 * page, show the in-process view, or show results. A new request goes through
 * PxPayClient.buildGenerateRequest to WebPaymentResultListener, which loads the returned page into
 * webView. Redirects from that page are caught by PaymentWebViewClient. detachListener undoes the
 * progress listener registration.
 */
package com.talbenex.paymentmodule;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TableLayout;

public final class PaymentWebPageState extends PaymentStateBase implements WebPageProgressListener {

    /** PxPay endpoint used for the current transaction. **/
    public static String paymentUrl;

    /**
     * Public so that WebPaymentResultListener and PaymentUrlLoader can post and load pages into
     * it.
     */
    public WebView webView;

    /**
     * Assigned in applyState, which also registers this object for the page events that show and
     * hide it.
     */
    private ProgressBar progressBar;

    public PaymentWebPageState(PaymentDialog dialog) {
        super(dialog);
    }

    @Override
    public final void applyState() {
        // isCloseOnResult chooses between two system properties for the endpoint, each with a
        // built-in default. The choice is kept in a static field so PaymentCallbackHandler
        // processes responses against the same endpoint.
        paymentUrl = TransactionManager.getInstance().isCloseOnResult() ?
                System.getProperty("paymentmodule.pxPayQaUrl", "https://qa.talbenex.com/pxaccess/pxpay.aspx")
                : System.getProperty("paymentmodule.pxPayUrl", "https://sec.talbenex.com/pxaccess/pxpay.aspx");

        this.paymentDialog.setTermsAndConditionsState(View.GONE);

        progressBar = (ProgressBar) this.paymentDialog.getDialog().findViewById(R.id.pxPayProgressBar);
        webView = (WebView) this.paymentDialog.getDialog().findViewById(R.id.pxPayWebView);
        webView.setWebViewClient(TransactionManager.getInstance().getNotifier());
        webView.getSettings().setJavaScriptEnabled(true);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = this.paymentDialog.getDialog().getOwnerActivity();
        activity.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);

        // The WebView takes half the screen height, e.g. 960 px on a display 1920 px tall.
        webView.getLayoutParams().height = displayMetrics.heightPixels / 2;

        TransactionManager.getInstance().getNotifier().setProgressListener(this);

        TransactionManager manager = TransactionManager.getInstance();

        // getState is used one-based here. ResultStateSwitchMap turns it into case numbers 1 to 4,
        // and any slot it leaves at 0 matches no case, so nothing further happens.
        switch (ResultStateSwitchMap.stateSwitchMap[manager.getState() - 1]) {

            case 1:

                this.paymentDialog.showView(R.id.pxPayView);

                //------HIDE BUTTONS------------
                this.paymentDialog.setSubmitButtonState("",
                        View.GONE,
                        null);

                this.paymentDialog.setBackButtonState("",
                        View.GONE,
                        null);
                //-----------------------------

                TransactionDetails details = TransactionManager.getInstance().getTransactionDetails();

                PxPayClient requestBuilder = new PxPayClient();
                requestBuilder.setAmount(details.getAmount().toPlainString());
                requestBuilder.setCurrency(details.getCurrency().getCurrencyCode());
                requestBuilder.setBillingId(details.getBillingId());
                requestBuilder.setDpsBillingId(details.getDpsBillingId());
                requestBuilder.setTxnId(details.getTxnId());
                requestBuilder.setMerchantRef(details.getMerchantRef());
                requestBuilder.setTxnType(TransactionManager.getInstance().getTxnType());
                // These addresses must match the prefixes PaymentWebViewClient intercepts in
                // shouldOverrideUrlLoading. Otherwise the redirect after payment would load as an
                // ordinary page and no result would be processed.
                requestBuilder.setUrlSuccess("https://success/");
                requestBuilder.setUrlFail("https://fail/");

                requestBuilder.setClientVersion("Android 0.1.5");

                if (details.isEnableAddBillCard())
                    requestBuilder.setEnableAddBillCard("1");

                // Clears results of any earlier transaction before the new request, because
                // showResults and the result table read this shared map.
                TransactionManager.getInstance().getResponseMap().clear();

                PxPayClient.buildGenerateRequest(
                        details.getUsername(),
                        details.getPassword(),
                        requestBuilder,
                        paymentUrl,
                        new WebPaymentResultListener(this));

                break;

            case 2:

                this.paymentDialog.showView(R.id.pxPayView);

                //------HIDE BUTTONS------------
                this.paymentDialog.setSubmitButtonState("",
                        View.GONE,
                        null);

                this.paymentDialog.setBackButtonState("",
                        View.GONE,
                        null);
                //-----------------------------

                webView = (WebView) this.paymentDialog.getDialog().findViewById(R.id.pxPayWebView);

                // Reloads the last URL that PaymentWebViewClient stored as status text in
                // onPageStarted, so the page the user was on appears again.
                webView.loadUrl(TransactionManager.getInstance().getStatusText());

                break;

            case 3:
                // Shows the stored status code and detail before revealing the in-process view.
                this.paymentDialog.onStatusChanged(
                        manager.getStatusCode(),
                        manager.getStatusDetail());

                //  Show the Transaction in process.
                this.paymentDialog.showView(R.id.transactionInProcessView);

                //------HIDE BUTTONS------------
                this.paymentDialog.setSubmitButtonState("",
                        View.GONE,
                        null);

                this.paymentDialog.setBackButtonState("",
                        View.GONE,
                        null);
                //-----------------------------

                break;

            case 4:

                //  Show transaction results.
                showResults();

                break;
        }
    }

    @Override
    public final void detachListener() {
        TransactionManager.getInstance().getNotifier().setProgressListener(null);
    }

    /**
     * Switches the dialog to the results view and shrinks the WebView to a 32 px strip with
     * JavaScript off. Returns early if the results view can't be shown.
     */
    @Override
    public final void showResults() {

        Dialog dialog = this.paymentDialog.getDialog();

        if (this.paymentDialog.showView(R.id.resultsView) == null) {
            return;
        }

        webView = (WebView) this.paymentDialog.getDialog().findViewById(R.id.pxPayWebView);
        webView.setWebViewClient(TransactionManager.getInstance().getNotifier());
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getLayoutParams().height = 32;
        // Replacing the client drops the notifier set just above. Redirects are then no longer
        // intercepted, and page events no longer reach the progress bar.
        webView.setWebViewClient(new WebViewClient());

        TableLayout layout = (TableLayout) dialog.findViewById(R.id.transactionResultFieldsTable);

        // The table is filled only when a response was recorded and the table exists. Posting to
        // the layout defers the filling until the layout's thread runs it.
        if (!TransactionManager.getInstance().getResponseMap().isEmpty() && layout != null) {

            TransactionManager.getInstance().setState(PaymentStep.SHOWING_RESULT);

            layout.post(new ResultTableFiller(this, dialog, layout));
        }

        this.paymentDialog.setSubmitButtonState("", View.GONE, null);

        // The back button becomes the way out: DismissButtonClickListener dismisses the dialog and
        // then delivers the result.
        this.paymentDialog.setBackButtonState(this.paymentDialog.getString(R.string.btn_back_on_result_page_name),
                View.VISIBLE,
                new DismissButtonClickListener(this));
    }

    @Override
    public final void onPageFinished() {
        this.progressBar.setVisibility(ProgressBar.INVISIBLE);
    }

    @Override
    public final void onPageStarted() {
        this.progressBar.setVisibility(ProgressBar.VISIBLE);
    }
}
