package com.talbenex.paymentmodule;

/**
 * How the payment dialog takes the card details.
 */
public enum TransactionInterface {
    // The dialog's own card form, sent to the PxPost gateway.
    HostedPaymentPage,
    // The PxPay web page shown in the dialog.
    WebPaymentPage,
    // No page: the value after a reset, kept by the status check, which runs without a dialog.
    Native
}
