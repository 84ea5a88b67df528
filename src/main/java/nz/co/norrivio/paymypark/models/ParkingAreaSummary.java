/*
 * Summary of a parking area, supplied to a nested spinner as a sub-row under its car park group.
 * Each colour getter parses its hex string on every call. When the string is missing or cannot be
 * parsed, it falls back to 0 for backgrounds and -1 for text.
 */
package nz.co.norrivio.paymypark.models;

import android.graphics.Color;
import android.text.TextUtils;

import com.nickwang.nestedspinner.NestedSpinnerDataSource;

public class ParkingAreaSummary implements ParkingLocationSummary, NestedSpinnerDataSource {

    public int id;
    public String name;
    public String fontColour;
    public String backgroundColour;

    public String carparkName;
    public String carparkBranch;
    public String carparkFontColour;
    public String carparkBackgroundColour;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParkingAreaSummary that = (ParkingAreaSummary) o;
        return id == that.id && name.equals(that.name);
    }

    /**
     * Names longer than three characters are shown as they are; shorter ones get a prefix, so "B2"
     * becomes "Parking Area B2".
     */
    public String getDisplayName(){
        return (name.length() > 3) ? name : "Parking Area " + name;
    }

    @Override
    public int getGroupBackgroundColour() {
        try {
            return Color.parseColor(carparkBackgroundColour);
        } catch (Exception e){
            return 0;
        }
    }

    @Override
    public int getGroupTextColour() {
        try {
            return Color.parseColor(carparkFontColour);
        } catch (Exception e){
            return -1;
        }
    }

    @Override
    public int getSubBackgroundColour() {
        try {
            return Color.parseColor(backgroundColour);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int getSubTextColour() {
        try {
            return Color.parseColor(fontColour);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public String getSubText() {
        // Returns an empty string rather than null when there is no branch.
        return !TextUtils.isEmpty(carparkBranch) ? carparkBranch : "";
    }
}
