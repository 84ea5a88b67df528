/*
 * Public-field holder for payment service settings: credentials, entity and user ids, endpoint
 * URLs, currency and success code.
 */
package nz.co.norrivio.paymypark.models;

public class SimplePayCredentials {
    public String password;
    public String entityId;
    public String userId;
    public String paymentsUrl;
    public String registrationUrl;
    public String presentationCurrency;
    public String successCode;
}
