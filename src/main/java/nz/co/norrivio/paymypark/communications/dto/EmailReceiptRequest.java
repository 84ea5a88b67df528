/*
 * Plain fields for emailing a receipt; it does not extend RequestBody, so it carries no token.
 */
package nz.co.norrivio.paymypark.communications.dto;

public class EmailReceiptRequest {

    public String email;
    public int regionId;
    public String receipt;
}
