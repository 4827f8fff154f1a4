package com.lorrivex.camera.for_.xiaomi.mi11.common;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;

import com.google.android.gms.ads.AdSize;
import com.elvaren.android.engine.config.EngineConfig;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.FlashMode;
import com.lorrivex.camera.for_.xiaomi.mi11.model.RegionInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.LineMode;

import java.util.ArrayList;

/**
 * Process-wide mutable settings shared through static fields. Nothing here synchronizes access, so
 * readers see whatever the last writer stored.
 */
public class CameraConfig extends EngineConfig {

    /**
     * Same path as saveDirPath plus a trailing slash, for appending a file name directly. Both are
     * fixed once, when the class loads.
     */
    public static final String saveDirWithSlash = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM + "/CandyCam/";
    public static final String saveDirPath = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM + "/CandyCam";

    /**
     * Starts equal to saveDirPath but can be reassigned, unlike the two final paths above.
     */
    public static String saveDir = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM + "/CandyCam";

    /**
     * Stays null until something assigns a list, so callers must check for null first.
     */
    public static ArrayList<RegionInfo> collages = null;


    public enum CameraPage {
        START_PAGE_MAIN, FILTER_CAMERA_BACK, BEAUTY_CAMERA_FRONT,
    }

    public static CameraPage startPage = CameraPage.START_PAGE_MAIN;

    /** The display size in pixels (DISPLAY_SIZE); null until the layout helper measures it. */
    public static Point screenSize;
    public static int deviceOrientation = 0;
    public static boolean locationEnabled;
    public static Location location;
    public static Uri lastImageUri;
    public static String lastImagePath;
    public static String currentRatio;
    public static boolean videoMode;
    public static int previewX;
    public static int previewY;
    public static boolean frontCamera;
    public static boolean hdrEnabled;
    public static boolean isKorea;
    public static boolean saveOriginal;
    public static float focalLength;
    public static int timerSeconds;
    public static Bitmap thumbnailBitmap;
    public static boolean showLevel;
    public static boolean showHistogram;
    public static int collageShotIndex;
    public static int collageShotCount;
    public static String whiteBalance;
    public static String iso;
    public static String aperture;
    public static Uri tempUri;
    /**
     * Starts at -1, which is not a valid list index.
     */
    public static int lastSelectedIndex = -1;

    public static boolean cameraActivated = false;

    /**
     * Set only in a T-store build: the rate and update buttons then open the T-store app instead
     * of the market:// listing. This build ships to the Play store.
     */
    public static boolean flashOn = false;

    public static boolean faceFront = false;

    public static int jpegQuality = 100;

    public static String ratioPreset = "1:0.25";

    public static String ratioPresetFront = "1:0.25";

    public static String ratioPresetBack = "1:0.25";

    public static String ratioLabel;
    public static String ratioSetting;

    public enum QualityLevel {
        HIGH, MEDIUM, NORMAL
    }

    public static QualityLevel qualityLevel = QualityLevel.HIGH;

    @Deprecated
    public static String legacyText = "";
    @Deprecated
    public static boolean legacyFlag = false;

    public static int ratioIndex;
    public static int selectedIndex = -1;

    public static boolean autoFocus = false;
    public static boolean mirrorFront = false;

    public static ArrayList<String> recentFiles;

    public static boolean compressEnabled;
    public static boolean splitEnabled;
    public static boolean debugEnabled;

    public static int lastFilterIndex = -1;

    /**
     * Holds an ordinal, so reordering the LineMode constants changes what a stored value means.
     */
    public static int headerInsertMode = LineMode.ADD_WITH_LINE_FRONT_OF_HEADER.ordinal();
    public static int maxItems = 5;

    public static boolean privacyAccepted = false;

    public static boolean firstRun = true;


    /**
     * String.valueOf writes the decimal form, so this holds "33205", not the hex digits.
     */
    public static final String cameraRequestCode = String.valueOf(0x81b5);
    public static final String storageRequestCode = String.valueOf(0x2bd5);

    public static boolean tallScreen = false;
    public static boolean shortScreen = false;
    public static int previewTop = 0;
    public static int previewBottom = 0;
    public static float previewOffsetX = 0f;
    public static boolean bottomMenuLarge = false;
    public static int shutterHeight = 0;

    /**
     * Packed ARGB colour ints. A value is negative when its alpha byte is 0x80 or more; the
     * positive accent value has a lower alpha.
     */
    public static int themeColorDark = -14755643;
    public static int themeColorLight = -12237499;
    public static int themeColorAccent = 2135246149;

    /**
     * Show the result screen after a shot (pref isPreviewPicture2, default true; the settings
     * row isAutoSave shows it).
     */
    public static boolean showPreviewPicture = false;
    public static int autoHideDelayMs = 3000;
    public static int countdownSeconds = 0;
    public static boolean touchShot = false;
    public static boolean brightnessVisible = false;
    public static FlashMode flashMode = FlashMode.OFF;
    public static int previewVignette;
    public static float touchSensitivity = 0.1f;
    public static boolean burstMode;
    public static int activeFilterId = -1;
    public static boolean adsEnabled = true;
    public static boolean autoSave = false;

