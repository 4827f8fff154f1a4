/*
 * Stand-in for the GL engine's rotation type (the engine is a renderer and a camera device, not
 * rebuilt here).
 */
package com.elvaren.android.engine.base.model;

/** A quarter-turn rotation, clockwise. */
public enum Rotation {
    NORMAL(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    private final int degrees;

    Rotation(int degrees) {
        this.degrees = degrees;
    }

    public int toDegrees() {
        return degrees;
    }
}
