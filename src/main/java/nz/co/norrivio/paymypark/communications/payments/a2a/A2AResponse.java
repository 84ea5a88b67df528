/*
 * Backend reply to an A2A start request: a Status plus redirect and completion URLs.
 */
package nz.co.norrivio.paymypark.communications.payments.a2a;

import nz.co.norrivio.paymypark.models.Status;

public class A2AResponse {
    public Status status;
    public String redirectUrl;
    public String transactionCompleteUrl;
}
