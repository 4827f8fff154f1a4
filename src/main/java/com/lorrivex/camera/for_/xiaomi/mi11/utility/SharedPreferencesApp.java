/*
 * Each call reopens the preference file through the application context and keeps no context.
 * Setters commit with apply(), which updates the in-memory values at once and writes to disk in
 * the background, so a get right after a set sees the new value.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;

/** Reads and writes single values of the app's preference file (CameraConfig.PREF_NAME). */
public final class SharedPreferencesApp {

    private SharedPreferencesApp() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(CameraConfig.PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    /**
     * A key stored with another type, such as a string read here, throws ClassCastException
     * instead of returning defaultValue.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }
}
