/*
 * Reads and writes login and email values in the default shared preferences; a user counts as
 * logged in when an authentication token is stored.
 */
package nz.co.norrivio.paymypark.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class UserUtils {

    public static boolean isLoggedIn(Context context) {

        // Any exception, such as one caused by a null context, is reported as "not logged in".
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A stored receipt email takes precedence over the account's emailAddress; the result is null
     * if neither is set.
     */
    public static String recieptOrUserEmail(Context context){

        if (PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("email_receipt", null) != null){
            return PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getString("email_receipt", null);
        }else{
            return  PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getString("emailAddress", null);
        }
    }

    public static void setReceiptEmail (Context context, String receiptEmail){
        if (context == null) {
            return;
        }

        // commit writes synchronously. Passing null for the email removes the key, so later
        // lookups fall back to emailAddress.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("email_receipt", receiptEmail).commit();
    }
}
