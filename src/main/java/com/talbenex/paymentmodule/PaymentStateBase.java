package com.talbenex.paymentmodule;

/**
 * Base of the payment dialog's flows: keeps the dialog and turns the calls the dialog makes on its
 * flow into the pages a flow overrides.
 */
public abstract class PaymentStateBase implements PaymentFlow {

    public final PaymentDialog paymentDialog;

    public PaymentStateBase(PaymentDialog dialog) {
        this.paymentDialog = dialog;
    }

    // Shows the page for the transaction manager's current step, by default through updateView.
    public void applyState() {
        updateView();
    }

    public void updateView() {
    }

    // Shows the results page filled from the response map.
    public abstract void showResults();

    public void showTermsPage() {
    }

    public void showPrivacyPage() {
    }

    public void onHide() {
    }

    // Stops web page events from reaching this flow.
    public void detachListener() {
    }

    @Override
    public final void start() {
        applyState();
    }

    @Override
    public final void pause() {
        showTermsPage();
    }

    @Override
    public final void resume() {
        showPrivacyPage();
    }

    @Override
    public final void cancel() {
        showResults();
    }

    @Override
    public final void destroy() {
        onHide();
        detachListener();
    }
}
