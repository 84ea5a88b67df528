/*
 * A contract for any type that supplies a name to display.
 */
package nz.co.norrivio.paymypark.models;

public interface ParkingLocationSummary {
    String getDisplayName();
}
