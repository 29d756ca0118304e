/*
 * Static get and put helpers over one private SharedPreferences file; each call looks the file up
 * through the given context, and each put or remove commits synchronously, blocking until written.
 */
package com.bradalin.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored state (session, device cache) in one private preferences file.
 */
public class PreferencesUtils {
    /**
     * Renaming this moves every stored value to a new, empty file.
     */
    private static final String NAME = "ac_preferences";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).commit();
    }

    /** Null if absent. */
    public static String getString(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).commit();
    }

    /**
     * The default covers only an absent key; a key stored with another type throws
     * ClassCastException.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).commit();
    }

    /** -1 if absent. */
    public static long getLong(Context context, String key) {
        return getLong(context, key, -1);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    public static void removeKey(Context context, String key) {
        preferences(context).edit().remove(key).commit();
    }
}
