/*
 * Request body recording one user event; the date is a plain string rather than a parsed date
 * type.
 */
package nz.co.norrivio.paymypark.communications.dto;

public class UserEvent extends RequestBody {

    public String date;

    public String eventType;

    public String message;

    public String deviceVersion;
}
