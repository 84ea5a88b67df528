package com.talbenex.paymentmodule;

/**
 * Script bridge of the PxPay page; holds the callbacks its results go to.
 */
public final class PxPayJSInterface {

    private UiCallback resultListener = null;

    public final void setResultListener(UiCallback resultListener) {
        this.resultListener = resultListener;
    }
}
