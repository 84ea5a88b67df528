/*
 * A ParkingLocation whose location string is "bay" and whose location can never be changed.
 */
package nz.co.norrivio.paymypark.models;

import android.content.Context;

public class Bay extends ParkingLocation {
    @Override
    public String getLocationString() {
        return "bay";
    }

    @Override
    public boolean canChangeLocation(Context context) {
        return false;
    }
}
