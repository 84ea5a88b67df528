/*
 * Writes a Country's name, code, active flag and plate length into the default SharedPreferences
 * under the COUNTRY_* keys from Constants.
 */
package nz.co.norrivio.paymypark.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import nz.co.norrivio.paymypark.models.Country;

public class CountryUtils {

    public static void saveCountryToSharedPreferences(Context context, Country country)
    {
        // Each value is committed synchronously in its own edit, so a failure partway leaves
        // earlier fields written. A null country throws before anything is saved.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Constants.COUNTRY_NAME, country.Name).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Constants.COUNTRY_CODE, country.Code).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Constants.COUNTRY_ACTIVE, country.Active).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(Constants.COUNTRY_PLATE_LENGTH, country.PlateLength).commit();
    }
}
