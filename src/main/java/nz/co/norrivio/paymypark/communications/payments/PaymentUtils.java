/*
 * Reads a payment status out of a Gson-parsed map and returns null when the map, its paymentStatus
 * entry or the message is missing, or when the message is empty.
 */
package nz.co.norrivio.paymypark.communications.payments;

import com.google.gson.internal.LinkedTreeMap;

import nz.co.norrivio.paymypark.models.PaymentStatus;

public class PaymentUtils {

    public static PaymentStatus getPaymentStatus(LinkedTreeMap payment) {

        if (payment == null) {
            return null;
        }

        LinkedTreeMap paymentStatus = (LinkedTreeMap) payment.get("paymentStatus");

        if (paymentStatus == null) {
            return null;
        }

        String message = (String) paymentStatus.get("Message");

        if (message == null || message.length() == 0) {
            return null;
        }

        // Code must be a numeric string: a missing code makes parseInt throw
        // NumberFormatException, and a non-string value throws ClassCastException.
        int code = Integer.parseInt((String) paymentStatus.get("Code"));

        return new PaymentStatus(code, message);
    }
}
