package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.BeautyControlListener;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FaceDetectorWrapper;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FaceFeatures;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.Single;

/**
 * The picture of a reshaping tool (eyes, nose, smile, face, bust, hips, waist): shows the picture
 * fitted into the given size, with the tool's anchors (an eye, a mouth corner, a hip ...) that the
 * finger can drag, and keeps the edit as a list of local warps in the coordinates of the source
 * bitmap. The preview is a copy of the source scaled to the display; saveBitmap replays the same
 * warps on any bitmap of the source's shape.
 * <p>
 * The warp the amount bar is shaping is the open one: a new amount replaces it, dragging an anchor
 * moves it. Undo and redo step through snapshots of the edit; after either, the open warp is
 * closed and the next amount starts a new warp on top. In move mode one finger pans and two fingers
 * zoom the picture instead.
 * <p>
 * The tool hears through its BeautyControlListener: onReset and onSizeChanged(width, height) once
 * the picture is ready, onHide when a drag on the picture starts, onLayoutChanged(left, top, right,
 * bottom) with the changed area in view pixels after each render of an edit, and onShow after a
 * reset.
 */
public abstract class WarpImageView extends View {

    /** Balance values run from -BALANCE_RANGE (all on the image's left) to +BALANCE_RANGE. */
    protected static final int BALANCE_RANGE = 50;

    private static final int MAX_HISTORY = 40;
    private static final float MAX_ZOOM = 5f;
    private static final int MARKER_COLOR = 0xFF1ED8C5;

    /** One warp, in source pixels; scale maps source pixels to the pixels of the target. */
    protected interface WarpOp {
        /** Applies the warp to the mutable target and returns the changed rectangle in its pixels. */
        Rect apply(Bitmap target, float scale);
    }

    /** One warp at the anchor of one side (0 left, 1 right); centre and radii in source pixels. */
    protected interface SideWarp {
        Rect apply(Bitmap target, float scale, int side, PointF centre, float rx, float ry);
    }

    private static final class Snapshot {
        final List<WarpOp> committed;
        final WarpOp open;
        final PointF[] anchors;

        Snapshot(List<WarpOp> committed, WarpOp open, PointF[] anchors) {
            this.committed = committed;
            this.open = open;
            this.anchors = anchors;
        }
    }

    protected Activity activity;
    protected BeautyControlListener listener;
    protected ProgressBar progressBar;
    protected int maxProgress = 100;
    protected int amount;
    protected int balance;

    /** The anchors and their radii (x and y), in source pixels. */
    protected PointF[] anchors = new PointF[0];
    protected float[] radiusX = new float[0];
    protected float[] radiusY = new float[0];
    private PointF[] initialAnchors = new PointF[0];

    protected Bitmap source;
    private Bitmap work;
    private Bitmap committedBitmap;
    private Bitmap display;
    private float workScale = 1f;
    private int[] displaySize;

    private final List<WarpOp> committed = new ArrayList<>();
    private WarpOp openOp;
    private Rect openBounds;
    private boolean openChanged;
    private final ArrayList<Snapshot> history = new ArrayList<>();
    private int historyIndex = -1;

    protected boolean processing;
    protected boolean areaMoved;
    protected boolean moving;
    protected boolean showOriginal;
    protected boolean hidden;

    private int dragAnchor = -1;
    private final PointF dragOffset = new PointF();
    private boolean dragged;
    private float lastPanX;
    private float lastPanY;
    private int panPointer = -1;

    private final Matrix userMatrix = new Matrix();
    private final Matrix sourceToView = new Matrix();
    private final Matrix viewToSource = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    protected final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint markerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService worker;
    private int dataVersion;

    public WarpImageView(Context context) {
        this(context, null);
    }

