/*
 * Stand-in for the camera engine's video settings (the engine is a renderer and a camera device,
 * not rebuilt here).
 */
package com.elvaren.android.engine.video;

import java.io.File;

/** Where recordings are written while they run. */
public final class VideoConfig {

    private static File cacheDir;

    private VideoConfig() {
    }

    /** The directory for recordings in progress (the app's files directory, say). */
    public static void setCacheDir(File dir) {
        cacheDir = dir;
    }

    /** The directory set, or the system's temporary directory before one is. */
    static File getCacheDir() {
        return cacheDir != null ? cacheDir : new File(System.getProperty("java.io.tmpdir"));
    }
}
