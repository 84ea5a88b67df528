/*
 * Preauth reply fields as parsed from the gateway's response, with a success check on its result
 * code.
 */
package nz.co.norrivio.paymypark.communications.payments.sp;

import java.util.regex.Pattern;

import timber.log.Timber;

public class SPPreAuthResponse {
    public String id;
    public String registrationId;
    public SPCard card;
    public String amount;
    public SPResult result;

    /**
     * The success code is compiled as a regex and searched with find, so it can match anywhere.
     * For example, "00" accepts the code "1000". Both result and result.code must be non-null.
     */
    public boolean didFail(String successCode) {
        Pattern pattern = Pattern.compile(successCode);
        Timber.d("Checking against regex %s, successful? %b", successCode, pattern.matcher(result.code).find());
        return !pattern.matcher(result.code).find();
    }
}