    public WarpImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WarpImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2f * density);
        markerPaint.setColor(MARKER_COLOR);
        markerPaint.setShadowLayer(2f * density, 0f, 0f, 0x80000000);
        markerFillPaint.setStyle(Paint.Style.FILL);
        markerFillPaint.setColor(0x401ED8C5);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    // ---- set-up ----

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** Whether the anchors come from the face found on the picture. */
    protected abstract boolean usesFace();

    /**
     * Places the anchors and their radii in source pixels: from the face when one was found (null
     * otherwise) on a picture of the given size.
     */
    protected abstract void placeAnchors(FaceFeatures face, int width, int height);

    /** The warp for the current anchors, amount and balance, or null when it changes nothing. */
    protected abstract WarpOp buildOp();

    /**
     * Takes the picture: the preview is made and, for face tools, the face found on a worker
     * thread; then the anchors are placed and the listener hears onReset and onSizeChanged. The
     * same bitmap again keeps the anchors found before.
     */
    protected void bind(Bitmap bitmap, int[] size, int max, ProgressBar progress, BeautyControlListener l) {
        listener = l;
        progressBar = progress;
        maxProgress = max > 0 ? max : 100;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        displaySize = size != null && size.length >= 2 && size[0] > 0 && size[1] > 0
                ? new int[]{size[0], size[1]} : new int[]{bitmap.getWidth(), bitmap.getHeight()};
        final int version = ++dataVersion;
        if (bitmap == source && work != null && !work.isRecycled()) {
            mainHandler.post(() -> {
                if (version == dataVersion) {
                    startOver();
                    notifyReady();
                }
            });
            return;
        }
        source = bitmap;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        final Bitmap sourceBitmap = bitmap;
        final int targetWidth = displaySize[0];
        final int targetHeight = displaySize[1];
        final boolean detect = usesFace();
        final Context context = activity != null ? activity : getContext();
        worker().execute(() -> {
            Bitmap scaled;
            FaceFeatures features = null;
            try {
                scaled = Bitmap.createScaledBitmap(sourceBitmap, targetWidth, targetHeight, true);
                if (scaled == sourceBitmap || scaled.getConfig() != Bitmap.Config.ARGB_8888) {
                    Bitmap copy = scaled.copy(Bitmap.Config.ARGB_8888, false);
                    if (scaled != sourceBitmap) {
                        scaled.recycle();
                    }
                    scaled = copy;
                }
                if (detect) {
                    try {
                        features = findFace(context, scaled, sourceBitmap);
                    } catch (RuntimeException e) {
                        // No face could be found: the anchors take their default places.
                        features = null;
                    }
                }
            } catch (RuntimeException e) {
                // The source was recycled while it was being scaled: nothing to show.
                mainHandler.post(() -> {
                    if (version == dataVersion && progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
                return;
            }
            final Bitmap preview = scaled;
            final FaceFeatures face = features;
            Runnable deliver = () -> {
                if (version != dataVersion || sourceBitmap.isRecycled()) {
                    preview.recycle();
                    return;
                }
                install(preview, face);
            };
            Activity host = activity;
            if (host != null) {
                host.runOnUiThread(deliver);
            } else {
                mainHandler.post(deliver);
            }
        });
    }

    private static FaceFeatures findFace(Context context, Bitmap preview, Bitmap sourceBitmap) {
        FaceDetector detector = new FaceDetector.Builder(context)
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .build();
        FaceDetectorWrapper wrapper = new FaceDetectorWrapper(detector);
        try {
            SparseArray<Face> faces = wrapper.detect(new Frame.Builder().setBitmap(preview).build());
            if (faces.size() == 0) {
                return null;
            }
            // The face was found on the preview; its points are wanted in source pixels.
            float toSource = sourceBitmap.getWidth() / (float) preview.getWidth();
            Matrix toSourceMatrix = new Matrix();
            toSourceMatrix.setScale(toSource, toSource);
            return new FaceFeatures(faces.valueAt(0), sourceBitmap, toSourceMatrix);
        } finally {
            wrapper.release();
        }
    }

    private void install(Bitmap preview, FaceFeatures face) {
        recycleOwned();
        work = preview;
        workScale = work.getWidth() / (float) source.getWidth();
        placeAnchors(face, source.getWidth(), source.getHeight());
        initialAnchors = copyAnchors(anchors);
        startOver();
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        notifyReady();
    }

    /** Back to the untouched picture with one snapshot in the history. */
    protected void startOver() {
        committed.clear();
        openOp = null;
        openChanged = false;
        amount = 0;
        balance = 0;
        dragAnchor = -1;
        history.clear();
        history.add(new Snapshot(new ArrayList<>(), null, copyAnchors(anchors)));
        historyIndex = 0;
        rebuild();
    }

    /** Tells the tool the picture is ready: onReset, then onSizeChanged with the display size. */
    protected void notifyReady() {
        if (listener != null) {
            listener.onReset();
        }
        if (listener != null) {
            listener.onSizeChanged(displayWidth(), displayHeight());
        }
    }

    /** The size the picture is shown at, as the tool gave it. */
    protected int displayWidth() {
        return displaySize == null ? 0 : displaySize[0];
    }

    protected int displayHeight() {
        return displaySize == null ? 0 : displaySize[1];
    }

    protected boolean isReady() {
        return work != null && !work.isRecycled() && display != null;
    }

    // ---- rendering ----

    private void rebuild() {
        if (work == null || work.isRecycled()) {
            return;
        }
        Bitmap base = work.copy(Bitmap.Config.ARGB_8888, true);
        for (WarpOp op : committed) {
            op.apply(base, workScale);
        }
        Bitmap shown = base.copy(Bitmap.Config.ARGB_8888, true);
        openBounds = openOp != null ? openOp.apply(shown, workScale) : null;
        if (committedBitmap != null && committedBitmap != work) {
            committedBitmap.recycle();
        }
        if (display != null && display != work) {
            display.recycle();
        }
        committedBitmap = base;
        display = shown;
        invalidate();
    }

    /** Replaces the open warp, redrawing only the area the old and the new one touch. */
    protected Rect setOpenOp(WarpOp op) {
        Rect changed = new Rect();
        if (!isReady()) {
            if (op != null || openOp != null) {
                openChanged = true;
            }
            openOp = op;
            return changed;
        }
        if (openBounds != null && !openBounds.isEmpty()) {
            copyArea(committedBitmap, display, openBounds);
            changed.union(openBounds);
        }
        if (op != null || openOp != null) {
            openChanged = true;
        }
        openOp = op;
        openBounds = op != null ? op.apply(display, workScale) : null;
        if (openBounds != null) {
            changed.union(openBounds);
        }
        invalidate();
        return changed;
    }

    /** Rebuilds the open warp from the current anchors, amount and balance and reports the area. */
    protected void renderOpen() {
        Rect changed = setOpenOp(buildOp());
        notifyEdited(changed);
    }

    /**
     * Renders the open warp as one finished step: snapshot when it changed, anchors no longer
     * marked as moved, then the tool hears the changed area.
     */
    protected void processOpen() {
        Rect changed = setOpenOp(buildOp());
        if (openChanged) {
            pushHistory();
        }
        areaMoved = false;
        notifyEdited(changed);
    }

    /** Applies a warp straight into the picture as part of the current edit (a liquify stroke). */
    protected Rect applyToDisplay(WarpOp op) {
        if (!isReady()) {
            return new Rect();
        }
        Rect changed = op.apply(display, workScale);
        invalidate();
        return changed;
    }

    /** Adds a warp already drawn into the picture to the committed ones and takes a snapshot. */
    protected void commitDrawn(WarpOp op, Rect drawnBounds) {
        closeOpen();
        committed.add(op);
        if (isReady() && drawnBounds != null && !drawnBounds.isEmpty()) {
            copyArea(display, committedBitmap, drawnBounds);
        }
        pushHistory();
    }

    /** Makes the open warp part of the committed ones, so the next amount starts a new warp. */
    protected void closeOpen() {
        if (openOp != null) {
            committed.add(openOp);
            if (isReady() && openBounds != null && !openBounds.isEmpty()) {
                copyArea(display, committedBitmap, openBounds);
            }
        }
        openOp = null;
        openBounds = null;
    }

    private static void copyArea(Bitmap from, Bitmap to, Rect area) {
        Rect r = new Rect(area);
        if (!r.intersect(0, 0, Math.min(from.getWidth(), to.getWidth()), Math.min(from.getHeight(), to.getHeight()))) {
            return;
        }
        int[] pixels = new int[r.width() * r.height()];
        from.getPixels(pixels, 0, r.width(), r.left, r.top, r.width(), r.height());
        to.setPixels(pixels, 0, r.width(), r.left, r.top, r.width(), r.height());
    }

    /** Reports a changed area of the preview to the tool, in view pixels. */
    protected void notifyEdited(Rect previewArea) {
        if (listener == null) {
            return;
        }
        RectF area = new RectF();
        if (previewArea != null && !previewArea.isEmpty()) {
            area.set(previewArea.left / workScale, previewArea.top / workScale,
                    previewArea.right / workScale, previewArea.bottom / workScale);
            updateMatrix();
            sourceToView.mapRect(area);
        }
        listener.onLayoutChanged(Math.round(area.left), Math.round(area.top), Math.round(area.right), Math.round(area.bottom));
    }

    // ---- history ----

    protected void pushHistory() {
        while (history.size() > historyIndex + 1) {
            history.remove(history.size() - 1);
        }
        history.add(new Snapshot(new ArrayList<>(committed), openOp, copyAnchors(anchors)));
        if (history.size() > MAX_HISTORY) {
            history.remove(0);
        }
        historyIndex = history.size() - 1;
        openChanged = false;
    }

    private void restore(Snapshot snapshot) {
        committed.clear();
        committed.addAll(snapshot.committed);
        if (snapshot.open != null) {
            committed.add(snapshot.open);
        }
        openOp = null;
        openChanged = false;
        amount = 0;
        anchors = copyAnchors(snapshot.anchors);
        rebuild();
    }

    public boolean isUndo() {
        return historyIndex > 0;
    }

    public boolean isRedo() {
        return historyIndex >= 0 && historyIndex < history.size() - 1;
    }

    public void undo() {
        if (!isUndo()) {
            return;
        }
        historyIndex--;
        restore(history.get(historyIndex));
    }

    public void redo() {
        if (!isRedo()) {
            return;
        }
        historyIndex++;
        restore(history.get(historyIndex));
    }

    /**
     * Back to the untouched picture: every warp and the history go, the anchors return to where
     * they were first placed, amount and balance to 0; the tool hears onShow.
     */
    public void reset() {
        resetEdit(true);
    }

    /**
     * Back to the untouched picture; with restoreAnchors the anchors also return to where they
     * were first placed, otherwise they stay where the user put them. The tool hears onShow.
     */
    protected void resetEdit(boolean restoreAnchors) {
        if (restoreAnchors) {
            anchors = copyAnchors(initialAnchors);
        }
        areaMoved = false;
        startOver();
        if (listener != null) {
            listener.onShow();
        }
    }

    // ---- values from the tool ----

    /** The amount from the tool's bar (0 to its maximum); the open warp follows it at once. */
    public void setProgress(int progress) {
        amount = Math.max(0, Math.min(maxProgress, progress));
        renderOpen();
    }

    /** The balance between the image's left (-50) and right (+50) side; used by the next render. */
    public void setBalance(int value) {
        balance = Math.max(-BALANCE_RANGE, Math.min(BALANCE_RANGE, value));
    }

    /** The amount as a fraction of the bar's range. */
    protected float amountFraction() {
        return amount / (float) maxProgress;
    }

    /** How much of the effect the image's left side gets: less when the balance leans right. */
    protected float leftFactor() {
        return balance > 0 ? 1f - balance / (float) BALANCE_RANGE : 1f;
    }

    /** How much of the effect the image's right side gets: less when the balance leans left. */
    protected float rightFactor() {
        return balance < 0 ? 1f + balance / (float) BALANCE_RANGE : 1f;
    }

    /**
     * A bar is being dragged (true) or let go (false). While it is held the anchors' areas are
     * shown; letting go takes a snapshot if the edit changed.
     */
    public void setProcessingFlag(boolean flag) {
        processing = flag;
        if (!flag && openChanged) {
            pushHistory();
        }
        invalidate();
    }

    /** Whether the anchors were moved since the edit was last applied; while set they are shown. */
    public void setAreaMoved(boolean moved) {
        areaMoved = moved;
        invalidate();
    }

    /** Move mode: one finger pans and two zoom the picture; anchors cannot be dragged. */
    public void setMoving(boolean moving) {
        this.moving = moving;
        dragAnchor = -1;
        panPointer = -1;
        invalidate();
    }

    /** Shows the untouched picture while true. */
    public void showOriginalBitmap(boolean show) {
        showOriginal = show;
        invalidate();
    }

    /** Hides the anchors and other marks (while the tool leaves). */
    public void setHideStatus(boolean hide) {
        hidden = hide;
        invalidate();
    }

    // ---- saving ----

    /**
     * The edit replayed on a copy of the given bitmap (of the source's shape), or null when there
     * is nothing to work from. The work runs when the Single is subscribed to.
     */
    public Single<Bitmap> saveBitmap(Bitmap bitmap) {
        if (source == null || bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        final List<WarpOp> ops = new ArrayList<>(committed);
        if (openOp != null) {
            ops.add(openOp);
        }
        final float scale = bitmap.getWidth() / (float) source.getWidth();
        return Single.fromCallable(() -> {
            Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (result == null) {
                throw new IllegalStateException("The picture could not be copied");
            }
            for (WarpOp op : ops) {
                op.apply(result, scale);
            }
            return result;
        });
    }

    /** Releases the pictures and the edit; a later setData starts afresh. */
    public void destory() {
        dataVersion++;
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
        recycleOwned();
        committed.clear();
        history.clear();
        historyIndex = -1;
        openOp = null;
        openBounds = null;
        source = null;
    }

    private void recycleOwned() {
        if (display != null && display != source) {
            display.recycle();
        }
        if (committedBitmap != null && committedBitmap != source) {
            committedBitmap.recycle();
        }
        if (work != null && work != source) {
            work.recycle();
        }
        display = null;
        committedBitmap = null;
        work = null;
    }

    private ExecutorService worker() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
        return worker;
    }

    // ---- geometry ----

    private void updateMatrix() {
        sourceToView.reset();
        if (source == null || displaySize == null) {
            return;
        }
        float width = displaySize[0];
        float height = displaySize[1];
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth > 0 && viewHeight > 0 && (width > viewWidth || height > viewHeight)) {
            float fit = Math.min(viewWidth / width, viewHeight / height);
            width *= fit;
            height *= fit;
        }
        float scale = width / source.getWidth();
        sourceToView.setScale(scale, scale);
        sourceToView.postTranslate((viewWidth - width) / 2f, (viewHeight - height) / 2f);
        sourceToView.postConcat(userMatrix);
        sourceToView.invert(viewToSource);
    }

    /** The source point under a view point. */
    protected PointF toSource(float x, float y) {
        updateMatrix();
        float[] point = {x, y};
        viewToSource.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    /** View pixels per source pixel. */
    protected float viewScale() {
        updateMatrix();
        return sourceToView.mapRadius(1f);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float[] values = new float[9];
        userMatrix.getValues(values);
        float current = values[Matrix.MSCALE_X];
        float target = Math.max(1f, Math.min(MAX_ZOOM, current * factor));
        float applied = target / current;
        userMatrix.postScale(applied, applied, focusX, focusY);
        keepInView();
        invalidate();
    }

    private void panBy(float dx, float dy) {
        userMatrix.postTranslate(dx, dy);
        keepInView();
        invalidate();
    }

    /** Keeps the picture's centre inside the view. */
    private void keepInView() {
        if (source == null) {
            return;
        }
        updateMatrix();
        float[] centre = {source.getWidth() / 2f, source.getHeight() / 2f};
        sourceToView.mapPoints(centre);
        float dx = 0f;
        float dy = 0f;
        if (centre[0] < 0) dx = -centre[0];
        if (centre[0] > getWidth()) dx = getWidth() - centre[0];
        if (centre[1] < 0) dy = -centre[1];
        if (centre[1] > getHeight()) dy = getHeight() - centre[1];
        if (dx != 0f || dy != 0f) {
            userMatrix.postTranslate(dx, dy);
        }
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isReady() || hidden || showOriginal) {
            return isReady();
        }
        if (moving) {
            handlePanZoom(event);
            return true;
        }
        return onEditTouch(event);
    }

    private void handlePanZoom(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                panPointer = event.getPointerId(0);
                lastPanX = event.getX();
                lastPanY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                panPointer = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    int index = event.findPointerIndex(panPointer);
                    if (index < 0) {
                        panPointer = event.getPointerId(0);
                        index = 0;
                        lastPanX = event.getX(index);
                        lastPanY = event.getY(index);
                    }
                    panBy(event.getX(index) - lastPanX, event.getY(index) - lastPanY);
                    lastPanX = event.getX(index);
                    lastPanY = event.getY(index);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                panPointer = -1;
                break;
            default:
                break;
        }
    }

    /** A touch in edit mode: drags the nearest anchor whose area was hit. */
    protected boolean onEditTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                PointF touch = toSource(event.getX(), event.getY());
                dragAnchor = findAnchor(touch);
                dragged = false;
                if (dragAnchor >= 0) {
                    dragOffset.set(anchors[dragAnchor].x - touch.x, anchors[dragAnchor].y - touch.y);
                    if (listener != null) {
                        listener.onHide();
                    }
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragAnchor < 0 || event.getPointerCount() > 1) {
                    return true;
                }
                PointF touch = toSource(event.getX(), event.getY());
                float x = Math.max(0f, Math.min(source.getWidth() - 1f, touch.x + dragOffset.x));
                float y = Math.max(0f, Math.min(source.getHeight() - 1f, touch.y + dragOffset.y));
                anchors[dragAnchor].set(x, y);
                dragged = true;
                areaMoved = true;
                if (openOp != null) {
                    setOpenOp(buildOp());
                } else {
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (dragAnchor >= 0 && dragged) {
                    onAnchorsMoved();
                }
                dragAnchor = -1;
                invalidate();
                return true;
            }
            default:
                return true;
        }
    }

    /** The finger let go of a moved anchor: the edit is snapshotted and reported. */
    protected void onAnchorsMoved() {
        if (openChanged) {
            pushHistory();
        }
        notifyEdited(openBounds);
    }

    private int findAnchor(PointF touch) {
        float minimum = 36f * getResources().getDisplayMetrics().density / Math.max(0.0001f, viewScale());
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < anchors.length; i++) {
            float reach = Math.max(minimum, Math.max(radiusX[i], radiusY[i]));
            float distance = (float) Math.hypot(touch.x - anchors[i].x, touch.y - anchors[i].y);
            if (distance <= reach && distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap shown = showOriginal ? work : display;
        if (shown == null || shown.isRecycled()) {
            return;
        }
        updateMatrix();
        canvas.save();
        canvas.concat(sourceToView);
        canvas.scale(1f / workScale, 1f / workScale);
        canvas.drawBitmap(shown, 0f, 0f, bitmapPaint);
        canvas.restore();
        if (!hidden && !showOriginal && !moving) {
            drawMarks(canvas);
        }
    }

    /** Whether the anchors' areas are drawn now. */
    protected boolean marksVisible() {
        return processing || areaMoved || dragAnchor >= 0 || openOp == null;
    }

    /** Draws each anchor's area and centre while marksVisible. */
    protected void drawMarks(Canvas canvas) {
        if (!marksVisible()) {
            return;
        }
        float scale = viewScale();
        float dot = 4f * getResources().getDisplayMetrics().density;
        for (int i = 0; i < anchors.length; i++) {
            float[] centre = {anchors[i].x, anchors[i].y};
            sourceToView.mapPoints(centre);
            RectF oval = new RectF(centre[0] - radiusX[i] * scale, centre[1] - radiusY[i] * scale,
                    centre[0] + radiusX[i] * scale, centre[1] + radiusY[i] * scale);
            if (i == dragAnchor) {
                canvas.drawOval(oval, markerFillPaint);
            }
            canvas.drawOval(oval, markerPaint);
            canvas.drawCircle(centre[0], centre[1], dot, markerPaint);
        }
    }

    /** Maps a source point to the view. */
    protected PointF toView(float x, float y) {
        updateMatrix();
        float[] point = {x, y};
        sourceToView.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    protected static PointF[] copyAnchors(PointF[] points) {
        PointF[] copy = new PointF[points.length];
        for (int i = 0; i < points.length; i++) {
            copy[i] = new PointF(points[i].x, points[i].y);
        }
        return copy;
    }

    /**
     * An op that applies warp at the two anchors as they are now (left, then right) and returns the
     * area both changed.
     */
    protected WarpOp pairOp(SideWarp warp) {
        final PointF[] centres = copyAnchors(new PointF[]{anchors[0], anchors[1]});
        final float[] rx = {radiusX[0], radiusX[1]};
        final float[] ry = {radiusY[0], radiusY[1]};
        return (target, scale) -> {
            Rect changed = new Rect();
            for (int side = 0; side < 2; side++) {
                changed.union(warp.apply(target, scale, side, centres[side], rx[side], ry[side]));
            }
            return changed;
        };
    }

    /**
     * An op that pushes the picture sideways within the two anchors' ovals, by leftPush and
     * rightPush times each oval's half width (negative to the left).
     */
    protected WarpOp sidePushOp(float leftPush, float rightPush) {
        final float[] push = {leftPush, rightPush};
        return pairOp((target, scale, side, centre, rx, ry) -> LocalWarp.push(target, centre.x * scale,
                centre.y * scale, rx * scale, ry * scale, push[side] * rx * scale, 0f));
    }

    /** Sets one anchor and its radii (source pixels). */
    protected void setAnchors(PointF[] points, float[] rx, float[] ry) {
        anchors = points;
        radiusX = rx;
        radiusY = ry;
    }
}
