/*
 * Mutable request holder for buying parking time, with public fields set directly; deviceVersion
 * starts as the string "142" on every new instance.
 */
package nz.co.norrivio.paymypark.models;

public class Purchase {
    public Class locationClass;
    public int regionId;
    public int couponTypeId;
    public int organisationId;
    public int minutes;
    public String authToken;
    public String uniqueId;
    public boolean itslXtn;
    public boolean usingSessionCost;
    public boolean vehicleMoved;
    public boolean extensionFlow;
    public String userBayId;
    public String deviceVersion = String.valueOf(142);
}
