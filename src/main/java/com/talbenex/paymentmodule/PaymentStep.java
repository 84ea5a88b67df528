package com.talbenex.paymentmodule;

/**
 * Steps of a payment, kept as int values in TransactionManager. Values count from 1 in the order
 * of values(), so a step's index in that array is its value minus one; the switch maps rely on it.
 */
public final class PaymentStep {
    // Nothing shown yet; the flow starts the transaction from here.
    public static final int INITIAL = 1;
    // The card form is shown.
    public static final int CARD_DETAILS = 2;
    // The request has been sent and the dialog shows its status.
    public static final int TRANSACTION_IN_PROCESS = 3;
    // The results page is shown.
    public static final int RESULTS = 4;
    // The PxPay web page is shown.
    public static final int PX_PAY = 5;
    // A PxPay response has been received and the results page is being filled.
    public static final int SHOWING_RESULT = 6;
    // The dialog has been dismissed.
    public static final int CLOSED = 7;
    // The transaction is over; a dialog restored in this step removes itself.
    public static final int FINISHED = 8;

    private PaymentStep() {

    }

    // Returns every step in value order.
    public static int[] values() {
        return new int[] {
                INITIAL, CARD_DETAILS, TRANSACTION_IN_PROCESS, RESULTS, PX_PAY, SHOWING_RESULT, CLOSED, FINISHED
        };
    }
}
