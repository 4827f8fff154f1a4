/*
 * Stand-in for the camera engine's camera id lookup (the engine is a renderer and a camera
 * device, not rebuilt here): asks android.hardware.Camera.
 */
package com.elvaren.android.engine.camera;

import android.content.Context;
import android.hardware.Camera;

import java.util.ArrayList;

/** Lists the device's camera ids by side. */
public class CameraIdProvider {

    /** The ids of the rear (rear = true) or front cameras, in id order. */
    public ArrayList<String> getCameraIds(Context context, boolean rear) {
        ArrayList<String> ids = new ArrayList<>();
        int wanted = rear ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        int count = Camera.getNumberOfCameras();
        for (int id = 0; id < count; id++) {
            if (facingOf(id) == wanted) {
                ids.add(String.valueOf(id));
            }
        }
        return ids;
    }

    /** The side's default camera: the first of its ids, null when the side has none. */
    public String getDefaultCameraId(Context context, ArrayList<String> ids) {
        return ids == null || ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * The camera's facing. A device that gives no information for the id is taken to follow
     * the usual numbering (0 rear, 1 front).
     */
    private static int facingOf(int id) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            return info.facing;
        } catch (RuntimeException e) {
            return id == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        }
    }
}
