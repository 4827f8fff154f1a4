/*
 * Runs the camera screen. It opens and configures a legacy android.hardware.Camera through a
 * CameraManager and lays out a GLPreviewView for a 4:3, 1:1 or full-height ratio. It also drives
 * touch-, key- and stability-triggered autofocus, face-point tracking on preview frames, and video
 * recording and saving. Work arrives three ways: RxBus events registered in init (kept until
 * onDestroy) and in onStart (dropped in onStop), message codes dispatched into handleMessage, and
 * the CaptureListener calls from the host. Opening is lazy: pauseCamera or a failed camera event
 * sets needsOpen, resumeCamera consumes it, and a camera event that finds the camera open while
 * not paused runs setupCameraParameters and then startPreviewIfReady. Focus runs share the
 * focusing flag and two delayed handler messages: one cancels a run after 2000 ms and one later
 * restores continuous focus.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.joeware.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.EngineConstants;
import com.elvaren.android.engine.base.util.DeviceUtil;
import com.elvaren.android.engine.base.util.FileUtil;
import com.elvaren.android.engine.config.EngineConfig;
import com.elvaren.android.engine.fps.FpsMeter;
import com.elvaren.android.engine.filter.GLFilter;
import com.elvaren.android.engine.shader.BlendShader;
import com.elvaren.android.engine.shader.FaceTrackShader;
import com.elvaren.android.engine.shader.ShaderGroup;
import com.elvaren.android.engine.video.VideoRatio;
import com.elvaren.android.engine.video.VideoRecorder;
import com.elvaren.android.engine.view.CameraManager;
import com.elvaren.android.engine.view.GLPreviewView;
import com.elvaren.android.engine.view.event.CameraEvent;
import com.elvaren.android.engine.view.preview.PreviewMode;
import com.elvaren.base.JPApplication;
import com.elvaren.base.util.BaseMessageHandler;
import com.elvaren.base.util.RxBus;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.capture.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterEngine;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.GuideOverlayView;
import com.lorrivex.camera.for_.xiaomi.mi11.util.AppUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * As a CaptureListener, the host drives recording through these methods. onImageReady starts a
 * recording or toggles pause, startCapture and stopCapture toggle pause, lockFocus drops the
 * recording, unlockFocus stops and saves it, and isCapturing reports whether a video recording is
 * running.
 */
public class CameraFragment extends CandyFragment implements CaptureListener {
    public static String TAG = "CameraFragment";
    /**
     * Holds the registrations made in onStart. onStop clears it, so each start adds one fresh set
     * instead of stacking duplicates on the bus.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();
    private CompositeDisposable eventSubscriptions = new CompositeDisposable();
    private int lastOrientation = -1;
    private PictureRatio ratio = PictureRatio.PIC_4X3;
    private CaptureMode captureMode = CaptureMode.PICTURE;
    private boolean pendingFlag = false;
    /**
     * Starts true so the first resumeCamera opens the camera. pauseCamera and a failed camera
     * event set it back to true, and resumeCamera clears it after one attempt even when opening
     * threw.
     */
    private boolean needsOpen = true;
    private boolean surfaceReady = false;
    /**
     * Becomes true on the frame-available message or when resumeCamera finds the camera already
     * open, and false when the surface is destroyed. onImageReady will not start a recording while
     * it is false.
     */
    private boolean previewReady = false;
    private boolean savingVideo = false;
    private boolean stopping = false;
    private boolean pendingStop = false;
    private boolean isImageCaptureIntent = false;
    private boolean isVideoCaptureIntent = false;
    private boolean pendingRelease = false;
    private boolean pendingStart = false;
    /**
     * Blocks repeated takePicture calls. It is set only when a handler exists, and
     * onPreviewStarted clears it one second after the preview comes back.
     */
    private boolean capturing = false;
    private boolean cameraReady = false;
    private boolean needZoomReset = false;
    private boolean picSizeBusy = false;
    private boolean faceDetectEnabled = false;
    /**
     * Set when onImageReady arrives while the camera is not previewing. onPreviewStarted then
     * replays that call once with the stored bitmap and value, and clears the flag before the
     * replay so it cannot loop.
     */
    private boolean hasPendingBitmap = false;
    /**
     * Starts true and is cleared in onResume before the camera is resumed. onViewEvent sets
     * parameters and starts the preview only while it is false, and reports a camera error only in
     * that state.
     */
    private boolean paused = true;
    private Bitmap pendingBitmap;
    private int pendingBitmapAlpha;
    private PictureRatio pendingRatio;
    private StabilityDetector sensorHelper;
    /**
     * Fires when the stability detector reports the device is still. It pauses the detector so it
     * fires once, then queues the return to continuous focus 100 ms later. After a successful
     * focus, autoFocusCallback resets and restarts the detector, so each still period after a
     * focus gives one return.
     */
    private StabilityDetector.StableListener stableListener = new StabilityDetector.StableListener() {
        @Override
        public void onStable() {
            if (sensorHelper != null) {
                sensorHelper.pause();
            }
            postFocusCheck(100);
        }
    };
    /**
     * Point budget passed to the native conversion. applyFpsAndFlag sets it to an even value no
     * larger than FaceTrackShader.maxPoints, and to 0 when tracking is off.
     */
    private int maxPointCount;
    private int[] pointBuffer;
    /**
     * Reused for every processed frame: it is cleared first, then filled with the mapped points
     * and handed to filterManager.updateFaces. applyFpsAndFlag also clears it when tracking is
     * switched off.
     */
    ArrayList<PointF> facePoints = new ArrayList<>();
    /**
     * Last value given to applyFps. resumeCamera applies it again, so face tracking comes back
     * with the same budget after a pause, because pauseCamera turns tracking off without
     * overwriting this field.
     */
    private int lastFps;
    /**
     * The last argument of the native conversion is backThreshold for the back camera and
     * frontThreshold for the front one. The model check in the preview callback can lower
     * frontThreshold to 400, and that value then stays for later frames.
     */
    private int frontThreshold = 500;
    private int backThreshold = 600;
    private int surfaceWidth;
    private int surfaceHeight;
    private CameraUiListener listener;
    private BaseMessageHandler handler;
    private GLPreviewView previewView;
    private TextView fpsView;
    private View overlayView;
    private ConstraintLayout rootLayout;
    private GuideOverlayView guideOverlay;
    private View recView;
    /**
     * RGBA output buffer for the native conversion, one int per pixel. It is reused while its
     * length equals width times height of the preview and reallocated when the preview size
     * changes.
     */
    private int[] rgbaBuffer;
    /**
     * Maps detected face points from each processed preview frame into view-relative coordinates
     * for the filter engine. It does nothing unless faceDetectEnabled is set, faceDetectLevel is
     * positive and the camera helper reports a preview size. applyFpsAndFlag and onPreviewStarted
     * attach this callback only while the camera is previewing.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            if (data == null) return;

            if (faceDetectEnabled) {
                if (EngineConfig.faceDetectLevel <= 0) return;
                if (cameraView == null) return;
                if (cameraView.getCameraHelper() == null) return;
                // The parity test still alternates after the counter overflows to negative values,
                // because -1 % 2 is -1, which is non-zero.
                frameCounter++;
                // only every second frame is processed
                if (frameCounter % 2 != 0) return;
                Camera.Size s = cameraView.getCameraHelper().getPreviewSize();
                if (s == null) return;
                try {
                    int bufSize = FaceTrackShader.maxPoints;
                    if (pointBuffer == null || pointBuffer.length != bufSize) {
                        pointBuffer = new int[bufSize];
                    }

                    // Every slot is reset to -1 so that the pair loop below treats any slot the
                    // native call did not write as empty.
                    for (int i = 0; i < pointBuffer.length; i++) {
                        pointBuffer[i] = -1;
                    }

                    // isBack is true when the camera view or helper is missing, and false only
                    // when the helper reports the front camera.
                    boolean isBack = !(cameraView != null && cameraView.getCameraHelper() != null && cameraView.getCameraHelper().isFrontCamera());

                    // Unless the model string contains either of two excluded identifiers, one
                    // further model string lowers frontThreshold to 400.
                    if (!Build.MODEL.contains("NXT-DL00")
                            && !Build.MODEL.contains("J111F")
                    ) {
                        if (Build.MODEL.contains("TG-L800S")) {
                            frontThreshold = 400;
                        }
                    }

                    // Converts the NV21 frame and fills pointBuffer with point coordinates,
                    // bounded by maxPointCount. For a 1280x720 preview the RGBA buffer must hold
                    // 921600 ints, and the inline expression reallocates it only when that length
                    // differs.
                    ImageNativeLibrary.nv21ToRgbaNeon(data,
                            s.width, s.height, rgbaBuffer = (rgbaBuffer != null && rgbaBuffer.length == s.width * s.height) ? rgbaBuffer : new int[s.width * s.height],
                            pointBuffer, maxPointCount,
                            isBack ? backThreshold : frontThreshold);

                    facePoints.clear();
                    // The buffer holds x,y pairs. A pair is used only when both values are
                    // non-negative, so one -1 is enough to skip it.
                    for (int i = 0; i < pointBuffer.length; i += 2) {
                        if (pointBuffer[i] > -1 && pointBuffer[i + 1] > -1) {
                            // Coordinates are normalised to the preview frame and then mirrored
                            // horizontally. For example, x = 960 on a 1280-wide frame gives 0.75,
                            // and the mirror turns it into 0.25.
                            float x = (float) pointBuffer[i] / (float) s.width;
                            float y = (float) pointBuffer[i + 1] / (float) s.height;

                            x = 1.0f - x;

                            float previewScaleX = previewView.getScaleX();

                            // For 1:1 the distance from the centre is stretched by the frame width
                            // over the view height. With a 1280-wide frame in a 1080-high view the
                            // factor is about 1.185, so x = 0.7 becomes about 0.737. Factors of 1
                            // or less leave x unchanged.
                            if (ratio == PictureRatio.PIC_1X1) {
                                float previewRatio = s.width / (float) previewView.getHeight();
                                if (previewRatio > 1) {
                                    if (x > 0.5f) {
                                        x = 0.5f + ((x - 0.5f) * previewRatio);
                                    } else {
                                        x = 0.5f - ((0.5f - x) * previewRatio);
                                    }
                                }
                            } else if (previewScaleX > 1) {
                                // For other ratios, a preview scaled up by scaleX pulls points
                                // toward the centre. With scaleX 1.25, x = 0.9 becomes 0.5 + 0.4 /
                                // 1.25 = 0.82.
                                if (x > 0.5f) {
                                    x = 0.5f + ((x - 0.5f) / previewScaleX);
                                } else {
                                    x = 0.5f - ((0.5f - x) / previewScaleX);
                                }
                            }

                            // Rotates the point so that the frame's y becomes the horizontal axis
                            // (1 - y). The vertical component is x for the back camera and 1 - x
                            // for the front camera.
                            PointF facePoint = new PointF(1.0f - y, isBack ? x : 1.0f - x);
                            facePoints.add(facePoint);
                        }
                    }

                    if (filterManager != null) {
                        // The view's width-to-height ratio is passed with the points so the engine
                        // can place them on the displayed preview.
                        filterManager.updateFaces(previewView.getWidth() / (float) previewView.getHeight(), facePoints);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private CameraManager cameraView;
    private Camera.CameraInfo cameraInfo;
    /**
     * True from the start of a focus run (focusAt or focusRunnable) until the autofocus callback
     * or the timeout message clears it. While it is true, focusAt returns at once and the focus
     * key does nothing.
     */
    private boolean focusing = false;
    public static class CameraPreviewSizeNullException extends Exception {
        public CameraPreviewSizeNullException(String message) {
            super(message);
        }
    }

