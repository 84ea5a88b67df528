/*
 * Thin static wrappers over FirebaseCrashlytics.getInstance(): log adds a message to the next
 * crash report, logException records a non-fatal throwable, and the set* methods attach typed
 * custom key-value pairs. Each call fetches the shared instance afresh, so this class holds no
 * state of its own.
 */
package nz.co.norrivio.paymypark.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics {

    public static void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void logException(Throwable ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    /**
     * Every set* overload calls the same setCustomKey with a different value type, so writing a
     * key again replaces its earlier value, whatever the type.
     */
    public static void setBool(String key, boolean value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setDouble(String key, double value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setFloat(String key, float value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setInt(String key, int value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setLong(String key, long value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setString(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

}
