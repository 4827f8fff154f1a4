/*
 * Stand-in for the camera engine's camera helper (the engine is a renderer and a camera device,
 * not rebuilt here): the open android.hardware.Camera and what it answers.
 */
package com.elvaren.android.engine.view;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The camera a {@link CameraManager} drives, as handed out by getCameraHelper(). Before the
 * camera is opened it answers for the camera id it was made for; parameter queries then give
 * null (lists) or 0.
 */
public class CameraHelper {

    private static final String TAG = "CameraHelper";
    private static final Map<Integer, Integer> MOUNT_ANGLES = new HashMap<>();

    private final Activity activity;
    private int cameraId;
    private Camera camera;

    CameraHelper(Activity activity, int cameraId) {
        this.activity = activity;
        this.cameraId = cameraId;
    }

    /**
     * Opens the camera with the id, closing any other first. An id the device does not have is
     * refused as a device refuses it (Robolectric's Camera.open opens any id).
     */
    void open(int id) {
        close();
        cameraId = id;
        if (id < 0 || id >= Camera.getNumberOfCameras()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        camera = Camera.open(id);
        getSensorOrientation();
    }

    void close() {
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "release failed: " + e);
            }
            camera = null;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean isCameraOpened() {
        return camera != null;
    }

    public int getCameraId() {
        return cameraId;
    }

    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public boolean isFrontCamera() {
        return facing() == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * The sensor's mounting angle: how far its image must turn clockwise to stand upright. Read
     * once per camera: a device's mounting never changes (Robolectric's camera lets a later
     * setDisplayOrientation overwrite the value it reports).
     */
    int getSensorOrientation() {
        Integer known = MOUNT_ANGLES.get(cameraId);
        if (known != null) {
            return known;
        }
        int angle;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            angle = info.orientation;
        } catch (RuntimeException e) {
            angle = isFrontCamera() ? 270 : 90;
        }
        MOUNT_ANGLES.put(cameraId, angle);
        return angle;
    }

    /**
     * The angle the preview must turn for the current display rotation (as
     * Camera.setDisplayOrientation takes it).
     */
    public int getDisplayRotation() {
        int degrees = 0;
        if (activity != null) {
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        }
        int sensor = getSensorOrientation();
        if (isFrontCamera()) {
            return (360 - (sensor + degrees) % 360) % 360;
        }
        return (sensor - degrees + 360) % 360;
    }

    public List<String> getSupportedFlashModes() {
        Camera.Parameters params = parameters();
        return params != null ? params.getSupportedFlashModes() : null;
    }

    /** True when the camera has a flash mode other than off. */
    public boolean hasFlash() {
        List<String> modes = getSupportedFlashModes();
        if (modes == null) {
            return false;
        }
        for (String mode : modes) {
            if (!Camera.Parameters.FLASH_MODE_OFF.equals(mode)) {
                return true;
            }
        }
        return false;
    }

    public void setFlashMode(String mode) {
        Camera.Parameters params = parameters();
        if (params != null && mode != null) {
            params.setFlashMode(mode);
            apply(params);
        }
    }

    public List<String> getSupportedFocusModes() {
        Camera.Parameters params = parameters();
        return params != null ? params.getSupportedFocusModes() : null;
    }

    /** True when the camera offers more than one focus mode to choose from. */
    public boolean isFocusModeSupported() {
        List<String> modes = getSupportedFocusModes();
        return modes != null && modes.size() > 1;
    }

    public void setFocusMode(String mode) {
        Camera.Parameters params = parameters();
        if (params != null && mode != null) {
            params.setFocusMode(mode);
            apply(params);
        }
    }

    /** The highest zoom step; 0 when the camera cannot zoom. */
    public int getZoomInfo() {
        Camera.Parameters params = parameters();
        return params != null && params.isZoomSupported() ? params.getMaxZoom() : 0;
    }

    /** Sets the zoom step, kept within 0..getZoomInfo(). */
    public void setZoom(int level) {
        Camera.Parameters params = parameters();
        if (params != null && params.isZoomSupported()) {
            params.setZoom(Math.max(0, Math.min(level, params.getMaxZoom())));
            apply(params);
        }
    }

    public Camera.Size getPreviewSize() {
        Camera.Parameters params = parameters();
        return params != null ? params.getPreviewSize() : null;
    }

    Camera.Size getPictureSize() {
        Camera.Parameters params = parameters();
        return params != null ? params.getPictureSize() : null;
    }

    public List<Camera.Size> getSupportedPreviewSizes() {
        Camera.Parameters params = parameters();
        return params != null ? params.getSupportedPreviewSizes() : null;
    }

    public List<Camera.Size> getSupportedPictureSizes() {
        Camera.Parameters params = parameters();
        return params != null ? params.getSupportedPictureSizes() : null;
    }

    /** True when a preview size of 16:9 or wider is offered. */
    public boolean isFullPreviewSupported() {
        List<Camera.Size> sizes = getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (size.height > 0 && (float) size.width / size.height >= 16f / 9f - 0.01f) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getMinExposure() {
        Camera.Parameters params = parameters();
        return params != null ? params.getMinExposureCompensation() : 0;
    }

    private int facing() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            return info.facing;
        } catch (RuntimeException e) {
            // A device that gives no information follows the usual numbering: 0 rear, 1 front.
            return cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        }
    }

    private Camera.Parameters parameters() {
        if (camera == null) {
            return null;
        }
        try {
            return camera.getParameters();
        } catch (RuntimeException e) {
            Log.w(TAG, "getParameters failed: " + e);
            return null;
        }
    }

    private void apply(Camera.Parameters params) {
        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Log.w(TAG, "setParameters failed: " + e);
        }
    }
}