    /**
     * All of these lie above U+FFFF, so each one takes two chars (a surrogate pair) in a Java
     * String.
     */
    public static int[] emojiCodePoints = {0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609,
            0x1F60A, 0x1F60B, 0x1F60C, 0x1F60D, 0x1F60F, 0x1F612, 0x1F613, 0x1F614, 0x1F616,
            0x1F618, 0x1F61A, 0x1F61C, 0x1F61D, 0x1F61E, 0x1F620, 0x1F621, 0x1F622, 0x1F623,
            0x1F624, 0x1F625, 0x1F628, 0x1F629, 0x1F62A, 0x1F62B, 0x1F62D, 0x1F630, 0x1F631,
            0x1F632, 0x1F633, 0x1F635, 0x1F637, 0x1F638, 0x1F639, 0x1F63A, 0x1F63B, 0x1F63C,
            0x1F63D, 0x1F63E, 0x1F63F, 0x1F640, 0x1F645, 0x1F646, 0x1F647, 0x1F648, 0x1F649,
            0x1F64A, 0x1F64B, 0x1F64C, 0x1F64D, 0x1F64E, 0x1F64F};

    public static int pageSize = 5;

    public static int screenWidthDp = 0;
    /**
     * Null until a banner size is assigned.
     */
    public static AdSize bannerAdSize = null;

    /** The one preference file every screen reads and writes. */
    public static final String PREF_NAME = "CandyCamPrefs";

    /**
     * Layout sizes in pixels. CameraLayoutHelper.updateLayout measures topBarHeight and
     * bottomBarHeight (the area below the 4:3 preview that holds the bottom menus and dialogs);
     * the others stay 0 until something measures them.
     */
    public static int topBarHeight;
    public static int bottomBarHeight;
    /** Height of the system navigation bar, added below bottom bars and dialogs. */
    public static int navigationBarHeight;
    public static int statusBarHeight;
    public static int topMenuHeight;
    /** Height of the edit screen's menus and panels. */
    public static int contentHeight;
    public static int editPanelHeight;
    public static int menuMinHeight;
    public static int panelHeight;
    public static int panelMargin;
    public static int collapsedOffset;
    public static int listMargin;
    public static int spaceMargin;
    public static int spaceBottomHeight;
    public static int marginOffset;
    public static int sideMargin;
    public static int guideOffset;
    public static int fullTopSpace;
    public static int editTopSpace;
    public static int screenInsetOuter;
    public static int screenInsetInner;
    public static float squareTopMargin;
    /** Bottom margin of the album's detail view, set from the bottom menu height. */
    public static int detailBottomMargin;
    /** Preview size in pixels; null until measured. */
    public static Point previewSize;
    public static Point previewRatio;

    /** Orientation saved with the capture state. */
    public static int captureOrientation;
    /** Grid guide type: -1 hidden, 0 and 1 the two guide styles (pref mGridType). */
    public static int gridType = -1;
    /** Pref isPreviewBlur; -1 until read. */
    public static int previewBlur = -1;
    /** Number of native banners to preload (remote config and pref nativeBannerPreloadSize). */
    public static int nativeBannerPreloadSize = 5;
    public static int videoQuality;
    public static int collageThreshold;
    public static boolean collageMode;
    public static boolean indicatorAnimated;
    public static boolean audioPermissionGranted;
    public static boolean checkStorageWarning;
    public static boolean focusSoundEnabled;
    public static boolean frontNoMirror;
    /** When set, the mirror setting (isFlipLeft) defaults to on. */
    public static boolean flipLeftDefault;
    public static boolean defaultConShot;
    public static boolean restartPreviewAfterShot;
    /** Saving the original next to the filtered picture may be switched on in the settings. */
    public static boolean saveOrigAllowed = true;
    public static boolean showExtraRow;
    /** Remote config isNoah: the share text carries the beauty-cam hashtags. */
    public static boolean beautyCamHashtags;
    /** Remote config isConShot. */
    public static boolean watermarkEnabled;
    /** Skips the update prompts (forced and recommended). */
    public static boolean skipUpdateCheck;
    /** OpenGL ES 3.0 or newer. */
    public static boolean glEs3Supported;
    /** Developer mode for the remote config fetch. */
    public static boolean isDebug;
    public static String bannerRatioHome;
    public static String bannerRatioCamera;
    public static String bannerRatioGallery;

    /** The image the editor has open, as picked in the album. */
    public static int editImageId;
    public static String editImagePath;
    public static String editImageName;
    public static String editImageDate;
    public static String editImageOriginalDate;
    /** MediaStore id of the last saved edit. */
    public static int lastImageId;

}
