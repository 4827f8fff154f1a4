/*
 * Stand-in for the camera engine's video frame ratio (the engine is a renderer and a camera
 * device, not rebuilt here).
 */
package com.elvaren.android.engine.video;

/** The shape of recorded frames: the screen's own ratio, square, or 3:4. */
public enum VideoRatio {
    PIC_FULL,
    PIC_1X1,
    PIC_4X3
}
