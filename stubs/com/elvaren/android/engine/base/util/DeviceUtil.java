/*
 * Stand-in for the GL engine's device utilities (the engine is a renderer and a camera device,
 * not rebuilt here).
 */
package com.elvaren.android.engine.base.util;

import android.content.res.Resources;
import android.os.StatFs;
import android.util.DisplayMetrics;

import java.io.File;

/** Storage and screen facts the camera sizes its work by. */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    /**
     * Free space usable by the app on the file system holding the directory, in MB. A directory
     * that does not exist yet is looked up through its nearest existing parent; 0 when none.
     */
    public static long getAvailableMb(File dir) {
        File existing = dir;
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        if (existing == null) {
            return 0;
        }
        try {
            StatFs stat = new StatFs(existing.getPath());
            return stat.getAvailableBytes() / (1024L * 1024L);
        } catch (IllegalArgumentException e) {
            return existing.getUsableSpace() / (1024L * 1024L);
        }
    }

    /**
     * The screen density as a level: 0 up to mdpi, 1 hdpi, 2 xhdpi, 3 xxhdpi, 4 xxxhdpi and
     * above.
     */
    public static int getDensityLevel() {
        int dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        if (dpi >= DisplayMetrics.DENSITY_XXXHIGH) {
            return 4;
        }
        if (dpi >= DisplayMetrics.DENSITY_XXHIGH) {
            return 3;
        }
        if (dpi >= DisplayMetrics.DENSITY_XHIGH) {
            return 2;
        }
        if (dpi >= DisplayMetrics.DENSITY_HIGH) {
            return 1;
        }
        return 0;
    }
}
