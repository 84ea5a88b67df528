package com.talbenex.paymentmodule;

/**
 * Maps a PaymentStep, at index value minus one, to the case of the switch in
 * PaymentPageController.updateView; steps that are not mapped stay 0 and match no case.
 */
public final class PaymentStepSwitchMap {

    public static final int[] cases = new int[PaymentStep.values().length];

    static {
        cases[PaymentStep.INITIAL - 1] = 1;
        cases[PaymentStep.CARD_DETAILS - 1] = 2;
        cases[PaymentStep.TRANSACTION_IN_PROCESS - 1] = 3;
        cases[PaymentStep.RESULTS - 1] = 4;
    }
}
