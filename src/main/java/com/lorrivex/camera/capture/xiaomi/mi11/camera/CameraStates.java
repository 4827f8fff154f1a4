package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;

import com.elvaren.android.engine.filter.GLFilter;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.Filter;
import com.lorrivex.camera.for_.xiaomi.mi11.model.RegionInfo;

import java.util.ArrayList;

/**
 * Holders for single pieces of camera state. None has a setter, so each value is fixed once
 * constructed.
 */
public class CameraStates {

    /**
     * Carries no data; only its type tells it apart. The other empty marker classes below work the
     * same way.
     */
    public static class Placeholder { }

    public static class FrameSize {
        private final int width;
        private final int height;

        public FrameSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class ShowSwitchMode { }
    public static class LabelState {
        private String label;

        private boolean selected;

        public LabelState(String label, boolean selected) {
            this.label = label;
            this.selected = selected;
        }

        public String getLabel() {
            return label;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    public static class FlagState {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Stores zoom as a double, unlike ZoomState, which stores an int level.
     */
    public static class ZoomLevel {
        private double zoom;

        public ZoomLevel(double zoom) {
            this.zoom = zoom;
        }

        public double getZoom() {
            return zoom;
        }
    }

    /**
     * Keeps the Message by reference; it is not copied.
     */
    public static class MessageHolder {
        private Message message;

        public MessageHolder(Message message) {
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }
    }

    /**
     * The constructor takes requestCode before resultCode, the order of
     * Activity.onActivityResult(requestCode, resultCode, data).
     */
    public static class CaptureResult {
        private int resultCode;

        private int requestCode;

        private Intent data;

        public CaptureResult(int requestCode, int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.requestCode = requestCode;
            this.data = data;
        }

        public int getResultCode() {
            return resultCode;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public Intent getData() {
            return data;
        }
    }

    /**
     * Pairs a picture ratio with a RegionInfo. The constructor is package-private, so only this
     * package creates it.
     */
    public static class ConfigPair {
        private PictureRatio config;
        private RegionInfo engineSetting;

        ConfigPair(PictureRatio config, RegionInfo engineSetting) {
            this.config = config;
            this.engineSetting = engineSetting;
        }

        public PictureRatio getConfig() {
            return config;
        }

        public RegionInfo getEngineSetting() {
            return engineSetting;
        }
    }

    static class HandlerMarker { }
    public static class ActiveState {
        private final boolean active;

        public ActiveState(boolean active) {
            this.active = active;
        }

        public boolean isActive() {
            return active;
        }
    }

    public static class SwitchState {
        private final boolean on;

        public SwitchState(boolean on) {
            this.on = on;
        }

        public boolean isOn() {
            return on;
        }
    }

    public static class ModeMarker { }

    public static class FilterMarker { }

    public static class StickerMarker { }

    public static class AdjustMarker { }

    public static class BurstMarker { }

    static class Overlay { }

    public static class MirrorState {
        private final boolean mirrored;

        public MirrorState(boolean mirrored) {
            this.mirrored = mirrored;
        }

        public boolean isMirrored() {
            return mirrored;
        }
    }

    /**
     * The constructor is package-private, so sizes are created only within this package.
     */
    public static class PreviewSize {
        private int mode;
        private int width;
        private int height;

        PreviewSize(int mode, int width, int height) {
            this.mode = mode;
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * An integer zoom level, kept apart from the double used by ZoomLevel.
     */
    public static class ZoomState {
        private int zoomLevel;

        public ZoomState(int zoomLevel) {
            this.zoomLevel = zoomLevel;
        }

        public int getZoomLevel() {
            return zoomLevel;
        }
    }

    /**
     * The field is package-visible and final, so code in this package can read it without the
     * getter but never change it.
     */
    public static class IndexValue {
        final int value;

        public IndexValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Bundles the target mode, whether it is flipped and the picture ratio, so they travel as one
     * request.
     */
    public static class ModeRequest {
        private final int mode;

        private final boolean flipped;

        private final PictureRatio config;

        public ModeRequest(int mode, boolean flipped, PictureRatio config) {
            this.mode = mode;
            this.flipped = flipped;
            this.config = config;
        }

        public PictureRatio getConfig() {
            return config;
        }

        public int getMode() {
            return mode;
        }

        public boolean isFlipped() {
            return flipped;
        }
    }

    public static class Result { }

    /**
     * The captured image is exposed as getRequest(), despite being a result.
     */
    public static class ModeResult {
        private final CapturedImage request;

        public ModeResult(CapturedImage request) {
            this.request = request;
        }

        public CapturedImage getRequest() {
            return request;
        }
    }

    public static class ToggleFlag {
        private final boolean enabled;

        public ToggleFlag(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public static class BoolHolder {
        private final boolean flag;

        BoolHolder(boolean flag) {
            this.flag = flag;
        }

        public boolean isFlag() {
            return flag;
        }
    }

    public static class SceneMarker { }

    public static class EngineHolder {
        private GLFilter engine;

        public EngineHolder(GLFilter engine) {
            this.engine = engine;
        }

        public GLFilter getEngine() {
            return engine;
        }
    }

    public static class BitmapHolder {
        private final Bitmap bitmap;

        public BitmapHolder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    public static class SceneAction { }

    /**
     * Holds the engine and the filter by reference together with the filter's index and enabled
     * state. Nothing is copied.
     */
    public static class FilterState {
        private GLFilter engine;

        private Filter filter;

        private int index;

        private boolean enabled;

        public FilterState(GLFilter engine, Filter filter, int index, boolean enabled) {
            this.engine = engine;
            this.filter = filter;
            this.index = index;
            this.enabled = enabled;
        }

        public GLFilter getEngine() {
            return engine;
        }

        public Filter getFilter() {
            return filter;
        }

        public int getIndex() {
            return index;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Pairs a CaptureMode with an on/off flag. It is built only within this package.
     */
    public static class FilterToggle {
        private final CaptureMode filter;
        private final boolean enabled;

        FilterToggle(CaptureMode filter, boolean enabled) {
            this.filter = filter;
            this.enabled = enabled;
        }

        public CaptureMode getFilter() {
            return filter;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public static class HiddenFlag {
        private final boolean flag;

        HiddenFlag(boolean flag) {
            this.flag = flag;
        }
    }

    static class HiddenAction { }
    public static class TimerMarker { }

    public static class TouchAction { }
    public static class SceneTag { }

    public static class ShutterState {
        private final int index;

        public ShutterState(int index) {
            this.index = index;
        }
    }

    /**
     * The two lists are stored and returned as the same instances, so a caller that changes a list
     * changes this state too.
     */
    public static class ModeListState {
        private final int index;
        private final ArrayList<String> names;
        private final ArrayList<String> labels;
        private final boolean reversed;

        public ModeListState(int index, ArrayList<String> names, ArrayList<String> labels, boolean reversed) {
            this.index = index;
            this.names = names;
            this.labels = labels;
            this.reversed = reversed;
        }

        public int getIndex() {
            return index;
        }

        public ArrayList<String> getNames() {
            return names;
        }

        public ArrayList<String> getLabels() {
            return labels;
        }

        public boolean isReversed() {
            return reversed;
        }
    }

    /**
     * The stage says where in a capture sequence this request falls.
     */
    public static class StageRequest {
        private final CaptureStage stage;

        private final int position;

        private final int duration;

        public StageRequest(CaptureStage stage, int position, int duration) {
            this.stage = stage;
            this.position = position;
            this.duration = duration;
        }

        public CaptureStage getStage() {
            return stage;
        }

        public int getPosition() {
            return position;
        }

        public int getDuration() {
            return duration;
        }
    }

    public static class IsoState {
        private final int iso;

        public IsoState(int iso) {
            this.iso = iso;
        }

        public int getIso() {
            return iso;
        }
    }

    /**
     * Pairs a flash mode with whether it is forced.
     */
    public static class FlashRequest {
        private final FlashMode flashMode;

        private final boolean forced;

        public FlashRequest(FlashMode flashMode, boolean forced) {
            this.flashMode = flashMode;
            this.forced = forced;
        }

        public FlashMode getFlashMode() {
            return flashMode;
        }

        public boolean isForced() {
            return forced;
        }
    }

    public static class ExposureValue {
        private int value;

        public ExposureValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class ToggleIndex {
        private final int index;
        private final boolean enabled;

        public ToggleIndex(int index, boolean enabled) {
            this.index = index;
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * The two-Uri constructor always sets flag to false. The Uri-and-flag constructor leaves
     * targetUri null.
     */
    public static class ShareUris {
        private boolean flag;
        private Uri sourceUri;
        private Uri targetUri;

        public ShareUris(Uri sourceUri, Uri targetUri) {
            flag = false;
            this.sourceUri = sourceUri;
            this.targetUri = targetUri;
        }

        public ShareUris(Uri sourceUri, boolean flag) {
            this.sourceUri = sourceUri;
            this.flag = flag;
        }

        public boolean isFlag() {
            return flag;
        }

        public Uri getSourceUri() {
            return sourceUri;
        }
    }

    public static class ShotCount {
        private final int count;

        public ShotCount(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * Flash mode plus independent enabled and locked flags, all fixed at construction.
     */
    public static class FlashToggle {
        private final FlashMode flashMode;

        private final boolean enabled;

        private final boolean locked;

        public FlashToggle(FlashMode flashMode, boolean enabled, boolean locked) {
            this.enabled = enabled;
            this.flashMode = flashMode;
            this.locked = locked;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isLocked() {
            return locked;
        }

        public FlashMode getFlashMode() {
            return flashMode;
        }
    }

    public static class ExposureIndex {
        private final int index;

        public ExposureIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    public static class LevelState {
        private final int level;

        public LevelState(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }

    public static class ShownState {
        private final boolean shown;

        public ShownState(boolean shown) {
            this.shown = shown;
        }

        public boolean isShown() {
            return shown;
        }
    }

    /** The preview layout should be measured again (CameraFragment re-sizes the surface). */
    public static class MediaMarker { }

    /** Asks the camera preview for a snapshot of the current frame. */
    public static class MediaAction { }

    /** The front screen flash lights up before a front-camera shot without a hardware flash. */
    public static class FrontFlashOn { }

    /** The front screen flash is done; the screen brightness goes back. */
    public static class FrontFlashOff { }

    /** The shutter has fired; the overlay plays its shutter effect. */
    public static class ShutterEffect { }

    /** The beauty level changed live; filter previews should be redrawn. */
    public static class FilterRefresh { }

    /** A self-timer value was chosen, in seconds (0, 3, 5, 10 or 15). */
    public static class TimerAction {
        private final int seconds;

        public TimerAction(int seconds) {
            this.seconds = seconds;
        }

        public int getSeconds() {
            return seconds;
        }
    }

    /** The brightness bar was shown or hidden. */
    public static class BrightnessState {
        private final boolean visible;

        public BrightnessState(boolean visible) {
            this.visible = visible;
        }
    }

    /** The last captured image was deleted from the result screen. */
    public static class ImageItemDeleted { }

    /** A result screen (FragmentLanding or FragmentLandingOld) was closed. */
    public static class LandingClosed { }

    /**
     * The zoom range of the open camera. A max zoom of 0 carries no range, so receivers keep the
     * limits they have.
     */
    public static class ZoomInfo {
        private final int maxZoom;

        public ZoomInfo() {
            this(0);
        }

        public ZoomInfo(int maxZoom) {
            this.maxZoom = maxZoom;
        }

        public int getMaxZoom() {
            return maxZoom;
        }
    }

    /** A setting that changes capture output (the picture quality) was changed. */
    public static class SettingChanged { }

    /** The activity refreshed its UI after a content view exists. */
    public static class UiRefreshed { }

    /** Permissions asked for with this request code were granted. */
    public static class PermissionGranted {
        private final int requestCode;

        public PermissionGranted(int requestCode) {
            this.requestCode = requestCode;
        }
    }

    /** Permissions asked for with this request code were refused. */
    public static class PermissionDenied {
        private final int requestCode;
        private final ArrayList<String> denied;
        private final ArrayList<String> neverAsk;
        private final boolean showRationale;

        public PermissionDenied(int requestCode, ArrayList<String> denied, ArrayList<String> neverAsk,
                                boolean showRationale) {
            this.requestCode = requestCode;
            this.denied = denied;
            this.neverAsk = neverAsk;
            this.showRationale = showRationale;
        }
    }

    /** The preview is running. */
    public static class PreviewStarted { }

    /** A recording is about to start or resume; stickers were reset for it. */
    public static class RecordPrepare { }

    /** A video recording started. */
    public static class VideoShot { }

    /** A recording was paused or finished. */
    public static class RecordFinished { }

    /** The recorded video was handed to the saver; saved tells how the save ended. */
    public static class RecordStopped {
        private final boolean saved;

        public RecordStopped(boolean saved) {
            this.saved = saved;
        }
    }

    /** The sticker layer over the preview was shown or hidden. */
    public static class StickerVisibility {
        private final boolean visible;

        public StickerVisibility(boolean visible) {
            this.visible = visible;
        }
    }

    /** The start-up steps of the camera screen may run. */
    public static class FirstLaunch { }

    /** The device orientation changed, with the filter mask in use. */
    public static class OrientationChanged {
        private final int orientation;
        private final int filterMask;

        public OrientationChanged(int orientation, int filterMask) {
            this.orientation = orientation;
            this.filterMask = filterMask;
        }
    }

    /** The system UI visibility flags changed. */
    public static class SystemUiChanged {
        private final int visibility;

        public SystemUiChanged(int visibility) {
            this.visibility = visibility;
        }
    }

    /** Whether the result screen is shown after a shot. */
    public static class ShowResultState {
        private final boolean shown;

        public ShowResultState(boolean shown) {
            this.shown = shown;
        }
    }

    /** The capture indicator should fade in. */
    public static class EmptyMarker { }

    /** A video recording started; the overlay switches to its recording layout. */
    public static class BurstAction { }

    /** A focus run was asked for from the overlay. */
    public static class FocusAction { }

    /** A shot was asked for from the overlay. */
    public static class ShotAction { }

    /** The video shutter moves to the mode at this position. */
    public static class VideoStateChanged {
        private final int state;

        public VideoStateChanged(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }
    }

    /** The capture controls are updated with this value. */
    public static class CaptureUiUpdate {
        private final boolean value;

        public CaptureUiUpdate(boolean value) {
            this.value = value;
        }

        public boolean getValue() {
            return value;
        }
    }

    /** The overlay controls go back to their start state. */
    public static class ControlsReset { }

    /** Every open panel of the overlay closes. */
    public static class PanelsClose { }

    /** The grid labels use the text alpha or not. */
    public static class GridStateChanged {
        private final boolean enabled;

        public GridStateChanged(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /** A level (beauty or effect) was changed. */
    public static class LevelChanged {
        private final int level;

        public LevelChanged(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }

    /** A panel of the overlay is set to a value, optionally animated. */
    public static class PanelUpdate {
        private final int panel;
        private final int value;
        private final boolean animated;

        public PanelUpdate(int panel, int value, boolean animated) {
            this.panel = panel;
            this.value = value;
            this.animated = animated;
        }

        public int getPanel() {
            return panel;
        }

        public int getValue() {
            return value;
        }

        public boolean isAnimated() {
            return animated;
        }
    }

    /** The overlay controls are shown or hidden. */
    public static class ControlsVisibility {
        private final boolean visible;

        public ControlsVisibility(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }
    }

    /** The shutter button is enabled or disabled. */
    public static class ShutterEnabled {
        private final boolean enabled;

        public ShutterEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /** The picture ratio changed; a silent change leaves beauty mode off. */
    public static class RatioChanged {
        private final boolean silent;
        private final PictureRatio ratio;

        public RatioChanged(boolean silent, PictureRatio ratio) {
            this.silent = silent;
            this.ratio = ratio;
        }

        public boolean isSilent() {
            return silent;
        }

        public PictureRatio getRatio() {
            return ratio;
        }
    }

    /** The overlay layout is computed again. */
    public static class LayoutRefresh { }

    /** A capture was cancelled before it was saved. */
    public static class CaptureCancelled { }

    /** A progress value (0..100) for the capture progress view. */
    public static class ProgressChanged {
        private final int progress;

        public ProgressChanged(int progress) {
            this.progress = progress;
        }

        public int getProgress() {
            return progress;
        }
    }

    /** The main controls slide in or out. */
    public static class MainControlsToggle {
        private final boolean shown;

        public MainControlsToggle(boolean shown) {
            this.shown = shown;
        }

        public boolean isShown() {
            return shown;
        }
    }

    /** The settings panel of the overlay opens. */
    public static class SettingsPanelOpen { }

    /** The settings panel of the overlay closes. */
    public static class SettingsPanelClose { }

    /** A toast with this message shown for this duration. */
    public static class ToastRequest {
        private final String message;
        private final int duration;

        public ToastRequest(String message, int duration) {
            this.message = message;
            this.duration = duration;
        }

        public String getMessage() {
            return message;
        }

        public int getDuration() {
            return duration;
        }
    }

    /** A filter was picked in the overlay. */
    public static class FilterSelected {
        private final Filter filter;

        public FilterSelected(Filter filter) {
            this.filter = filter;
        }

        public Filter getFilter() {
            return filter;
        }
    }
}
