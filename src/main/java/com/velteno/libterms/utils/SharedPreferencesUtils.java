/*
 * Reads and writes single String and boolean values in a named private SharedPreferences file,
 * opening it by name on every call. Every method catches any Throwable and logs it through
 * TermsLog, so getters fall back to the caller's default and setters fail without telling the
 * caller. Writes use apply(), which updates the in-memory values at once and writes them to disk
 * in the background.
 */
package com.velteno.libterms.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Utility class for reading and saving Strings or booleans into the shared preferences.
 */
public final class SharedPreferencesUtils {

    private static final String logTag = SharedPreferencesUtils.class.getSimpleName();

    private SharedPreferencesUtils() {
    }

    public static String getString(Context context, String prefName, String key, String defaultValue) {
        String value = defaultValue;
        try {
            final SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            if (prefs.contains(key)) {
                // If the key holds a value of another type, getString throws a ClassCastException;
                // the catch below logs it and the default is returned.
                value = prefs.getString(key, defaultValue);
            }
        } catch (Throwable throwable) {
            TermsLog.e(logTag, "Error when trying to retrieve a String with id " + key + " from " + prefName
                    + " in the shared preferences: "  + throwable);
        }
        return value;
    }

    public static void setString(Context context, String prefName, String key, String value)  {
        try {
            final SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            editor.apply();
            // TermsLog.d with no enabled flag writes nothing, so this success message never shows
            // in the log.
            TermsLog.d(logTag, "Set String value " + value + " for key " + key + " and " + prefName + " in the shared preferences");
        } catch (Throwable throwable) {
            TermsLog.e(logTag, "Error when trying to set a String with id " + key + " for " + prefName + " in the shared preferences: "  + throwable);
        }
    }

    public static boolean getBoolean(Context context, String prefName, String key, boolean defaultValue) {
        boolean value = defaultValue;
        try {
            final SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            // There is no contains check here, because getBoolean already returns defaultValue for
            // a missing key; a key stored with another type throws and also ends in defaultValue.
            value = prefs.getBoolean(key, defaultValue);
        } catch (Throwable throwable) {
            TermsLog.e(logTag, "Error when trying to retrieve a boolean with id " + key + " from " + prefName
                    + " in the shared preferences: "  + throwable);
        }
        return value;
    }

    public static void setBoolean(Context context, String prefName, String key, boolean value) {
        try {
            final SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
            editor.putBoolean(key, value);
            editor.apply();
            TermsLog.d(logTag, "Set boolean value " + value + " for key " + key + " and " + prefName + " in the shared preferences");
        } catch (Throwable throwable) {
            TermsLog.e(logTag, "Error when trying to set a boolean with id " + key + " for " + prefName + " in the shared preferences: "  + throwable);
        }
    }
}
