/*
 * Registration reply whose didFail needs an exact string match, not a regex.
 */
package nz.co.norrivio.paymypark.communications.payments.sp;

public class SPRegistrationResponse {
    public String id;
    public SPResult result;

    public boolean didFail(String successCode) {
        return !result.code.equals(successCode);
    }
}
