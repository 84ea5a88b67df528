/*
 * Result of one purchase; the success flag decides whether the success fields or the error fields
 * apply.
 */
package nz.co.norrivio.paymypark.communications.payments;

import com.google.gson.internal.LinkedTreeMap;

public class PurchaseResponse {

    public boolean success;

    // For success use cases
    public String receipt;
    public LinkedTreeMap userData;
    public double amount;

    // Errors
    public String errorMessage;
    public int errorCode;

    /**
     * Boxed, so it stays null unless it is set.
     */
    public Integer freeMinutes;
}
