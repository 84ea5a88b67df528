/*
 * Reply to the A2A top-up confirmation; balance and escrow are stored only when non-empty.
 */
package nz.co.norrivio.paymypark.communications.payments.a2a;

import nz.co.norrivio.paymypark.models.Status;

public class A2ATopUpResponse {
    public String balance;
    public String escrow;
    public Status status;
    public String message;
    public String receipt;
}
