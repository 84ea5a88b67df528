/*
 * Copies one Coupon into a new LocalPurchase row on the shared database. It also adds the region
 * id and name held in default shared preferences. A SQL failure during the insert is thrown as an
 * exception rather than returned as -1.
 */
package nz.co.norrivio.paymypark.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import nz.co.norrivio.paymypark.models.Coupon;

public class StoredCouponUtils {
    public static void saveCouponToLocalDatabase(Context ctx, Coupon coupon) {

        SQLiteDatabase db = DatabaseGetter.getDatabaseInstance(ctx);

        ContentValues values = new ContentValues();

        values.put("id", coupon.id);
        values.put("startDate", coupon.startDate);
        values.put("endDate", coupon.endDate);
        values.put("licPlate", coupon.licPlate);
        values.put("cost", coupon.cost);
        // A zero bay number means no bay, so bayNumber and the bay description are left out of the
        // row and stay NULL.
        if (coupon.bayNumber != 0) {
            values.put("bayNumber", "" + coupon.bayNumber);
            values.put("locationDescription", coupon.bayDescription);
        }
        values.put("couponTypeId", coupon.couponTypeId);
        values.put("receipt", coupon.receipt);
        values.put("onDemand", coupon.onDemand + "");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Falls back to 0, and to an empty name, when no region has been stored in preferences.
        values.put("regionId", prefs.getInt("region_id", 0));

        values.put("regionName", PreferenceManager.getDefaultSharedPreferences(ctx).getString("region_name", ""));

        values.put("otherExt", coupon.status.StartStatus);

        values.put("baseStartDate", coupon.baseStartDate);
        values.put("hourlyRate", coupon.timeSlot);

        // Runs after the bay block, so when both a bay and an area are set, the area description
        // overwrites the bay description.
        if (coupon.areaNumber > 0) {
            values.put("areaNumber", coupon.areaNumber);
            values.put("locationDescription", coupon.areaDescription);
        }

        values.put("latitude", coupon.latitude);
        values.put("longitude", coupon.longitude);

        if (coupon.freeMinutes != null)
            values.put("freeMinutes", coupon.freeMinutes);

        //get the result of insert
        long res = db.insertOrThrow("LocalPurchase", null, values);
        Log.d("CPI", "Insert result " + res);
    }
}
