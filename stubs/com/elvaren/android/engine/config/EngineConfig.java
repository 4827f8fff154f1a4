/*
 * Stand-in for the camera/GL engine's configuration (the engine is a renderer and a camera
 * device, not rebuilt here): the settings the app's code reads, with plain defaults.
 */
package com.elvaren.android.engine.config;

public class EngineConfig {
    /** The largest texture side the renderer takes; images are scaled below it. */
    public static int maxTextureSize = 4096;
    /** When set, multi-image captures are not mirrored. */
    public static boolean DISABLE_FLIP = false;
    /** When set, front-camera pictures are mirrored by the engine. */
    public static boolean flipFront = false;
    /** The display's rotation in degrees. */
    public static int displayRotation = 0;
    /** 0 turns face detection off. */
    public static int faceDetectLevel = 0;

    private static int faceBufferSize = 0;

    public static int getFaceBufferSize() {
        return faceBufferSize;
    }
}
