/*
 * Stand-in for the maker's analytics service (Firebase Analytics behind the maker's wrapper). Events
 * are kept on the device and written to the log; nothing is sent anywhere.
 */
package com.elvaren.base.analytics;

import android.content.Context;

import com.elvaren.base.util.log.Logger;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One event log for the whole app. Until {@link #initialize()} is called (after the user agreed to
 * the privacy terms) events are held back in a bounded queue; {@link #flush()} writes the held ones
 * out, and after initialization every event is written at once.
 */
public final class AnalyticsManager {

    /** The kind of an event, as passed with {@link #logEvent(String, EventType, String...)}. */
    public enum EventType {
        ACTION
    }

    private static final String TAG = "Analytics";
    /** How many events are held while collection is not yet enabled; the oldest go first. */
    private static final int MAX_PENDING = 200;

    private static AnalyticsManager instance;

    private final String packageName;
    private final ArrayDeque<String> pending = new ArrayDeque<>();
    private boolean initialized;

    private AnalyticsManager(Context context) {
        this.packageName = context.getApplicationContext() != null
                ? context.getApplicationContext().getPackageName() : context.getPackageName();
    }

    public static synchronized AnalyticsManager getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (instance == null) {
            instance = new AnalyticsManager(context);
        }
        return instance;
    }

    /** Enables collection: events held so far are written out, later ones are written at once. */
    public synchronized void initialize() {
        if (!initialized) {
            initialized = true;
            Logger.d(TAG, "collection enabled for " + packageName);
        }
        flush();
    }

    /**
     * Logs an event with a type and parameters given as key, value pairs. A key left without a
     * value is kept with an empty value.
     */
    public void logEvent(String name, EventType type, String... keyValues) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("type", type == null ? "" : type.name().toLowerCase());
        putPairs(params, keyValues);
        record(name, params);
    }

    /**
     * Logs an event described by category, action and label, with further parameters given as
     * key, value pairs.
     */
    public void sendEvent(String name, String category, String action, String label, String... keyValues) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("category", category == null ? "" : category);
        params.put("action", action == null ? "" : action);
        params.put("label", label == null ? "" : label);
        putPairs(params, keyValues);
        record(name, params);
    }

    /** Writes out the events held back so far. */
    public synchronized void flush() {
        int count = pending.size();
        while (!pending.isEmpty()) {
            Logger.d(TAG, pending.pollFirst());
        }
        if (count > 0) {
            Logger.d(TAG, "flushed " + count + " event(s)");
        }
    }

    private static void putPairs(Map<String, String> params, String[] keyValues) {
        if (keyValues == null) {
            return;
        }
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = keyValues[i];
            if (key == null) {
                continue;
            }
            String value = i + 1 < keyValues.length ? keyValues[i + 1] : null;
            params.put(key, value == null ? "" : value);
        }
    }

    private synchronized void record(String name, Map<String, String> params) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("event name is empty");
        }
        String line = name + " " + params;
        if (initialized) {
            Logger.d(TAG, line);
            return;
        }
        if (pending.size() >= MAX_PENDING) {
            pending.pollFirst();
        }
        pending.addLast(line);
    }
}
