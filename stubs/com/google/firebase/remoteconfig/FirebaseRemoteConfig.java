/*
 * Stand-in for Firebase Remote Config, old API (Firebase is not part of this build). Values come
 * from the in-app defaults (setDefaults, an XML <defaultsMap> of <entry><key/><value/></entry>);
 * there is no server, so a fetch succeeds and brings no new values.
 */
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.elvaren.base.util.log.Logger;
import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Three sets of values as in the real client: the defaults, the fetched set and the active set. A
 * value is read from the active set, then the defaults; a key found in neither reads as 0, false
 * or "".
 */
public class FirebaseRemoteConfig {

    private static final String TAG = "RemoteConfig";

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = Collections.emptyMap();
    private Map<String, String> fetched;
    private boolean fetchedActivated;
    private long lastFetchMillis = -1L;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /**
     * The one instance for the running application.
     *
     * @throws IllegalStateException when no application is running yet
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(currentApplication());
        }
        return instance;
    }

    /** Replaces the defaults with the entries of the given XML resource. */
    public synchronized void setDefaults(int xmlResId) {
        Map<String, String> parsed = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if ("entry".equals(parser.getName())) {
                        key = null;
                        value = null;
                    } else if ("key".equals(parser.getName())) {
                        key = parser.nextText().trim();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null && !key.isEmpty()) {
                        parsed.put(key, value == null ? "" : value);
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Logger.e(TAG, "defaults could not be read: " + e);
        } finally {
            parser.close();
        }
        defaults.clear();
        defaults.putAll(parsed);
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings configSettings) {
        if (configSettings == null) {
            throw new IllegalArgumentException("settings are null");
        }
        this.settings = configSettings;
    }

    /**
     * Fetches the values unless the last fetch is younger than the cache expiration (developer
     * mode never uses the cache). With no server there are no values to bring, so the fetched set
     * is empty and the task succeeds.
     */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        if (cacheExpirationSeconds < 0) {
            return Task.forException(new IllegalArgumentException(
                    "cache expiration must be 0 or more: " + cacheExpirationSeconds));
        }
        long now = System.currentTimeMillis();
        long expirationMillis = settings.isDeveloperModeEnabled() ? 0L : cacheExpirationSeconds * 1000L;
        if (lastFetchMillis >= 0 && now - lastFetchMillis < expirationMillis) {
            Logger.d(TAG, "fetch served from cache");
            return Task.forResult(null);
        }
        fetched = Collections.emptyMap();
        fetchedActivated = false;
        lastFetchMillis = now;
        Logger.d(TAG, "fetched " + fetched.size() + " value(s)");
        return Task.forResult(null);
    }

    /**
     * Makes the fetched set the active one.
     *
     * @return false when nothing was fetched or the fetched set is already active
     */
    public synchronized boolean activateFetched() {
        if (fetched == null || fetchedActivated) {
            return false;
        }
        active = fetched;
        fetchedActivated = true;
        return true;
    }

    /** @throws IllegalArgumentException when the value is not a whole number */
    public synchronized long getLong(String key) {
        String value = valueOf(key);
        if (value == null) {
            return 0L;
        }
        return Long.parseLong(value.trim());
    }

    /** @throws IllegalArgumentException when the value is neither true-like nor false-like */
    public synchronized boolean getBoolean(String key) {
        String value = valueOf(key);
        if (value == null) {
            return false;
        }
        String v = value.trim().toLowerCase(Locale.US);
        switch (v) {
            case "1":
            case "true":
            case "t":
            case "yes":
            case "y":
            case "on":
                return true;
            case "":
            case "0":
            case "false":
            case "f":
            case "no":
            case "n":
            case "off":
                return false;
            default:
                throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a boolean.");
        }
    }

    public synchronized String getString(String key) {
        String value = valueOf(key);
        return value == null ? "" : value;
    }

    private String valueOf(String key) {
        if (key == null) {
            return null;
        }
        String value = active.get(key);
        return value != null ? value : defaults.get(key);
    }

    private static Context currentApplication() {
        Application app = null;
        try {
            app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.e(TAG, "no application: " + e);
        }
        if (app == null) {
            throw new IllegalStateException("Remote Config needs a running application");
        }
        return app;
    }
}
