/*
 * Result code and description shared by preauth and registration replies.
 */
package nz.co.norrivio.paymypark.communications.payments.sp;

public class SPResult {
    public String code;
    public String description;
}
