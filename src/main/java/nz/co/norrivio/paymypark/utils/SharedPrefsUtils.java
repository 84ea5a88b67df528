/*
 * Stores the account balance, escrow and authentication token in the default SharedPreferences,
 * with amounts written as strings with two decimal places. saveBalance formats with
 * Locale.ENGLISH, while saveUserDetailsToSharedPrefs uses the device locale, so the same amount
 * can be stored as "12.50" or "12,50".
 */
package nz.co.norrivio.paymypark.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.internal.LinkedTreeMap;

import java.util.Locale;

public class SharedPrefsUtils {
    /**
     * Save the balance and escrow to the shared preferences.
     */
    public static void saveBalance(Context context, double balance, double escrow) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit();
        // Save the Balance(formatted)
        editor.putString("balance", String.format(Locale.ENGLISH, "%.2f", balance));

        // Save the Escrow(formatted)
        editor.putString("escrow", String.format(Locale.ENGLISH, "%.2f", escrow));
        editor.commit();
    }

    /**
     * Save the given user details to the shared preferences.
     */
    public static void saveUserDetailsToSharedPrefs(Context context, LinkedTreeMap userMap) {
        // A null map changes nothing, while a map without a key, or with a null value, removes
        // that key's stored value.
        if (context == null || userMap == null) {
            return;
        }

        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit();

        // Save the token
        if (userMap.containsKey("authenticationToken") &&
                userMap.get("authenticationToken") != null) {
            editor.putString("authentication_token", userMap.get("authenticationToken").toString());
        } else {
            editor.remove("authentication_token");
        }

        // Save the balance
        if (userMap.containsKey("balance") &&
                userMap.get("balance") != null) {
            // The balance must arrive as a String in the map; any other type fails the cast, and a
            // non-numeric string fails parsing.
            editor.putString("balance", String.format(Locale.getDefault(), "%.2f", Double.valueOf((String) userMap.get("balance"))));
        } else {
            editor.remove("balance");
        }

        // Save the Escrow
        if (userMap.containsKey("escrow") &&
                userMap.get("escrow") != null) {
            editor.putString("escrow", String.format(Locale.getDefault(), "%.2f", Double.valueOf((String) userMap.get("escrow"))));
        } else {
            editor.remove("escrow");
        }

        // All puts and removes are applied together in one synchronous commit.
        editor.commit();
    }
}
