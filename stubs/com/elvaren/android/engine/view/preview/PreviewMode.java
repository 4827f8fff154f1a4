/*
 * Stand-in for the camera engine's preview mode (the engine is a renderer and a camera device,
 * not rebuilt here).
 */
package com.elvaren.android.engine.view.preview;

/** What the preview is used for: pictures, or video, which it can then record. */
public enum PreviewMode {
    STILL_IMAGE,
    VIDEO
}
