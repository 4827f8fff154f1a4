/*
 * Stand-in for the camera/GL engine's configuration (the engine is a renderer and a camera
 * device, not rebuilt here): the settings the app's code reads, with plain defaults.
 */
package com.elvaren.android.engine.config;

import com.elvaren.android.engine.base.device.DeviceCapability;

public class EngineConfig {
    /** The largest texture side the renderer takes; images are scaled below it. */
    public static int maxTextureSize = 4096;
    /** When set, multi-image captures are not mirrored. */
    public static boolean DISABLE_FLIP = false;
    /** When set, front-camera pictures are mirrored by the engine. */
    public static boolean flipFront = false;
    /** The display's rotation in degrees. */
    public static int displayRotation = 0;
    /**
     * The face tracking the device gets: 0 none (low-end devices, see DeviceCapability), 1 the
     * preview tracker.
     */
    public static int faceDetectLevel = DeviceCapability.isLowEnd() ? 0 : 1;

    /** Values the face tracker's point buffer holds (x,y pairs, so 100 points). */
    private static final int FACE_BUFFER_SIZE = 200;

    public static int getFaceBufferSize() {
        return faceDetectLevel > 0 ? FACE_BUFFER_SIZE : 0;
    }
}
