/*
 * A parking location of the area kind, whose permission to change location depends on a stored
 * preference.
 */
package nz.co.norrivio.paymypark.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ParkingArea extends ParkingLocation {

    @Override
    public boolean canChangeLocation(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean userMovementAllowed = prefs.getBoolean("location_movement_allowed", false);
        // Gives the preference when it is true and transferable otherwise, so the result is the
        // logical OR of the two.
        return (userMovementAllowed == transferable) || userMovementAllowed ? userMovementAllowed : transferable;
    }

    @Override
    public String getLocationString(){
        return "area";
    }
}
