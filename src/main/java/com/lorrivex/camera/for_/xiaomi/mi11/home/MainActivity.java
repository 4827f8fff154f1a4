/*
 * Runs the home screen. It requests base permissions and loads stored preferences into the static
 * CameraConfig. It then either launches CameraActivity at once or shows the home layout. On each
 * UI refresh, startup waits behind a privacy-consent fragment before HomeUIFragment is added and
 * Play Store updates are checked. Home actions arrive through the HomeActionListener and
 * SettingListener methods; a launch missing a permission stores its arguments in the pending
 * fields and sets permissionRequestPending, so onPermissionGranted can replay the same call by
 * request code. Results of launched screens return through onActivityResult keyed by request code,
 * and fragments are looked up again by tag rather than kept in fields.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;

import com.google.ads.consent.ConsentStatus;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.Task;
import com.elvaren.android.sticker.manager.StickerManager;
import com.elvaren.base.JPActivity;
import com.elvaren.base.PermissionDialog;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.eugdpr.ConsentHelper;
import com.elvaren.base.util.RxBus;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyActivity;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.CameraActivity;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.CameraStates;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.CandyEUGDPRFragment;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.setting.FragmentSetting;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.setting.SettingListener;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.ActivityAlbum;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.VolleyQueue;
import com.lorrivex.camera.for_.xiaomi.mi11.util.LocationService;
import com.lorrivex.camera.for_.xiaomi.mi11.util.PrepareStackNextEvent;

import io.reactivex.SingleObserver;

import java.util.ArrayList;
import java.util.Stack;

public class MainActivity extends CandyActivity
        implements SettingListener, HomeActionListener {
    private AppUpdateManager appUpdateManager;
    private Task<AppUpdateInfo> updateInfoTask;
    private InstallStateUpdatedListener installStateUpdatedListener;
    /**
     * Handed to RxBus subscribers inside a PrepareStackNextEvent when startup continues; it is
     * created in onCreate.
     */
    private Stack<Runnable> pendingActions;
    private PermissionDialog permissionDialog;
    private HomeDataRepository homePresenter;
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Arguments of a launch interrupted by a permission request, kept so onPermissionGranted can
     * replay it; pendingItemName goes back to an empty string once a launch goes through.
     */
    private String pendingItemName = "";
    private int pendingFilterId = -1;
    private boolean pendingShowCamera = false;
    private boolean startAtCamera = false;
    /**
     * True while a permission request started by the gallery, edit or camera launch methods is
     * outstanding; those methods return without acting while it is set, and both
     * onPermissionGranted and onPermissionDenied clear it.
     */
    private boolean permissionRequestPending = false;
    private boolean pendingFlag = false;
    /**
     * Set when the camera opens at start instead of the home layout, so onActivityResult sets
     * activity_home when the camera returns; onRefreshUi clears it once the home fragment is
     * added.
     */
    private boolean deferHomeLayout = false;

    public void clickMes(View view) {
    }

    private void onStartupComplete() {
    }

    private void onHomeReady() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Request code 10: when everything is already granted the remote config is fetched at
        // once, otherwise onPermissionGranted(10) fetches it after the user answers.
        if (requestPermissionsIfNeeded(new String[]{"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE", "android.permission.CHANGE_WIFI_STATE", "android.permission.WAKE_LOCK"}, 10) == JPActivity.PermissionResult.ALL_GRANTED) {
            fetchRemoteConfig();
        }
        CookieSyncManager.createInstance(this);
        CameraLayoutHelper.getInstance(this).refreshLayout();
        // The stack and the repository must exist before any callback uses them, and loadSettings
        // must run before the branch below because it sets startAtCamera.
        this.pendingActions = new Stack();
        this.homePresenter = new HomeDataRepository(this);
        loadSettings();
        if (this.startAtCamera || "playStore".equals("ldu")) {
            this.deferHomeLayout = true;
            // openCamera(true) still goes through the permission check but is not logged as a
            // camera click; the home layout waits for the camera's result.
            openCamera(true);
        } else {
            setContentView(R.layout.activity_home);
        }
        try {
            AnalyticsManager.getInstance(this).logEvent("app_start", AnalyticsManager.EventType.ACTION, "start_mode", this.startAtCamera ? "camera" : "main");
        } catch (Exception ignored) {
        }
    }

    // Loads the stored settings into CameraConfig.
    private void loadSettings() {
        // Each value falls back to its default when the key was never written, e.g. a fresh
        // install gives timerSeconds 1 and jpegQuality 100.
        CameraConfig.timerSeconds = prefs.getInt("adBoxType", 1);
        CameraConfig.jpegQuality = prefs.getInt("adTypeShowRatio", 100);
        CameraConfig.saveDir = prefs.getString("imageSavePath", CameraConfig.saveDirPath);
        // The settings row stores the page's ordinal.
        CameraConfig.startPage = CameraConfig.CameraPage.values()[prefs.getInt("isStartPage", 0)];
        CameraConfig.compressEnabled = prefs.getBoolean("isPreloadAdx", true);
        CameraConfig.debugEnabled = prefs.getBoolean("isPrivacyAgree_r", false);
        // debugEnabled holds the same stored flag that the btn_agree click writes, so an agreement
        // given earlier restores personalized consent at once.
        if (CameraConfig.debugEnabled) {
            ConsentHelper.setConsentStatus(this, ConsentStatus.PERSONALIZED);
        }
        boolean cameraFirst = prefs.getBoolean("isCameraFirst", false);
        boolean previewPicture3 = prefs.getBoolean("isPreviewPicture3", true);
        // cameraFirst now tells whether "isPreviewPicture3" is written back
        if (!cameraFirst || previewPicture3) {
            cameraFirst = true;
        } else {
            cameraFirst = false;
        }
        CameraConfig.showPreviewPicture = prefs.getBoolean("isPreviewPicture2", true);
        // Worked cases: isCameraFirst false writes true; isCameraFirst true with isPreviewPicture3
        // true writes true again; only isCameraFirst true with isPreviewPicture3 false skips the
        // write and leaves it false.
        if (cameraFirst) {
            prefs.edit().putBoolean("isPreviewPicture3", true).apply();
        }
        this.startAtCamera = prefs.getBoolean("isStartAtCamera", false);
        // A missing string resource makes getString throw, which leaves the remaining presets at
        // their previous values instead of failing startup.
        try {
            CameraConfig.ratioPreset = getString(R.string.banner_ratio_home);
            CameraConfig.ratioPresetFront = getString(R.string.banner_ratio_camera);
            CameraConfig.ratioPresetBack = getString(R.string.banner_ratio_gallary);
        } catch (Exception ignored) {
        }
        CameraConfig.nativeBannerPreloadSize = prefs.getInt("nativeBannerPreloadSize", 5);
    }


    @Override
    protected void onRefreshUi() {
        // Consent is checked on every refresh, before the home-fragment test, so startup continues
        // or the consent fragment appears even when the home screen already exists.
        showConsentIfNeeded();
        // The home fragment is added once; later refreshes skip this whole block, including the
        // update check and the listener registration.
        if (getHomeFragment() == null) {
            this.deferHomeLayout = false;
            super.onRefreshUi();
            getSupportFragmentManager().beginTransaction().add(R.id.frame_main_ui, HomeUIFragment.newInstance(this), HomeUIFragment.TAG).commitAllowingStateLoss();

            try {
                // showUpdateDialog creates appUpdateManager, which the registration below needs;
                // on this first pass the listener is still null, so showUpdateDialog skips
                // registering it and it is registered just after.
                showUpdateDialog();
                this.installStateUpdatedListener = installState -> {
                    // Play Core install status 11 is DOWNLOADED; the snackbar then offers a
                    // restart into the new version.
                    if (installState.installStatus() == 11) {
                        showUpdateDownloadedSnackbar(appUpdateManager);
                    }
                };
                appUpdateManager.registerListener(this.installStateUpdatedListener);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Replaces appUpdateManager with a fresh one, moving the install listener from the old manager
     * to the new so it is never registered twice. It then asks for update info and, when an update
     * is available (2) and the immediate type (1) is allowed, starts the flow under request code
     * 1006. A flow that does not end with RESULT_OK returns to onActivityResult, which calls this
     * method again.
     */
    public void showUpdateDialog() {
        try {
            if (this.appUpdateManager != null && this.installStateUpdatedListener != null) {
                this.appUpdateManager.unregisterListener(this.installStateUpdatedListener);
            }
            this.appUpdateManager = AppUpdateManagerFactory.create(this);
            if (this.installStateUpdatedListener != null) {
                this.appUpdateManager.registerListener(this.installStateUpdatedListener);
            }
            this.updateInfoTask = this.appUpdateManager.getAppUpdateInfo();
            this.updateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                if (appUpdateInfo.updateAvailability() == 2 && appUpdateInfo.isUpdateTypeAllowed(1)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, MainActivity.this, 1006);
                    } catch (IntentSender.SendIntentException ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (this.appUpdateManager != null) {
                // Back in the foreground, an immediate update already in progress (3) is resumed
                // so it cannot be left half done; before onRefreshUi has created the manager
                // nothing is checked.
                this.appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                    if (appUpdateInfo.updateAvailability() == 3) {
                        try {
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, MainActivity.this, 1006);
                        } catch (IntentSender.SendIntentException ignored) {
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    protected void showUpdateDownloadedSnackbar(AppUpdateManager manager) {
        try {
            // Duration -2 is Snackbar.LENGTH_INDEFINITE, so the bar stays until acted on;
            // completeUpdate installs the downloaded update and restarts the app.
            Snackbar snackbar = Snackbar.make(findViewById(R.id.frame_main_ui), "An update has just been downloaded.", -2);
            snackbar.setAction("RESTART", view -> manager.completeUpdate());
            snackbar.show();
        } catch (Exception ignored) {
        }
    }

    // Shows the privacy consent first when it is required and not yet given.
    private void showConsentIfNeeded() {
        // Startup continues directly when adsEnabled is false or the agreement is already
        // stored. Otherwise the consent fragment waits for btn_agree.
        if (!CameraConfig.adsEnabled || prefs.getBoolean("isPrivacyAgree_r", false)) {
            continueStartup();
        } else {
            // The null check keeps repeated refreshes from stacking a second consent fragment.
            if (getPrivacyFragment() == null) togglePrivacyFragment(true);
        }
    }

    /**
     * Reached both from the refresh path when consent is not needed and from the btn_agree click.
     * Consent status is set before analytics is initialised, and the pending-action stack is
     * posted on RxBus last.
     */
    private void continueStartup() {
        onUiRefresh();
        ConsentHelper.setConsentStatus(this, ConsentStatus.PERSONALIZED);
        AnalyticsManager.getInstance(getApplicationContext()).initialize();
        onStartupComplete();
        RxBus.getInstance().post(new PrepareStackNextEvent(this.pendingActions));
    }

    private void togglePrivacyFragment(boolean show) {
        if (show) {
            CandyEUGDPRFragment fragment = CandyEUGDPRFragment.newInstance(this);
            getSupportFragmentManager().beginTransaction().add(R.id.frame_event, fragment, CandyEUGDPRFragment.TAG).commitAllowingStateLoss();
        } else if (getPrivacyFragment() != null) {
            getPrivacyFragment().detachFragment();
        }
    }

    @Override
    public void onBackPressed() {
        onHomeBackPressed();
    }

    private ExitFragment getExitFragment() {
        return (ExitFragment) getSupportFragmentManager().findFragmentByTag(ExitFragment.TAG);
    }

    /**
     * Back on the home screen closes what lies on top first: the settings drawer, the home
     * screen's download overlay, an exit snackbar already shown. With nothing on top it asks
     * whether to leave (ExitFragment, heard by ExitSnackbarListener). Before the home screen exists
     * (consent, or the camera opened at start) the activity goes back as usual.
     */
    private void onHomeBackPressed() {
        if (getSettingFragment() != null) {
            getSettingFragment().handleBack();
        } else if (getHomeFragment() != null && getHomeFragment().onBackPressed()) {
            return;
        } else if (getExitFragment() != null) {
            getExitFragment().onBackPressed();
        } else if (getHomeFragment() == null) {
            super.onBackPressed();
        } else {
            // The exit fragment goes into frame_event, the same container the consent fragment
            // uses, and its listener receives this activity.
            getSupportFragmentManager().beginTransaction().add(R.id.frame_event,
                    ExitFragment.newInstance(new ExitSnackbarListener(this)), ExitFragment.TAG).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onClickView(View view) {
        super.onClickView(view);
        // btn_agree from the consent fragment removes it, stores isPrivacyAgree_r so later
        // launches skip consent, and continues startup.
        if (view.getId() == R.id.btn_agree) {
            if (getPrivacyFragment() != null) {
                togglePrivacyFragment(false);
            }
            CameraConfig.debugEnabled = true;
            prefs.edit().putBoolean("isPrivacyAgree_r", true).apply();
            ConsentHelper.setConsentStatus(this, ConsentStatus.PERSONALIZED);
            AnalyticsManager.getInstance(getApplicationContext()).initialize();
            continueStartup();
        }
    }

    @Override
    public void openGallery() {
        if (!this.permissionRequestPending) {
            // Without storage permission, request code 12 makes onPermissionGranted call this
            // method again, which then opens the album.
            if (!hasPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
                this.permissionRequestPending = true;
                requestPermissionsIfNeeded(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 12);
                return;
            }
            try {
                AnalyticsManager.getInstance(this).logEvent("gallery_click", AnalyticsManager.EventType.ACTION, "click_source", "home");
            } catch (Exception ignored) {
            }
            try {
                AnalyticsManager.getInstance(this).logEvent("main_item_click", AnalyticsManager.EventType.ACTION, "item_no", "1", "item_name", "gallery");
            } catch (Exception ignored) {
            }
            Intent intent = new Intent(this, ActivityAlbum.class);
            intent.putExtra("isFromCamera", true);
            // Request code 1001; onActivityResult accepts its result without further action.
            startActivityForResult(intent, 1001);
        }
    }

    @Override
    public void onAdClick() {
        try {
            AnalyticsManager.getInstance(this).logEvent("main_item_click", AnalyticsManager.EventType.ACTION, "item_no", "3", "item_name", "ad");
        } catch (Exception ignored) {
        }
    }

    @Override
    public void openBodyEdit(String itemName) {
        if (!this.permissionRequestPending) {
            if (!hasPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
                this.permissionRequestPending = true;
                this.pendingItemName = itemName;
                // Request code 16 replays this method with the stored item name once permission is
                // granted.
                requestPermissionsIfNeeded(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 16);
                return;
            }
            this.pendingItemName = "";
            int featureId = 112;
            // Without an item name the navigation id defaults to 112, and any name mapping to 112
            // is logged as the body_edit click; other names log as a feature click with the home
            // fragment's item number, or -1 when the home fragment is absent.
            if (itemName != null) {
                featureId = FeatureIdMapper.toFeatureId(itemName);
            }
            int navigation = featureId;
            if (featureId == 112) {
                try {
                    AnalyticsManager.getInstance(this).logEvent("main_item_click", AnalyticsManager.EventType.ACTION, "item_no", "4", "item_name", "body_edit");
                } catch (Exception ignored) {
                }
            } else {
                int itemNo = -1;
                try {
                    if (getHomeFragment() != null) {
                        itemNo = getHomeFragment().getFeatureId(itemName);
                    }
                    AnalyticsManager.getInstance(this).logEvent("main_feature_click", AnalyticsManager.EventType.ACTION, "item_no", String.valueOf(itemNo), "item_name", itemName.toLowerCase().replace(" ", "_"));
                } catch (Exception ignored) {
                }
            }
            Intent intent = new Intent(this, ActivityAlbum.class);
            intent.putExtra("isFromCamera", true);
            intent.putExtra("navigation", navigation);
            startActivityForResult(intent, 1001);
        }
    }

    @Override
    public void openFilterEdit(String itemName) {
        if (!this.permissionRequestPending) {
            if (!hasPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
                this.permissionRequestPending = true;
                this.pendingItemName = itemName;
                // Request code 15 replays this method with the stored item name once permission is
                // granted.
                requestPermissionsIfNeeded(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 15);
                return;
            }
            this.pendingItemName = "";
            try {
                AnalyticsManager.getInstance(this).logEvent("main_item_click", AnalyticsManager.EventType.ACTION, "item_no", "2", "item_name", "filter_edit");
            } catch (Exception ignored) {
            }
            Intent intent = new Intent(this, ActivityAlbum.class);
            intent.putExtra("isFromCamera", true);
            // Without an item name the album opens with navigation 200.
            intent.putExtra("navigation", itemName != null ? FeatureIdMapper.toFeatureId(itemName) : 200);
            startActivityForResult(intent, 1001);
        }
    }

    @Override
    public void openItemEdit(String itemName, boolean flag) {
        if (!this.permissionRequestPending) {
            if (!hasPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
                this.permissionRequestPending = true;
                this.pendingItemName = itemName;
                this.pendingFlag = flag;
                // Request code 17 replays this method with both the stored name and the stored
                // flag.
                requestPermissionsIfNeeded(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 17);
                return;
            }
            this.pendingItemName = "";
            this.pendingFlag = false;
            int featureId = 100;
            if (itemName != null) {
                featureId = FeatureIdMapper.toFeatureId(itemName);
            }
            int navigation = featureId;
            // Logging precedence: flag first, then the default id 100 logged as beauty_edit, else
            // a feature click; the navigation id sent to the album is the same in all three cases.
            if (flag) {
                try {
                    AnalyticsManager.getInstance(this).logEvent("main_item_click", AnalyticsManager.EventType.ACTION, "item_no", "0", "item_name", itemName != null ? itemName.toLowerCase().replace(" ", "_") : "unknown");
                } catch (Exception ignored) {
                }
            } else if (navigation == 100) {
                try {
                    AnalyticsManager.getInstance(this).logEvent("main_item_click", AnalyticsManager.EventType.ACTION, "item_no", "5", "item_name", "beauty_edit");
                } catch (Exception ignored) {
                }
            } else {
                int itemNo = -1;
                try {
                    if (getHomeFragment() != null) {
                        itemNo = getHomeFragment().getFeatureId(itemName);
                    }
                    Logger.error("Robin : " + String.valueOf(itemNo) + " / " + itemName.toLowerCase().replace(" ", "_"));
                    AnalyticsManager.getInstance(this).logEvent("main_feature_click", AnalyticsManager.EventType.ACTION, "item_no", String.valueOf(itemNo), "item_name", itemName.toLowerCase().replace(" ", "_"));
                } catch (Exception ignored) {
                }
            }
            Intent intent = new Intent(this, ActivityAlbum.class);
            intent.putExtra("isFromCamera", true);
            intent.putExtra("navigation", navigation);
            startActivityForResult(intent, 1001);
        }
    }

    @Override
    public void openCamera(boolean showCamera) {
        // Passes pendingItemName, which still holds an item saved by an unfinished permission
        // request and is an empty string after a completed launch.
        openCameraWithFilter(showCamera, -1, this.pendingItemName);
    }

    @Override
    public void openCameraWithFilter(boolean showCamera, int filterId, String itemName) {
        if (!this.permissionRequestPending) {
            // Camera launches also need CAMERA, so all three permissions are requested under code
            // 3 and every argument is kept for the replay.
            if (!hasPermissions(new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
                this.permissionRequestPending = true;
                this.pendingShowCamera = showCamera;
                this.pendingFilterId = filterId;
                this.pendingItemName = itemName;
                requestPermissionsIfNeeded(new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 3);
                return;
            }
            this.pendingItemName = "";
            // The startup launch through openCamera(true) passes true, so it is not logged as a
            // click.
            if (!showCamera) {
                try {
                    AnalyticsManager.getInstance(this).logEvent("main_item_click", AnalyticsManager.EventType.ACTION, "item_no", "6", "item_name", "camera");
                } catch (Exception ignored) {
                }
            }
            // The filter and mapped feature id travel as extras; request code 1000 brings the
            // camera's result back to onActivityResult.
            int featureId = FeatureIdMapper.toFeatureId(itemName);
            startActivityForResult(new Intent(this, CameraActivity.class).putExtra("manualFilter", filterId).putExtra("navigation", featureId), 1000);
        }
    }

    @Override
    public void openSettings() {
        // The drawer's permission requests are routed through requestOverlayPermission, and
        // commitNow adds it synchronously before this method returns.
        FragmentSetting setting = FragmentSetting.newInstance(this);
        setting.setCurrentMode(FragmentSetting.CaptureMode.CAMERA);
        setting.setPermissionRequester((permissions, requestCode) -> requestOverlayPermission(permissions, requestCode));
        setting.setChangeListener(new FragmentSetting.SettingChangeListener() {
            @Override
            public void onPictureQualityChanged() {
                // A picture quality change is broadcast on RxBus as a CameraStates.SceneTag event.
                RxBus.getInstance().post(new CameraStates.SceneTag());
            }

            @Override
            public void onWatermarkVisibilityChanged(boolean visible) {
            }
        });
        getSupportFragmentManager().beginTransaction().add(R.id.frame_setting, setting, FragmentSetting.class.getSimpleName()).commitNowAllowingStateLoss();
    }

    private void requestOverlayPermission(String[] permissions, int requestCode) {
        // Only a request whose first permission is SYSTEM_ALERT_WINDOW gets the custom dialog; a
        // null, empty or other request goes through the normal flow with the caller's request
        // code, so its result reaches onPermissionGranted under that code.
        if (permissions == null || permissions.length <= 0 || !permissions[0].equals("android.permission.SYSTEM_ALERT_WINDOW")) {
            requestPermissionsIfNeeded(permissions, requestCode);
            return;
        }
        this.permissionDialog = new PermissionDialog(this, new String[]{"android.permission.SYSTEM_ALERT_WINDOW"}, view -> onOverlayDialogCancel(view), view -> onOverlayDialogAccept(view));
        this.permissionDialog.show();
    }

    /**
     * Both dialog buttons only dismiss the dialog; neither one requests anything.
     */
    private void onOverlayDialogCancel(View view) {
        if (this.permissionDialog != null) {
            this.permissionDialog.dismiss();
        }
    }

    private void onOverlayDialogAccept(View view) {
        if (this.permissionDialog != null) {
            this.permissionDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Camera result: result code 2001 carries a message to toast, and a camera opened at start
        // had no layout behind it, so the home layout is set on return.
        if (requestCode == 1000) {
            if (resultCode == 2001 && intent != null) {
                showToast(true, intent.getStringExtra("msg"));
            }

            if (deferHomeLayout) {
                setContentView(R.layout.activity_home);
            }
        } else if (requestCode != 1003) {
            if (requestCode != 1006) {
                switch (requestCode) {
                    case 1001:
                        break;
                    default:
                        if (getSettingFragment() != null) {
                            getSettingFragment().onActivityResult(requestCode, resultCode, intent);
                            return;
                        }
                        return;
                }
            } else if (resultCode != -1) {
                Logger.error("Update flow failed! Result code: " + resultCode);
                showUpdateDialog();
                return;
            } else {
                return;
            }
        } else if (resultCode == 2002) {
            int filterId = intent.getIntExtra("filterId", -1);
            if (filterId != -1) {
                openCameraWithFilter(false, filterId, null);
            }
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        // Cleared first so the replayed launch below passes its own guard instead of returning
        // early.
        this.permissionRequestPending = false;
        if (requestCode == 3) {
            // Each code replays the call that asked for it with the arguments saved then: 3
            // camera, 10 remote config, 12 gallery, 15 filter, 16 body and 17 item edit.
            openCameraWithFilter(this.pendingShowCamera, this.pendingFilterId, this.pendingItemName);
        } else if (requestCode == 10) {
            fetchRemoteConfig();
        } else if (requestCode != 12) {
            switch (requestCode) {
                case 15:
                    openFilterEdit(this.pendingItemName);
                    return;
                case 16:
                    openBodyEdit(this.pendingItemName);
                    return;
                case 17:
                    openItemEdit(this.pendingItemName, this.pendingFlag);
                    return;
                case 9:
                    // The settings drawer's geotag row, answered as the camera screen does.
                    if (((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        prefsEditor.putBoolean("isGeoTag", true).apply();
                        CameraConfig.locationEnabled = true;
                    } else {
                        new LocationService(this).checkLocationSettings();
                    }
                    if (getSettingFragment() != null) {
                        getSettingFragment().refreshItemForKey("isGeoTag");
                    }
                    return;
                default:
                    return;
            }
        } else {
            openGallery();
        }
    }

    @Override
    protected void onPermissionDenied(int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions, boolean showRationale) {
        super.onPermissionDenied(requestCode, grantedPermissions, deniedPermissions, showRationale);
        // A denial only clears the guard; the pending arguments stay, and a later tap starts over.
        this.permissionRequestPending = false;
    }

    private HomeKeyHandler getHomeFragment() {
        try {
            // Returns null instead of throwing when the tagged fragment cannot be cast to
            // HomeKeyHandler; a missing fragment also gives null.
            return (HomeKeyHandler) getSupportFragmentManager().findFragmentByTag(HomeUIFragment.TAG);
        } catch (Exception ignored) {
            return null;
        }
    }

    private FragmentSetting getSettingFragment() {
        try {
            return (FragmentSetting) getSupportFragmentManager().findFragmentByTag(FragmentSetting.TAG);
        } catch (Exception ignored) {
            return null;
        }
    }

    private CandyEUGDPRFragment getPrivacyFragment() {
        try {
            return (CandyEUGDPRFragment) getSupportFragmentManager().findFragmentByTag(CandyEUGDPRFragment.TAG);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public void onRefresh() {
        // showPreviewPicture changes only on success; on error it keeps its old value.
        this.homePresenter.setPreviewPicture(CameraConfig.showPreviewPicture, this.prefs).subscribe(new SingleObserver<Boolean>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                Logger.debug("changeShowResult onSubscribe");
            }

            @Override
            public void onSuccess(Boolean result) {
                Logger.debug("changeShowResult onSuccess : " + result);
                CameraConfig.showPreviewPicture = result.booleanValue();
            }

            @Override
            public void onError(Throwable error) {
                Logger.error("changeShowResult onError : " + error.toString());
            }
        });
    }

    @Override
    public void onToggle(boolean enabled) {
        // Only the in-memory startAtCamera changes here, and an error leaves the old value;
        // loadSettings reads isStartAtCamera again on the next onCreate.
        this.homePresenter.setStartAtCamera(enabled, this.prefs).subscribe(new SingleObserver<Boolean>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                Logger.debug("changeStartActivity onSubscribe");
            }

            @Override
            public void onSuccess(Boolean result) {
                Logger.debug("changeStartActivity onSuccess : " + result);
                MainActivity.this.startAtCamera = result.booleanValue();
            }

            @Override
            public void onError(Throwable error) {
                Logger.error("changeStartActivity onError : " + error.toString());
            }
        });
    }

    @Override
    public void sendAdInquiry() {
        try {
            AnalyticsManager.getInstance(this).logEvent("main_item_click", AnalyticsManager.EventType.ACTION, "item_no", "0", "item_name", "advertise");
        } catch (Exception ignored) {
        }
        this.homePresenter.createAdInquiry().subscribe(new SingleObserver<Intent>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                Logger.debug("sendAdvertisementMail onSubscribe");
            }

            @Override
            public void onSuccess(Intent intent) {
                Logger.debug("sendAdvertisementMail onSuccess");
                // A null from resolveActivity means no installed app handles the inquiry intent,
                // so nothing is started and no ActivityNotFoundException is raised.
                if (intent.resolveActivity(MainActivity.this.getPackageManager()) != null) {
                    MainActivity.this.startActivity(intent);
                }
            }

            @Override
            public void onError(Throwable error) {
                Logger.error("sendAdvertisementMail onError : " + error.toString());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The install listener is unregistered first so the update manager keeps no callback into
        // this destroyed activity; disposables, stickers and queued Volley requests are released
        // before super.onDestroy.
        if (this.appUpdateManager != null && this.installStateUpdatedListener != null) {
            this.appUpdateManager.unregisterListener(this.installStateUpdatedListener);
        }
        releaseResources();
        this.disposables.clear();
        StickerManager.release();
        VolleyQueue.getInstance().cancelAll();
        super.onDestroy();
    }

    @Override
    protected void onStorageChanged() {
        super.onStorageChanged();
        // Storage changes reset the drawer's save-path row, and a chosen directory is written into
        // it; both do nothing while the drawer is closed.
        if (getSettingFragment() != null) {
            getSettingFragment().resetSavePathItem();
        }
    }

    @Override
    public void onSaveDirectoryChosen(String path) {
        if (getSettingFragment() != null) {
            getSettingFragment().setSavePath(path);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