    public static class CameraPicSizeNullException extends Exception {
        public CameraPicSizeNullException(String message) {
            super(message);
        }
    }

    // Callback used by AutoFocus API.
    protected Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        // Call this when AutoFocus has completed.
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // The focus finished, so the 2000 ms timeout queued by postFocusAreaMessage is removed
            // before it can cancel anything.
            if (handler != null) {
                handler.removeMessages(5862);
            }

            focusing = false;

            // A successful focus hands the return to continuous focus to the stability detector
            // when it is registered, and otherwise schedules it after 5000 ms. A failed focus
            // schedules it after 3000 ms.
            if (success) {
                if (sensorHelper != null && sensorHelper.isRegistered()) {
                    sensorHelper.resetSample();
                    sensorHelper.start();
                } else {
                    postFocusCheck(5000);
                }
            } else {
                postFocusCheck(3000);
            }

            // Runs after the flag and the follow-up scheduling. It may show the no-focus label and
            // notifies the listener when touchShot is on.
            onFocusResult(success, camera);
        }
    };
    /**
     * Written by setupCameraParameters and updatePictureSize, and used there to set the camera's
     * picture size.
     */
    private Camera.Size optimalPicSize;

    /**
     * init dereferences cameraView and handler, so instances must be built through here or have
     * both setters called before the view is created.
     */
    public static CameraFragment newInstance(CameraManager activityControl, BaseMessageHandler handler, CameraUiListener listener) {
        CameraFragment fragment = new CameraFragment();
        fragment.setListener(listener);
        fragment.setCameraView(activityControl);
        fragment.setHandler(handler);
        return fragment;
    }

    public void setCameraView(CameraManager camera) {
        this.cameraView = camera;
    }

    private void setListener(CameraUiListener listener) {
        this.listener = listener;
    }

    private void setHandler(BaseMessageHandler messageHandler) {
        handler = messageHandler;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_camera;
    }

    @Override
    protected void findViews(View view) {
        guideOverlay = view.findViewById(R.id.layout_guide);
        guideOverlay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        rootLayout = view.findViewById(2131296921);
        overlayView = view.findViewById(R.id.view_overlay);
        fpsView = view.findViewById(R.id.tv_fps);
        recView = view.findViewById(R.id.view_rec);
    }

    /**
     * Magenta when highlighted, transparent otherwise. The same fpsView background is also set by
     * setRecordingIndicator, onImageReady and two message cases, so the last call wins.
     */
    private void setIndicatorHighlight(boolean highlight) {
        if (highlight) {
            fpsView.setBackgroundColor(0xffff00ff);
        } else {
            fpsView.setBackgroundColor(0x00000000);
        }
    }

    private void setRecordingIndicator(boolean recording) {
        if (recording) {
            fpsView.setBackgroundColor(0xffff0000);
        } else {
            fpsView.setBackgroundColor(0x00000000);
        }
    }

    /**
     * Only stores the ratio and returns this for chaining. init reads it for the guide overlay,
     * but the layout is only rebuilt through changeRatio or the relayout events.
     */
    public CameraFragment setRatio(PictureRatio ratio) {
        this.ratio = ratio;
        return this;
    }

    @Override
    protected void init() {
        // These extras decide later whether a finished video is returned to the calling activity
        // as its result.
        isImageCaptureIntent = getActivity().getIntent().getBooleanExtra("isImageCaptureIntent", false);
        isVideoCaptureIntent = getActivity().getIntent().getBooleanExtra("isVideoCaptureIntent", false);
        guideOverlay.setIs16x9(ratio == PictureRatio.PIC_FULL);

        updateGuideline(CameraConfig.gridType);

        cameraInfo = new Camera.CameraInfo();
        // A new GLPreviewView is handed to the camera manager and then read back, so previewView
        // is the instance the manager drives.
        cameraView.setPreview(new GLPreviewView(getContext()));
        cameraView.setHandler(handler);

        previewView = cameraView.getPreview();
        previewView.setId(R.id.surfaceView);

        cameraView.setDisablePreview(false);
        cameraView.setCheckCameraOpenOverlap(true);
        filterManager = FilterEngine.Holder.getInstance();

        // A width of 0 means match-constraint and -2 is WRAP_CONTENT. Pinned left, top and right
        // to the parent, the view spans the full width until adjustSurfaceLayout sets exact sizes.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, -2);
        params.leftToLeft = 0;
        params.topToTop = 0;
        params.rightToRight = 0;
        previewView.setLayoutParams(params);
        // Index 0 puts the preview first in the layout's child order, so the overlay, guide and
        // recording views added from the layout draw above it.
        rootLayout.addView(previewView, 0);

        previewView.setFps(new FpsMeter(fps -> {
            this.onFpsUpdate(fps);
        }));

        ConstraintSet set = new ConstraintSet();

        set.clone(rootLayout);

        // pin the recording overlay to the preview on all four sides
        set.connect(recView.getId(), 1, previewView.getId(), 1);
        set.connect(recView.getId(), 3, previewView.getId(), 3);
        set.connect(recView.getId(), 2, previewView.getId(), 2);
        set.connect(recView.getId(), 4, previewView.getId(), 4);
        set.applyTo(rootLayout);

        // These four stay in eventSubscriptions until onDestroy, so they outlive a stop and
        // start, unlike the onStart registrations.
        eventSubscriptions.add(RxBus.getInstance().register(CameraStates.MediaMarker.class, event -> {
            this.onMediaMarker(event);
        }));
        eventSubscriptions.add(RxBus.getInstance().register(CameraEvent.class, event -> {
            this.onViewEvent(event);
        }));
        eventSubscriptions.add(RxBus.getInstance().register(CameraStates.MessageHolder.class, event -> {
            this.onMessageHolder(event);
        }));
        // An ActiveState event clears savingVideo, which lets unlockFocus stop and save a
        // recording again.
        eventSubscriptions.add(RxBus.getInstance().register(CameraStates.ActiveState.class, new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                onActiveState((CameraStates.ActiveState) o);
            }

            public void onActiveState(CameraStates.ActiveState event) throws Exception {
                savingVideo = false;
            }
        }));

        // The detector is registered here and again on every resume through resumeSensors, and
        // unregistered on pause. The stable listener must be set before the first stable reading
        // can be delivered.
        sensorHelper  = new StabilityDetector((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE));
        sensorHelper.register();
        sensorHelper.setStableListener(stableListener);
    }

    private void onFpsUpdate(int fps) {
        // The fps text is hidden on every update. The meter is still used below as a periodic tick
        // for video storage checks.
        fpsView.setVisibility(View.GONE);

        if (captureMode.isVideo()) {
            // Counts zero-fps readings while in video mode. The count is only written to the log.
            if (fps == 0) {
                fps0Count++;
            }
            Logger.i("mLeftMBStr:" + freeStorageMb + ":mFPS0Count:" + fps0Count);

            // storage is checked every fifth update
            if ((frameTick++) % 5 == 0) {
                // The tick is tested before it is incremented, so the first update already runs
                // the check, and then every fifth update after it.
                int freeMb = (int) DeviceUtil.getAvailableMb(new File(VideoRecorder.getOutputDirectory()));
                freeStorageMb = "" + freeMb;

                if (VideoRecorder.isStorageCheckEnabled() && previewView.isRecording()) {
                    // Integer division gives whole megabytes: a 157286400-byte file counts as 150.
                    int consumedMb = (int) (FileUtil.getFileSize(VideoRecorder.getCurrentFilePath()) / 1024L / 1024L);

                    recordedSizeMb = "" + consumedMb;

                    // Low free space is checked before the size limit, so when both hold only the
                    // insufficient-storage message is sent. Both messages make handleMessage post
                    // a label and stop the recording.
                    if (freeMb < VideoRecorder.getMinFreeSpaceMb()) {
                        Logger.d("ERROR_STORAGE_INSUFFICIENT");
                        handler.sendEmptyMessage(6051);
                    } else if (consumedMb >= VideoRecorder.getInstance().getMaxFileSizeMb()) {
                        Logger.d("ERROR_STORAGE_MAXSIZE_EXCEED");
                        handler.sendEmptyMessage(6052);
                    }
                }

                // When the config flag is set, every storage check queues the storage-warning
                // message, which handleMessage passes to VideoRecorder.checkStorageWarning.
                if (CameraConfig.checkStorageWarning) {
                    if (handler != null) {
                        handler.sendEmptyMessage(6030);
                    }
                }
            }
        }
    }
    private FilterEngine filterManager;
    private void onMediaMarker(CameraStates.MediaMarker event) throws Exception {
        adjustSurfaceLayout();
    }
    private void onViewEvent(CameraEvent event) throws Exception {

        // An open camera while not paused is configured and previewed. Otherwise it is stopped,
        // and needsOpen makes the next resumeCamera open it again; a camera that could not be
        // opened while not paused ends in the camera error.
        if (cameraView.getCameraHelper().isCameraOpened() && !paused) {
            setupCameraParameters();
            startPreviewIfReady();
        } else {
            needsOpen = true;
            cameraView.onStop();
            if (!paused && listener != null) {
                listener.onCameraError(getString(R.string.error_camera_restart));
            }
        }
    }
    private int frameCounter;

    private void onMessageHolder(CameraStates.MessageHolder event) throws Exception {
        handleMessage(event.getMessage());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fifteen handlers are registered on each start. onStop clears them, so events of these
        // types are ignored while the fragment is stopped.
        subscriptions.add(RxBus.getInstance().register(CameraStates.HiddenFlag.class, event -> onHiddenFlag(event)));
        subscriptions.add(RxBus.getInstance().register(CameraStates.ConfigPair.class, event -> onConfigPair(event)));
        subscriptions.add(RxBus.getInstance().register(CameraStates.FilterToggle.class, event -> onFilterToggle(event)));
        subscriptions.add(RxBus.getInstance().register(CameraStates.FilterState.class, event -> onFilterState(event)));
        subscriptions.add(RxBus.getInstance().register(CameraStates.EngineHolder.class, event -> onEngineHolder(event)));
        subscriptions.add(RxBus.getInstance().register(CameraStates.MediaAction.class, event -> onMediaAction(event)));
        subscriptions.add(RxBus.getInstance().register(CameraStates.ZoomLevel.class, event -> onZoomLevel(event)));
        subscriptions.add(RxBus.getInstance().register(CameraStates.SceneTag.class, event -> onSceneTag(event)));
        subscriptions.add(RxBus.getInstance().register(CameraStates.ExposureValue.class, event -> onExposureValue(event)));
        // A PreviewSize event carries a view position and triggers a touch focus at that point.
        subscriptions.add(RxBus.getInstance().register(CameraStates.PreviewSize.class, event -> onFocusRequest(event)));
        subscriptions.add(RxBus.getInstance().register(CameraStates.Placeholder.class, event -> onPlaceholder(event)));
        subscriptions.add(RxBus.getInstance().register(CameraStates.LevelState.class, event -> onLevelState(event)));
        subscriptions.add(RxBus.getInstance().register(CameraStates.ModeRequest.class, event -> onModeRequest(event)));
        subscriptions.add(RxBus.getInstance().register(CameraStates.ShutterState.class, event -> onShutterState(event)));
        subscriptions.add(RxBus.getInstance().register(CameraStates.FlagState.class, event -> onFlagState(event)));

        if (listener != null) {
            listener.onFiltersLoaded();
        }
    }

    private void onHiddenFlag(CameraStates.HiddenFlag event) throws Exception {
        takePicture();
    }

    private void onConfigPair(CameraStates.ConfigPair event) throws Exception {
        changeRatio(event.getConfig());
    }

    private void onFilterToggle(CameraStates.FilterToggle event) throws Exception {
        setCaptureMode(event.getFilter());
    }

    private void onFilterState(CameraStates.FilterState event) throws Exception {
        setShader(new ShaderGroup(event.getEngine()));
    }

    private void onEngineHolder(CameraStates.EngineHolder event) throws Exception {
        setShader(new ShaderGroup(event.getEngine()));
    }

    private void onMediaAction(CameraStates.MediaAction event) throws Exception {
        previewView.takeSnapshot();
    }

    /**
     * A ZoomLevel event's value goes to applyFps. A positive value turns face tracking on with
     * that point budget, and zero or below turns it off.
     */
    private void onZoomLevel(CameraStates.ZoomLevel event) throws Exception {
        applyFps(event.getZoom());
    }

    private void onSceneTag(CameraStates.SceneTag event) throws Exception {
        updatePictureSize();
    }

    private void onExposureValue(CameraStates.ExposureValue event) throws Exception {
        onFocusKey(event.getValue());
    }

    private void onFocusRequest(CameraStates.PreviewSize event) throws Exception {
        focusAt(event.getWidth(), event.getHeight());
    }

    private void onPlaceholder(CameraStates.Placeholder event) throws Exception {
        resetCaptureState();
    }

    private void onLevelState(CameraStates.LevelState event) throws Exception {
        updateGuideline(event.getLevel());
    }

    /**
     * A failed ratio change only logs and clears cameraReady. The current preview is left as it
     * is.
     */
    private void onModeRequest(CameraStates.ModeRequest event) throws Exception {
        try {
            changeRatioDelayed(event.getConfig(), event.getMode());
        } catch (Exception e) {
            onCameraFailed(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private void onShutterState(CameraStates.ShutterState event) throws Exception {
        adjustSurfaceLayout();
        previewView.refreshPreview();
    }

    /**
     * A FlagState event resumes or pauses the camera without changing paused or the sensors,
     * unlike onResume and onPause.
     */
    private void onFlagState(CameraStates.FlagState event) throws Exception {
        if (event.isEnabled()) {
            resumeCamera();
        } else {
            pauseCamera();
        }
    }

    public void setShader(ShaderGroup shader) {
        previewView.setShader(shader);
    }

    @Override
    public void onResume() {
        // paused is cleared before the camera is resumed, so a camera event arriving during
        // opening is configured instead of being reported as an error.
        paused = false;
        super.onResume();
        resumeCamera();
        resumeSensors();
    }

    private void resumeCamera() {
        if (needsOpen) {
            try {
                // An already open camera is treated as a started preview: previewReady is set and
                // onPreviewStarted fades the overlay and reattaches the face callback.
                if (cameraView.getCameraHelper().isCameraOpened()) {
                    previewReady = true;
                    onPreviewStarted();
                } else {
                    cameraView.openCamera(cameraView.getCameraHelper().getCameraId());
                }
                previewView.refreshPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when the attempt threw, so a failed open is retried only after another
            // pause or a failed camera event.
            needsOpen = false;
        }

        // Applies the stored face-tracking budget again. This re-enables tracking that pauseCamera
        // switched off.
        applyFps(lastFps);
    }

    private void pauseCamera() {

        needsOpen = true;

        // An active video recording is first stopped and saved through unlockFocus, before the
        // camera is stopped.
        if (isCapturing()) {
            unlockFocus();
        }
        if (cameraView != null) {
            cameraView.onStop();
            cameraView.setStopFlag(true);
        }
        // The opaque overlay hides the stopped preview. onPreviewStarted fades it out again.
        fadePreview(true);
        // Turns face tracking off but passes false, so lastFps keeps its value and resumeCamera
        // can restore it.
        applyFpsAndFlag(0, false);
    }

    @Override
    public void onPause() {
        // pauseCamera runs before paused is set, so while it stops the camera the fragment still
        // counts as resumed.
        pauseCamera();
        paused = true;
        pauseSensors();
        super.onPause();
    }

    @Override
    protected void enterAnim() {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Disposes the onStart registrations.
        subscriptions.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        // The fps callback is detached before the view is released, so no late update reaches
        // fpsView through onFpsUpdate.
        if (previewView != null) {
            previewView.setFps(null);
            previewView.release();
        }

        if (eventSubscriptions != null) {
            eventSubscriptions.clear();
        }
        // Late callbacks, such as the video-save observer, check listener for null, so clearing it
        // silences them after destruction.
        listener = null;
        super.onDestroy();
    }

    private int fps0Count;

    private String freeStorageMb;

    private String recordedSizeMb;

    private int frameTick;
    /**
     * Handles handler messages, which arrive here directly or through MessageHolder events. Codes
     * without a case are ignored, as are codes whose preconditions (camera, preview, recording) do
     * not hold.
     */
    public void handleMessage(Message message) {
        switch (message.what) {
            case 807:
                Logger.e("FRAME_AVAILABLE");
                previewReady = true;
                onPreviewStarted();
                break;

            // Surface creation clears surfaceReady. Only the following case sets it, and surface
            // destruction clears it together with previewReady.
            case 5858:
                surfaceReady = false;
                Logger.e("SURFACE_CREATED");
                break;

            case 5859:
                surfaceReady = true;
                break;

            case 5860:
                if (getActivity() != null && getActivity().getApplication() != null && getActivity().getApplication() instanceof JPApplication) {
                    Logger.e("SURFACE_DESTROYED - app status : " + ((JPApplication) getActivity().getApplication()).getAppState() + " from " + getActivity().getLocalClassName());
                }
                previewReady = false;
                surfaceReady = false;
                break;

            // return to continuous focus after a touch focus
            case 5861: {
                // The return to continuous focus is skipped when there is no camera, the preview
                // is not running, or a picture is being taken.
                if (cameraView == null || cameraView.getCameraHelper() == null) {
                    break;
                }
                Camera camera = cameraView.getCameraHelper().getCamera();
                if (camera == null) {
                    break;
                }
                if (cameraView != null && !cameraView.isPreviewing()) {
                    break;
                }

                if (previewView != null && previewView.isTakingPicture()) break;

                try {
                    // Focus and metering areas are cleared so the whole frame counts again. Then
                    // the continuous mode from continuousFocusMode (video while recording video,
                    // picture otherwise) is set, and the running autofocus is cancelled before the
                    // parameters are applied.
                    List<String> focusModes = camera.getParameters().getSupportedFocusModes();
                    if (focusModes != null) {
                        Camera.Parameters p = camera.getParameters();
                        if (p != null) {
                            if (p.getMaxNumFocusAreas() > 0) {
                                p.setFocusAreas(null);
                                p.setFocusAreas(null);
                            }

                            if (p.getMaxNumMeteringAreas() > 0) {
                                p.setMeteringAreas(null);
                            }
                        }
                        if (focusModes.contains(continuousFocusMode())) {
                            p.setFocusMode(continuousFocusMode());
                            Logger.d("Orin", "setFocusMode : Continuous-picture");
                            Logger.e("initializeFocusMode FOCUS_MODE_CONTINUOUS_PICTURE");
                            camera.cancelAutoFocus();
                            camera.setParameters(p);
                        }
                    }
                } catch (RuntimeException e) {
                    Logger.e("initializeFocusMode : " + e.toString());
                }
                break;
            }

            // cancel a focus run that did not finish in time
            case 5862: {

                if (cameraView == null || cameraView.getCameraHelper() == null || cameraView.getCameraHelper().getCamera() == null) {
                    break;
                }
                if (cameraView != null && !cameraView.isPreviewing()) {
                    break;
                }

                // By operator precedence this breaks when a picture is being taken, or when no
                // focus run is active, so a timeout after a completed run does nothing.
                if (previewView != null && previewView.isTakingPicture() || !focusing) break;

                // The queued return to continuous focus is dropped before the running autofocus is
                // cancelled.
                if (handler != null) {
                    handler.removeMessages(5861);
                }
                try {
                    focusing = false;
                    cameraView.getCameraHelper().getCamera().cancelAutoFocus();
                } catch (RuntimeException e) {
                    Logger.e("CANCEL_FOCUSING fail e : " + e.toString());
                }
                break;
            }

            case 5863:
                // finishAffinity closes this activity and the activities below it in the task that
                // share its affinity.
                if (getActivity() != null) getActivity().finishAffinity();
                break;

            case 5880:
                setRecordingIndicator(true);
                break;

            case 5881:
                setRecordingIndicator(false);
                break;

            case 5883:
                // Clearing stopping lets lockFocus act again. A pending stop flag is cleared 200
                // ms later.
                stopping = false;
                if (pendingStop) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pendingStop = false;
                        }
                    }, 200L);
                }
                break;

            case 5885: {
                // onNext finishes through onComplete itself. An error reports false (not saved) to
                // onRecordStopped, and completion reports true.
                VideoRecorder.getInstance()
                        .saveRecording(previewView,
                                handler,
                                getContext().getContentResolver(),
                                new Observer<Uri>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {

                                    }

                                    @Override
                                    public void onNext(Uri uri) {
                                        try {
                                            // For a video capture intent the saved uri is returned
                                            // as RESULT_OK and the activity finishes. A null uri
                                            // still finishes it without a result.
                                            if (isVideoCaptureIntent) {
                                                if (uri != null && getActivity() != null) {
                                                    Intent data = new Intent();
                                                    data.setData(uri);
                                                    getActivity().setResult(Activity.RESULT_OK, data);
                                                }
                                                if (getActivity() != null) {
                                                    getActivity().finish();
                                                }
                                            }
                                            onComplete();
                                        } catch (Exception e) {
                                            this.onError(e);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {

                                        if (listener != null) {
                                            listener.onRecordStopped(false);
                                        }
                                    }

                                    @Override
                                    public void onComplete() {
                                        if (listener != null) {
                                            listener.onRecordStopped(true);
                                        }
                                    }
                                }, CameraConfig.screenSize.x,
                                CameraConfig.locationEnabled ? CameraConfig.location : null);

                break;
            }

            case 5890:
                setIndicatorHighlight(true);
                break;

            case 5891:
                setIndicatorHighlight(false);
                break;

            case 6030: {
                VideoRecorder.getInstance().checkStorageWarning();
                break;
            }

            case 6040: {
                // Yellow background. The next case sets red, the same colour the recording
                // indicator uses.
                if (fpsView != null) {
                    fpsView.setBackgroundColor(0xffffff00);
                }
                break;
            }

            case 6041: {
                if (fpsView != null) {
                    fpsView.setBackgroundColor(0xffff0000);
                }
                break;
            }

            case 6050: {
                // message.obj is cast to String for the label, so senders of this code must attach
                // one.
                RxBus.getInstance().post(new CameraStates.LabelState((String) message.obj, true));
                if (previewView != null && previewView.isRecording() && cameraView != null && cameraView.isPreviewing()) {
                    startRecording();
                }
                break;
            }

            case 6051: {
                RxBus.getInstance().post(new CameraStates.LabelState(getString(R.string.video_error_storage_insufficient), true));
                // Each storage or stop case posts its label and stops the recording only while it
                // is recording and the camera is previewing. The stop is posted to the UI thread
                // by stopRecording.
                if (previewView != null && previewView.isRecording() && cameraView != null && cameraView.isPreviewing()) {
                    stopRecording();
                }
                break;
            }

            case 6052: {
                RxBus.getInstance().post(new CameraStates.LabelState(getString(R.string.video_error_storage_maxsize_alert), true));
                if (previewView != null && previewView.isRecording() && cameraView != null && cameraView.isPreviewing()) {
                    stopRecording();
                }
                break;
            }

            case 6053: {
                RxBus.getInstance().post(new CameraStates.LabelState(getString(R.string.video_pref_stop_recording), true));
                if (previewView != null && previewView.isRecording() && cameraView != null && cameraView.isPreviewing()) {
                    stopRecording();
                }
                break;
            }

            default:
                break;
        }
    }

    private void onPreviewStarted() {
        // Fades the overlay out over 500 ms, and one second later clears capturing, which enables
        // takePicture again.
        fadePreview(false);
        handler.postDelayed(() -> clearCapturing(), 1000L);

        if (faceDetectEnabled) {
            if (cameraView != null && cameraView.isPreviewing()) {
                previewView.setPreviewCallback(previewCallback);
            }
        }

        // Replays an onImageReady call that arrived while the camera was not previewing.
        if (hasPendingBitmap) {
            hasPendingBitmap = false;
            onImageReady(pendingBitmap, pendingBitmapAlpha);
        }
    }

    private void clearCapturing() {
        capturing = false;
    }

    private void startPreviewIfReady() {
        // No preview start while a picture is being taken or a recording runs. Otherwise the
        // preview is started if needed, and onPreviewSetup runs either after a successful start or
        // right away when it is already previewing.
        if (previewView != null && !previewView.isTakingPicture() && !previewView.isRecording()) {
            if (cameraView != null) {
                if (!cameraView.isPreviewing()) {
                    try {
                        if (cameraView.startPreview()) {
                            onPreviewSetup();
                        }
                    } catch (Exception e) {
                        Logger.e(e.getLocalizedMessage());
                    }
                } else {
                    try {
                        onPreviewSetup();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e(e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    private void resumeSensors() {
        if (sensorHelper != null) {
            sensorHelper.register();
        }
    }

    private void pauseSensors() {
        if (sensorHelper != null) {
            sensorHelper.unregister();
        }
    }

    public void takePicture() {
        // capturing is set only when both listener and handler exist. Without a listener nothing
        // happens, and without a handler the overlay still turns opaque but no request is sent.
        if (capturing) return;

        if (listener != null) {
            fadePreview(true);
            if (handler != null) {
                capturing = true;
                if (listener != null) {
                    listener.onTakeRequest();
                }
            }
        }
    }

    private void applyBeautyLevel() {

        // The front camera reads "newBeautyLevel", which defaults to beauty_level (default 2). The
        // back camera reads "newBeautyLevelBack", which defaults to 0 when onlyFrontBeauty is true
        // and otherwise to beauty_level. The raw level is posted as a ZoomState.
        int defaultLevel = getPref().getInt("beauty_level", 2);
        boolean onlyFront = getPref().getBoolean("onlyFrontBeauty", true);

        int beautyLevel = 0;
        if (cameraView != null && cameraView.getCameraHelper() != null && cameraView.getCameraHelper().isFrontCamera()) {
            beautyLevel = getPref().getInt("newBeautyLevel", defaultLevel);
            filterManager.setBeautyLevel(ImageUtils.lerp(beautyLevel, 0.0f, 1.0f));
        } else {
            beautyLevel = getPref().getInt("newBeautyLevelBack", onlyFront ? 0 : defaultLevel);
            filterManager.setBeautyLevel(ImageUtils.lerp(beautyLevel, 0.0f, 1.0f));
        }

        // The raw preference integer is posted, not the value passed through ImageUtils.lerp.
        RxBus.getInstance().post(new CameraStates.ZoomState(beautyLevel));
    }

    @SuppressLint("NewApi")
    private void setupCameraParameters() {
        // Nothing happens without a camera, and in that case onCameraOpened is not sent either.
        if (cameraView == null) return;
        if (cameraView.getCameraHelper() == null) return;
        if (cameraView.getCameraHelper().getCamera() == null) return;

        // The listener hears of the opened camera before any parameter is computed, even if
        // configuration later fails and reports an error.
        if (listener != null) {
            listener.onCameraOpened();
        }

        Logger.e("qwill ready camera start " + (Thread.currentThread() == Looper.getMainLooper().getThread()));

        List<Camera.Size> previewSizes = cameraView.getCameraHelper().getSupportedPreviewSizes();
        List<Camera.Size> picSizes = cameraView.getCameraHelper().getSupportedPictureSizes();
        int cameraFacing = cameraView.getCameraHelper().getCameraId();
        boolean isSupportFullPreviewSize = cameraView.getCameraHelper().isFullPreviewSupported();
        List<String> focusModes = cameraView.getCameraHelper().getSupportedFocusModes();
        cameraView.getCameraHelper().getMinExposure();

        // needZoomReset is true only for a back camera whose helper supports a full preview size.
        // The zoom is then set to 0 in the parameters below.
        if (isSupportFullPreviewSize && !cameraView.getCameraHelper().isFrontCamera()) {
            needZoomReset = true;
        } else {
            needZoomReset = false;
        }

        // Only the back camera gets an explicit focus mode, in this order of preference:
        // continuous (video while recording video, picture otherwise), then auto, then infinity.
        if (focusModes != null && cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            try {
                Camera cam = cameraView.getCameraHelper().getCamera();
                if (cam != null) {
                    Camera.Parameters params = cam.getParameters();
                    if (params != null) {
                        if (focusModes.contains(continuousFocusMode())) {
                            params.setFocusMode(continuousFocusMode());
                            cam.setParameters(params);
                            Logger.d("Orin", "Set Camera Mode : Continuous-picture");
                        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            cam.setParameters(params);
                            Logger.d("Orin", "Set Camera Mode : Auto");
                        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                            cam.setParameters(params);
                            Logger.d("Orin", "set camera param : infinity");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.d("Orin", "Can't init focus Mode");
                e.printStackTrace();
            }
        }

        final Camera camera = cameraView.getCameraHelper().getCamera();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                camera.enableShutterSound(false);
            } catch (Exception e) {
                Logger.e("tavo");
            }
        }

        int pictureWidth = CameraConfig.screenSize.x;
        int pictureHeight = CameraConfig.screenSize.y;

        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. A 1080x2340 screen becomes
        // 2340x1080 here.
        if (getResources().getConfiguration().orientation == 1) {
            int tempWidth = pictureHeight;
            pictureHeight = pictureWidth;
            pictureWidth = tempWidth;
        }
        Camera.Size optimalPreviewSize;

        Camera.Parameters param;
        try {
            param = camera.getParameters();
        } catch (Exception e) {
            if (listener != null && getContext() != null) {
                listener.onCameraError(getContext().getString(R.string.error_camera_restart));
            }
            return;
        }

        if (param != null && previewSizes != null && picSizes != null) {
            // If the preview sizes include a wide one, full screen counts as unsupported when the
            // picture sizes have none. If they do not, it is always unsupported. A full ratio that
            // is unsupported sends the listener back to 4:3 and stops configuring.
            boolean isFullScreen = isWideAspect(previewSizes);
            boolean fullUnsupported = isFullScreen ? !isWideAspect(picSizes) : !isFullScreen;
            if (fullUnsupported && ratio == PictureRatio.PIC_FULL) {
                listener.resetToFourThree();
                return;
            }

            optimalPreviewSize = findPreviewSize(previewSizes, pictureWidth, pictureHeight, ratio);

            if (optimalPreviewSize == null) {
                new CameraPreviewSizeNullException("optimalPreviewSize is null. Back to home");
                if (listener != null) {
                    listener.onCameraError(getString(R.string.error_camera_restart));
                }
                return;
            }

            Logger.e("!!! 프리" + optimalPreviewSize.width + " - " + optimalPreviewSize.height);

            int previewWidth = optimalPreviewSize.width;
            int previewHeight = optimalPreviewSize.height;

            param.setPreviewSize(previewWidth, previewHeight);

            if(param.getPreviewSize() == null) {
                new CameraPreviewSizeNullException("parameters.previewSize is null. Back to home");
                if (listener != null) {
                    listener.onCameraError(getString(R.string.error_camera_restart));
                }
                return;
            }
            Logger.e("PreviewSize get check : " +param.getPreviewSize().width+" x "+param.getPreviewSize().height );
            try {
                int picMaxSize = Math.min(EngineConstants.MAX_PIC_SIZE, EngineConstants.DEVICE_MAX_PIC_SIZE);
                // Full ratio asks for 16:9 pictures, and both 4:3 and 1:1 ask for 4:3.
                optimalPicSize = findPictureSize(picSizes, ratio == PictureRatio.PIC_FULL ? 16.0 / 9.0 : 4.0 / 3.0, picMaxSize);

                if (optimalPicSize == null) {
                    new CameraPicSizeNullException("optimalPicSize is null. Back to home");
                    if (listener != null) {
                        listener.onCameraError(getString(R.string.error_camera_restart));
                    }
                    return;
                }

                Logger.e("getOptimalPicSize RESULT - C.MAX_PIC_SIZE : " + picMaxSize + " RESIZE_SIZE : " + EngineConstants.RESIZE_SIZE + " !!!! 사진 " + optimalPicSize.width + " - " + optimalPicSize.height);
                param.setPictureSize(optimalPicSize.width, optimalPicSize.height);
                Logger.e("check memory : " + AppUtil.checkBitmapFitsInMemory(optimalPicSize.width, optimalPicSize.height, 4));
            } catch (Exception e) {
                Logger.e("set picture param error : " + e.getLocalizedMessage());
            }

            try {
                if (needZoomReset) param.setZoom(0);
            } catch (Exception e) {
            }

            // Parameters are pushed only while no preview runs. If that fails, they are retried
            // once with width and height of the preview size swapped, and a second failure is only
            // logged.
            if (!cameraView.isPreviewing()) {
                try {
                    camera.setParameters(param);
                } catch (Exception e) {
                    try {
                        param.setPreviewSize(previewHeight, previewWidth);
                        camera.setParameters(param);
                    } catch (Exception exception) {
                        new Throwable("setParam Failed : " + exception.getLocalizedMessage());
                        exception.printStackTrace();
                    }
                }
            }

            try {
                // These camera values are copied into CameraConfig. iso and aperture are read by
                // raw parameter key.
                CameraConfig.focalLength = param.getFocalLength();
                CameraConfig.whiteBalance = param.getWhiteBalance();
                CameraConfig.iso = param.get("iso");
                CameraConfig.aperture = param.get("aperture");
                Logger.e("camera para info " + CameraConfig.focalLength + " " + CameraConfig.whiteBalance + " " + CameraConfig.iso + " " + CameraConfig.aperture);
            } catch (Exception e) {
                // no - op
            }

            try {
                if (getActivity() != null) {
                    // Display orientation per screen rotation: 0 gives 180, 90 gives 0, 180 gives
                    // 270, 270 gives 180.
                    switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
                        case Surface.ROTATION_0:
                            camera.setDisplayOrientation(180);
                            break;
                        case Surface.ROTATION_90:
                            camera.setDisplayOrientation(0);
                            break;
                        case Surface.ROTATION_180:
                            camera.setDisplayOrientation(270);
                            break;
                        case Surface.ROTATION_270:
                            camera.setDisplayOrientation(180);
                            break;
                    }
                }
            } catch (Exception e) {
                // no - op
            }

            // Reached only after a preview size was set. Every failure return above leaves
            // cameraReady unchanged.
            cameraReady = true;
            Logger.e("qwill ready camera end ");
            return;
        }

        // Reached when the parameters or either size list is null.
        if (listener != null && getContext() != null) {
            listener.onCameraError(getContext().getString(R.string.error_camera_restart));
        }
    }

    private void updatePictureSize() {
        // A reentry guard. It is cleared on every exit path, including the early return when the
        // camera or its parameters cannot be read.
        if (picSizeBusy) return;
        picSizeBusy = true;

        Camera camera;
        List<Camera.Size> picSizes;
        Camera.Parameters param;

        try {
            camera = cameraView.getCameraHelper().getCamera();
            picSizes = cameraView.getCameraHelper().getSupportedPictureSizes();
            param = camera.getParameters();
        } catch (Exception e) {
            picSizeBusy = false;
            return;
        }

        double ratioNum = ratio == PictureRatio.PIC_FULL ? 16.0 / 9.0 : 4.0 / 3.0;

        try {
            int picMaxSize = Math.min(EngineConstants.MAX_PIC_SIZE, EngineConstants.DEVICE_MAX_PIC_SIZE);
            optimalPicSize = findPictureSize(picSizes, ratioNum, picMaxSize);
            // A null size throws here and is caught, so the camera keeps its previous picture
            // size. The parameters are applied afterwards in both cases, even while previewing.
            Logger.e("getOptimalPicSize RESULT - C.MAX_PIC_SIZE : " + picMaxSize + " RESIZE_SIZE : " + EngineConstants.RESIZE_SIZE + " !!!! 사진 " + optimalPicSize.width + " - " + optimalPicSize.height);
            param.setPictureSize(optimalPicSize.width, optimalPicSize.height);
        } catch (Exception e) {
            Logger.e("Bram set picture param error : " + e.getLocalizedMessage());
        }

        try {
            camera.setParameters(param);
        } catch (Exception e) {
            e.printStackTrace();
        }

        picSizeBusy = false;
    }

    private Camera.Size findPreviewSize(List<Camera.Size> sizes, int w, int h, PictureRatio ratio) {
        Camera.Size result = null;

        if (sizes == null) return null;

        // The size cap depends on density level: 1440x1080 at level 3 or above, 1280x960 at level
        // 2, and 960x720 otherwise.
        int size = DeviceUtil.getDensityLevel();
        int maxCameraPickSizeW = 960;
        int maxCameraPickSizeH = 720;

        if (size >= 3) {
            maxCameraPickSizeW = 1440;
            maxCameraPickSizeH = 1080;
        } else if (size == 2) {
            maxCameraPickSizeW = 1280;
            maxCameraPickSizeH = 960;
        }

        // first the smallest matching size above the limit
        for (Camera.Size s : sizes) {
            // A size must match the ratio exactly: 16h = 9w for full, and 4h = 3w for both 4:3 and
            // 1:1. With a 1280x960 cap and 4:3 sizes 1920x1440, 1440x1080, 1280x960 and 640x480,
            // the sizes above the cap are 1920x1440 and 1440x1080, so this pass picks 1440x1080.
            if (maxCameraPickSizeW < s.width || maxCameraPickSizeH < s.height) {
                if (((ratio == PictureRatio.PIC_FULL ? 16 : 4) * s.height == ((ratio == PictureRatio.PIC_FULL ? 9 : 3) * s.width))
                        && (result == null || (result.width * result.height) > (s.width * s.height))) {
                    result = s;
                }
            }
        }

        // otherwise the largest matching size within the limit
        if (result == null) {
            // Runs only when no size above the cap matches. With the same list minus the two large
            // sizes, it picks 1280x960.
            for (Camera.Size s : sizes) {
                if (maxCameraPickSizeW >= s.width && maxCameraPickSizeH >= s.height) {
                    if (((ratio == PictureRatio.PIC_FULL ? 16 : 4) * s.height == ((ratio == PictureRatio.PIC_FULL ? 9 : 3) * s.width))
                            && (result == null || (result.width * result.height) < (s.width * s.height))) {
                        result = s;
                    }
                }
            }
        }


        return result;
    }

    private Camera.Size findPictureSize(List<Camera.Size> sizes, double targetRatio, int picMaxSize) {

        if (getActivity() == null) return null;
        if (sizes == null) return null;

        // A limit of 0 is treated as 3000.
        picMaxSize = picMaxSize == 0 ? 3000 : picMaxSize;

        Display display = getActivity().getWindowManager().getDefaultDisplay();

        // The shorter display side is used only by the fallback below, and the device display's
        // height is used when this value is not positive.
        int size = Math.min(display.getHeight(), display.getWidth());

        if (size <= 0) {
            Display deviceDisplay = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            size = deviceDisplay.getHeight();
        }

        Camera.Size optimalSize = null;

        {
            // Try to find an size match aspect ratio and size
            Logger.e("getOptimalPicSize modelName " + Build.MODEL.toUpperCase());
            ArrayList<Camera.Size> foundSize = new ArrayList<>();
            // width and height describe the screen in picture orientation: for a 1080-wide screen
            // at 4:3, height is 1440. Inside the loops the local double ratio hides the field of
            // the same name.
            int width = CameraConfig.screenSize.x;
            double origianlDeviceRatio = ratio == PictureRatio.PIC_FULL ? 16.0 / 9.0 : ratio == PictureRatio.PIC_4X3 ? 4.0 / 3.0 : 1.0;
            int height = (int) ((double) CameraConfig.screenSize.x * origianlDeviceRatio);

            for (int i = 0; i < sizes.size(); i++) {
                Camera.Size camSize = sizes.get(i);
                double ratio = (double) camSize.width / (double) camSize.height;
                Logger.e("getOptimalPicSize p ratio " + camSize.width + "x" + camSize.height + " : " + ratio + " " + width + " " + height);
                // A match is within 0.05 of the target ratio and not wider than the limit. It is
                // added before the size test below.
                if (Math.abs(ratio - targetRatio) < 0.05 && camSize.width <= picMaxSize) {
                    Logger.e("getOptimalPicSize call ratio " + camSize.width + "x" + camSize.height + " : " + ratio);
                    foundSize.add(camSize);

                    // Collecting stops at the first match that is smaller than the screen, and
                    // that match is kept. With a 1080x1440 target and 4:3 sizes 4000x3000,
                    // 3264x2448, 2592x1944, 1280x960 and 640x480, the list ends at 1280x960 with
                    // four entries.
                    if (camSize.width >= height && camSize.height >= width) {
                        if (camSize.width == width) {
                        }
                    } else {
                        break;
                    }
                }
            }

            if (foundSize.size() > 0) {
                // In that example HIGH takes 4000x3000, MEDIUM takes entry 4/2 = 2 (2592x1944),
                // and any other level takes the last entry (1280x960). Both of those take the
                // first entry instead when the first match is already smaller than the screen.
                if (CameraConfig.qualityLevel == CameraConfig.QualityLevel.HIGH) {
                    optimalSize = foundSize.get(0);
                } else if (CameraConfig.qualityLevel == CameraConfig.QualityLevel.MEDIUM) {
                    Camera.Size foundOne = foundSize.get(0);
                    if (foundOne.width >= height && foundOne.height >= width) {
                        optimalSize = foundSize.get(foundSize.size() / 2);
                    } else {
                        optimalSize = foundSize.get(0);
                    }
                } else {
                    Camera.Size foundOne = foundSize.get(0);
                    if (foundOne.width >= height && foundOne.height >= width) {
                        optimalSize = foundSize.get(foundSize.size() - 1);
                    } else {
                        optimalSize = foundSize.get(0);
                    }
                }
                Logger.e("getOptimalPicSize result call ratio " + optimalSize.width + "x" + optimalSize.height + " : " + ((double) optimalSize.width / (double) optimalSize.height) + " " + foundSize.size() + " " + CameraConfig.qualityLevel);
            }

            if (optimalSize != null) {
                Camera.Size newSize = null;
                // A chosen size still smaller than the screen is replaced, at levels other than
                // NORMAL, by the last ratio match found before it in list order. This scan ignores
                // the width limit. In the example 1280x960 becomes 2592x1944.
                if ((optimalSize.width < height || optimalSize.height < width) && CameraConfig.qualityLevel != CameraConfig.QualityLevel.NORMAL) {
                    for (int i = 0; i < sizes.size(); i++) {
                        Camera.Size camSize = sizes.get(i);
                        double ratio = (double) camSize.width / (double) camSize.height;
                        if (camSize.width == optimalSize.width && camSize.height == optimalSize.height) {
                            break;
                        } else if (Math.abs(ratio - targetRatio) < 0.05) {
                            newSize = camSize;
                        }
                    }
                    if (newSize != null) {
                        optimalSize = newSize;
                        Logger.e("getOptimalPicSize is low display size - new Size " + optimalSize.width + " " + optimalSize.height);
                    }
                }
            }
        }

        if (optimalSize == null) {
            Logger.e("No preview size match the aspect ratio");

            // Continue to find one approximating the desired size
            double minDiff = Double.MAX_VALUE;
            // Fallback when no size matches the ratio: the size whose height is closest to the
            // shorter display side. The strict test keeps the earliest size on ties.
            for (Camera.Size camSize : sizes) {
                if (Math.abs(camSize.height - size) < minDiff) {
                    minDiff = Math.abs(camSize.height - size);
                    optimalSize = camSize;
                }
            }
        }

        return optimalSize;
    }

    private void adjustSurfaceLayout() {
        // Height is screen width times the ratio. A 1080-wide screen gives 1440 at 4:3 and 1080 at
        // 1:1, and a 1081-wide screen gives 1441, which is raised to 1442.
        surfaceWidth = CameraConfig.screenSize.x;
        double targetRatio = ratio == PictureRatio.PIC_FULL ? 16.0 / 9.0 : ratio == PictureRatio.PIC_4X3 ? 4.0 / 3.0 : 1.0;
        surfaceHeight = (int) (CameraConfig.screenSize.x * targetRatio);

        Logger.e("adjustSurfaceLayoutSize " + surfaceWidth + " / " + surfaceHeight);

        // keep the height even
        if (surfaceHeight % 2 == 1) {
            surfaceHeight += 1;
        }

        if (previewView != null) {
            previewView.setFinalWidth(surfaceWidth);
            previewView.setFinalHeight(surfaceHeight);
        }

        try {
            int marginTop = 0;

            if (previewView != null) {

                if (ratio == PictureRatio.PIC_1X1) {
                    marginTop = (int) CameraConfig.squareTopMargin;
                }

                ConstraintSet set = new ConstraintSet();
                set.clone(rootLayout);
                set.constrainWidth(previewView.getId(), CameraConfig.screenSize.x);
                set.constrainWidth(guideOverlay.getId(), CameraConfig.screenSize.x);
                set.constrainWidth(recView.getId(), CameraConfig.screenSize.x);
                // Full ratio uses the whole screen height. The other ratios use the computed
                // surface height, and the preview, guide and recording views get the same box.
                set.constrainHeight(previewView.getId(), ratio == PictureRatio.PIC_FULL ? CameraConfig.screenSize.y : surfaceHeight);
                set.constrainHeight(guideOverlay.getId(), ratio == PictureRatio.PIC_FULL ? CameraConfig.screenSize.y : surfaceHeight);
                set.constrainHeight(recView.getId(), ratio == PictureRatio.PIC_FULL ? CameraConfig.screenSize.y : surfaceHeight);
                // Side 3 is ConstraintSet.TOP and target 0 is ConstraintSet.PARENT_ID, so each
                // view hangs from the parent's top. 1:1 adds the configured square top margin.
                set.connect(previewView.getId(), 3, 0, 3);
                set.connect(guideOverlay.getId(), 3, 0, 3);
                set.connect(recView.getId(), 3, 0, 3);
                set.setMargin(previewView.getId(), 3, marginTop);
                set.setMargin(guideOverlay.getId(), 3, marginTop);
                set.setMargin(recView.getId(), 3, marginTop);
                set.applyTo(rootLayout);

                // Full ratio uses the preview ratio from ImageUtils as the maximum, with its scale
                // at least 1. 4:3 uses 1 for both, and 1:1 uses scale 1 with a maximum of 0.
                if (ratio == PictureRatio.PIC_FULL) {
                    float maxScreenSizeRatio = ImageUtils.getPreviewRatio(ratio);
                    previewView.setPreviewScaleRatio(maxScreenSizeRatio < 1 ? 1 : maxScreenSizeRatio);
                    previewView.setMaxScreenSizeRatio(maxScreenSizeRatio);
                } else {
                    previewView.setPreviewScaleRatio(1);
                    previewView.setMaxScreenSizeRatio(ratio == PictureRatio.PIC_1X1 ? 0f : 1f);
                }
            }
        } catch (Exception e) {
            Logger.e("adjust layout e : " + e.toString());
        }
    }

    // 오토포커스 or Exposure
    private void focusArea(Camera camera, int areaX, int areaY, int areaSizeY, boolean isFrontCamera, Point pointFullSize) {
        // A negative coordinate clears the focus and metering areas instead of setting one.
        if (areaX < 0 || areaY < 0) {
            applyFocusAreas(camera, null);
        } else {
            int halfHeight;
            int halfWidth;
            int clickX;
            int clickY;

            // focusAt and focusRunnable both pass false, so the front-camera swap below is only
            // reached through other callers.
            if (!isFrontCamera) {
                halfHeight = pointFullSize.y >> 1;
                halfWidth = pointFullSize.x >> 1;

                clickX = areaX;
                clickY = areaY;

            } else {
                // mirrored: the axes are swapped
                halfHeight = pointFullSize.x >> 1;
                halfWidth = pointFullSize.y >> 1;

                clickX = areaY;
                clickY = pointFullSize.x - areaX;
            }

            Logger.e("setAutoFocusArea " + areaX + " " + areaY + " " + pointFullSize.x + " " + pointFullSize.y + " " + halfHeight + " " + halfWidth);

            final float oneUnit = 1000.0f;
            // Maps view coordinates to the -1000..1000 camera space. The area spans from the tap
            // point minus areaSizeY up to the tap point itself. In a 1000x1000 view, a tap at
            // (750, 250) gives left 400, right 500, top -600 and bottom -500.
            float left = (int) (oneUnit / halfWidth * (clickX - halfWidth)) - areaSizeY;
            int top = (int) (oneUnit / halfHeight * (clickY - halfHeight)) - areaSizeY;
            float right = areaSizeY + left;
            int bottom = areaSizeY + top;

            Logger.e("setAutoFocusArea22 " + left + " " + right + " " + top + " " + bottom);

            // 범위 체크
            if (left < -oneUnit) {
                left = -oneUnit;
            }
            if (top < -oneUnit) {
                top = -(int) oneUnit;
            }
            if (right > oneUnit) {
                right = oneUnit;
            }
            if (bottom > oneUnit) {
                bottom = (int) oneUnit;
            }

            // The rectangle is built with its axes turned: in the example it is Rect(-600, -500,
            // -500, -400). The clamping above only limits the outer edges.
            Rect rect = new Rect(top, (int) -right, bottom, (int) -left);
            List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
            focusAreas.add(new Camera.Area(rect, 1000));

            try {
                applyFocusAreas(camera, focusAreas);
            } catch (Exception e) {
                // keep going
            }
        }
    }

    private void applyFocusAreas(Camera camera, List<Camera.Area> focusAreas) {
        // The same list goes to focus and metering, each only when the camera allows at least one
        // area, and a null list clears both. The mode becomes continuous-video while recording
        // video if supported, otherwise auto, so continuous-picture is never set here. The later
        // return message restores it.
        Camera.Parameters params = camera.getParameters();

        int maxFocusAreas = params.getMaxNumFocusAreas();
        int maxMeteringAreas = params.getMaxNumMeteringAreas();

        if (maxFocusAreas > 0) {
            params.setFocusAreas(focusAreas);
        }
        if (maxMeteringAreas > 0) {
            params.setMeteringAreas(focusAreas);
        }

        if (continuousFocusMode() != null && continuousFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            Logger.d("Orin", "setFocusMode : continuous-video");
        } else if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            Logger.d("Orin", "setFocusMode : auto");
        }

        try {
            camera.setParameters(params);
        } catch (Exception e) {
            // no - op
        }
    }

    private void onFocusResult(boolean result, Camera camera) {
        try {
            // Only a failed focus on the back camera of a device without continuous-picture
            // support shows the no-focus label. Every result then goes on to onCameraReady.
            if (!result && camera != null && camera.getParameters() != null) {
                List<String> supportedFocusModes = camera.getParameters().getSupportedFocusModes();
                if (!supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    if (cameraView != null && !cameraView.getCameraHelper().isFrontCamera()) {
                        RxBus.getInstance().post(new CameraStates.LabelState(getString(R.string.camera_no_support_focus), true));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        onCameraReady();
    }

    private void onCameraReady() {
        // With touchShot on, the listener gets onCameraInfo after every focus result, successful
        // or not.
        if (CameraConfig.touchShot) {
            if (listener != null) {
                listener.onCameraInfo();
            }
        }
    }

    private void postFocusCheck(int ms) {
        // Any queued return to continuous focus is replaced, so only the most recent delay counts.
        if (handler != null) {
            handler.removeMessages(5861);
            handler.sendEmptyMessageDelayed(5861, ms);
        }
    }

    private void postFocusAreaMessage(int x, int y, int ms) {
        if (handler != null) {
            // Only one timeout is queued at a time. The coordinates travel in arg1 and arg2.
            handler.removeMessages(5862);

            Message message = new Message();
            message.what = 5862;
            message.arg1 = x;
            message.arg2 = y;
            handler.sendMessageDelayed(message, ms);
        }
    }

    public void resetCaptureState() {
        resumeSensors();
        // Keeps the screen on and clears focusing, so a new focus run can start even if the
        // previous one never reported back.
        if (getActivity() != null) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        focusing = false;
    }

    private void changeRatio(PictureRatio newRatio) {
        if (previewView == null) {
            return;
        }

        PictureRatio beforeRatio = ratio;
        ratio = newRatio;

        // The ratio field changes immediately, and the opaque overlay covers the preview until
        // onPreviewStarted fades it. The layout work runs later, posted to overlayView's message
        // queue.
        fadePreview(true);
        overlayView.post(() -> applyRatioChange(beforeRatio, newRatio));
    }

    private void applyRatioChange(PictureRatio beforeRatio, PictureRatio newRatio) {
        try {

            adjustSurfaceLayout();

            if (ratio == PictureRatio.PIC_FULL) {
                previewView.setMaxScreenSizeRatio(ImageUtils.getPreviewRatio(ratio));
            } else if (ratio == PictureRatio.PIC_1X1) {
                previewView.setMaxScreenSizeRatio(0f);
            } else {
                previewView.setMaxScreenSizeRatio(1f);
            }

            cameraView.stopPreview();

            // 4:3 and 1:1 share the same preview and picture ratio, so the camera is reconfigured
            // only when leaving or entering full ratio. The preview is stopped first because
            // setupCameraParameters pushes parameters only while no preview runs.
            if (beforeRatio == PictureRatio.PIC_FULL || ratio == PictureRatio.PIC_FULL) {
                setupCameraParameters();
            }

            startPreviewIfReady();

            previewView.invalidate();

            if (guideOverlay != null) {
                guideOverlay.setIs16x9(newRatio == PictureRatio.PIC_FULL);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void changeRatioDelayed(PictureRatio newRatio, int cameraId) {
        if (previewView == null) {
            return;
        }

        PictureRatio beforeRatio = ratio;
        // The ratio field changes only while pendingRatio is null.
        if (pendingRatio == null) {
            ratio = newRatio;
        }

        overlayView.post(() -> applyRatioChangeZoom(beforeRatio, cameraId));
    }

    private void applyRatioChangeZoom(PictureRatio beforeRatio, int cameraId) {
        try {

            adjustSurfaceLayout();

            if (ratio == PictureRatio.PIC_FULL) {
                previewView.setMaxScreenSizeRatio(ImageUtils.getPreviewRatio(ratio));
            } else if (ratio == PictureRatio.PIC_1X1) {
                previewView.setMaxScreenSizeRatio(0f);
            } else {
                previewView.setMaxScreenSizeRatio(1f);
            }

            if (beforeRatio == PictureRatio.PIC_FULL || ratio == PictureRatio.PIC_FULL) {
                setupCameraParameters();
            }

            // The camera manager switches to the given camera id instead of a stop and start. The
            // beauty level is then applied again because the front and back cameras read different
            // preferences.
            cameraView.changeCameraRatio(cameraId, null);
            previewView.invalidate();
            applyBeautyLevel();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String continuousFocusMode() {
        // Continuous-video is used only while a video-mode recording runs. All other cases use
        // continuous-picture.
        if (captureMode.isVideo() && previewView != null && previewView.isRecording()) {
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        }

        return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
    }

    /**
     * if setting fails, returns false. Otherwise, returns true.
     */
    private boolean trySetFocusMode(String focusMode) {
        Logger.d("Orin", "SET FOCUS MODE : " + focusMode);

        boolean success = false;

        if (cameraView != null && cameraView.getCameraHelper() != null) {

            try {
                List<String> focusModeList = cameraView.getCameraHelper().getSupportedFocusModes();

                if (focusModeList != null && focusModeList.contains(focusMode)) {
                    cameraView.getCameraHelper().setFocusMode(focusMode);
                    success = true;
                }
            } catch (Exception e) {
                Logger.d("Orin", "Can't set focus mode : " + focusMode + " cause by " + e.toString());
            }
        }

        return success;
    }

    @Override
    public boolean isCapturing() {
        // True only in video mode with an active recording. Still-picture work never counts as
        // capturing.
        return captureMode.isVideo() && previewView != null && previewView.isRecording();
    }

    private void startRecording() {
        // Passes the preview to VideoRecorder.stop. lockFocus and the message carrying a label
        // string come through here.
        VideoRecorder.getInstance().stop(previewView);
    }

    private void stopRecording() {
        // VideoRecorder.finish is posted to the UI thread. getActivity must be non-null when this
        // is called.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoRecorder.getInstance().finish(previewView);
            }
        });
    }

    private void onCameraFailed(String msg) {
        Logger.e("Camera Failed : " + msg);
        cameraReady = false;
    }

    private boolean isWideAspect(List<Camera.Size> sizes) {
        // Always false when the screen is not of full ratio. Otherwise any size with width over
        // height of at least 16/9 counts: 1920x1080 does, because both float divisions round the
        // same value, and 1440x1080 does not.
        boolean isFull = ImageUtils.isFullRatio(getContext());
        if (!isFull) return false;

        boolean isWideAspect = false;

        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if ((float) size.width / size.height >= 16f / 9) {
                    isWideAspect = true;
                    break;
                }
            }
        }

        return isWideAspect;
    }

    private void fadePreview(boolean fadeIn) {
        // true makes the overlay opaque at once and hides the preview. false animates it from its
        // current alpha to transparent over 500 ms.
        if (fadeIn) {
            overlayView.setAlpha(1f);
        } else {
            ValueAnimator anim = ValueAnimator.ofFloat(overlayView.getAlpha(), 0f);
            anim.addUpdateListener(animation -> onFadeUpdate(animation));
            anim.setDuration(500);
            anim.start();
        }
    }

    private void onFadeUpdate(ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue();
        overlayView.setAlpha(alpha);
    }

    private void applyFps(double fps) {
        applyFpsAndFlag(fps, true);
    }

    private void applyFpsAndFlag(double fps, boolean lastUpdate) {
        if (fps > 0) {
            faceDetectEnabled = true;

            if (!maxFaceSizeSet) {
                // The maximum point count is computed once per fragment: a face buffer of 200
                // gives (200 / 2) * 0.9 = 90.
                FaceTrackShader.maxPoints = (int) ((EngineConfig.getFaceBufferSize() / 2.0f) * 0.9f);
                maxFaceSizeSet = true;
            }

            if (cameraView != null && cameraView.isPreviewing()) {
                previewView.setPreviewCallback(previewCallback);
            }

            // The budget is the fps value passed through AppUtil.range with bounds 0 and
            // maxPoints. An odd result such as 37 becomes 36, since points come in x,y pairs.
            maxPointCount = (int) AppUtil.range((int) fps, 0.0f, FaceTrackShader.maxPoints);
            // should be even
            if (maxPointCount % 2 == 1) {
                maxPointCount = maxPointCount - 1;
            }
        } else {
            // When tracking is off, the callback is detached and the faces cleared only while
            // previewing. The engine's face-detect flag is updated in every case.
            faceDetectEnabled = false;
            if (cameraView != null && cameraView.isPreviewing()) {
                previewView.setPreviewCallback(null);
                facePoints.clear();
                if (filterManager != null) {
                    filterManager.updateFaces(0, facePoints);
                }
            }
            maxPointCount = 0;
        }

        if (filterManager != null) {
            filterManager.setFaceDetectEnabled(faceDetectEnabled);
        }

        // Callers that pass false (pauseCamera) turn tracking off without losing the budget that
        // resumeCamera restores.
        if (lastUpdate) {
            lastFps = (int) fps;
        }
    }

    private boolean maxFaceSizeSet;

    @Override
    public void startCapture() {
        // Acts only while recording: it toggles pause and reports onRecordFinished when the toggle
        // left the recording paused.
        if (isCapturing()) {
            previewView.togglePause();
            if (previewView.isPaused()) {
                if (listener != null) {
                    listener.onRecordFinished();
                }
            }
        }
    }

    @Override
    public void stopCapture() {
        // Acts only on a paused recording: it toggles and reports onRecordPrepare once the
        // recording has resumed.
        if (isCapturing() && previewView.isPaused()) {
            previewView.togglePause();
            if (!previewView.isPaused()) {
                if (listener != null) {
                    listener.onRecordPrepare();
                }
            }
        }
    }

    @Override
    public void lockFocus() {
        // stopping stays true until handleMessage receives the stop-complete message, so repeated
        // calls before then do nothing.
        if (stopping) {
            return;
        }

        savingVideo = false;
        stopping = true;
        startRecording();

        // The dropped recording returns the UI to idle (finishRecording).
        RxBus.getInstance().post(new CameraStates.SceneMarker());
    }

    @Override
    public void unlockFocus() {

        Logger.e("Bram saveVideo : " + cameraView.isPreviewing() + " / " + listener + " / " + savingVideo + " / " + previewView.isRecording());

        // savingVideo blocks a second save until lockFocus or an ActiveState event clears it. A
        // recording is stopped only while previewing.
        if (!savingVideo && cameraView != null && cameraView.isPreviewing()) {
            if (previewView != null && previewView.isRecording()) {
                savingVideo = true;
                stopRecording();

                // drop the sticker shader that was added for recording
                if (previewView.getShader() != null && previewView.getShader() instanceof ShaderGroup) {
                    ShaderGroup shader = previewView.getShader();
                    // Only the last shader in the group is checked, and only when the group holds
                    // more than one. It is removed when it is a BlendShader tagged sticker, and
                    // then shader.copy() is installed on the preview.
                    if (shader.getShaderCount() > 1) {
                        GLFilter tempShader = shader.getShaderAt(shader.getShaderCount() - 1);

                        if (tempShader != null && tempShader instanceof BlendShader) {
                            BlendShader stickerShader = (BlendShader) tempShader;
                            if (stickerShader.getTag().equals("sticker")) {
                                Logger.e("remove sticker shader!!!! " + shader.getShaderCount());
                                shader.removeShader(tempShader);
                                Logger.e("remove sticker shader after !!!! " + shader.getShaderCount());
                                previewView.setShader(shader.copy());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The second value is the rotate argument of onImageReady, stored in pendingBitmapAlpha and
     * passed back as rotate when replayed.
     */
    private void setPendingBitmap(Bitmap pendingBitmap, int pendingBitmapAlpha) {
        hasPendingBitmap = true;
        this.pendingBitmap = pendingBitmap;
        this.pendingBitmapAlpha = pendingBitmapAlpha;
    }

    @Override
    public void onImageReady(final Bitmap bitmap, int rotate) {

        // While the camera is not previewing, the call is stored and replayed by onPreviewStarted.
        // A null cameraView skips this check.
        if (cameraView != null && !cameraView.isPreviewing()) {
            setPendingBitmap(bitmap, rotate);
            return;
        }

        // Each call tries continuous-video focus first and falls back to auto, before either
        // toggling pause or starting a recording.
        if (!trySetFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            trySetFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // While recording, a call toggles pause. onRecordFinished is reported when the toggle
        // paused the recording, and onRecordPrepare when it resumed it.
        if (previewView.isRecording()) {
            // 녹화중
            previewView.togglePause();
            if (previewView.isPaused()) {
                if (listener != null) {
                    listener.onRecordFinished();
                }
            } else {
                if (listener != null) {
                    listener.onRecordPrepare();
                }
            }

        } else {

            // A new recording needs a ready preview, no save or drop in progress, and a ready
            // recorder. If any is missing, the call returns without a message.
            if (!previewReady) return;
            if (savingVideo) return;
            if (stopping) return;
            if (previewView == null) return;
            if (!previewView.isRecorderReady()) {
                Logger.e("video isn't ready recording not yet");
                return;
            }

            // True for the back camera, or for the front camera when frontNoMirror is set. Its
            // negation is passed to VideoRecorder.start.
            final boolean facingBackRecord = !cameraView.getCameraHelper().isFrontCamera() || (CameraConfig.frontNoMirror && cameraView.getCameraHelper().isFrontCamera());

            VideoRatio size = ratio == PictureRatio.PIC_FULL ? VideoRatio.PIC_FULL
                    : ratio == PictureRatio.PIC_1X1 ? VideoRatio.PIC_1X1
                    : VideoRatio.PIC_4X3;

            // A false return from start ends the call before the indicator, sticker or listener
            // are touched.
            if (!VideoRecorder.getInstance().start(previewView, size, rotate, !facingBackRecord, handler, CameraConfig.screenSize.x, CameraConfig
                    .screenSize.y, CameraConfig.videoQuality))
                return;

            if (fpsView != null) {
                fpsView.setBackgroundColor(0xffff0000);
            }

            // A usable bitmap is added as a sticker BlendShader at the end of the current shader
            // group. unlockFocus removes it when the recording stops.
            if (bitmap != null && !bitmap.isRecycled()) {
                if (previewView != null) {
                    ShaderGroup shader = previewView.getShader();

                    if (shader != null) {

                        BlendShader stickerShader = new BlendShader();
                        stickerShader.setTag("sticker");
                        stickerShader.setBlendBitmap(BlendShader.BlendMode.NORMALBLEND, bitmap);
                        shader.addShader(stickerShader);

                        previewView.setShader(shader);
                    }
                }
            }

            // The shutter is disabled and enabled again 200 ms later, which limits how fast start
            // and pause toggles can follow each other.
            RxBus.getInstance().post(new CameraStates.ShutterEnabled(false));
            handler.postDelayed(() -> enableCaptureButton(), 200L);


            if (listener != null) {
                listener.onVideoShot();
            }
        }
    }

    private void enableCaptureButton() {
        RxBus.getInstance().post(new CameraStates.ShutterEnabled(true));
    }

    private void setCaptureMode(CaptureMode mode) {
        captureMode = mode;

        if (captureMode.isVideo()) {
            if (previewView != null) {
                previewView.setPreviewMode(PreviewMode.VIDEO);
            }
        } else {
            // Still mode prefers continuous-picture focus and falls back to auto. Video mode
            // leaves the focus mode as it is and only switches the preview mode.
            if (!trySetFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                trySetFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            if (previewView != null) {
                previewView.setPreviewMode(PreviewMode.STILL_IMAGE);
            }
        }
    }

    private boolean onFocusKey(int keyCode) {
        // Only KEYCODE_FOCUS acts. It returns true while the camera is not previewing, and false
        // otherwise, including when a focus run is already active.
        if (keyCode == KeyEvent.KEYCODE_FOCUS) {
            if (cameraView != null && !cameraView.isPreviewing()) {
                return true;
            }

            if (focusing) {
                return false;
            }

            if (handler != null) {
                handler.removeMessages(5862);
            }
            // Removing and posting again debounces the key: presses within 250 ms of each other
            // give one centred focus run.
            handler.removeCallbacks(focusRunnable);
            handler.postDelayed(focusRunnable, 250);
        }
        return false;
    }

    private void focusAt(float x, float y) {

        if (cameraView == null) return;
        if (previewView == null) return;
        if (focusing) return;
        if (cameraView.getCameraHelper() == null) return;
        Camera p = cameraView.getCameraHelper().getCamera();
        if (p == null) return;
        // focusing is set before any work, so overlapping taps are ignored until the callback, the
        // timeout or resetCaptureState clears it.
        focusing = true;
        try {
            p.cancelAutoFocus();
        } catch (RuntimeException e) {
        }

        {
            float focusX = previewView.getWidth() / 2;
            float focusY = previewView.getHeight() / 2;

            // A negative coordinate focuses on the view centre. The timeout message still carries
            // the raw values.
            if (x >= 0 && y >= 0) {
                focusX = x;
                focusY = y;
            }

            try {
                p.cancelAutoFocus();
                // The area size is 100 units of the -1000..1000 camera space. autoFocusCallback
                // reports the result, and the 2000 ms timeout cancels the run if no callback
                // clears it first.
                focusArea(p, (int) focusX, (int) focusY, 100, false, new Point(previewView.getWidth(), previewView.getHeight()));
                p.autoFocus(autoFocusCallback);

                postFocusAreaMessage((int) x, (int) y, 2000);

            } catch (Exception e) {

                try {
                    if (p != null) {
                        p.cancelAutoFocus();
                    }
                } catch (RuntimeException e1) {

                }
            }
        }
    }

    protected Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {

            // Always focuses on the view centre. It does not check focusing itself, because
            // onFocusKey skips posting while a run is active.
            Camera p = cameraView.getCameraHelper().getCamera();
            if (p != null) {
                focusing = true;

                float focusX = previewView.getWidth() / 2;
                float focusY = previewView.getHeight() / 2;

                try {
                    p.cancelAutoFocus();
                    focusArea(p, (int) focusX, (int) focusY, 100, false, new Point(previewView.getWidth(), previewView.getHeight()));
                    p.autoFocus(autoFocusCallback);

                    postFocusAreaMessage((int) focusX, (int) focusY, 2000);

                } catch (Exception e) {
                    try {
                        if (p != null) {
                            p.cancelAutoFocus();
                        }
                    } catch (RuntimeException e1) {

                    }
                }
            }
        }
    };

    private void updateGuideline(int value) {
        // Only -1, 0 and 1 act: -1 hides the guide with 0 guidelines, 0 shows 1 guideline and 1
        // shows 2. Any other value leaves the guide unchanged.
        switch (value) {
            case -1: {
                if (guideOverlay != null) {
                    guideOverlay.setGuidelines(0);
                    guideOverlay.setVisibility(View.GONE);
                }
                break;
            }
            case 0: {
                if (guideOverlay != null) {
                    guideOverlay.setGuidelines(1);
                    guideOverlay.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 1: {
                if (guideOverlay != null) {
                    guideOverlay.setGuidelines(2);
                    guideOverlay.setVisibility(View.VISIBLE);
                }
                break;
            }
            default:
                break;
        }
    }

    private void onPreviewSetup() {

    }
}
