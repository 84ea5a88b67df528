/*
 * Plain holder for a parking-session message and two integer counts.
 */
package nz.co.norrivio.paymypark.models;

public class CurrentParkingSession {
    public int freeParking;
    public String message;
    public int totalParked;
}
