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
     * The constructor takes resultCode before requestCode, the reverse of
     * Activity.onActivityResult(requestCode, resultCode, data). Check the argument order when
     * building one from that callback.
     */
    public static class CaptureResult {
        private int resultCode;

        private int requestCode;

        private Intent data;

        public CaptureResult(int resultCode, int requestCode, Intent data) {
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
}
