package com.lorrivex.camera.capture.xiaomi.mi11.camera;

/**
 * What the camera preview (CameraFragment) reports to the camera screen: camera set-up and
 * errors, shots and the course of a video recording. CameraActivity does the work.
 */
public interface CameraUiListener {

    /** The camera failed; the screen closes with the message. */
    void onCameraError(String message);

    /** The full ratio cannot be used on this camera; the screen goes back to 4:3. */
    void resetToFourThree();

    /** The shutter was pressed in the preview (or by touch shot). */
    void onTakeRequest();

    /** The camera parameters are being set up. */
    void onCameraOpened();

    /** The preview fragment started and listens for events again. */
    void onFiltersLoaded();

    /** A tap focus finished while touch shot is on: take the picture. */
    void onCameraInfo();

    /** A recording started. */
    void onVideoShot();

    /** A recording resumed after a pause. */
    void onRecordPrepare();

    /** A recording was paused or stopped without saving. */
    void onRecordFinished();

    /** The recording was saved (false) or its save failed (true). */
    void onRecordStopped(boolean saved);
}
