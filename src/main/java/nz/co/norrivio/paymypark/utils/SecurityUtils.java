/*
 * Converts strings to and from Base64 text with the platform default charset; with the DEFAULT
 * flag, encoding wraps long output across lines and decoding accepts that.
 */
package nz.co.norrivio.paymypark.utils;

import android.util.Base64;

public class SecurityUtils {
    /**
     * Returns a decoded string
     */
    public static String getDecrypedString(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT));
    }

    /**
     * Returns a encoded string
     */
    public static String getEncryptedString(String decoded) {
        return Base64.encodeToString(decoded.getBytes(), Base64.DEFAULT);
    }
}
