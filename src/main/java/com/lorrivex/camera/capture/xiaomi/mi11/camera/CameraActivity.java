/*
 * Runs the camera screen. On create it builds the filter controller, the UI fragment and the
 * camera manager, loads saved preferences into CameraConfig and into its own fields, and asks for
 * permissions before the camera session starts. It finds its fragments by tag whenever it needs
 * them. State changes go out to them as CameraStates events on the RxBus. A single photo goes from
 * requestPhotoCapture, through an optional MSG_TIMER countdown on messageHandler, to capturePhoto,
 * then through either the camera picture callback or the mute preview-frame callback into
 * captureResultObserver, processCapturedData and saveCapturedImage. The isCapturing and
 * isSavingImage flags keep shots from overlapping. Collage cells take their own path through
 * onImageCaptureColl, and startup steps wait on the pendingActions stack until a
 * PrepareStackNextEvent pops them.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.vision.CameraSource;
import com.elvaren.android.engine.base.device.DeviceCapability;
import com.elvaren.android.engine.camera.CameraEntry;
import com.elvaren.android.engine.camera.CameraIdProvider;
import com.elvaren.android.engine.effect.FilterEffect;
import com.elvaren.android.engine.video.VideoConfig;
import com.elvaren.android.engine.view.CameraManager;
import com.elvaren.android.filter.manager.FilterPackManager;
import com.elvaren.android.sticker.base.StickerCallback;
import com.elvaren.android.sticker.config.StickerConfig;
import com.elvaren.base.JPActivity;
import com.elvaren.base.PermissionDialog;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.eugdpr.ConsentHelper;
import com.elvaren.base.ui.BaseScaler;
import com.elvaren.base.ui.BaseDialog;
import com.elvaren.base.util.BaseMessageHandler;
import com.elvaren.base.util.DeviceUtils;
import com.elvaren.base.util.RxBus;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyActivity;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.setting.FragmentSetting;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.setting.SettingListener;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.ShareFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.sticker.FragmentSticker;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.Filter;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterEngine;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterFactory;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.ActivityAlbum;
import com.lorrivex.camera.for_.xiaomi.mi11.model.ImageItem;
import com.lorrivex.camera.for_.xiaomi.mi11.model.RegionInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ImageSaver;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CandyDialog;
import com.lorrivex.camera.for_.xiaomi.mi11.util.LocationService;
import com.lorrivex.camera.for_.xiaomi.mi11.util.PrepareStackNextEvent;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class CameraActivity extends CandyActivity implements CameraUiListener, CameraModule, SettingListener, CameraManager.CameraPreviewListener, BaseMessageHandler.MessageListener {

    /**
     * what code of the countdown message. arg1 holds the seconds still to wait, and
     * onHandleMessage reposts the message one second later with arg1 lowered by one until it
     * reaches 0, which triggers the shot or recording.
     */
    private static final int MSG_TIMER = 112;
    /**
     * Queued after a successful save outside capture intents. onHandleMessage clears isCapturing
     * on it only once ImageSaver reports no pending saves.
     */
    private static final int MSG_REFRESH = 113;
    /**
     * Armed for 3 seconds when a camera-API picture is requested. pictureCallback removes it when
     * valid data arrives; if it fires first, onHandleMessage clears isCapturing so the shutter
     * responds again.
     */
    private static final int MSG_SAFETY_CAPTURE = 9991;
    /**
     * Request code for the album activity; a result code equal to REQ_FINISH closes this activity
     * as well.
     */
    private static final int REQ_GALLERY = 56;
    /**
     * Request code whose RESULT_OK or RESULT_CANCELED turns geotagging on or off in
     * onActivityResult; onPermissionGranted tests the same value as a literal 9.
     */
    private static final int REQ_LOCATION = 9;
    /**
     * With result code REQ_RESTART, onActivityResult rebuilds the filter controller from the
     * returned filterId extra.
     */
    private static final int REQ_CROP = 1003;
    private static final int REQ_FINISH = 2000;
    /**
     * Result code that, for REQ_CROP, tells this activity to rebuild its filters.
     */
    private static final int REQ_RESTART = 2002;
    /**
     * Preference key for the preview vignette: 0 means on and -1 means off, matching the encoding
     * of CameraConfig.previewVignette.
     */
    private static final String PREF_IS_PREVIEW_VINNET = "isPreviewVinnet";

    /**
     * Handler for the countdown, safety-timeout and refresh messages; created in
     * initCameraManagers and shared with CameraFragment.
     */
    private BaseMessageHandler messageHandler;
    private SoundPool soundPool;
    private LocationService locationService;
    private FrameLayout stickerContainer;
    /**
     * Preview size for the current picMode. It is recomputed whenever picMode changes and used to
     * crop sticker layers and to place collage cells.
     */
    private SizeCalculator previewSizeHelper;
    /**
     * One-second timer of a front shot that waits for the screen flash. While it is live,
     * onShutterRequest ignores taps and stopPreviewTasks can cancel it.
     */
    private Disposable delayedCaptureDisposable;
    /**
     * Three-second auto-close timer of the old result overlay; disposed when that overlay is
     * detached earlier.
     */
    private Disposable resultTimerDisposable;
    private TextView dualDisplayAlertView;
    /**
     * Camera list for switchCamera, filled from buildCameraList; if building it throws,
     * switchCamera's catch path falls back to cycling ids.
     */
    private CameraInfoHelper cameraInfoHelper;
    /**
     * Collage output buffers. collageBitmap takes the filtered cells, originalCollageBitmap the
     * unfiltered ones when saveOriginal is set, and resultBitmap the sticker layer. All are
     * allocated at cell 0 and recycled when back cancels a collage in progress.
     */
    private Bitmap collageBitmap;
    private Canvas collageCanvas;
    private Bitmap originalCollageBitmap;
    private Canvas originalCollageCanvas;
    private Bitmap resultBitmap;
    private Canvas stickerCanvas;
    private Canvas resultCanvas;
    /**
     * Size of the collage output. The first cell fixes it and the last cell sets it back to null,
     * so the next collage measures again.
     */
    private Point collageSize;
    private PermissionDialog permissionDialog;
    private boolean galleryPending;
    /**
     * Both flags come from the launching intent. In a capture-intent run the saved image is
     * returned as the activity result and the activity finishes; result overlays, gallery and
     * going home are skipped.
     */
    private boolean isImageCaptureIntent;
    private boolean isVideoCaptureIntent;
    private int captureIndex;
    private int savedOrientation;
    /**
     * Last device orientation seen while no shot is running. onOrientationChanged stops updating
     * it while isCapturing is set, so the shot keeps the orientation it had at shutter time.
     */
    private int lastOrientation;
    private FilterEngine filterEngine;
    private FrameLayout adContainer;
    private boolean shouldShowRate;
    private int rateInitCount;
    private int rateAlertCount;
    private int appRunCount;
    private boolean isFilterNew;
    private boolean isFullRatioSupported;
    private boolean isCameraFirst;
    /**
     * Set and saved on the start where isCameraFirst was not yet stored, and read back on later
     * starts. Together with isFastFlash it picks the fast result flow, where FragmentLanding opens
     * at shutter time, over the FragmentLandingOld flow.
     */
    private boolean is533User;
    /**
     * isCapturing spans from the shutter to the end of processing, and isSavingImage covers the
     * write to storage. Either one blocks new shots, mode changes, the gallery and leaving on
     * back.
     */
    private boolean isCapturing;
    private boolean isSavingImage;
    private CandyDialog customDialog;
    private Disposable resumeDisposable;
    private FilterController filterController;
    private CameraManager cameraManager;
    private CameraWorker cameraWorker;
    /**
     * Current picture ratio. It is stored per camera side as a PictureRatio ordinal under
     * frontPicMode and rearPicMode.
     */
    private PictureRatio picMode;
    /**
     * Non-null while a collage layout is chosen. It sends capturePhoto down the collage path, and
     * its rects count becomes collageCount.
     */
    private RegionInfo collageSettings;
    private FilterEffect filterEffect;
    private Filter lastFilter;
    /**
     * Holds the PrepareStackNextEvent subscription made in setupStartupSteps; cleared in
     * onDestroy.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private CaptureMode cameraMode = CaptureMode.PICTURE;
    private Bitmap stickerResult = null;
    private boolean isPermissionRequested = false;
    /**
     * True while the cykik slider is above 0. It forces the preview-frame capture path after the
     * ready check.
     */
    private boolean captureAllowed = false;
    /**
     * True only for a non-front camera that reports a flash; set in onCameraOpened.
     */
    private boolean flashSupported = false;
    private boolean startupDone = false;
    private boolean pendingFlag = false;
    private boolean readyFlag = false;
    /**
     * Number of cells in the current collage layout. The cell whose index equals collageCount - 1
     * triggers the merge.
     */
    private int collageCount = 0;
    private int beautyLevel = 0;
    /**
     * Last value of the cykik slider. A change that crosses 0 rebuilds the filter effect.
     */
    private int cykikLevel = 0;
    /**
     * Read from pref_is_fast_flash, false when that key was never stored. Together with is533User
     * it chooses when the shutter effect and the landing fragment appear.
     */
    private boolean isFastFlash = true;
    /**
     * True when the open camera lists flash modes other than a lone "off". When it is false on a
     * front camera with a flash mode set, the screen is lit instead through FrontFlashOn and
     * FrontFlashOff.
     */
    private boolean isFlashAvailable = false;
    /**
     * Mirrors CameraConfig.previewVignette == 0 and is flipped by togglePreviewVignette.
     */
    private boolean isPreviewVignette = false;
    private boolean touchShotEnabled = false;
    /**
     * Set when a crop result returned a filter id. onFiltersLoaded then refreshes the controller
     * once and clears it.
     */
    private boolean isFilterChanged = false;
    /**
     * Saved first filter, as read in onRemoteDataLoaded; null when empty.
     */
    private String firstFilterName = null;
    /**
     * Startup steps, run one per PrepareStackNextEvent, last pushed first. onShutterRequest
     * ignores the shutter while any remain.
     */
    private Stack<Runnable> pendingActions = new Stack<>();
    /**
     * Read from the intent; -1 means a normal launch, which queues the startup steps.
     * attachCameraFragment passes it to handleZoomKey.
     */
    private int navigation = -1;

    /**
     * Receives the picture bytes on the camera-API path, used by performCapture when fromPreview
     * is false. Valid data cancels the safety timeout, switches off a screen flash, and decodes
     * off the main thread, together with any sticker layer, into captureResultObserver.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            if (data != null && cam != null) {
                messageHandler.removeMessages(MSG_SAFETY_CAPTURE);
                // The screen stands in for the flash here: front camera, a flash mode other than
                // OFF, and no usable hardware flash.
                if (cameraManager.getCameraHelper().isFrontCamera()
                        && CameraConfig.flashMode != FlashMode.OFF && !isFlashAvailable) {
                    RxBus.getInstance().post(new CameraStates.FrontFlashOff());
                }
                // The sticker layer is drawn now, before decoding moves to the computation
                // scheduler; createStickerBitmap reads the sticker fragment.
                Bitmap stickeredImage = findStickerFragment() != null && findStickerFragment().hasSticker()
                        ? createStickerBitmap() : null;
                cameraWorker.decodeBytes(data, picMode, stickeredImage)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(captureResultObserver);
                // loadSettings sets restartPreviewAfterShot to true, so after a good shot the
                // preview restarts while decoding continues.
                if (CameraConfig.restartPreviewAfterShot && cameraManager != null) {
                    cameraManager.restartPreview();
                }
                return;
            }
            // Null data or camera: nothing is decoded and the preview just restarts.
            // MSG_SAFETY_CAPTURE is still pending and clears isCapturing after its 3 seconds.
            if (cameraManager != null) {
                cameraManager.restartPreview();
            }
        }
    };

    /**
     * Shared end point for single shots from both the camera callback and the mute preview path in
     * onImageCaptured; the same observer instance is subscribed for every such shot.
     */
    private SingleObserver<CapturedImage> captureResultObserver = new SingleObserver<CapturedImage>() {

        @Override
        public void onSubscribe(Disposable d) {
            Logger.info("captureResultObserver onSubscribe");
            // In the old result flow the shutter effect shows once decoding starts, not at shutter
            // time as in performCapture's fast flow.
            if (!isFastFlash && !is533User) {
                RxBus.getInstance().post(new CameraStates.ShutterEffect());
            }
        }

        @Override
        public void onSuccess(CapturedImage data) {
            Logger.info("captureResultObserver onSuccess : " + (data != null));
            RxBus.getInstance().post(new CameraStates.ModeResult(data));
            // A false from applyPictureRatio counts as a failed shot. It is routed through
            // onError, which resets both flags and shows the save error.
            if (!cameraWorker.applyPictureRatio(picMode, data)) {
                onError(new Exception("No Data"));
                return;
            }
            // isCapturing is cleared early only when privacyAccepted is set; otherwise it stays
            // set until saveCapturedImage finishes or MSG_REFRESH clears it.
            if (CameraConfig.privacyAccepted) {
                isCapturing = false;
            }
            // false marks a single shot; the collage merge passes true.
            processCapturedData(data, false);
            if (cameraManager.getCameraHelper().isFrontCamera()
                    && CameraConfig.flashMode != FlashMode.OFF && !isFlashAvailable) {
                RxBus.getInstance().post(new CameraStates.FrontFlashOff());
            }
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            Logger.error("captureResultObserver : " + e.toString());
            // Both flags are cleared so the next tap can shoot again.
            isSavingImage = false;
            isCapturing = false;
            if (cameraManager.getCameraHelper().isFrontCamera()
                    && CameraConfig.flashMode != FlashMode.OFF && !isFlashAvailable) {
                RxBus.getInstance().post(new CameraStates.FrontFlashOff());
            }
            // The fast-flow landing fragment may already be open, waiting for a result; it is told
            // the save failed.
            if (findLandingFragment() != null) {
                findLandingFragment().showSaveError();
            }
        }
    };

    private int captureCounter = 0;

    private CameraSource.ShutterCallback shutterCallback = new CameraSource.ShutterCallback() {
        @Override
        public void onShutter() {
            RxBus.getInstance().post(new CameraStates.ShutterEffect());
        }
    };

    public void clickMes(View view) {

    }

    /**
     * Builds the screen in a set order: filters and the UI fragment, intent flags, window setup,
     * settings, camera manager, startup steps, then permissions and geotagging.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are not restored: the ones below are added on every create, and the
        // system's copies (the filter settings too) lack the controllers their factories hand in.
        super.onCreate(null);
        setContentView(R.layout.activity_camera);

        // -1 when the intent carries no manualFilter extra; setupFilters passes it on to the
        // controller factory.
        int manualFilter = getIntent().getIntExtra("manualFilter", -1);
        // Must run before the UI fragment is added, since CameraUIFragment.newInstance takes
        // filterController.
        setupFilters(manualFilter);

        // commitNow makes the fragment findable at once, so initCameraManagers below can set its
        // ratio and beauty mode.
        getSupportFragmentManager().beginTransaction().add(R.id.frame_ui, CameraUIFragment.newInstance(getIntent(), filterController, this),
                CameraUIFragment.TAG).commitNowAllowingStateLoss();

        if (getIntent() != null) {
            isImageCaptureIntent = getIntent().getBooleanExtra("isImageCaptureIntent", false);
            isVideoCaptureIntent = getIntent().getBooleanExtra("isVideoCaptureIntent", false);
            navigation = getIntent().getIntExtra("navigation", -1);
        }

        dualDisplayAlertView = findViewById(R.id.tv_dual_display_alert);

        // Prevent click on dual display alert dialog.
        dualDisplayAlertView.setOnTouchListener((v, event) -> handleDualDisplayTouch(v, event));

        adContainer = findViewById(R.id.frame_ad);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Order matters: loadSettings sets picMode and the CameraConfig values that
        // initCameraManagers reads for the size helper and the shot ratio.
        loadSettings();
        initCameraManagers();
        // The first-launch event and the flip dialog are queued only on a normal launch, not when
        // the intent named a navigation target.
        if (navigation == -1) {
            setupStartupSteps();
        }
        isPermissionRequested = true;

        // Request code 3. If any permission is missing, the session starts later in
        // onPermissionGranted(3), which repeats the steps of startCameraSession.
        if (checkPermissions(new String[]{
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 3) == JPActivity.PermissionResult.ALL_GRANTED) {
            startCameraSession();
        }

        // Geotagging stays on only with coarse location permission and an enabled network
        // provider. Otherwise both the isGeoTag preference and CameraConfig.locationEnabled are
        // switched off.
        if (CameraConfig.locationEnabled) {
            if (hasPermissions(new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION
            })) {
                LocationManager manager =
                        (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationService = new LocationService(this);
                    locationService.init();
                    locationService.requestLocation();
                } else {
                    prefs.edit().putBoolean("isGeoTag", false).apply();
                    CameraConfig.locationEnabled = false;
                }
            } else {
                prefs.edit().putBoolean("isGeoTag", false).apply();
                CameraConfig.locationEnabled = false;
            }
        }

        // A fresh screen starts idle; nothing may block the first shutter tap.
        isCapturing = false;
        isSavingImage = false;

        if (0 != 0) {
            initPlaceholder();
        } else {
            RxBus.getInstance();
        }
    }

    /**
     * Only key value 300 acts, and only when the UI fragment exists; it posts ToggleFlag(true).
     */
    private void handleZoomKey(int key) {
        if (key == 300 && findCameraUiFragment() != null) {
            RxBus.getInstance().post(new CameraStates.ToggleFlag(true));
        }
    }

    /**
     * Creates the filter engine, then posts PrepareStackNextEvent so the first queued startup step
     * runs, and listens for system UI changes.
     */
    private void startCameraSession() {
        initFilterEngine();
        RxBus.getInstance().post(new PrepareStackNextEvent(pendingActions));
        setupUiVisibilityListener();
    }

    /**
     * FilterPackManager is loaded from the seven asset JSON packs only when not yet initialized.
     * The controller is rebuilt on every call, including after a crop result, and its listener
     * routes applied and previewed filters to onFilterSelected.
     */
    private void setupFilters(int manualFilter) {
        if (!FilterPackManager.isInitialized()) {
            FilterPackManager.initialize(this,
                    DeviceUtils.readAssetText(this, "filter_pack_premium.json"),
                    DeviceUtils.readAssetText(this, "filter_pack_selfie.json"),
                    DeviceUtils.readAssetText(this, "filter_pack_basic.json"),
                    DeviceUtils.readAssetText(this, "filter_pack_yummy.json"),
                    DeviceUtils.readAssetText(this, "filter_pack_bluehawaii.json"),
                    DeviceUtils.readAssetText(this, "filter_pack_limitededition.json"),
                    DeviceUtils.readAssetText(this, "filter_pack_newyork.json"));
        }

        filterController = FilterFactory.INSTANCE.createController(this, new FilterController.FilterListener() {
            @Override
            public void onFilterApplied(Filter filter, int position) {
                // An applied filter passes true and a previewed one passes false as isFrontMode.
                CameraActivity.this.onFilterSelected(filter, position, true);
            }

            @Override
            public void onFilterPreviewed(Filter filter, int position) {
                CameraActivity.this.onFilterSelected(filter, position, false);
            }

            @Override
            public void onItemToggled(int position, boolean selected) {
                // Item toggles go straight to the bus with their position and selection.
                RxBus.getInstance().post(new CameraStates.ToggleIndex(position, selected));
            }

        }, manualFilter);
    }

    /**
     * Builds a FilterEffect from the filter's spec and posts it with the filter. Nothing happens
     * until initFilterEngine has created the engine. The effect and filter are kept: filterEffect
     * feeds processCapturedData, and lastFilter is used by the cykik slider rebuild.
     */
    private void onFilterSelected(Filter filter, int position, boolean isFrontMode) {
        FilterEngine engine = this.filterEngine;
        if (engine != null) {
            FilterEffect effect = engine.createEffect(this,
                    filter.getSpec().getTexture(),
                    filter.getSpec().getShader(),
                    filter.getId(),
                    filter.getSpec().getStrength(),
                    filter.getSpec().getOptions(),
                    true);
            lastFilter = filter;
            filterEffect = effect;

            // Apply current filter to filter engine
            RxBus.getInstance().post(new CameraStates.FilterState(effect, filter, position, isFrontMode));
        }
    }

    /**
     * Sets up the cache dir, layout helper, message handler, camera list, camera manager and
     * worker. The worker then starts loading collages, logos and ad GIF settings, and focus is set
     * before the UI fragment gets the ratio.
     */
    private void initCameraManagers() {
        VideoConfig.setCacheDir(getFilesDir());
        CameraLayoutHelper.getInstance(this);
        messageHandler = new BaseMessageHandler(this);

        // getCameraId prefers firstCameraId and otherwise falls back to the saved cameraId, 0 when
        // unset.
        int cameraId = getCameraId();

        // Avoid illegal cameraId
        if (cameraId >= Camera.getNumberOfCameras()) {
            // Example: a saved id of 2 on a device with two cameras (ids 0 and 1) becomes 0.
            cameraId = 0;
        }

        // Any failure leaves the helper unusable; switchCamera then falls into its catch and
        // cycles ids by count.
        try {
            cameraInfoHelper = new CameraInfoHelper();
            cameraInfoHelper.setCameras(buildCameraList());
        } catch (Exception e) {
        }

        cameraManager = new CameraManager(this, cameraId);
        // -1 when never saved, so the vignette starts off.
        CameraConfig.previewVignette = prefs.getInt(PREF_IS_PREVIEW_VINNET, -1);
        isPreviewVignette = CameraConfig.previewVignette == 0;
        cameraWorker = new CameraWorker(cameraManager);

        // These three loads run without waiting; their errors are printed and then swallowed by
        // onErrorComplete.
        cameraWorker.loadCollages(this)
                .doOnError(Throwable::printStackTrace).onErrorComplete().subscribe();
        cameraWorker.loadLogos(this)
                .doOnError(Throwable::printStackTrace).onErrorComplete().subscribe();
        cameraWorker.loadAdGifConfig(this)
                .doOnError(Throwable::printStackTrace).onErrorComplete().subscribe();

        // Relies on picMode already set by loadSettings.
        previewSizeHelper = new SizeCalculator(picMode);

        // Prefers continuous-picture focus and falls back to auto when the camera does not list
        // it.
        if (!setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        if (findCameraUiFragment() != null) {
            findCameraUiFragment().setShotRatio(picMode)
                    .setBeautyMode(getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        // The camera fragment is usually added later by attachCameraFragment, which hands
        // cameraManager over itself.
        if (findCameraFragment() != null) {
            findCameraFragment().setCameraView(cameraManager);
        }
    }

    /**
     * Lists every camera id, alternating rear and front by index and flagging each list's default
     * id. Example: rear [0, 2] and front [1] give 0 (rear), 1 (front), then 2 (rear); at index 2
     * neither list has an entry and the loop ends.
     */
    private ArrayList<CameraEntry> buildCameraList() {
        CameraIdProvider cameraIdProvider = new CameraIdProvider();
        ArrayList<String> rearCameraIds = cameraIdProvider.getCameraIds(this, true);
        ArrayList<String> frontCameraIds = cameraIdProvider.getCameraIds(this, false);

        String rearCameraId = cameraIdProvider.getDefaultCameraId(this, rearCameraIds);
        String frontCameraId = cameraIdProvider.getDefaultCameraId(this, frontCameraIds);

        ArrayList<CameraEntry> cameras = new ArrayList<>();

        boolean read = true;

        // Interleave rear and front camera ids until both lists are exhausted.
        for (int index = 0; read; ++index) {
            // Reset each round; it stays false only when both lists are past this index, which
            // ends the loop.
            read = false;

            if (rearCameraIds.size() > index) {
                String cameraId = rearCameraIds.get(index);
                cameras.add(new CameraEntry(cameraId, true, rearCameraId.equals(cameraId)));
                read = true;
            }

            if (frontCameraIds.size() > index) {
                String cameraId = frontCameraIds.get(index);

                cameras.add(new CameraEntry(cameraId, false, frontCameraId.equals(cameraId)));
                read = true;
            }
        }

        return cameras;
    }

    /**
     * Callback handed to the filter engine; every engine update becomes a FilterRefresh event.
     */
    private static void postFilterUpdated() {
        RxBus.getInstance().post(new CameraStates.FilterRefresh());
    }

    /**
     * Runs at session start and again from attachCameraFragment; each call replaces filterEngine
     * with a new engine. The beauty level comes from newBeautyLevel for the front camera and from
     * newBeautyLevelBack otherwise. Both default to beauty_level (2 when unset), except that the
     * back default is 0 while onlyFrontBeauty (true when unset) holds. Example: fresh install on
     * the rear camera gives level 0.
     */
    private void initFilterEngine() {
        filterEngine = FilterEngine.Factory.create(CameraActivity::postFilterUpdated);
        filterEngine.init(this);

        int common = prefs.getInt("beauty_level", 2);
        boolean onlyFrontBeauty = prefs.getBoolean("onlyFrontBeauty", true);
        int level = (getCameraId() != Camera.CameraInfo.CAMERA_FACING_FRONT) ? prefs
                .getInt("newBeautyLevelBack", onlyFrontBeauty ? 0 : common) : prefs
                .getInt("newBeautyLevel", common);

        beautyLevel = level;

        // The stored integer level goes through ImageUtils.lerp with bounds 0 and 1 before
        // reaching the engine; the UI gets the raw level through ZoomState.
        filterEngine.setBeautyLevel(ImageUtils.lerp(level, 0f, 1f));
        RxBus.getInstance().post(new CameraStates.ZoomState(level));

        // The controller is refreshed only once the camera fragment exists, so the new engine gets
        // the current filter.
        if (findCameraFragment() != null) {
            FilterController controller = filterController;
            if (controller != null) {
                controller.refresh();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Cancels a dual-display alert still waiting from onPause and hides one already shown, then
     * reposts the flash state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Disposable disposable = this.resumeDisposable;
        if (disposable != null && !disposable.isDisposed()) {
            this.resumeDisposable.dispose();
        }
        setDualDisplayAlertVisible(false);
        refreshFlashState();
        clickInterval = 400;
        touchShotEnabled = false;
    }

    /**
     * Stops a countdown or a delayed flash shot, resets the zoom display to 0 and clears
     * captureAllowed. With more than one display attached, the dual-display alert appears one
     * second later unless onResume cancels it first.
     */
    @Override
    protected void onPause() {
        touchShotEnabled = true;
        stopPreviewTasks();
        super.onPause();
        RxBus.getInstance().post(new CameraStates.ZoomLevel(0.0));
        // captureAllowed mirrors the cykik slider; after a pause it stays false until the slider
        // changes again.
        captureAllowed = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                Display[] displays = displayManager.getDisplays();
                if (displays != null && displays.length > 1) {
                    // The disposable is kept so onResume can cancel the alert if the user returns
                    // within the second.
                    resumeDisposable = Completable.timer(1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                            .subscribe(() -> CameraActivity.this.showDualDisplayAlert());
                }
            }
        }
    }

    /**
     * Tells the overlay the flash state again on resume (the settings or the album may have been
     * open): the current mode, whether the camera has a flash, and whether only the screen can
     * flash (a front camera without flash modes). Nothing is posted before a camera is open.
     */
    private void refreshFlashState() {
        if (cameraManager == null || cameraManager.getCameraHelper() == null
                || !cameraManager.getCameraHelper().isCameraOpened()) {
            return;
        }
        boolean frontWithoutFlash = cameraManager.getCameraHelper().isFrontCamera()
                && cameraManager.getCameraHelper().getSupportedFlashModes() == null;
        RxBus.getInstance().post(new CameraStates.FlashToggle(CameraConfig.flashMode, isFlashAvailable, frontWithoutFlash));
    }

    /**
     * Stops what would shoot while the screen is away: a running countdown (its display goes back
     * to the set seconds, as on back) and a front-flash shot still waiting out its delay (the
     * screen flash is turned off again).
     */
    private void stopPreviewTasks() {
        if (messageHandler != null && messageHandler.hasMessages(MSG_TIMER)) {
            messageHandler.removeMessages(MSG_TIMER);
            isCapturing = false;
            RxBus.getInstance().post(new CameraStates.TimerAction(CameraConfig.countdownSeconds));
        }
        if (delayedCaptureDisposable != null && !delayedCaptureDisposable.isDisposed()) {
            delayedCaptureDisposable.dispose();
            isCapturing = false;
            RxBus.getInstance().post(new CameraStates.FrontFlashOff());
        }
    }

    /**
     * Ends the capture session before going home: nothing pending may shoot, and the preview
     * stops at once; onDestroy closes the camera.
     */
    private void releaseSession() {
        stopPreviewTasks();
        if (cameraManager != null) {
            cameraManager.setStopFlag(true);
            cameraManager.stopPreview();
        }
    }

    /**
     * Declared to throw so it fits the timer's action lambda.
     */
    private void showDualDisplayAlert() throws Exception {
        setDualDisplayAlertVisible(true);
    }

    private void setDualDisplayAlertVisible(boolean visible) {
        TextView view = dualDisplayAlertView;
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Copies stored preferences into CameraConfig and fields. On low-end devices it also saves a
     * lowered picture quality, and it counts starts for the rating prompt.
     */
    private void loadSettings() {
        try {
            // Missing banner ratio strings are ignored and leave the previous CameraConfig values.
            CameraConfig.bannerRatioHome = getString(R.string.banner_ratio_home);
            CameraConfig.bannerRatioCamera = getString(R.string.banner_ratio_camera);
            CameraConfig.bannerRatioGallery = getString(R.string.banner_ratio_gallary);
        } catch (Exception e) {
        }
        CameraConfig.nativeBannerPreloadSize = prefs.getInt("nativeBannerPreloadSize", 5);
        // OpenGL ES 3.0 or newer
        CameraConfig.glEs3Supported = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                .getDeviceConfigurationInfo().reqGlEsVersion >= 196608;
        // A false isCameraFirst marks the first start; is533User is then set and saved, so later
        // starts read it back as true. startupDone copies isCameraFirst.
        isCameraFirst = prefs.getBoolean("isCameraFirst", false);
        if (!isCameraFirst) {
            is533User = true;
            prefs.edit().putBoolean("is533User", true).apply();
        } else {
            is533User = prefs.getBoolean("is533User", false);
        }
        startupDone = isCameraFirst;
        isFastFlash = prefs.getBoolean("pref_is_fast_flash", false);
        CameraConfig.defaultConShot = prefs.getBoolean("isDefConShot", false);
        // Forced on regardless of preferences; pictureCallback relies on it to restart the preview
        // after each good shot.
        CameraConfig.restartPreviewAfterShot = true;
        CameraConfig.saveOriginal = prefs.getBoolean("isSaveOrig", false);
        CameraConfig.locationEnabled = prefs.getBoolean("isGeoTag", false);
        CameraConfig.brightnessVisible = prefs.getBoolean("isBrightnessVisible", false);
        // flipLeftDefault only chooses the default used while isFlipLeft has never been saved.
        if (CameraConfig.flipLeftDefault) {
            CameraConfig.flipFront = prefs.getBoolean("isFlipLeft", true);
        } else {
            CameraConfig.flipFront = prefs.getBoolean("isFlipLeft", false);
        }
        // Until isTouchShot is saved, touchShot defaults to on only when the saved cameraId is
        // 1.
        if (prefs.contains("isTouchShot")) {
            CameraConfig.touchShot = prefs.getBoolean("isTouchShot", false);
        } else {
            CameraConfig.touchShot = prefs.getInt("cameraId", 0) == 1;
        }
        // Quality is stored as a QualityLevel ordinal, MEDIUM by default. On low-end devices HIGH
        // and MEDIUM both drop to NORMAL and the lowered value is saved; any other stored ordinal
        // maps to NORMAL.
        int quality = prefs.getInt("isPicQuality", CameraConfig.QualityLevel.MEDIUM.ordinal());
        if (quality == CameraConfig.QualityLevel.HIGH.ordinal()) {
            if (DeviceCapability.isLowEnd()) {
                CameraConfig.qualityLevel = CameraConfig.QualityLevel.NORMAL;
                prefsEditor.putInt("isPicQuality", CameraConfig.QualityLevel.NORMAL.ordinal()).apply();
            } else {
                CameraConfig.qualityLevel = CameraConfig.QualityLevel.HIGH;
            }
        } else if (quality == CameraConfig.QualityLevel.MEDIUM.ordinal()) {
            if (DeviceCapability.isLowEnd()) {
                CameraConfig.qualityLevel = CameraConfig.QualityLevel.NORMAL;
                prefsEditor.putInt("isPicQuality", CameraConfig.QualityLevel.NORMAL.ordinal()).apply();
            } else {
                CameraConfig.qualityLevel = CameraConfig.QualityLevel.MEDIUM;
            }
        } else {
            CameraConfig.qualityLevel = CameraConfig.QualityLevel.NORMAL;
        }
        CameraConfig.previewBlur = prefs.getInt("isPreviewBlur", -1);
        CameraConfig.gridType = prefs.getInt("mGridType", -1);
        CameraConfig.countdownSeconds = prefs.getInt("timer", 0);
        // The rating counters: mRateInitCount goes up by one on every start, while AppRunCount
        // stops at 1000. Example: stored 999 saves 1000; stored 1000 is left as it is.
        shouldShowRate = prefs.getBoolean("mIsRate", false);
        rateInitCount = prefs.getInt("mRateInitCount", 1);
        rateAlertCount = prefs.getInt("mAlertRateCount", 3);
        prefsEditor.putInt("mRateInitCount", rateInitCount + 1).apply();
        appRunCount = prefs.getInt("AppRunCount", 1);
        if (appRunCount < 1000) {
            prefsEditor.putInt("AppRunCount", appRunCount + 1);
            prefsEditor.apply();
        }
        Logger.debug("Nolan", "App run Count : " + appRunCount);
        isFilterNew = prefs.getBoolean("isFilterNew180918", true);
        // Front defaults to PIC_4X3 and rear to PIC_FULL when nothing is saved for that side.
        if (getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            picMode = PictureRatio.values()[prefs.getInt("frontPicMode", PictureRatio.PIC_4X3.ordinal())];
        } else {
            picMode = PictureRatio.values()[prefs.getInt("rearPicMode", PictureRatio.PIC_FULL.ordinal())];
        }
        // PIC_FULL falls back to PIC_4X3 on screens ImageUtils.isFullRatio rejects; the stored
        // preference keeps PIC_FULL.
        if (!ImageUtils.isFullRatio(this) && picMode == PictureRatio.PIC_FULL) {
            isFullRatioSupported = false;
            picMode = PictureRatio.PIC_4X3;
        }
    }

    /**
     * The find methods look fragments up by tag on every call instead of keeping references. A
     * failing lookup or cast returns null, which callers treat as not shown.
     */
    private CameraFragment findCameraFragment() {
        try {
            return (CameraFragment) getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG);
        } catch (Exception e) {
            return null;
        }
    }

    private FragmentSetting findSettingFragment() {
        try {
            return (FragmentSetting) getSupportFragmentManager().findFragmentByTag(FragmentSetting.TAG);
        } catch (Exception e) {
            return null;
        }
    }

    private FragmentLanding findLandingFragment() {
        try {
            return (FragmentLanding) getSupportFragmentManager().findFragmentByTag(FragmentLanding.TAG);
        } catch (Exception e) {
            return null;
        }
    }

    private FragmentLandingOld findLandingOldFragment() {
        try {
            return (FragmentLandingOld) getSupportFragmentManager().findFragmentByTag(FragmentLandingOld.TAG);
        } catch (Exception e) {
            return null;
        }
    }

    private CameraUIFragment findCameraUiFragment() {
        try {
            return (CameraUIFragment) getSupportFragmentManager().findFragmentByTag(CameraUIFragment.TAG);
        } catch (Exception e) {
            return null;
        }
    }

    private ShareFragment findShareFragment() {
        try {
            return (ShareFragment) getSupportFragmentManager().findFragmentByTag(ShareFragment.TAG);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Back is taken by the first open layer in this order: settings, the landing overlays, the
     * share sheet, the sticker list, the UI fragment's own handling, an unfinished collage, a
     * running countdown and video mode. Only after all of these does the activity close, and not
     * while a shot is capturing or saving.
     */
    @Override
    public void onBackPressed() {
        if (findSettingFragment() != null) {
            findSettingFragment().handleBack();
            return;
        }

        if (findLandingFragment() != null) {
            // A busy landing fragment swallows back without closing.
            if (!findLandingFragment().isBusy()) {
                detachLandingFragment();
            }
            return;
        }
        if (findLandingOldFragment() != null) {
            detachOldLandingFragment();
            return;
        }

        if (findShareFragment() != null) {
            findShareFragment().remove();
            return;
        }

        if (findStickerFragment() != null && findStickerFragment().isStickerListVisible()) {
            // While the sticker lock is shown, back is consumed and the list stays open.
            if (!findStickerFragment().isLockVisible()) {
                setStickerFragmentVisible(false, false);
            }
            return;
        }

        if (findCameraUiFragment() != null) {
            if (findCameraUiFragment().onBackPressed()) {
                return;
            }
        }

        // Close the collage result
        if (collageSettings != null && CameraConfig.collageShotIndex > 0) {
            // Cancelling mid-collage sets index and count back to 0 and frees the partial buffers,
            // so the next shot starts a fresh collage at cell 0.
            CameraConfig.collageShotIndex = 0;
            CameraConfig.collageShotCount = 0;
            isCapturing = false;
            if (collageBitmap != null) {
                if (!collageBitmap.isRecycled()) collageBitmap.recycle();
                collageBitmap = null;
                collageCanvas = null;
            }
            if (originalCollageBitmap != null) {
                if (!originalCollageBitmap.isRecycled()) originalCollageBitmap.recycle();
                originalCollageBitmap = null;
                originalCollageCanvas = null;
            }
            if (resultBitmap != null) {
                if (!resultBitmap.isRecycled()) resultBitmap.recycle();
                resultBitmap = null;
                resultCanvas = null;
            }
            RxBus.getInstance().post(new CameraStates.StageRequest(CaptureStage.RESET, CameraConfig.collageShotIndex,
                    CameraConfig.collageShotCount));
            return;
        }

        // Back during a countdown stops it and restores the countdown display to the set seconds.
        if (messageHandler.hasMessages(MSG_TIMER)) {
            messageHandler.removeMessages(MSG_TIMER);
            isCapturing = false;
            RxBus.getInstance().post(new CameraStates.TimerAction(CameraConfig.countdownSeconds));
            return;
        }

        // Back in video mode returns to photo mode instead of leaving.
        if (cameraMode.isVideo()) {
            changeCaptureMode(CaptureMode.PICTURE, false);
            return;
        }

        if (!isSavingImage && !isCapturing) {
            super.onBackPressed();
        }
    }

    /**
     * prepareCollage resolves the chosen ratio and optional collage layout. On success the preview
     * size is recomputed. A collage stores its cell count, while a plain ratio is saved for the
     * current camera side, so collage choices are not persisted.
     */
    @Override
    public void changePictureRatio(PictureRatio pictureRatio, RegionInfo settings, boolean widthFull) {
        cameraWorker.prepareCollage(pictureRatio, settings)
                .subscribe(new SingleObserver<CameraStates.ConfigPair>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(CameraStates.ConfigPair cfgPair) {
                        picMode = cfgPair.getConfig();
                        collageSettings = cfgPair.getEngineSetting();

                        previewSizeHelper.computeSize(picMode);

                        // Example: a layout with four rects sets collageCount to 4, so the fourth
                        // cell (index 3) triggers the merge.
                        if (collageSettings != null) {
                            collageCount = cfgPair.getEngineSetting().rects.size();
                        } else if (prefs != null && cameraManager != null) {
                            prefs.edit()
                                    .putInt(cameraManager.getCameraHelper().isFrontCamera() ? "frontPicMode" : "rearPicMode",
                                            picMode.ordinal())
                                    .apply();
                        }
                        RxBus.getInstance().post(new CameraStates.ConfigPair(picMode, collageSettings));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("error : " + e.toString());
                    }
                });
    }

    /**
     * Stores pref_support_full_ratio as false and falls back to 4:3 without a collage.
     */
    @Override
    public void resetToFourThree() {
        prefs.edit().putBoolean("pref_support_full_ratio", false).apply();
        changePictureRatio(PictureRatio.PIC_4X3, null, true);
    }

    /**
     * Ignored during a shot or when the mode is unchanged; checkVideoSupport decides the resulting
     * mode.
     */
    @Override
    public void changeCaptureMode(CaptureMode captureMode, boolean showFilter) {
        if (isCapturing || isSavingImage) return;

        if (captureMode == cameraMode) return;

        cameraWorker.checkVideoSupport(captureMode)
                .subscribe(new SingleObserver<CaptureMode>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(CaptureMode cameraModes) {
                        cameraMode = cameraModes;

                        // Video drops any collage layout and resets a countdown longer than 5
                        // seconds to 0. Example: 10 becomes 0, 3 stays. A return to photos
                        // restores continuous-picture focus.
                        if (cameraModes.isVideo()) {
                            collageSettings = null;
                            if (CameraConfig.countdownSeconds > 5) {
                                CameraConfig.countdownSeconds = 0;
                                RxBus.getInstance().post(new CameraStates.TimerAction(CameraConfig.countdownSeconds));
                            }
                        } else if (!setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        }
                        RxBus.getInstance().post(new CameraStates.FilterToggle(CameraActivity.this.cameraMode, showFilter));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("error : " + e.toString());
                        // Only errors whose message contains "arm" show the video-not-supported
                        // toast; other errors are just logged.
                        if (e.getMessage()
                                .contains("arm")) {
                            showToast(true, getString(R.string.video_not_supported));
                        }
                    }
                });
    }

    @Override
    public void onCameraInfo() {
        RxBus.getInstance()
                .post(new CameraStates.HiddenFlag(cameraManager.getCameraHelper().isFrontCamera()));
    }

    /**
     * Handles the three sliders. Beauty is saved on STOP per camera side and applied live on
     * CHANGE. If asking the camera helper for its side throws, the value goes to the front key.
     */
    @Override
    public void onSeekBarChanged(int id, int value, SessionAction action) {

        switch (id) {
            case R.id.sb_beauty:
                if (action == SessionAction.STOP) {
                    try {
                        if (cameraManager.getCameraHelper().isFrontCamera()) {
                            prefsEditor.putInt("newBeautyLevel", value)
                                    .apply();
                        } else {
                            prefsEditor.putInt("newBeautyLevelBack", value)
                                    .apply();
                        }
                    } catch (Exception ex) {
                        prefsEditor.putInt("newBeautyLevel", value)
                                .apply();
                    }
                } else if (action == SessionAction.CHANGE) {
                    if (filterEngine != null) {
                        beautyLevel = value;
                        filterEngine.setBeautyLevel(ImageUtils.lerp(value, 0f, 1f));
                        RxBus.getInstance()
                                .post(new CameraStates.FilterRefresh());
                    }
                }
                break;
            // Every cykik change posts ZoomLevel, but the effect is rebuilt from lastFilter only
            // when the value crosses 0. Example: 0 to 3 and 5 to 0 rebuild, 3 to 5 does not. This
            // needs filterEngine and lastFilter, that is, a filter already applied.
            case R.id.sb_cykik:
                if (action == SessionAction.CHANGE) {
                    RxBus.getInstance()
                            .post(new CameraStates.ZoomLevel(value));
                    captureAllowed = value > 0;
                    if ((value == 0 && cykikLevel > 0) || (value > 0 && cykikLevel == 0)) {
                        FilterEffect effect = filterEngine.createEffect(this,
                                lastFilter.getSpec().getTexture(),
                                lastFilter.getSpec().getShader(),
                                lastFilter.getId(),
                                lastFilter.getSpec().getStrength(),
                                lastFilter.getSpec().getOptions(),
                                true);
                        RxBus.getInstance().post(new CameraStates.EngineHolder(effect));
                    }
                    cykikLevel = value;
                }
                break;

            // Exposure is applied to the engine for any action, not only CHANGE.
            case R.id.sb_exposure:
                if (filterEngine != null) {
                    filterEngine.setExposure(value);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void refreshFilters() {
        // Refreshing is skipped during a shot so the effect in use stays put.
        if (isCapturing) return;

        if (filterController != null) filterController.refresh();
    }

    /**
     * Flips and saves touch-shot. Once isTouchShot is saved, loadSettings stops deriving the
     * default from the camera id.
     */
    @Override
    public void toggleTouchShot() {
        CameraConfig.touchShot = !CameraConfig.touchShot;

        if (prefs != null) prefs.edit()
                .putBoolean("isTouchShot", CameraConfig.touchShot)
                .apply();

        RxBus.getInstance().post(new CameraStates.SwitchState(CameraConfig.touchShot));
    }

    /**
     * The vignette encoding is 0 for on and -1 for off. One assignment writes it into
     * CameraConfig.previewVignette and the preference together.
     */
    @Override
    public void togglePreviewVignette() {
        isPreviewVignette = !isPreviewVignette;

        if (filterEngine != null) filterEngine.setVignette(isPreviewVignette ? 0 : -1);

        if (filterController != null) filterController.refresh();

        if (prefsEditor != null) prefsEditor.putInt(PREF_IS_PREVIEW_VINNET, CameraConfig.previewVignette = isPreviewVignette ? 0 : -1)
                .apply();
        RxBus.getInstance().post(new CameraStates.MirrorState(isPreviewVignette));
    }

    @Override
    public void changeGridType() {
        // The settings toggles below share one pattern: the worker computes the next value from
        // the current one and the preferences, the result goes into CameraConfig and out as an
        // event, and errors are only logged.
        cameraWorker.setGridType(CameraConfig.gridType, prefs)
                .subscribe(new SingleObserver<Integer>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.info("changeGrid onSubscribe");
                    }

                    @Override
                    public void onSuccess(Integer integer) {
                        Logger.info("changeGrid onSuccess : " + integer);
                        CameraConfig.gridType = integer;
                        RxBus.getInstance()
                                .post(new CameraStates.LevelState(CameraConfig.gridType));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("changeGrid onError : " + e.toString());
                    }
                });
    }

    @Override
    public void changeFlashMode() {
        cameraWorker.cycleFlashMode(CameraConfig.flashMode, prefs)
                .subscribe(new SingleObserver<FlashMode>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.info("changeFlash onSubscribe");
                    }

                    @Override
                    public void onSuccess(FlashMode mode) {
                        Logger.info("changeFlash onSuccess : " + mode);
                        CameraConfig.flashMode = mode;
                        // Here a front camera counts as flashless when it reports no flash modes
                        // or fewer than two, such as a lone "off".
                        boolean frontWithoutFlash = cameraManager != null && cameraManager.getCameraHelper() != null
                                && cameraManager.getCameraHelper().isFrontCamera()
                                && (cameraManager.getCameraHelper().getSupportedFlashModes() == null
                                || cameraManager.getCameraHelper().getSupportedFlashModes().size() < 2);
                        RxBus.getInstance().post(new CameraStates.FlashRequest(CameraConfig.flashMode, frontWithoutFlash));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("changeFlash onError : " + e.toString());
                    }
                });
    }

    @Override
    public void changeBrightness() {
        cameraWorker.setBrightnessVisible(CameraConfig.brightnessVisible, prefs)
                .subscribe(new SingleObserver<Boolean>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.info("changeBright onSubscribe");
                    }

                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        Logger.info("changeBright onSuccess : " + aBoolean);
                        CameraConfig.brightnessVisible = aBoolean;
                        RxBus.getInstance().post(new CameraStates.ToggleFlag(CameraConfig.brightnessVisible));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("changeBright onError : " + e.toString());
                    }
                });
    }

    @Override
    public void changeTimer() {
        // The worker is told whether video mode is active, since the allowed countdown values may
        // differ by mode.
        cameraWorker.setTimer(CameraConfig.countdownSeconds, cameraMode.isVideo(), prefs)
                .subscribe(new SingleObserver<Integer>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.info("changeTimer onSubscribe");
                    }

                    @Override
                    public void onSuccess(Integer integer) {
                        Logger.info("changeTimer onSuccess : " + integer);
                        CameraConfig.countdownSeconds = integer;

                        RxBus.getInstance().post(new CameraStates.TimerAction(CameraConfig.countdownSeconds));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("changeTimer onError : " + e.toString());
                    }
                });
    }

    @Override
    public void onRefreshRequested() {
        onRefresh();
    }

    /**
     * The shutter is ignored while capturing, while settings are open, while startup steps remain
     * queued, and while a delayed flash shot waits. An open result overlay is closed instead of
     * shooting. Storage permission is asked with code 11, for which onPermissionGranted does
     * nothing more, so the user taps again after granting.
     */
    @Override
    public void onShutterRequest() {
        if (isCapturing) {
            return;
        }

        if (findSettingFragment() != null) {
            return;
        }

        Stack<Runnable> actions = pendingActions;
        if (actions != null && !actions.isEmpty()) {
            return;
        }

        Disposable disposable = delayedCaptureDisposable;
        if (disposable != null && !disposable.isDisposed()) {
            return;
        }

        // Detach landing fragment.
        if (findLandingFragment() != null) {
            findLandingFragment().remove();
            return;
        }
        if (findLandingOldFragment() != null) {
            findLandingOldFragment().remove();
            return;
        }

        if (checkPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 11) == JPActivity.PermissionResult.ALL_GRANTED) {
            requestPhotoCapture();
        }
    }

    /**
     * With no countdown it shoots at once. Otherwise it starts the MSG_TIMER chain with arg1 set
     * to countdownSeconds, unless a chain is already running. Example: 3 seconds sends arg1 3 now,
     * then 2, 1 and 0 a second apart, and 0 shoots.
     */
    private void requestPhotoCapture() {
        if (isCapturing || isSavingImage) {
            return;
        }
        if (CameraConfig.countdownSeconds == 0) {
            capturePhoto();
        } else {
            BaseMessageHandler handler = messageHandler;
            if (handler != null && !handler.hasMessages(MSG_TIMER)) {

                Message msg = Message.obtain();
                msg.what = MSG_TIMER;
                msg.arg1 = CameraConfig.countdownSeconds;

                messageHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Same countdown chain as for photos; onHandleMessage checks cameraMode at 0 to decide between
     * recording and a photo.
     */
    private void requestVideoCapture() {
        if (isCapturing || isSavingImage) {
            return;
        }
        if (CameraConfig.countdownSeconds == 0) {
            startVideoRecording();
        } else {
            BaseMessageHandler handler = messageHandler;
            if (handler != null && !handler.hasMessages(MSG_TIMER)) {

                Message msg = Message.obtain();
                msg.what = MSG_TIMER;
                msg.arg1 = CameraConfig.countdownSeconds;

                messageHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Takes a photo. With a collage layout it shoots each cell through captureMuteModeColl.
     * Otherwise the worker's ready check chooses between the preview-frame path and the camera-API
     * path.
     */
    private void capturePhoto() {
        if (collageSettings != null) {
            // Without an open camera the collage shot is dropped before isCapturing is set.
            if (cameraManager == null || cameraManager.getCameraHelper() == null || cameraManager.getCameraHelper()
                    .getCamera() == null) {
                return;
            }
            isCapturing = true;

            boolean flipCap = false;
            // Rotation is 90 for rear and 270 for front cameras. Mirroring applies only when the
            // camera id equals CAMERA_FACING_FRONT and flipFront is set.
            int rot = 90;

            try {
                if (cameraManager.getCameraHelper().getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    flipCap = CameraConfig.flipFront;
                }
            } catch (Exception ex) {
            }

            try {
                if (cameraManager.getCameraHelper().isFrontCamera()) {
                    rot = 270;
                }
            } catch (Exception ex) {
            }

            RxBus.getInstance().post(new CameraStates.ShutterEffect());

            // With a screen flash the shot waits one second after FrontFlashOn; the delayed call
            // keeps the rotation and mirroring computed here.
            if (cameraManager != null && cameraManager.getCameraHelper() != null
                    && cameraManager.getCameraHelper().isFrontCamera()
                    && CameraConfig.flashMode != FlashMode.OFF && !isFlashAvailable) {
                RxBus.getInstance().post(new CameraStates.FrontFlashOn());

                final int rotation = rot;
                final boolean flip = flipCap;
                // Give the front screen flash time to light up.
                delayedCaptureDisposable = Completable.timer(1000L, TimeUnit.MILLISECONDS,
                        AndroidSchedulers.mainThread())
                        .subscribe(() -> CameraActivity.this.captureDelayed(rotation, flip));
            } else {
                cameraManager.captureMuteModeColl(this, rot, flipCap, CameraConfig.saveOriginal);
            }
        } else {
            // Snapshot the orientation before the shot. onOrientationChanged stops updating it
            // while isCapturing is set, and performCapture reads captureOrientation for the
            // preview-frame path.
            saveCaptureState();
            // The ready check yields true for a capture from the preview frame and false for the
            // camera picture API; captureIndex is handed along.
            cameraWorker.checkCameraReady(CameraActivity.this, cameraMode, captureIndex)
                    .subscribe(new SingleObserver<Boolean>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            // Set in onSubscribe so the flag is up before the ready check returns
                            // and before any other tap can pass the guards.
                            isCapturing = true;

                            // deviceOrientation holds an orientation value here, the same one
                            // onOrientationChanged writes.
                            if (CameraConfig.deviceOrientation != lastOrientation) {
                                CameraConfig.deviceOrientation = lastOrientation;
                            }

                            Logger.error(" !! pic go" + picMode + " " + (collageSettings != null));

                            MemoryUtil.cleanUp();

                            if (messageHandler != null) {
                                messageHandler.removeMessages(5861);
                                messageHandler.removeMessages(5862);
                            }

                            try {
                                // Analytics failures are swallowed so a logging error cannot stop
                                // the shot.
                                AnalyticsManager.getInstance(CameraActivity.this)
                                        .logEvent("picture_shot",
                                                AnalyticsManager.EventType.ACTION,
                                                "filter_name",
                                                cameraManager != null ?
                                                        (cameraManager.getCameraHelper()
                                                                .isFrontCamera() ? "front" : "rear") : "unknown",

                                                "beauty_level",
                                                String.valueOf(CameraActivity.this.beautyLevel),

                                                "pic_quality", CameraConfig.qualityLevel == null ?
                                                        "unknown" : (
                                                        CameraConfig.qualityLevel == CameraConfig.QualityLevel.HIGH ?
                                                                "high" : (CameraConfig.qualityLevel == CameraConfig.QualityLevel.MEDIUM ?
                                                                "medium" : "row")),

                                                "is_flip",
                                                (CameraConfig.flipFront ? "true" : "false"),

                                                "is_sticker", (findStickerFragment() != null && findStickerFragment().hasSticker() ? "true" : "false"),

                                                "cykik_level",
                                                String.valueOf(CameraActivity.this.cykikLevel),

                                                "shot_size", CameraActivity.this.picMode != null ? CameraActivity.this.picMode.getRatioText() : "unknown");
                            } catch (Exception ex) {
                            }
                        }

                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            // A cykik level above 0 forces the preview-frame path whatever the
                            // ready check said.
                            if (captureAllowed) {
                                aBoolean = true;
                            }

                            if (cameraManager != null && cameraManager.getCameraHelper() != null
                                    && cameraManager.getCameraHelper().isFrontCamera()
                                    && CameraConfig.flashMode != FlashMode.OFF && !isFlashAvailable) {

                                RxBus.getInstance().post(new CameraStates.FrontFlashOn());

                                final boolean flash = aBoolean;
                                delayedCaptureDisposable = Completable.timer(1000L, TimeUnit.MILLISECONDS,
                                        AndroidSchedulers.mainThread())
                                        .subscribe(new Action() {
                                            @Override
                                            public void run() throws Exception {
                                                CameraActivity.this.performCapture(flash);
                                            }
                                        });
                            } else {
                                CameraActivity.this.performCapture(aBoolean.booleanValue());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Same event as the safety timeout posts; isCapturing is cleared so
                            // the shutter works again.
                            RxBus.getInstance().post(new CameraStates.IndexValue(3000));
                            e.printStackTrace();
                            isCapturing = false;
                        }
                    });
        }
    }

    /**
     * Declared to throw so it fits the timer's action lambda.
     */
    private void captureDelayed(int rotation, boolean flip) throws Exception {
        cameraManager.captureMuteModeColl(this, rotation, flip, CameraConfig.saveOriginal);
    }

    /**
     * fromPreview true: captureMute grabs a frame using captureOrientation, and only its errors
     * reach captureResultObserver here. fromPreview false: capturePicture delivers to
     * pictureCallback. In the fast flow the shutter effect and landing fragment appear at once,
     * and MSG_SAFETY_CAPTURE is armed for 3 seconds.
     */
    private void performCapture(boolean fromPreview) {
        if (fromPreview) {
            cameraWorker.captureMute(this, CameraConfig.captureOrientation)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<CapturedImage>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onSuccess(CapturedImage image) {

                        }

                        @Override
                        public void onError(Throwable e) {
                            captureResultObserver.onError(e);
                        }
                    });
        } else {
            cameraWorker.capturePicture(this, pictureCallback)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            if (isFastFlash || is533User) {
                                RxBus.getInstance().post(new CameraStates.ShutterEffect());

                                if (CameraConfig.showPreviewPicture
                                        && !isImageCaptureIntent
                                        && !isVideoCaptureIntent) {
                                    showLandingFragment();
                                }
                            }

                            // If pictureCallback never receives data, this message releases
                            // isCapturing after 3 seconds.
                            messageHandler.sendEmptyMessageDelayed(MSG_SAFETY_CAPTURE, 3000L);
                        }

                        @Override
                        public void onNext(Object o) {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Uses request code 4 for storage and audio; onPermissionGranted(4) calls back here. With the
     * camera fragment present, the sticker layer is rendered once into stickerResult and the live
     * stickers are reset. Focus then moves to continuous video, and onImageReady gets that layer
     * and lastOrientation.
     */
    private void startVideoRecording() {
        isPermissionRequested = true;
        if (checkPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO
        }, 4) != JPActivity.PermissionResult.ALL_GRANTED) {
            return;
        }

        isPermissionRequested = false;
        CaptureListener cameraUiListenerApi = findCameraFragment();
        if (cameraUiListenerApi != null) {
            if (findStickerFragment() != null) {
                resetStickerResult();

                if (findStickerFragment().hasSticker()) {
                    findStickerFragment().resetSticker();
                }
            }

            if (!setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            cameraUiListenerApi.onImageReady(stickerResult, lastOrientation);
        }
    }

    /**
     * Renders the sticker layer at screen size, then crops it to the preview. For 1:1 the crop
     * starts at row previewOffsetX; other ratios crop from the top. Example: screen 1080x2340 with
     * a 1080x1080 1:1 preview at offset 300 keeps rows 300 to 1379. If the crop does not fit, the
     * full screen-size bitmap is returned.
     */
    private Bitmap createStickerBitmap() {
        Bitmap stickeredImage;
        if (findStickerFragment() != null) {
            // The scaler is refreshed first so the sticker fragment draws with current screen
            // metrics.
            BaseScaler.getInstance(this).refresh();
            stickeredImage = Bitmap.createBitmap(CameraConfig.screenSize.x, CameraConfig.screenSize.y,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(stickeredImage);
            findStickerFragment().drawTo(canvas);
            if (picMode == PictureRatio.PIC_1X1) {
                if ((int) CameraConfig.previewOffsetX + previewSizeHelper.getHeight() <= stickeredImage.getHeight()) {
                    stickeredImage = Bitmap.createBitmap(stickeredImage, 0, (int) CameraConfig.previewOffsetX,
                            previewSizeHelper.getWidth(), previewSizeHelper.getHeight());
                }
            } else if (stickeredImage.getHeight() >= previewSizeHelper.getHeight()) {
                stickeredImage = Bitmap.createBitmap(stickeredImage, 0, 0, previewSizeHelper.getWidth(),
                        previewSizeHelper.getHeight());
            } else {
                try {
                    new Throwable(stickeredImage == null ? "sticker bitmap is null" : (previewSizeHelper == null ?
                            "previewSize is null" :
                            "y + height must be <= bitmap.height() : " + stickeredImage.getHeight() + " / " +
                                    previewSizeHelper.getHeight()));
                } catch (Exception exc) {
                }
            }
        } else {
            stickeredImage = null;
        }
        return stickeredImage;
    }

    /**
     * Applies filterEffect's effect to build the display bitmap, posts it, shows a result view if
     * enabled, then saves. It needs a filter already applied, since filterEffect is read here. The
     * timestamp is taken when the observer is built and is shared by the result view and the save.
     */
    private void processCapturedData(final CapturedImage data, final boolean international) {
        cameraWorker.createCapturedImage(international, data, filterEffect.getEffect())
                .subscribe(new SingleObserver<Bitmap>() {
                    private final long timestamp = System.currentTimeMillis();

                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.info("createCapturedImage onSubscribe");
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        if (bitmap == null || bitmap.isRecycled()) {
                            String tmp = "createCapturedImage2 Bitmap is ";
                            tmp = tmp + (bitmap == null ? "null" : "recycled");
                        }

                        Logger.info("createCapturedImage onSuccess");

                        RxBus.getInstance().post(new CameraStates.BitmapHolder(bitmap));

                        // Result views appear only when showPreviewPicture is on and the activity was not
                        // started for a capture intent. The old flow builds FragmentLandingOld;
                        // the other flow fills the FragmentLanding opened at shutter time.
                        if (CameraConfig.showPreviewPicture
                                && !isImageCaptureIntent
                                && !isVideoCaptureIntent) {
                            // The old flow builds FragmentLandingOld from the bitmap now; the fast
                            // flow fills the FragmentLanding opened at shutter time.
                            if (!isFastFlash && !is533User) {
                                showResultFragment(bitmap, timestamp);
                            } else if (findLandingFragment() != null) {
                                findLandingFragment().showResult(bitmap, timestamp);
                            }
                        }

                        // The save starts after the display bitmap is posted, so the preview
                        // appears before storage finishes.
                        saveCapturedImage(data, timestamp, international);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("!! createCapturedImage error : " + e.toString());
                        if (findLandingFragment() != null) {
                            findLandingFragment().showSaveError();
                        }
                    }
                });
    }

    /**
     * Writes on the io scheduler; isSavingImage is set on subscribe and cleared in both outcomes.
     * A capture intent returns RESULT_OK, with EXTRA_OUTPUT set to the saved uri unless
     * result.isFlag() holds, and finishes. Otherwise the uris are posted and MSG_REFRESH is
     * queued.
     */
    private void saveCapturedImage(CapturedImage data, long timestamp, boolean internal) {
        cameraWorker.saveCapturedImage(this, messageHandler, timestamp, data.originalBitmap, data.filteredBitmap,
                internal, CameraConfig.location, previewSizeHelper, data.isMute, isImageCaptureIntent)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<CameraStates.ShareUris>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.info("saveImageFromData onSubscribe");
                        isSavingImage = true;
                    }

                    @Override
                    public void onSuccess(CameraStates.ShareUris result) {
                        if (isImageCaptureIntent) {
                            if (result.isFlag()) {
                                setResult(Activity.RESULT_OK);
                            } else {
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra(MediaStore.EXTRA_OUTPUT, result.getSourceUri());

                                setResult(Activity.RESULT_OK, resultIntent);
                            }

                            isCapturing = false;
                            isSavingImage = false;

                            MemoryUtil.cleanUp();

                            finish();
                        } else {
                            RxBus.getInstance().post(result);
                            if (messageHandler != null) {
                                messageHandler.sendEmptyMessage(MSG_REFRESH);
                            }
                            isCapturing = false;
                            isSavingImage = false;
                            // A finished collage asks the UI to reset its stage, with the counters
                            // as they are at this point.
                            if (collageSettings != null) {
                                RxBus.getInstance().post(new CameraStates.StageRequest(CaptureStage.RESET,
                                        CameraConfig.collageShotIndex, CameraConfig.collageShotCount));
                            }
                        }

                        if (findLandingFragment() != null) {
                            findLandingFragment().showSaveSuccess();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        isCapturing = false;
                        isSavingImage = false;
                        if (findLandingFragment() != null) {
                            findLandingFragment().showSaveError();
                        } else {
                            RxBus.getInstance().post(
                                    new CameraStates.LabelState(getString(R.string.error_camera_save), true));
                        }
                        Logger.error("!! saveImageFromData error : " + e.toString());
                    }
                });
    }

    /**
     * Fast flow: the landing fragment opens at shutter time, before the image exists; showResult
     * and showSaveSuccess fill it later.
     */
    private void showLandingFragment() {
        FragmentLanding landingFragment;
        clearCache(this);

        landingFragment = FragmentLanding.newInstance();
        landingFragment.setClickListener((id, path, uri) -> onLandingAction(id, path, uri));
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_landing, landingFragment, FragmentLanding.TAG)
                .commitNowAllowingStateLoss();
    }

    /**
     * Back closes the overlay; share turns the saved file path into a file uri for the share
     * sheet.
     */
    private void onLandingAction(int id, String path, String uri) {
        if (id == R.id.btn_back) {
            detachLandingFragment();
        } else if (id == R.id.btn_share) {
            Uri fileUri = Uri.fromFile(new File(path));
            showShareFragment(fileUri);
        }
    }

    /**
     * Old flow: the preview is scaled to 90% of screen width for collages and 66.66% otherwise,
     * keeping the aspect ratio. Example: a 1080 px screen and a 3000x4000 image give 719x958. The
     * overlay closes itself after 3 seconds unless detached first.
     */
    private void showResultFragment(Bitmap bitmap, long timestamp) {
        // A null or recycled bitmap shows no overlay.
        if (bitmap == null || bitmap.isRecycled()) {
            new Throwable("result bitmap is " + (bitmap == null ? "null" : "recycled"));
            return;
        }
        FragmentLandingOld landingOldFragment;
        clearCache(this);
        int targetWidth = collageSettings != null ? (int) (0.9 * CameraConfig.screenSize.x)
                : (int) (0.6666 * CameraConfig.screenSize.x);
        int targetHeight = (int) (targetWidth * bitmap.getHeight() * 1f / bitmap.getWidth());
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);

        landingOldFragment = FragmentLandingOld.newInstance(timestamp);
        landingOldFragment.setPreviewBitmap(resizedBitmap);
        landingOldFragment.setClickListener((id, path, uri) -> onLandingOldAction(id, path, uri));
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_landing, landingOldFragment, FragmentLandingOld.TAG)
                .commitNowAllowingStateLoss();

        // Close the result preview automatically.
        resultTimerDisposable = Completable.timer(3L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(() -> CameraActivity.this.onResultTimeout());
    }

    /**
     * Every button first closes the old overlay. Delete then removes the files through the worker
     * and posts ImageItemDeleted; the picture itself opens the gallery with isFrom set.
     */
    private void onLandingOldAction(int id, String path, String uri) {
        if (id == R.id.btn_ad) {
            detachLandingFragment();
        } else if (id == R.id.btn_delete) {
            Logger.error("click delete");
            // Delete is ignored while the save is still running.
            if (isSavingImage) return;
            detachLandingFragment();
            cameraWorker.deleteImageFiles(this, path, uri).subscribe(new CompletableObserver() {
                @Override
                public void onSubscribe(Disposable d) {
                    Logger.info("deleteImage onSubscribe");
                }

                @Override
                public void onComplete() {
                    Logger.info("deleteImage onComplete");
                    RxBus.getInstance().post(new CameraStates.ImageItemDeleted());
                }

                @Override
                public void onError(Throwable e) {
                    Logger.info("deleteImage onError : " + e.toString());
                }
            });
        } else if (id == R.id.btn_share) {
            detachLandingFragment();
            Uri fileUri = Uri.fromFile(new File(path));
            showShareFragment(fileUri);
        } else if (id == R.id.tev_image) {
            detachLandingFragment();
            openGallery(true);
        }
    }

    private void onResultTimeout() throws Exception {
        detachOldLandingFragment();
    }

    /**
     * In the old flow this closes only FragmentLandingOld. In the fast flow it closes
     * FragmentLanding and any open share sheet. LandingClosed is posted only when a landing
     * fragment was actually there.
     */
    private void detachLandingFragment() {
        Logger.error("ellis CameraActivity detachLandingFragment");
        if (!isFastFlash && !is533User) {
            detachOldLandingFragment();
            return;
        }

        if (findLandingFragment() != null) {
            findLandingFragment().remove();
            RxBus.getInstance().post(new CameraStates.LandingClosed());
        }

        if (findShareFragment() != null) {
            findShareFragment().remove();
        }
    }

    /**
     * Cancels the auto-close timer so it cannot fire on an overlay that is already gone.
     */
    private void detachOldLandingFragment() {
        Logger.error("ellis CameraActivity detachLandingFragment");
        Disposable disposable = resultTimerDisposable;
        if (disposable != null && !disposable.isDisposed()) {
            resultTimerDisposable.dispose();
        }

        if (findLandingOldFragment() != null) {
            findLandingOldFragment().remove();
            RxBus.getInstance().post(new CameraStates.LandingClosed());
        }
    }

    /**
     * Choosing a target closes the overlays, logs analytics, then shares the file with the
     * target's label used as the package name.
     */
    private void showShareFragment(Uri fileUri) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_share, ShareFragment.newInstance(new ShareFragment.TargetSelectListener() {

                    @Override
                    public void onTargetSelected(ImageItem imageItem) {
                        detachLandingFragment();

                        try {
                            AnalyticsManager.getInstance(CameraActivity.this).sendEvent("Share_Clcik", "Share", "Click",
                                    "Camera");
                        } catch (Exception ex) {
                            Logger.error("sendFirebaseAnalytics error");
                        }

                        shareImage(imageItem.getLabel(), fileUri);
                    }
                }), ShareFragment.TAG)
                .commitNowAllowingStateLoss();
    }

    private void shareImage(final String packageName, final Uri fileUri) {

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        if (!packageName.equals("...")) {
            shareIntent.setPackage(packageName);
        }

        Uri uri = fileUri.toString()
                .contains("content://") ? fileUri : ImageUtils.toShareableUri(this, fileUri);

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        try {
            startActivity(shareIntent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
            e.printStackTrace();
        }
    }

    /**
     * The UI's capture request counts as a video capture; it goes through the countdown like
     * photos.
     */
    @Override
    public void onCaptureRequest() {
        requestVideoCapture();
    }

    @Override
    public void openGallery(boolean isFrom) {
        // Capture intents never leave for the gallery, and an open result overlay is closed
        // instead of opening it, unless the tap came from the old overlay's picture (isFrom).
        if (isImageCaptureIntent || isVideoCaptureIntent) return;
        if (isSavingImage || isCapturing) return;

        if (findLandingFragment() != null) {
            findLandingFragment().remove();
            return;
        }
        if (!isFrom && findLandingOldFragment() != null) {
            findLandingOldFragment().remove();
            return;
        }

        // Code 12; after the grant, onPermissionGranted calls openGallery(false) again.
        galleryPending = true;
        if (checkPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 12) != JPActivity.PermissionResult.ALL_GRANTED) {
            return;
        }

        isPermissionRequested = false;
        RxBus.getInstance()
                .post(new CameraStates.ZoomInfo());
        try {
            AnalyticsManager.getInstance(this)
                    .logEvent("gallery_click", AnalyticsManager.EventType.ACTION, "click_source", "camera");
        } catch (Exception ignore) {
        }

        Intent intent = new Intent(this, ActivityAlbum.class);
        intent.putExtra("showFirstOne", isFrom);
        // The extra key tells the album whether the camera was in video or photo mode.
        intent.putExtra(cameraMode.isVideo() ? "fromVideo" : "isFromCamera", true);

        startActivityForResult(intent, REQ_GALLERY);
    }

    /**
     * REQ_GALLERY reloads filters and finishes when the album returned REQ_FINISH. REQ_LOCATION
     * saves the geotag choice. REQ_CROP with REQ_RESTART rebuilds filters from the returned id, so
     * data must be present. Any other code goes to the settings fragment and the bus.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_GALLERY) {

            if (filterController != null) filterController.load();

            MemoryUtil.cleanUp();
            if (resultCode == REQ_FINISH) finish();
        } else if (requestCode == REQ_LOCATION) {
            switch (resultCode) {
                case RESULT_OK:
                    if (locationService != null) locationService.requestLocation();
                    prefsEditor.putBoolean("isGeoTag", true)
                            .apply();
                    CameraConfig.locationEnabled = true;
                    break;
                case RESULT_CANCELED:
                    prefsEditor.putBoolean("isGeoTag", false)
                            .apply();
                    CameraConfig.locationEnabled = false;
                    break;
                default:
                    break;
            }
        } else if (requestCode == REQ_CROP) {
            if (resultCode == REQ_RESTART) {

                int filter = data.getIntExtra("filterId", -1);

                // A new controller replaces the old one, so the UI fragment is handed it below.
                setupFilters(filter);

                if (filter != -1) {
                    isFilterChanged = true;
                }

                if (findCameraUiFragment() != null) {
                    findCameraUiFragment().setFilterController(filterController);
                }
            }
        } else {
            if (findSettingFragment() != null) {
                findSettingFragment().onActivityResult(requestCode, resultCode, data);
            }
            RxBus.getInstance().post(new CameraStates.CaptureResult(requestCode, resultCode, data));
        }
    }

    /**
     * Opens settings for the current capture mode; capture intents force auto-save on. Permission
     * requests from settings go through requestPermissionsOrAlert. The transaction is not
     * committed at once, so the fragment appears once the fragment manager runs it.
     */
    @Override
    public void openSettings() {
        FragmentSetting setting = FragmentSetting.newInstance(this);

        if (cameraMode == CaptureMode.PICTURE) {
            setting.setCurrentMode(FragmentSetting.CaptureMode.CAMERA);
        } else if (cameraMode == CaptureMode.VIDEO) {
            setting.setCurrentMode(FragmentSetting.CaptureMode.VIDEO);
        }

        if (isImageCaptureIntent || isVideoCaptureIntent) {
            setting.setAutoSaveEnabled(true);
        }

        setting.setPermissionRequester((permission, requestCode) -> requestPermissionsOrAlert(permission, requestCode));

        setting.setChangeListener(new FragmentSetting.SettingChangeListener() {

            @Override
            public void onPictureQualityChanged() {
                RxBus.getInstance()
                        .post(new CameraStates.SceneTag());
            }

            @Override
            public void onWatermarkVisibilityChanged(boolean b) {
            }
        });

        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_setting, setting, FragmentSetting.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * SYSTEM_ALERT_WINDOW is a special permission that the runtime permission dialog does not
     * grant, so it gets its own dialog instead; other permissions go through checkPermissions.
     */
    private void requestPermissionsOrAlert(String[] permission, int requestCode) {
        if (permission != null && permission.length > 0 && permission[0].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            String[] permissions = {"android.permission.SYSTEM_ALERT_WINDOW"};

            permissionDialog = new PermissionDialog(this, permissions,
                    view -> CameraActivity.this.onAlertPositive(view),
                    view -> CameraActivity.this.onAlertNegative(view));

            permissionDialog.show();
        } else {
            checkPermissions(permission, requestCode);
        }
    }

    /**
     * Both dialog buttons only dismiss it.
     */
    private void onAlertPositive(View view) {
        PermissionDialog dialog = permissionDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void onAlertNegative(View view) {
        PermissionDialog dialog = permissionDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public boolean isFlashSupported() {
        return flashSupported;
    }

    /**
     * Forwards the level to the camera helper; ignored before the manager exists.
     */
    @Override
    public void setZoom(int level) {
        CameraManager manager = this.cameraManager;
        if (manager != null) {
            manager.getCameraHelper()
                    .setZoom(level);
        }
    }

    /**
     * Ignored while the camera fragment is capturing. Otherwise focus switches to auto and the tap
     * point is posted with code 301.
     */
    @Override
    public void onAutoFocusRequest(int x, int y) {
        CaptureListener cameraUiListenerApi = findCameraFragment();
        if (cameraUiListenerApi != null && cameraUiListenerApi.isCapturing()) {
            return;
        }
        setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        RxBus.getInstance()
                .post(new CameraStates.PreviewSize(301, x, y));
    }

    /**
     * Adds CameraFragment with the shared manager and handler, then calls initFilterEngine again,
     * which replaces the engine made at startup. The navigation extra is applied once the fragment
     * is added.
     */
    @Override
    public void attachCameraFragment() {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_camera, CameraFragment.newInstance(cameraManager, messageHandler, this)
                        .setRatio(picMode), CameraFragment.TAG)
                .commitAllowingStateLoss();

        initFilterEngine();

        handleZoomKey(navigation);

        if (filterController != null) filterController.refresh();
    }

    /**
     * The container view is looked up before the sticker fragment is shown, since a new fragment
     * is given it.
     */
    @Override
    public void openSticker(boolean isAuto) {
        try {
            AnalyticsManager.getInstance(this)
                    .logEvent("sticker_click", AnalyticsManager.EventType.ACTION, "click_source", "camera");
        } catch (Exception ignore) {
        }

        stickerContainer = findViewById(R.id.sticker_view);
        setStickerFragmentVisible(true, isAuto);
    }

    @Override
    public void onVideoStart() {
        CaptureListener cameraUiListenerApi = findCameraFragment();
        if (cameraUiListenerApi != null) {
            cameraUiListenerApi.startCapture();
        }
    }

    @Override
    public void onVideoStop() {
        CaptureListener cameraUiListenerApi = findCameraFragment();
        if (cameraUiListenerApi != null) {
            cameraUiListenerApi.stopCapture();
        }
    }

    /**
     * Frees the video sticker layer and clears the live stickers before locking focus.
     */
    @Override
    public void onResetCapture() {
        CaptureListener cameraUiListenerApi = findCameraFragment();
        if (cameraUiListenerApi != null) {
            if (stickerResult != null && !stickerResult.isRecycled()) {
                stickerResult.recycle();
            }

            if (findStickerFragment() != null && findStickerFragment().hasSticker()) {
                findStickerFragment().clearSticker();
            }
            cameraUiListenerApi.lockFocus();
        }
    }

    @Override
    public void onFocusUnlock() {
        CaptureListener cameraUiListenerApi = findCameraFragment();
        if (cameraUiListenerApi != null) {
            cameraUiListenerApi.unlockFocus();
        }
    }

    /**
     * The isStartAtCamera value read here is not kept.
     */
    @Override
    protected void onRefreshUi() {
        super.onRefreshUi();
        RxBus.getInstance()
                .post(new CameraStates.UiRefreshed());

        if (prefs != null) {
            prefs.getBoolean("isStartAtCamera", false);
        }
    }

    /**
     * Code 11 (storage for the shutter) triggers nothing more. 12 reopens the gallery, 3 starts
     * the camera session and 4 resumes video. 9 turns geotagging on if the network provider is
     * enabled, otherwise it asks locationService to check the location settings. Other codes are
     * posted to the bus.
     */
    @Override
    protected void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        galleryPending = false;
        if (requestCode != 11) {
            if (requestCode == 12) {
                openGallery(false);
            } else if (requestCode == 3) {
                initFilterEngine();
                RxBus.getInstance().post(new PrepareStackNextEvent(pendingActions));
                setupUiVisibilityListener();
            } else if (requestCode == 4) {
                RxBus.getInstance().post(new CameraStates.PermissionGranted(4));
                startVideoRecording();
            } else if (requestCode == 9) {
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (locationService == null) {
                    locationService = new LocationService(this);
                    locationService.init();
                }
                if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    prefsEditor.putBoolean("isGeoTag", true).apply();
                    CameraConfig.locationEnabled = true;
                } else {
                    locationService.checkLocationSettings();
                }
                if (findSettingFragment() != null) {
                    findSettingFragment().refreshItemForKey("isGeoTag");
                }
            } else {
                RxBus.getInstance().post(new CameraStates.PermissionGranted(requestCode));
            }
        }
    }

    /**
     * A denial also clears galleryPending and is posted to the bus with the denied and never-ask
     * lists.
     */
    @Override
    protected void onPermissionDenied(int requestCode, ArrayList<String> denied, ArrayList<String> neverAsk, boolean showRationale) {
        super.onPermissionDenied(requestCode, denied, neverAsk, showRationale);
        galleryPending = false;
        if (requestCode == 11) {
            Logger.error("brant permission FILE cancel");
        }
        RxBus.getInstance().post(new CameraStates.PermissionDenied(requestCode, denied, neverAsk, showRationale));
    }

    /**
     * Message 581 requests a shot as if the shutter were pressed. The safety timeout releases a
     * stuck capture, and the countdown and refresh messages are handled below. Every message is
     * finally reposted on the bus as MessageHolder.
     */
    @Override
    public void onHandleMessage(Message message) {
        int what = message.what;
        if (what == 581) {
            requestPhotoCapture();
        } else if (what == MSG_SAFETY_CAPTURE) {
            RxBus.getInstance().post(new CameraStates.IndexValue(3000));
            isCapturing = false;
        } else {
            switch (what) {
                case MSG_TIMER: {
                    // At 0 the countdown ends; cameraMode at this moment decides between recording
                    // and a photo.
                    if (message.arg1 == 0) {
                        try {
                            if (cameraMode.isVideo()) {
                                startVideoRecording();
                            } else {
                                capturePhoto();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    // Count down one second at a time.
                    Message next = Message.obtain();
                    next.what = MSG_TIMER;
                    next.arg1 = message.arg1 - 1;
                    messageHandler.sendMessageDelayed(next, 1000L);
                    break;
                }
                case MSG_REFRESH:
                    // While ImageSaver still has pending saves, isCapturing stays set and the
                    // refresh is skipped.
                    if (ImageSaver.getInstance() != null
                            && ImageSaver.getInstance().getPendingCount() > 0) {
                        Logger.error("saveTOCONSHOT CAPTUREDPICTURE : saving is not completed "
                                + ImageSaver.getInstance().getPendingCount());
                        break;
                    }
                    Logger.error("saveTOCONSHOT CAPTUREDPICTURE " + isCapturing);
                    isCapturing = false;
                    // Without the result preview nothing else resets the collage state, so it is
                    // done here.
                    if (!CameraConfig.showPreviewPicture) {
                        resetCollageState();
                    }
                    break;
                default:
                    break;
            }
        }
        RxBus.getInstance().post(new CameraStates.MessageHolder(message));
    }

    /**
     * A firstCameraId of 0 or more wins over the saved cameraId; with no preferences the id is 0.
     */
    private int getCameraId() {
        if (firstCameraId >= 0) {
            return firstCameraId;
        }
        if (prefs != null) {
            return prefs.getInt("cameraId", 0);
        }
        return 0;
    }

    /**
     * Entry point of the mute preview capture. The fast flow shows the shutter effect and landing
     * fragment first. The frame is then wrapped and cropped on the computation scheduler and
     * delivered to captureResultObserver. Returns true.
     */
    @Override
    public boolean onImageCaptured(Bitmap originalBitmap, Bitmap filteredBitmap) {
        Logger.error("quill capture mute - get bitmap data ");
        if (isFastFlash || is533User) {
            RxBus.getInstance().post(new CameraStates.ShutterEffect());
            if (CameraConfig.showPreviewPicture && !isImageCaptureIntent && !isVideoCaptureIntent) {
                showLandingFragment();
            }
        }
        Single.<CapturedImage>create(emitter -> emitMuteCapture(originalBitmap, filteredBitmap, emitter))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(captureResultObserver);
        return true;
    }

    /**
     * Runs on the computation scheduler. Invalid bitmaps emit null, which captureResultObserver
     * receives as its data.
     */
    private void emitMuteCapture(Bitmap originalBitmap, Bitmap filteredBitmap, SingleEmitter<CapturedImage> emitter) throws Exception {
        Bitmap stickerBitmap;
        if (findStickerFragment() != null && findStickerFragment().hasSticker()) {
            stickerBitmap = createStickerBitmap();
        } else {
            stickerBitmap = null;
        }
        if (cameraWorker.isBitmapValid(originalBitmap, filteredBitmap)) {
            CapturedImage image = new CapturedImage(originalBitmap, filteredBitmap, stickerBitmap);
            image.isMute = true;
            emitter.onSuccess(cameraWorker.cropForCollage(picMode, image, stickerBitmap));
        } else {
            emitter.onSuccess(null);
        }
    }

    /**
     * Handles one collage cell. emitCollageCapture draws the cell into the shared buffers off the
     * main thread. Back on the main thread the stage event is posted, the cell's own bitmaps are
     * recycled and the index advances. Example with collageCount 3: cells 0, 1 and 2 post FIRST,
     * BETWEEN and LAST; after cell 2 the merged collage is processed and both counters return to
     * 0.
     */
    @Override
    public boolean onImageCaptureColl(Bitmap originalBitmap, Bitmap filteredBitmap) {
        Single.<CapturedImage>create(emitter -> emitCollageCapture(originalBitmap, filteredBitmap, emitter))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<CapturedImage>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.info("onImageCaptureColl onSubscribe");
                        // collageShotCount counts collage shots begun. collageShotIndex is the index of the
                        // cell being filled.
                        CameraConfig.collageShotCount++;
                    }

                    @Override
                    public void onSuccess(CapturedImage image) {
                        if (cameraManager.getCameraHelper().isFrontCamera()
                                && CameraConfig.flashMode != FlashMode.OFF && !isFlashAvailable) {
                            RxBus.getInstance().post(new CameraStates.FrontFlashOff());
                        }
                        Logger.info("onImageCaptureColl onSuccess : " + (image != null));
                        // The FIRST test comes first, so with a single cell FIRST is posted, yet
                        // the merge below still runs because index 0 equals collageCount - 1.
                        CameraStates.StageRequest stage = CameraConfig.collageShotIndex == 0
                                ? new CameraStates.StageRequest(CaptureStage.FIRST, CameraConfig.collageShotIndex,
                                CameraConfig.collageShotCount)
                                : CameraConfig.collageShotIndex == collageCount - 1
                                ? new CameraStates.StageRequest(CaptureStage.LAST, CameraConfig.collageShotIndex,
                                CameraConfig.collageShotCount)
                                : new CameraStates.StageRequest(CaptureStage.BETWEEN, CameraConfig.collageShotIndex,
                                CameraConfig.collageShotCount);
                        RxBus.getInstance().post(stage);
                        // The cell bitmaps are already drawn into the collage buffers, so they are
                        // freed here.
                        if (image.filteredBitmap != null && !image.filteredBitmap.isRecycled()) {
                            image.filteredBitmap.recycle();
                            image.filteredBitmap = null;
                        }
                        if (image.originalBitmap != null && !image.originalBitmap.isRecycled()) {
                            image.originalBitmap.recycle();
                            image.originalBitmap = null;
                        }
                        // The last shot of the collage builds the final image.
                        if (CameraConfig.collageShotIndex == collageCount - 1) {
                            if ((isFastFlash || is533User)
                                    && CameraConfig.showPreviewPicture && !isImageCaptureIntent
                                    && !isVideoCaptureIntent) {
                                showLandingFragment();
                            }
                            // mergeCollage combines the filtered, original and sticker buffers;
                            // true marks the collage path in processCapturedData.
                            CapturedImage collage = cameraWorker.mergeCollage(originalCollageBitmap, collageBitmap,
                                    resultBitmap);
                            processCapturedData(collage, true);
                            CameraConfig.collageShotIndex = 0;
                            CameraConfig.collageShotCount = 0;
                            collageSize = null;
                        } else {
                            CameraConfig.collageShotIndex++;
                        }
                        // Cleared after every cell so the next cell's shutter is accepted.
                        isCapturing = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed cell leaves the index where it was, so the next shot retries
                        // the same cell.
                        if (cameraManager.getCameraHelper().isFrontCamera()
                                && CameraConfig.flashMode != FlashMode.OFF && !isFlashAvailable) {
                            RxBus.getInstance().post(new CameraStates.FrontFlashOff());
                        }
                        if (findLandingFragment() != null) {
                            findLandingFragment().showSaveError();
                        }
                        Logger.error("corwin error : " + e.toString());
                        isSavingImage = false;
                        isCapturing = false;
                        MemoryUtil.cleanUp();
                    }
                });
        return true;
    }

    /**
     * computeCollageRect places the cell using the layout, the preview size and the collage size
     * fixed by the first cell.
     */
    private void emitCollageCapture(Bitmap originalBitmap, Bitmap filteredBitmap, SingleEmitter<CapturedImage> emitter) throws Exception {
        Logger.info("onImageCaptureColl");
        if (cameraWorker.isBitmapValid(originalBitmap, filteredBitmap)) {
            CapturedImage image = new CapturedImage(originalBitmap, filteredBitmap, null);
            image.isMute = true;
            CropInfo frame = cameraWorker.computeCollageRect(collageSettings, previewSizeHelper, collageSize,
                    image.filteredBitmap.getWidth(), image.filteredBitmap.getHeight());
            if (collageSize == null) {
                collageSize = frame.getSize();
            }
            // Only the first cell allocates the output bitmaps; later cells draw into the same
            // canvases. originalCollageBitmap exists only when saveOriginal was set at the first
            // cell.
            if (CameraConfig.collageShotIndex == 0) {
                // The capture orientation is snapshotted at cell 0 and kept for the whole collage.
                saveCaptureState();
                collageBitmap = Bitmap.createBitmap(frame.getSize().x, frame.getSize().y, Bitmap.Config.ARGB_8888);
                collageCanvas = new Canvas(collageBitmap);
                collageCanvas.drawColor(Color.GRAY);
                if (CameraConfig.saveOriginal) {
                    Logger.error("quill collagueorigin create checkMaxCollSize drawSize" + frame.getSize().x
                            + " x " + frame.getSize().y);
                    originalCollageBitmap = Bitmap.createBitmap(frame.getSize().x, frame.getSize().y,
                            Bitmap.Config.ARGB_8888);
                    originalCollageCanvas = new Canvas(originalCollageBitmap);
                    originalCollageCanvas.drawColor(Color.GRAY);
                }
                // A result layer left over from an earlier collage is freed before the new one is
                // allocated.
                Bitmap previous = resultBitmap;
                if (previous != null) {
                    previous.recycle();
                    resultBitmap = null;
                }
                resultBitmap = Bitmap.createBitmap(frame.getSize().x, frame.getSize().y, Bitmap.Config.ARGB_8888);
                resultCanvas = new Canvas(resultBitmap);
            }
            cameraWorker.drawCollageFrames(image, frame, collageCanvas, originalCollageCanvas);
            // Stickers are drawn at the cell's size and passed through drawMirroredBitmap onto the
            // result layer at the cell's frame.
            if (findStickerFragment() != null && findStickerFragment().hasSticker()) {
                Bitmap stickerBitmap = Bitmap.createBitmap(image.filteredBitmap.getWidth(),
                        image.filteredBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                stickerCanvas = new Canvas(stickerBitmap);
                findStickerFragment().drawTo(stickerCanvas);
                cameraWorker.drawMirroredBitmap(resultCanvas, stickerBitmap, frame);
            }
            emitter.onSuccess(image);
        } else {
            emitter.onSuccess(null);
        }
    }

    /**
     * Called when a camera opens. It reads the flash mode saved for that camera id under
     * flash_<id> when flash_save is on (its default), and uses OFF otherwise. The saved mode is
     * set on the camera only if the camera lists it. Example: modes ["off"] give no hardware
     * flash, while ["off", "on", "auto"] give one.
     */
    @Override
    public void onCameraOpened() {
        CameraManager manager = this.cameraManager;
        if (manager != null) {
            boolean isFront = manager.getCameraHelper().isFrontCamera();
            boolean hasFlash = this.cameraManager.getCameraHelper().hasFlash();
            boolean noFlash = false;
            // flashSupported covers only non-front cameras with a hardware flash.
            flashSupported = hasFlash && !isFront;
            RxBus.getInstance().post(new CameraStates.ZoomInfo(this.cameraManager.getCameraHelper().getZoomInfo()));
            int cameraId = this.cameraManager.getCameraHelper().getCameraId();
            try {
                List<String> modes = this.cameraManager.getCameraHelper().getSupportedFlashModes();
                if (prefs.getBoolean("flash_save", true)) {
                    CameraConfig.flashMode = FlashMode.values()[prefs.getInt("flash_" + cameraId,
                            FlashMode.OFF.ordinal())];
                } else {
                    CameraConfig.flashMode = FlashMode.OFF;
                }
                if (modes != null && (modes.size() != 1 || !modes.get(0).equals("off"))) {
                    if (modes.contains(CameraConfig.flashMode.toParam())) {
                        this.cameraManager.getCameraHelper().setFlashMode(CameraConfig.flashMode.toParam());
                    }
                    isFlashAvailable = true;
                    cameraWorker.applyFlashMode(CameraConfig.flashMode);
                } else {
                    isFlashAvailable = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            CameraManager current = this.cameraManager;
            // Same rule as refreshFlashState: a front camera that reports no flash mode list at
            // all.
            boolean frontWithoutFlash = current != null && current.getCameraHelper() != null
                    && this.cameraManager.getCameraHelper().isFrontCamera()
                    && this.cameraManager.getCameraHelper().getSupportedFlashModes() == null ? true : noFlash;
            RxBus.getInstance().post(new CameraStates.FlashToggle(CameraConfig.flashMode, isFlashAvailable, frontWithoutFlash));
        }
    }

    /**
     * Routes the take request by mode; both paths honour the countdown.
     */
    @Override
    public void onTakeRequest() {
        if (cameraMode.isVideo()) {
            requestVideoCapture();
        } else {
            requestPhotoCapture();
        }
    }

    @Override
    public void onPreviewStarted() {
        RxBus.getInstance().post(new CameraStates.PreviewStarted());
    }

    /**
     * The sticker layer is frozen into stickerResult before recording starts, and TimerMarker is
     * posted.
     */
    @Override
    public void onRecordPrepare() {
        if (findStickerFragment() != null) {
            resetStickerResult();
            if (findStickerFragment().hasSticker()) {
                findStickerFragment().resetSticker();
            }
        }
        RxBus.getInstance().post(new CameraStates.TimerMarker());
    }

    /**
     * Logs the video shot with camera side, beauty, quality, flip, sticker and cykik values, then
     * posts BurstAction.
     */
    @Override
    public void onVideoShot() {
        try {
            AnalyticsManager.getInstance(this)
                    .logEvent("video_shot", AnalyticsManager.EventType.ACTION, "cam_mode",
                            cameraManager != null ? cameraManager.getCameraHelper().isFrontCamera() ? "front" : "rear" : "unknown",
                            "beauty_level", "" + beautyLevel,
                            "pic_quality",
                            CameraConfig.qualityLevel == null ? "unknown"
                                    : CameraConfig.qualityLevel == CameraConfig.QualityLevel.HIGH ? "high"
                                    : CameraConfig.qualityLevel == CameraConfig.QualityLevel.MEDIUM ? "medium" : "row",
                            "is_flip", CameraConfig.flipFront ? "true" : "false",
                            "is_sticker", findStickerFragment() != null && findStickerFragment().hasSticker() ? "true" : "false",
                            "cykik_level", String.valueOf(cykikLevel));
        } catch (Exception e) {
            e.printStackTrace();
        }
        RxBus.getInstance().post(new CameraStates.BurstAction());
    }

    @Override
    public void onRecordFinished() {
        RxBus.getInstance().post(new CameraStates.IsoState(0));
    }

    /**
     * Frees the recorded sticker layer, clears live stickers and posts ActiveState with the
     * inverse of saved.
     */
    @Override
    public void onRecordStopped(boolean saved) {
        Bitmap bitmap = stickerResult;
        if (bitmap != null && !bitmap.isRecycled()) {
            stickerResult.recycle();
        }
        if (findStickerFragment() != null && findStickerFragment().hasSticker()) {
            findStickerFragment().clearSticker();
        }
        RxBus.getInstance().post(new CameraStates.ActiveState(!saved));
    }

    /**
     * Needs more than one camera. The next id comes from cameraInfoHelper; if that throws, ids
     * cycle by count, so with 3 cameras id 2 goes to 0. picMode becomes the other side's saved
     * ratio, or 4:3 while a collage is active. The new side's ratio is saved only without a
     * collage.
     */
    @Override
    public void switchCamera() {
        CameraManager manager = this.cameraManager;
        if (manager != null && manager.getCameraHelper().getCameraCount() > 1) {
            int nextId = this.cameraManager.getCameraHelper().getCameraCount();
            if (nextId > 0) {
                try {
                    nextId = Integer.parseInt(cameraInfoHelper.getNextCamera(
                            this.cameraManager.getCameraHelper().getCameraId(), true, false).getId());
                } catch (Exception e) {
                    nextId = (this.cameraManager.getCameraHelper().getCameraId() + 1) % nextId;
                }
                boolean wasFront = this.cameraManager.getCameraHelper().isFrontCamera();
                if (wasFront) {
                    picMode = collageSettings != null ? PictureRatio.PIC_4X3
                            : PictureRatio.values()[prefs.getInt("rearPicMode", PictureRatio.PIC_FULL.ordinal())];
                } else {
                    picMode = collageSettings != null ? PictureRatio.PIC_4X3
                            : PictureRatio.values()[prefs.getInt("frontPicMode", PictureRatio.PIC_4X3.ordinal())];
                }
                previewSizeHelper.computeSize(picMode);
                if (prefs != null) {
                    prefs.edit().putInt("cameraId", nextId).apply();
                    if (collageSettings == null) {
                        prefs.edit().putInt(!wasFront ? "frontPicMode" : "rearPicMode", picMode.ordinal()).apply();
                    }
                }
                // This method only stores the new id and ratio and posts ModeRequest; it does
                // not touch the open camera itself.
                RxBus.getInstance().post(new CameraStates.ModeRequest(nextId, wasFront, picMode));
            }
        }
    }

    /**
     * Closes with result code 2001 and a restart message for the caller.
     */
    @Override
    public void onCameraError(String message) {
        setResult(2001,
                new Intent().putExtra("msg", getString(R.string.error_camera_restart)));
        finish();
    }

    /**
     * Consumes the flag set by a crop result: one refresh once filters have loaded.
     */
    @Override
    public void onFiltersLoaded() {
        if (isFilterChanged) {
            isFilterChanged = false;
            FilterController controller = filterController;
            if (controller != null) {
                controller.refresh();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private FragmentSticker findStickerFragment() {
        try {
            return (FragmentSticker) getSupportFragmentManager().findFragmentByTag(FragmentSticker.TAG);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A hidden fragment is shown again, as the editor when stickers exist and visible is false,
     * otherwise as the list. A shown fragment with visible false only hides its list. In every
     * other case a new fragment is created at screen size, whose callbacks hide or detach it.
     */
    private void setStickerFragmentVisible(boolean visible, boolean isAuto) {
        RxBus.getInstance().post(new CameraStates.StickerVisibility(visible));
        FragmentSticker sticker = findStickerFragment();
        if (sticker != null && findStickerFragment().isHidden()) {
            // Crop mode is on for every ratio except full screen.
            findStickerFragment().setCropMode(picMode != PictureRatio.PIC_FULL);
            if (findStickerFragment().hasSticker() && !visible) {
                findStickerFragment().showEditing();
            } else {
                findStickerFragment().showList();
            }
        } else if (sticker != null && !visible) {
            // Back on the shown list hides the list; the chosen stickers stay on the preview.
            sticker.setStickerListVisible(false);
        } else {
            FragmentSticker newSticker = FragmentSticker.newInstance(picMode != PictureRatio.PIC_FULL, isAuto);
            newSticker.setContainer(stickerContainer);
            newSticker.setCallback(new StickerCallback() {
                @Override
                public void onHide() {
                    super.onHide();
                    RxBus.getInstance().post(new CameraStates.StickerVisibility(false));
                    if (findStickerFragment() != null) {
                        findStickerFragment().hideFragment();
                    }
                }

                @Override
                public void onClose() {
                    super.onClose();
                    RxBus.getInstance().post(new CameraStates.StickerVisibility(false));
                    if (findStickerFragment() != null) {
                        findStickerFragment().detachFragment();
                    }
                }
            });
            newSticker.setViewSize(CameraConfig.screenSize.x, CameraConfig.screenSize.y);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_sticker, newSticker, FragmentSticker.TAG).commitNowAllowingStateLoss();
        }
    }

    /**
     * Only when stickers exist is the old layer freed and a fresh one rendered.
     */
    private void resetStickerResult() {
        if (findStickerFragment() != null && findStickerFragment().hasSticker()) {
            Bitmap bitmap = stickerResult;
            if (bitmap != null && !bitmap.isRecycled()) {
                stickerResult.recycle();
            }
            stickerResult = buildStickerResult();
        }
    }

    /**
     * Renders the sticker layer at preview width and at a height that keeps the screen's aspect
     * ratio, navigation bar included, then crops per ratio. Example: screen 1080x2160, navigation
     * bar 120, preview 1080 wide: heightRatio is 2280/1080, so the layer is 1080x2280. For 4:3
     * with a preview height of 1440, the top 1080x1440 is kept.
     */
    private Bitmap buildStickerResult() {
        if (findStickerFragment() == null) {
            return null;
        }
        float heightRatio = (float) (CameraConfig.screenSize.y + CameraConfig.navigationBarHeight) / CameraConfig.screenSize.x;
        float widthRatio = (float) previewSizeHelper.getWidth() / CameraConfig.screenSize.x;
        Bitmap bitmap;
        if (picMode == PictureRatio.PIC_1X1) {
            Bitmap full = Bitmap.createBitmap((int) (previewSizeHelper.getWidth() * ImageUtils.getRatioScale(picMode)),
                    (int) (previewSizeHelper.getWidth() * heightRatio * ImageUtils.getRatioScale(picMode)),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(full);
            findStickerFragment().drawTo(canvas);
            // For 1:1 the screen offset is scaled by widthRatio into layer pixels before cropping.
            bitmap = Bitmap.createBitmap(full, 0, (int) (CameraConfig.previewOffsetX * widthRatio),
                    previewSizeHelper.getWidth(), previewSizeHelper.getHeight());
        } else if (picMode == PictureRatio.PIC_4X3) {
            Bitmap full = Bitmap.createBitmap(previewSizeHelper.getWidth(), (int) (previewSizeHelper.getWidth() * heightRatio),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(full);
            findStickerFragment().drawTo(canvas);
            bitmap = Bitmap.createBitmap(full, 0, 0, previewSizeHelper.getWidth(),
                    previewSizeHelper.getHeight() > full.getHeight() ? full.getHeight() : previewSizeHelper.getHeight());
        } else {
            // Full ratio keeps the whole layer without cropping.
            bitmap = Bitmap.createBitmap(previewSizeHelper.getWidth(), (int) (previewSizeHelper.getWidth() * heightRatio),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            findStickerFragment().drawTo(canvas);
        }
        return bitmap;
    }

    @Override
    protected void onStorageChanged() {
        super.onStorageChanged();
        if (findSettingFragment() != null) {
            findSettingFragment().refreshAdapter();
        }
    }

    @Override
    public void onSavePathChanged(String path) {
        if (findSettingFragment() != null) {
            findSettingFragment().setSavePath(path);
        }
    }

    /**
     * Menu and zoom keys are forwarded as ExposureValue only while previewing, or when no manager
     * exists yet. They are consumed in both cases.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_ZOOM_IN:
            case KeyEvent.KEYCODE_ZOOM_OUT:
                if (cameraManager != null && !cameraManager.isPreviewing()) return true;

                RxBus.getInstance()
                        .post(new CameraStates.ExposureValue(keyCode));
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * The focus key is swallowed during a shot. Camera and volume keys are always forwarded and
     * consumed, so the volume does not change on this screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:
                if (isCapturing) return true;

                RxBus.getInstance()
                        .post(new CameraStates.ExposureValue(keyCode));
                return true;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                RxBus.getInstance()
                        .post(new CameraStates.ExposureValue(keyCode));
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Returns true only when the camera supports focus modes and lists this one. Callers use false
     * to fall back to FOCUS_MODE_AUTO. An exception from the helper also returns false.
     */
    protected boolean setFocusMode(String focusMode) {
        Logger.debug("Nolan", "SET FOCUS MODE : " + focusMode);
        if (cameraManager != null && cameraManager.getCameraHelper() != null) {
            if (cameraManager.getCameraHelper()
                    .isFocusModeSupported()) {
                try {
                    List<String> modes = cameraManager.getCameraHelper()
                            .getSupportedFocusModes();
                    if (modes != null) {
                        if (modes.contains(focusMode)) {
                            cameraManager.getCameraHelper()
                                    .setFocusMode(focusMode);
                            return true;
                        }
                    }
                } catch (Exception e) {
                    Logger.debug("Nolan", "Can't set focus mode : " + focusMode + " cause by " + e.toString());
                }
            }
        }
        return false;
    }

    /**
     * First-run dialog about mirroring front photos. Either answer saves isFlipLeft, updates the
     * settings list, dismisses, and posts PrepareStackNextEvent so the next startup step runs.
     */
    private void showFlipDialog() {
        customDialog = new CandyDialog(this) {

            @Override
            protected void onInitLayout() {
                super.onInitLayout();
                ly_dialog_root = (RelativeLayout) findViewById(R.id.ly_dialog_root);
                ly_dialog = (RelativeLayout) findViewById(R.id.ly_dialog);

                if (tv_title != null) {
                    tv_title.setText(CameraActivity.this.getString(R.string.setting_save_as_preview_hint));
                }
                if (tv_msg != null) {
                    tv_msg.setVisibility(View.VISIBLE);
                    tv_msg.setText(CameraActivity.this.getString(R.string.setting_alert_msg));
                }

                ImageView icon = findViewById(R.id.iv_caution);
                if (icon != null) {
                    icon.setImageResource(R.drawable.alert_ic_mirror);
                }
            }

            @Override
            protected void resizeCustomResizeLayout(View v) {
                TextView btnPositive;
                TextView btnNegative;
                btnPositive = findViewById(R.id.btn_posi);
                btnNegative = findViewById(R.id.btn_nega);

                if (tv_title != null) {
                    CameraLayoutHelper.getInstance(CameraActivity.this)
                            .applyTextSize(CameraActivity.this.getAppFont(),
                                    R.dimen.custom_dialog_user_input_title_text_size,
                                    new TextView[]{tv_title});
                }

                if (tv_msg != null) {
                    CameraLayoutHelper.getInstance(CameraActivity.this)
                            .applyTextSize(CameraActivity.this.getAppFont(),
                                    R.dimen.custom_dialog_user_input_message_text_size,
                                    new TextView[]{tv_msg});
                }

                if (btnNegative != null &&
                        btnPositive != null) {
                    CameraLayoutHelper.getInstance(CameraActivity.this)
                            .applyTextSize(CameraActivity.this.getAppFont(),
                                    R.dimen.custom_dialog_user_input_btn_text_size,
                                    new TextView[]{btnPositive, btnNegative});
                }

                // In landscape the wrapper, icon and title margins are reset from dimension
                // resources.
                if (CameraLayoutHelper.getInstance(CameraActivity.this)
                        .isLandscape()) {
                    LinearLayout wrapper = ly_dialog.findViewById(R.id.ly_dialog_content_wrapper);
                    if (wrapper != null) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) wrapper.getLayoutParams();
                        params.topMargin = getSize(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
                        params.leftMargin = params.rightMargin = getSize(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);

                        wrapper.setLayoutParams(params);
                    }

                    ImageView iv = ly_dialog.findViewById(R.id.iv_caution);
                    if (iv != null) {
                        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
                        param.bottomMargin = getSize(R.dimen.custom_dialog_user_input_icon_margin_bottom);

                        iv.setLayoutParams(param);
                    }

                    if (tv_title != null) {
                        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) tv_title.getLayoutParams();
                        param.bottomMargin = getSize(R.dimen.custom_dialog_user_input_title_margin_bottom);
                        tv_title.setLayoutParams(param);
                    }
                }
            }
        };

        customDialog.setOnDialogResult(new BaseDialog.OnResultListener() {

            @Override
            public void onResultPositive(BaseDialog dialog) {
                CameraConfig.flipFront = true;

                if (prefsEditor != null) {
                    prefsEditor.putBoolean("isFlipLeft", CameraConfig.flipFront)
                            .apply();
                }

                if (findSettingFragment() != null) {
                    findSettingFragment().notifyFlipLeftChanged(true);
                }

                // The dialog passed in is preferred; the field is the fallback.
                if (dialog != null) {
                    dialog.dismiss();
                } else if (customDialog != null) {
                    customDialog.dismiss();
                }

                RxBus.getInstance().post(new PrepareStackNextEvent(pendingActions));
            }

            @Override
            public void onResultNegative(BaseDialog dialog) {
                disableFlipAndDismiss();
            }
        });
        customDialog.setDialogType(BaseDialog.DialogType.CUSTOM);
        customDialog.setLayoutView(R.layout.custom_dialog_user_input);
        customDialog.show();
    }

    private void disableFlipAndDismiss() {
        CameraConfig.flipFront = false;

        if (prefsEditor != null) {
            prefsEditor.putBoolean("isFlipLeft", CameraConfig.flipFront).apply();
        }

        if (findSettingFragment() != null) {
            findSettingFragment().notifyFlipLeftChanged(false);
        }

        CandyDialog dialog = customDialog;
        if (dialog != null) dialog.dismiss();

        RxBus.getInstance().post(new PrepareStackNextEvent(pendingActions));
    }

    /**
     * An empty firstFilter is stored as null so applyFirstFilter skips it. A stored stickerServer
     * value replaces the default sticker base URL.
     */
    @Override
    protected void onRemoteDataLoaded() {
        super.onRemoteDataLoaded();
        if (prefs != null) {
            firstFilterName = prefs.getString("firstFilter", "");
            String name = firstFilterName;
            if (name == null || name.equals("")) {
                firstFilterName = null;
            }

            StickerConfig.serverUrl = prefs.getString("stickerServer",
                    "https://assets.example/html/stickers/face/");
        }
    }

    /**
     * Pushes up to two steps, the first-launch event and the flip dialog, and subscribes the step
     * runner. A Stack pops last-in first, so when both are queued the flip dialog runs before the
     * first-launch event; the dialog's answer then posts the next event.
     */
    private void setupStartupSteps() {
        if (!isCameraFirst) {
            isCameraFirst = true;

            Runnable stackTask = () -> CameraActivity.postStartupEvent();
            pendingActions.push(stackTask);
        }

        // The flip dialog stays queued on launches until showFirstAlert has stored
        // isFristAlertSetting3.
        if (!prefs.getBoolean("isFristAlertSetting3", false)) {
            Runnable stackTask = () -> CameraActivity.this.showFirstAlert();
            pendingActions.push(stackTask);
        }

        // Each PrepareStackNextEvent runs the next pending startup step.
        compositeDisposable.add(RxBus.getInstance()
                .register(PrepareStackNextEvent.class, event -> CameraActivity.runPendingTask(event)));
    }

    private static void postStartupEvent() {
        RxBus.getInstance()
                .post(new CameraStates.FirstLaunch());
    }

    private void showFirstAlert() {
        prefs.edit()
                .putBoolean("isFristAlertSetting3", true)
                .apply();

        showFlipDialog();
    }

    /**
     * Pops and runs one step; an empty stack is left alone. The event carries the stack, so the
     * poster decides which queue advances.
     */
    private static void runPendingTask(PrepareStackNextEvent event) throws Exception {
        Stack<Runnable> tasks = event.getStack();
        if (tasks.size() > 0) {
            tasks.pop().run();
        }
    }

    @Override
    public void applyFirstFilter() {
        String name = firstFilterName;
        if (name != null) {
            String[] filterArray = name.split("/");
            if (filterArray != null && filterArray.length >= 1) {
                try {
                    Integer.valueOf(filterArray[0]).intValue();
                    String filterName = filterArray[1];
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Closing the landing overlay also resets the collage state.
     */
    @Override
    public void onLandingDetached() {
        Logger.error("ellis CameraActivity landingDetached");
        resetCollageState();
        detachLandingFragment();
    }

    /**
     * Sets personalized consent, flushes analytics and refreshes the privacy row in settings.
     */
    @Override
    public void onPrivacyAccepted() {
        ConsentHelper.setConsentStatus(this, ConsentStatus.PERSONALIZED);
        AnalyticsManager.getInstance(getApplicationContext()).flush();
        if (findSettingFragment() != null) {
            findSettingFragment().refreshItemForKey("privacy");
        }
    }

    @Override
    public void goHome() {
        // Capture intents stay on this screen so they can return a result.
        if (isImageCaptureIntent || isVideoCaptureIntent) return;
        Logger.error("ellis CameraActivity goHome");
        releaseSession();
        finish();
    }

    /**
     * Returns to the preview after a shot or a collage. It clears isSavingImage, rewinds the
     * collage cell index (CameraConfig.collageShotIndex) to 0 and sweeps the ImageSaver recycle map.
     * CameraConfig.collageShotCount is left as it is.
     */
    public void resetCollageState() {
        isSavingImage = false;
        CameraConfig.collageShotIndex = 0;

        if (ImageSaver.getInstance() != null) {
            ConcurrentHashMap<Bitmap, Boolean> mAlreadyRecycledBitmapsMap = ImageSaver.getInstance()
                    .getRecycleMap();
            if (mAlreadyRecycledBitmapsMap != null && mAlreadyRecycledBitmapsMap.size() > 0) {
                Logger.error("saveTOCONSHOT backToPreviewFromCaptured() manager recycle true setting " + mAlreadyRecycledBitmapsMap.size());
                // Recycle bitmaps already marked, mark the rest for the next pass.
                for (Iterator<Bitmap> iterator = mAlreadyRecycledBitmapsMap.keySet()
                        .iterator(); iterator.hasNext(); ) {
                    Bitmap bitmap = iterator.next();
                    Logger.error("saveTOCONSHOT key : " + bitmap + ", value : "
                            + mAlreadyRecycledBitmapsMap.get(bitmap).booleanValue());
                    // Example: an entry at false becomes true and the bitmap is kept; the next
                    // call finds it true, removes it and recycles it.
                    if (mAlreadyRecycledBitmapsMap.get(bitmap)) {
                        mAlreadyRecycledBitmapsMap.remove(bitmap);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                            Logger.error("saveTOCONSHOT backToPreviewFromCaptured() manager recycled " + mAlreadyRecycledBitmapsMap.size());
                        }
                    } else {
                        mAlreadyRecycledBitmapsMap.put(bitmap, true);
                    }
                }
            }
        }

        MemoryUtil.cleanUp();
        RxBus.getInstance()
                .post(new CameraStates.Placeholder());
    }

    /**
     * The orientation is frozen while a shot runs; the event is posted either way.
     */
    @Override
    protected void onOrientationChanged(int orientation, int filterMask) {
        super.onOrientationChanged(orientation, filterMask);
        if (!isCapturing) {
            lastOrientation = orientation;
            CameraConfig.deviceOrientation = lastOrientation;
        }
        RxBus.getInstance()
                .post(new CameraStates.OrientationChanged(orientation, filterMask));
    }

    /**
     * captureOrientation is what performCapture passes to captureMute, so it must be set before
     * the ready check.
     */
    private void saveCaptureState() {
        savedOrientation = lastOrientation;
        CameraConfig.captureOrientation = CameraConfig.deviceOrientation;
    }

    private void setupUiVisibilityListener() {
        findViewById(android.R.id.content)
                .setOnSystemUiVisibilityChangeListener(visibility -> CameraActivity.this.onSystemUiVisibilityChanged(visibility));
    }

    /**
     * 2 is View.SYSTEM_UI_FLAG_HIDE_NAVIGATION alone; any other flag combination counts as the bar
     * being shown.
     */
    private void onSystemUiVisibilityChanged(int visibility) {
        CameraLayoutHelper.getInstance(this).setNavigationHidden(visibility == 2);
        BaseScaler.getInstance(this).refresh();
        RxBus.getInstance().post(new CameraStates.SystemUiChanged(visibility));
    }

    /**
     * The worker flips the result-preview setting. On success CameraConfig.showPreviewPicture
     * changes, which decides whether result views open after a shot.
     */
    @Override
    public void onRefresh() {
        cameraWorker.setPreviewPicture(CameraConfig.showPreviewPicture, prefs)
                .subscribe(new SingleObserver<Boolean>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.info("changeShowResult onSubscribe");
                    }

                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        Logger.info("changeShowResult onSuccess : " + aBoolean);
                        CameraConfig.showPreviewPicture = aBoolean;
                        RxBus.getInstance().post(new CameraStates.ShowResultState(CameraConfig.showPreviewPicture));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("changeShowResult onError : " + e.toString());
                    }
                });
    }

    /**
     * Saves the start-at-camera choice through the worker; the outcome is only logged.
     */
    @Override
    public void onToggle(boolean isFilterChanged) {
        cameraWorker.setStartAtCamera(isFilterChanged, prefs)
                .subscribe(new SingleObserver<Boolean>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.info("changeStartActivity onSubscribe");
                    }

                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        Logger.info("changeStartActivity onSuccess : " + aBoolean);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("changeStartActivity onError : " + e.toString());
                    }
                });
    }

    /**
     * Releases the filter controller, sound pool, camera manager and location service, and drops
     * the startup-step subscription before the base teardown.
     */
    @Override
    protected void onDestroy() {
        FilterController controller = filterController;
        if (controller != null) {
            controller.release();
            filterController = null;
        }

        SoundPool pool = soundPool;
        if (pool != null) {
            pool.release();
        }

        CameraManager manager = cameraManager;
        if (manager != null) {
            manager.release();
        }

        LocationService service = locationService;
        if (service != null) {
            service.destory();
            locationService = null;
        }

        compositeDisposable.clear();
        super.onDestroy();
    }

    /**
     * Returning true consumes every touch that reaches the alert view.
     */
    private static boolean handleDualDisplayTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    private void initPlaceholder() {
    }
}
