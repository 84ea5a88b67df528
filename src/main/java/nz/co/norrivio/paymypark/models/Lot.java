/*
 * Plain data for a parking lot: position as strings, bay counts, bay type and status code.
 */
package nz.co.norrivio.paymypark.models;

public class Lot {
    public static final String BAY_TYPE_MOBILITY = "Mobility";
    public int id;
    public String latitude;
    public String longitude;
    public int bayCount;
    public String bayType;
    public int occupied;
    public int vacant;
    public int status;
}
