package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import com.lorrivex.camera.for_.xiaomi.mi11.model.RegionInfo;

/**
 * What the camera overlay (CameraUIFragment) asks of the camera screen: the buttons, the seek
 * bars, the ratio and mode pickers, focus and zoom, and video control. CameraActivity does the
 * work.
 */
public interface CameraModule {

    /** A ratio or, with settings, a collage was picked. */
    void changePictureRatio(PictureRatio pictureRatio, RegionInfo settings, boolean widthFull);

    /** Photo or video mode was picked; showFilter tells whether the filter list stays shown. */
    void changeCaptureMode(CaptureMode captureMode, boolean showFilter);

    /** A seek bar (sb_beauty, sb_cykik, sb_exposure) started, moved or stopped. */
    void onSeekBarChanged(int id, int value, SessionAction action);

    void changeGridType();

    void changeFlashMode();

    void changeBrightness();

    void changeTimer();

    void togglePreviewVignette();

    void toggleTouchShot();

    void openSettings();

    /** The "show result" toggle. */
    void onRefreshRequested();

    void goHome();

    /** The photo shutter. */
    void onShutterRequest();

    /** Switches between the front and the rear camera. */
    void switchCamera();

    /** Opens the album; isFrom shows the newest item first. */
    void openGallery(boolean isFrom);

    /** Starts a video recording (after the timer, if one is set). */
    void onCaptureRequest();

    /** Pauses the running recording. */
    void onVideoStart();

    /** Resumes a paused recording. */
    void onVideoStop();

    /** Stops the recording and saves it. */
    void onFocusUnlock();

    /** Stops the recording without saving it. */
    void onResetCapture();

    /** Shows the sticker list; isAuto opens it without a user tap. */
    void openSticker(boolean isAuto);

    /** The overlay has entered: the camera preview fragment can be added. */
    void attachCameraFragment();

    /** A tap at (x, y) on the preview asks for focus there. */
    void onAutoFocusRequest(int x, int y);

    void setZoom(int level);

    void onPreviewStarted();

    /** The first-run guide is done. */
    void applyFirstFilter();

    /** The capture state (collage position, result screen) returns to its start. */
    void onLandingDetached();

    void refreshFilters();

    boolean isFlashSupported();

    void onPrivacyAccepted();

    void onSavePathChanged(String path);
}
