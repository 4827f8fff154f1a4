package com.elvaren.base.util;

import com.elvaren.base.util.log.Logger;

/**
 * Frees memory after screens and edit tools let go of their bitmaps and views.
 */
public final class MemoryUtil {

    private static final String TAG = "MemoryUtil";

    private MemoryUtil() {
    }

    /**
     * Asks the runtime to collect what was just released (large bitmaps are freed only when their
     * objects are collected) and logs the heap use before and after.
     */
    public static void cleanUp() {
        Runtime runtime = Runtime.getRuntime();
        long before = runtime.totalMemory() - runtime.freeMemory();
        System.gc();
        long after = runtime.totalMemory() - runtime.freeMemory();
        Logger.d(TAG, "heap " + (before >> 10) + " KB -> " + (after >> 10) + " KB of "
                + (runtime.maxMemory() >> 10) + " KB");
    }
}
