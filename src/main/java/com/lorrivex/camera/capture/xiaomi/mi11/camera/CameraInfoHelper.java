package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import com.elvaren.android.engine.camera.CameraEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The cameras of the device in switching order (rear and front interleaved, as the activity
 * builds the list), and the choice of the camera to switch to.
 */
public class CameraInfoHelper {
    private final List<CameraEntry> cameras = new ArrayList<>();

    public void setCameras(List<CameraEntry> entries) {
        cameras.clear();
        if (entries != null) {
            cameras.addAll(entries);
        }
    }

    /**
     * The camera to switch to from currentId. With otherFacing it is a camera on the other side
     * (front for rear, rear for front), otherwise another camera on the same side. Without
     * anyCamera the side's default camera is chosen when it has one; with anyCamera, or when the
     * side has no default, the first camera after the current one in list order (wrapping around).
     * Returns null when the current id is not in the list or no camera fits.
     */
    public CameraEntry getNextCamera(int currentId, boolean otherFacing, boolean anyCamera) {
        String id = String.valueOf(currentId);
        int currentIndex = -1;
        for (int i = 0; i < cameras.size(); i++) {
            if (id.equals(cameras.get(i).getId())) {
                currentIndex = i;
                break;
            }
        }
        if (currentIndex < 0) {
            return null;
        }
        boolean currentRear = cameras.get(currentIndex).isRear();

        CameraEntry following = null;
        for (int step = 1; step < cameras.size(); step++) {
            CameraEntry entry = cameras.get((currentIndex + step) % cameras.size());
            boolean fits = otherFacing ? entry.isRear() != currentRear : entry.isRear() == currentRear;
            if (!fits) {
                continue;
            }
            if (!anyCamera && entry.isDefault()) {
                return entry;
            }
            if (following == null) {
                following = entry;
            }
        }
        return following;
    }
}
