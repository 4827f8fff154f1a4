/*
 * Stand-in for the GL engine's size limits (the engine is a renderer and a camera device, not
 * rebuilt here): worked out from the engine's texture limit and the device's memory.
 */
package com.elvaren.android.engine.base;

import com.elvaren.android.engine.config.EngineConfig;

/** Picture and texture size limits, in pixels along the longer side. */
public final class EngineConstants {

    /** The largest texture the renderer takes. */
    public static int MAX_TEX_SIZE = EngineConfig.maxTextureSize;
    /** The largest picture the engine processes: one texture. */
    public static int MAX_PIC_SIZE = MAX_TEX_SIZE;
    /**
     * The largest 4:3 picture whose ARGB bitmap takes at most a sixth of this process's heap,
     * so a capture can hold a few copies at once.
     */
    public static int DEVICE_MAX_PIC_SIZE = deviceMaxPictureSize();
    /** Decoded pictures with a side over this are scaled down before processing. */
    public static int RESIZE_SIZE = MAX_TEX_SIZE;
    /** Captured sizes at or over this are scaled down before saving. */
    public static int MAX_CAPTURE_SIZE = Math.min(MAX_PIC_SIZE, DEVICE_MAX_PIC_SIZE);

    private EngineConstants() {
    }

    private static int deviceMaxPictureSize() {
        long budget = Runtime.getRuntime().maxMemory() / 6;
        // w * (w * 3 / 4) * 4 bytes = 3 * w * w
        return (int) Math.min(Integer.MAX_VALUE, (long) Math.sqrt(budget / 3.0));
    }
}
