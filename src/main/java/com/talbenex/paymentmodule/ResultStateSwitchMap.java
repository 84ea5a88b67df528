/*
 * Lookup table from a PaymentStep position to the case numbers used in
 * PaymentWebPageState.applyState. Positions 0, 4, 2 and 3 map to cases 1, 2, 3 and 4, and all
 * other positions stay 0.
 */
package com.talbenex.paymentmodule;

public final class ResultStateSwitchMap {

    public static final int[] stateSwitchMap = new int[PaymentStep.values().length];

    static {
        try {
            stateSwitchMap[0] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stateSwitchMap[4] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stateSwitchMap[2] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stateSwitchMap[3] = 4;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
