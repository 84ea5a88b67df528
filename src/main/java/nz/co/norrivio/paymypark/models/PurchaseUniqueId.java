/*
 * Single-field holder that carries just the uniqueId string of a purchase.
 */
package nz.co.norrivio.paymypark.models;

public class PurchaseUniqueId {
    public String uniqueId;
}
