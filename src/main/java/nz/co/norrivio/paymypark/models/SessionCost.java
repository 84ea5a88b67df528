/*
 * Holds a session's status, total cost and admin cost, read through two getters.
 */
package nz.co.norrivio.paymypark.models;

public class SessionCost {
    public Status status;
    public double totalCost;
    public double adminCost;

    public double getTotalCost() {
        return totalCost;
    }

    /**
     * Returns adminCost; there is no separate fee field.
     */
    public double getTotalFee() {
        return adminCost;
    }
}
