/*
 * Stand-in for the GL engine's face-tracking shader (the engine is a renderer and a camera
 * device, not rebuilt here): only its point limit is used by the app.
 */
package com.elvaren.android.engine.shader;

/** The face-tracking shader's settings. */
public final class FaceTrackShader {

    /**
     * How many values (x,y pairs, so twice the points) the tracker takes per preview frame. The
     * camera sets it from the engine's face buffer when tracking is first turned on.
     */
    public static int maxPoints;

    private FaceTrackShader() {
    }
}
