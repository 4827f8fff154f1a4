/*
 * Stand-in for the camera engine's camera list entry (the engine is a renderer and a camera
 * device, not rebuilt here).
 */
package com.elvaren.android.engine.camera;

/** One camera: its id, its side, and whether it is that side's default camera. */
public class CameraEntry {

    private final String id;
    private final boolean rear;
    private final boolean isDefault;

    public CameraEntry(String id, boolean rear, boolean isDefault) {
        this.id = id;
        this.rear = rear;
        this.isDefault = isDefault;
    }

    public String getId() {
        return id;
    }

    public boolean isRear() {
        return rear;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
