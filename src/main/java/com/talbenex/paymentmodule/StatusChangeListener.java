package com.talbenex.paymentmodule;

/**
 * Receives the progress of a gateway call: a string resource id for the status, or null for none,
 * and an optional number that fills the string's format argument.
 */
public interface StatusChangeListener {
    void onStatusChanged(Integer statusCode, Integer statusDetail);
}
