/*
 * Stand-in for the GL engine's file utilities (the engine is a renderer and a camera device, not
 * rebuilt here).
 */
package com.elvaren.android.engine.base.util;

import java.io.File;

public final class FileUtil {

    private FileUtil() {
    }

    /** The file's length in bytes; 0 for a null path or a missing file. */
    public static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        return file.isFile() ? file.length() : 0;
    }
}
