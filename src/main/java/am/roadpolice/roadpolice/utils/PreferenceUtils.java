/*
 * Wraps the default SharedPreferences of the given context so a caller reads or writes one long or
 * boolean by key in a single call. Each getter returns the caller's default when the key is
 * absent, and each store uses apply(), which updates memory at once and writes to disk later.
 */
package am.roadpolice.roadpolice.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes single values in the app's default SharedPreferences.
 */
public class PreferenceUtils {

    public static void storeDataLong(Context context, String key, long value) {
        // Because apply() changes the in-memory map before returning, a getDataLong right after
        // this sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
    }

    public static long getDataLong(Context context, String key, long defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
    }

    public static void storeDataBool(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getDataBool(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
