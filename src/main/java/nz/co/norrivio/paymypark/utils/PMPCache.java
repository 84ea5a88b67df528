package nz.co.norrivio.paymypark.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Persistent key-value cache for downloaded data, kept in its own preferences file so clear()
 * leaves the user's settings alone. Objects are stored as Gson JSON and read back with the type
 * the caller passes, so the type given to cacheForKey must match what was stored.
 */
public class PMPCache {

    private static final String CACHE_NAME = "PMPCache";

    private static PMPCache instance;

    private final SharedPreferences store;
    private final Gson gson = new Gson();

    private PMPCache(Context context) {
        store = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One shared instance, bound to the application context so no activity is held.
     */
    public static synchronized PMPCache get(Context context) {
        if (instance == null) {
            instance = new PMPCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Stores the text as it is; read it back with getAsString.
     */
    public void put(String key, String value) {
        store.edit().putString(key, value).commit();
    }

    /**
     * Null when nothing is stored under the key.
     */
    public String getAsString(String key) {
        return store.getString(key, null);
    }

    /**
     * A null value removes the entry.
     */
    public void setCacheForKey(String key, Object value) {
        if (value == null) {
            clearCacheForKey(key);
            return;
        }
        store.edit().putString(key, gson.toJson(value)).commit();
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public Object cacheForKey(String key, Type type) {
        String json = store.getString(key, null);
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, type);
    }

    public void clearCacheForKey(String key) {
        store.edit().remove(key).commit();
    }

    /**
     * Removes every cached entry, including the last data update date, so the next launch
     * downloads everything again.
     */
    public void clear() {
        store.edit().clear().commit();
    }
}
