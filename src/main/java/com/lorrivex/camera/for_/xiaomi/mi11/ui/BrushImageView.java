package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;

import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.BeautyControlListener;
import com.lorrivex.camera.for_.xiaomi.mi11.util.MoveGestureDetector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Base of the editor's brush tools (mosaic, blemish, dark circle, skin tone). The picture is shown
 * as a preview scaled to the size the tool gives; a finger drawn over it makes a stroke (its path
 * and brush size, in preview pixels), which the subclass applies to the pixels under the brush and
 * nowhere else. Strokes form the undo/redo history; saving replays them on the full-size picture,
 * scaled, so the saved result matches the preview. In move mode one finger pans and two fingers
 * zoom instead of painting.
 */
public abstract class BrushImageView extends View {

    /** One brush stroke: its path in preview pixels and the brush radius in preview pixels. */
    protected static final class Stroke {
        final float[] points;
        final float radius;
        final int mode;

        Stroke(float[] points, float radius, int mode) {
            this.points = points;
            this.radius = radius;
            this.mode = mode;
        }
    }

    private static final float MAX_ZOOM = 4f;
    private static final int PREVIEW_MAX_SIDE = 1440;

    protected BeautyControlListener listener;
    protected ProgressBar progressBar;
    protected WeakReference<Activity> activityRef;

    /** The untouched preview, the preview with the strokes up to historyIndex applied. */
    protected Bitmap previewOriginal;
    protected Bitmap previewEdited;

    protected final List<Stroke> strokes = new ArrayList<>();
    protected int historyIndex;

    /** Brush diameter in dp. */
    protected float brushSizeDp;
    /** The mode new strokes are made in (tools with one kind of stroke keep 0). */
    protected int strokeMode;
    /** Told true when the view starts applying a stroke and false when it is done. */
    protected Consumer<Boolean> processingCallback;

    private boolean moving;
    private boolean showOriginal;
    private boolean hidden;
    private boolean showBrushCircle;
    private boolean processing;

    private final Matrix drawMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    private float zoom = 1f;
    private float panX;
    private float panY;

    private final Path strokePath = new Path();
    private final List<Float> strokePoints = new ArrayList<>();
    private boolean painting;
    private float fingerX;
    private float fingerY;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint trailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The maximum and default position of the tool's size or level bar, told to the tool when ready. */
    private final int barMax;
    private final int barDefault;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScaleGestureDetector scaleDetector;
    private final MoveGestureDetector moveDetector;
    private Disposable pending;

    /** brushSizeDp is the brush diameter in dp before the tool sets one. */
    protected BrushImageView(Context context, AttributeSet attrs, int barMax, int barDefault, float brushSizeDp) {
        super(context, attrs);
        this.barMax = barMax;
        this.barDefault = barDefault;
        trailPaint.setStyle(Paint.Style.STROKE);
        trailPaint.setStrokeCap(Paint.Cap.ROUND);
        trailPaint.setStrokeJoin(Paint.Join.ROUND);
        trailPaint.setColor(Color.argb(90, 255, 255, 255));
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStrokeWidth(dp(1.5f));
        circleFillPaint.setStyle(Paint.Style.FILL);
        circleFillPaint.setColor(Color.argb(60, 255, 255, 255));
        this.brushSizeDp = brushSizeDp;

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        moveDetector = new MoveGestureDetector(context, new MoveGestureDetector.SimpleOnMoveGestureListener() {
            @Override
            public boolean onMove(MoveGestureDetector detector) {
                panBy(detector.getFocusDelta().x, detector.getFocusDelta().y);
                return true;
            }
        });
    }

    /**
     * Applies the strokes, in order, to target, whose pixels are scale times the preview's.
     * Changes only the pixels under the strokes. By default each stroke goes to renderStroke.
     */
    protected void renderList(Bitmap target, List<Stroke> list, float scale) {
        for (Stroke stroke : list) {
            renderStroke(target, stroke, scale);
        }
    }

    /** Applies one stroke (scale as in renderList); only the pixels under it change. */
    protected void renderStroke(Bitmap target, Stroke stroke, float scale) {
    }

    /** Applies the strokes up to historyIndex, in order, to target (scale as in renderList). */
    protected void renderAll(Bitmap target, float scale) {
        renderList(target, new ArrayList<>(strokes.subList(0, historyIndex)), scale);
    }

    /** Applies a stroke that has just been added to the preview's pixels. */
    protected void renderNewStroke(Bitmap preview, Stroke stroke) {
        renderList(preview, Collections.singletonList(stroke), 1f);
    }

    /**
     * Takes the picture to edit, the size to show it at (width, height), the tool's progress bar
     * (hidden once the view is ready) and the tool. Once the view is attached, the tool hears
     * onSizeChanged with its bar's maximum and default and then onReset.
     */
    public void setData(Bitmap bitmap, int[] size, ProgressBar bar, BeautyControlListener l) {
        listener = l;
        progressBar = bar;
        strokes.clear();
        historyIndex = 0;
        recyclePreviews();
        if (bitmap == null || bitmap.isRecycled()) {
            Logger.e("BrushImageView", "no picture to edit");
            return;
        }
        int width;
        int height;
        if (size != null && size.length >= 2 && size[0] > 0 && size[1] > 0) {
            width = size[0];
            height = size[1];
        } else {
            float shrink = Math.min(1f, (float) PREVIEW_MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            width = Math.max(1, Math.round(bitmap.getWidth() * shrink));
            height = Math.max(1, Math.round(bitmap.getHeight() * shrink));
        }
        previewOriginal = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (previewOriginal == bitmap) {
            previewOriginal = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        previewEdited = previewOriginal.copy(Bitmap.Config.ARGB_8888, true);
        zoom = 1f;
        panX = 0f;
        panY = 0f;
        updateMatrix();
        invalidate();
        post(() -> {
            if (listener == null) {
                return;
            }
            listener.onSizeChanged(barMax, barDefault);
            listener.onReset();
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /** The screen the tool runs in; strokes finished after it has closed are dropped. */
    public void setActivity(Activity activity) {
        activityRef = activity != null ? new WeakReference<>(activity) : null;
    }

    /** While set, touches move and zoom the picture instead of painting. */
    public void setMoving(boolean moving) {
        this.moving = moving;
        if (moving) {
            cancelStroke();
        }
    }

    /** Shows the picture as it was before any stroke while set. */
    public void showOriginalBitmap(boolean show) {
        showOriginal = show;
        if (show) {
            cancelStroke();
        }
        invalidate();
    }

    /** Hides the picture (while the tool's exit animation runs). */
    public void setHideStatus(boolean hide) {
        hidden = hide;
        invalidate();
    }

    /** Drops every stroke (and the redo steps) and tells the tool. */
    public void reset() {
        if (pending != null) {
            pending.dispose();
            pending = null;
            // The stroke under way may still be reading this preview; it is left to the collector.
            previewEdited = null;
            setProcessing(false);
        }
        cancelStroke();
        strokes.clear();
        historyIndex = 0;
        rerender();
        if (listener != null) {
            listener.onShow();
        }
    }

    public boolean isCanUndo() {
        return historyIndex > 0 && !processing;
    }

    public boolean isCanRedo() {
        return historyIndex < strokes.size() && !processing;
    }

    /** Takes back the last stroke. */
    public void undo() {
        if (!isCanUndo()) {
            return;
        }
        historyIndex--;
        rerender();
    }

    /** Puts back the last stroke taken back. */
    public void redo() {
        if (!isCanRedo() || previewEdited == null) {
            return;
        }
        Stroke stroke = strokes.get(historyIndex);
        historyIndex++;
        renderNewStroke(previewEdited, stroke);
        invalidate();
    }

    /**
     * Replays the strokes on a copy of source (the full-size picture) when subscribed. Null when
     * the view has no picture. The progress bar is hidden when the work ends.
     */
    public Single<Bitmap> saveBitmap(Bitmap source) {
        if (previewOriginal == null || previewOriginal.isRecycled()) {
            return null;
        }
        final int previewWidth = previewOriginal.getWidth();
        final List<Stroke> applied = new ArrayList<>(strokes.subList(0, historyIndex));
        return Single.fromCallable(() -> {
            if (source == null || source.isRecycled()) {
                throw new IllegalStateException("the picture to save is gone");
            }
            Bitmap out = source.copy(Bitmap.Config.ARGB_8888, true);
            float scale = (float) out.getWidth() / previewWidth;
            renderList(out, applied, scale);
            return out;
        }).doFinally(() -> mainHandler.post(() -> {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }));
    }

    /** Lets go of the pictures and the tool. */
    public void destory() {
        if (pending != null) {
            pending.dispose();
            pending = null;
        }
        cancelStroke();
        strokes.clear();
        historyIndex = 0;
        recyclePreviews();
        listener = null;
        progressBar = null;
        activityRef = null;
        processingCallback = null;
    }

    /** Shows the brush circle in the middle of the view (while the size or level bar is dragged). */
    public void showCircle(boolean show) {
        showBrushCircle = show;
        invalidate();
    }

    protected void setBrushSizeDp(float sizeDp) {
        brushSizeDp = Math.max(1f, sizeDp);
        invalidate();
    }

    /** Draws the strokes from scratch on a fresh copy of the untouched preview. */
    protected void rerender() {
        if (previewOriginal == null || previewOriginal.isRecycled()) {
            return;
        }
        Bitmap fresh = previewOriginal.copy(Bitmap.Config.ARGB_8888, true);
        renderAll(fresh, 1f);
        if (previewEdited != null && previewEdited != fresh) {
            previewEdited.recycle();
        }
        previewEdited = fresh;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hidden || previewEdited == null || previewEdited.isRecycled()) {
            return;
        }
        Bitmap shown = showOriginal ? previewOriginal : previewEdited;
        canvas.save();
        canvas.concat(drawMatrix);
        canvas.drawBitmap(shown, 0f, 0f, bitmapPaint);
        if (painting) {
            trailPaint.setStrokeWidth(2f * brushRadiusPreview());
            canvas.drawPath(strokePath, trailPaint);
        }
        canvas.restore();
        float radius = dp(brushSizeDp) / 2f;
        if (painting) {
            canvas.drawCircle(fingerX, fingerY, radius, circlePaint);
        } else if (showBrushCircle) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circleFillPaint);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (hidden || previewEdited == null) {
            return false;
        }
        if (moving) {
            scaleDetector.onTouchEvent(event);
            moveDetector.onTouchEvent(event);
            return true;
        }
        if (processing || showOriginal) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger is not a brush: the stroke under way is dropped.
                cancelStroke();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (painting) {
                    extendStroke(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (painting) {
                    extendStroke(event.getX(), event.getY());
                    finishStroke();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelStroke();
                return true;
            default:
                return true;
        }
    }

    private void startStroke(float x, float y) {
        float[] p = toPreview(x, y);
        strokePoints.clear();
        strokePoints.add(p[0]);
        strokePoints.add(p[1]);
        strokePath.reset();
        strokePath.moveTo(p[0], p[1]);
        fingerX = x;
        fingerY = y;
        painting = true;
        if (listener != null) {
            listener.onHide();
        }
        invalidate();
    }

    private void extendStroke(float x, float y) {
        float[] p = toPreview(x, y);
        int n = strokePoints.size();
        float lastX = strokePoints.get(n - 2);
        float lastY = strokePoints.get(n - 1);
        fingerX = x;
        fingerY = y;
        if (Math.abs(p[0] - lastX) + Math.abs(p[1] - lastY) >= 1f) {
            strokePoints.add(p[0]);
            strokePoints.add(p[1]);
            strokePath.lineTo(p[0], p[1]);
        }
        invalidate();
    }

    private void cancelStroke() {
        if (painting) {
            painting = false;
            strokePath.reset();
            strokePoints.clear();
            invalidate();
            if (listener != null) {
                listener.onShow();
            }
        }
    }

    /** Adds the stroke drawn to the history and applies it to the preview off the main thread. */
    private void finishStroke() {
        painting = false;
        float[] points = new float[strokePoints.size()];
        for (int i = 0; i < points.length; i++) {
            points[i] = strokePoints.get(i);
        }
        strokePoints.clear();
        final Stroke stroke = new Stroke(points, brushRadiusPreview(), strokeMode);
        final Bitmap base = previewEdited;
        setProcessing(true);
        pending = Single.fromCallable(() -> {
            Bitmap work = base.copy(Bitmap.Config.ARGB_8888, true);
            renderNewStroke(work, stroke);
            return work;
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    pending = null;
                    if (isHostGone() || previewOriginal == null) {
                        // The screen went away while the stroke was applied: nothing to show it on.
                        result.recycle();
                        processing = false;
                        return;
                    }
                    while (strokes.size() > historyIndex) {
                        strokes.remove(strokes.size() - 1);
                    }
                    strokes.add(stroke);
                    historyIndex = strokes.size();
                    if (previewEdited != null && previewEdited != previewOriginal) {
                        previewEdited.recycle();
                    }
                    previewEdited = result;
                    strokePath.reset();
                    setProcessing(false);
                    invalidate();
                    if (listener != null) {
                        listener.onShow();
                        RectF shown = imageRectOnView();
                        listener.onLayoutChanged(Math.round(shown.left), Math.round(shown.top),
                                Math.round(shown.right), Math.round(shown.bottom));
                    }
                }, error -> {
                    pending = null;
                    Logger.e("BrushImageView", "stroke failed: " + error);
                    strokePath.reset();
                    setProcessing(false);
                    invalidate();
                    if (listener != null) {
                        listener.onShow();
                    }
                });
    }

    private void setProcessing(boolean value) {
        processing = value;
        if (progressBar != null) {
            progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
        }
        if (processingCallback != null) {
            processingCallback.accept(value);
        }
    }

    /** True when the host activity (if the tool named one) is finishing or gone. */
    private boolean isHostGone() {
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activityRef != null && activity == null) {
            return true;
        }
        return activity != null && (activity.isFinishing() || activity.isDestroyed());
    }

    /** The brush radius in preview pixels at the present zoom. */
    private float brushRadiusPreview() {
        float scale = currentScale();
        return dp(brushSizeDp) / 2f / (scale > 0f ? scale : 1f);
    }

    private float currentScale() {
        float[] values = new float[9];
        drawMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private float[] toPreview(float x, float y) {
        float[] p = {x, y};
        inverseMatrix.mapPoints(p);
        return p;
    }

    private RectF imageRectOnView() {
        RectF rect = new RectF(0f, 0f, previewEdited.getWidth(), previewEdited.getHeight());
        drawMatrix.mapRect(rect);
        return rect;
    }

    private float fitScale() {
        if (previewOriginal == null || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        return Math.min((float) getWidth() / previewOriginal.getWidth(),
                (float) getHeight() / previewOriginal.getHeight());
    }

    private void updateMatrix() {
        drawMatrix.reset();
        if (previewOriginal == null) {
            inverseMatrix.reset();
            return;
        }
        float scale = fitScale() * zoom;
        float width = previewOriginal.getWidth() * scale;
        float height = previewOriginal.getHeight() * scale;
        // Centred, then panned; the pan is kept so the picture never leaves a gap it could fill.
        float maxPanX = Math.max(0f, (width - getWidth()) / 2f);
        float maxPanY = Math.max(0f, (height - getHeight()) / 2f);
        panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
        panY = Math.max(-maxPanY, Math.min(maxPanY, panY));
        drawMatrix.setScale(scale, scale);
        drawMatrix.postTranslate((getWidth() - width) / 2f + panX, (getHeight() - height) / 2f + panY);
        drawMatrix.invert(inverseMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        float applied = newZoom / zoom;
        // Keeps the point under the fingers in place.
        float centreX = getWidth() / 2f + panX;
        float centreY = getHeight() / 2f + panY;
        panX += (focusX - centreX) * (1f - applied);
        panY += (focusY - centreY) * (1f - applied);
        zoom = newZoom;
        updateMatrix();
        invalidate();
    }

    private void panBy(float dx, float dy) {
        panX += dx;
        panY += dy;
        updateMatrix();
        invalidate();
    }

    private void recyclePreviews() {
        if (previewEdited != null && previewEdited != previewOriginal && !previewEdited.isRecycled()) {
            previewEdited.recycle();
        }
        if (previewOriginal != null && !previewOriginal.isRecycled()) {
            previewOriginal.recycle();
        }
        previewEdited = null;
        previewOriginal = null;
    }

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Lays look(blurred picture) over the pixels under the stroke with a soft edge (hardness as in
     * strokeCoverage), at strength times the coverage; the blur radius is reach times the brush
     * radius. Pixels outside the stroke stay as they are.
     */
    protected static void blendBlurred(Bitmap target, Stroke stroke, float scale, float reach, float hardness,
                                       float strength, IntUnaryOperator look) {
        int blurRadius = Math.max(1, Math.round(stroke.radius * scale * reach));
        Rect covered = strokeBounds(stroke, scale, target.getWidth(), target.getHeight(), 0);
        if (covered.isEmpty()) {
            return;
        }
        // The blur reads the pixels around the brush too, so the area read is wider than the one
        // changed.
        Rect read = new Rect(covered);
        read.inset(-3 * blurRadius, -3 * blurRadius);
        if (!read.intersect(0, 0, target.getWidth(), target.getHeight())) {
            return;
        }
        int w = read.width();
        int h = read.height();
        int[] pixels = new int[w * h];
        target.getPixels(pixels, 0, w, read.left, read.top, w, h);
        int[] blurred = blur(pixels, w, h, blurRadius);
        float[] cover = strokeCoverage(stroke, scale, covered, hardness);
        int cw = covered.width();
        for (int y = covered.top; y < covered.bottom; y++) {
            for (int x = covered.left; x < covered.right; x++) {
                float t = cover[(y - covered.top) * cw + (x - covered.left)];
                if (t > 0f) {
                    int i = (y - read.top) * w + (x - read.left);
                    pixels[i] = mix(pixels[i], look.applyAsInt(blurred[i]), t * strength);
                }
            }
        }
        target.setPixels(pixels, 0, w, read.left, read.top, w, h);
    }

    /** The stroke's bounds in target pixels (scale times the preview's), clipped to the target. */
    protected static Rect strokeBounds(Stroke stroke, float scale, int width, int height, int margin) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < stroke.points.length; i += 2) {
            minX = Math.min(minX, stroke.points[i]);
            maxX = Math.max(maxX, stroke.points[i]);
            minY = Math.min(minY, stroke.points[i + 1]);
            maxY = Math.max(maxY, stroke.points[i + 1]);
        }
        float r = stroke.radius * scale + margin;
        Rect rect = new Rect((int) Math.floor(minX * scale - r), (int) Math.floor(minY * scale - r),
                (int) Math.ceil(maxX * scale + r) + 1, (int) Math.ceil(maxY * scale + r) + 1);
        if (!rect.intersect(0, 0, width, height)) {
            rect.setEmpty();
        }
        return rect;
    }

    /**
     * How much of each pixel of bounds the stroke covers, 0..1: 1 within hardness times the radius
     * of the path, falling to 0 at the radius.
     */
    protected static float[] strokeCoverage(Stroke stroke, float scale, Rect bounds, float hardness) {
        int w = bounds.width();
        int h = bounds.height();
        float[] cover = new float[Math.max(0, w * h)];
        if (w <= 0 || h <= 0) {
            return cover;
        }
        float radius = Math.max(0.5f, stroke.radius * scale);
        float inner = radius * hardness;
        float step = Math.max(1f, radius / 4f);
        float[] pts = stroke.points;
        int n = pts.length / 2;
        for (int i = 0; i < n; i++) {
            float x1 = pts[i * 2] * scale;
            float y1 = pts[i * 2 + 1] * scale;
            if (n == 1) {
                stamp(cover, bounds, x1, y1, radius, inner);
                break;
            }
            if (i == n - 1) {
                break;
            }
            float x2 = pts[i * 2 + 2] * scale;
            float y2 = pts[i * 2 + 3] * scale;
            float length = (float) Math.hypot(x2 - x1, y2 - y1);
            int count = Math.max(1, (int) Math.ceil(length / step));
            for (int k = 0; k <= count; k++) {
                float t = (float) k / count;
                stamp(cover, bounds, x1 + (x2 - x1) * t, y1 + (y2 - y1) * t, radius, inner);
            }
        }
        return cover;
    }

    private static void stamp(float[] cover, Rect bounds, float cx, float cy, float radius, float inner) {
        int w = bounds.width();
        int left = Math.max(bounds.left, (int) Math.floor(cx - radius));
        int right = Math.min(bounds.right - 1, (int) Math.ceil(cx + radius));
        int top = Math.max(bounds.top, (int) Math.floor(cy - radius));
        int bottom = Math.min(bounds.bottom - 1, (int) Math.ceil(cy + radius));
        float soft = radius - inner;
        for (int y = top; y <= bottom; y++) {
            float dy = y + 0.5f - cy;
            int row = (y - bounds.top) * w;
            for (int x = left; x <= right; x++) {
                float dx = x + 0.5f - cx;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                if (d >= radius) {
                    continue;
                }
                float value = d <= inner || soft <= 0f ? 1f : (radius - d) / soft;
                int index = row + (x - bounds.left);
                if (value > cover[index]) {
                    cover[index] = value;
                }
            }
        }
    }

    /** Box-blurs the pixels (w by h, ARGB) three times, which is close to a Gaussian blur. */
    protected static int[] blur(int[] pixels, int w, int h, int radius) {
        int[] a = pixels.clone();
        if (radius < 1) {
            return a;
        }
        int[] b = new int[a.length];
        for (int pass = 0; pass < 3; pass++) {
            boxBlurHorizontal(a, b, w, h, radius);
            boxBlurVertical(b, a, w, h, radius);
        }
        return a;
    }

    private static void boxBlurHorizontal(int[] in, int[] out, int w, int h, int r) {
        for (int y = 0; y < h; y++) {
            int row = y * w;
            long sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int c = in[row + Math.max(0, Math.min(w - 1, i))];
                sa += c >>> 24; sr += (c >> 16) & 0xff; sg += (c >> 8) & 0xff; sb += c & 0xff;
            }
            int div = 2 * r + 1;
            for (int x = 0; x < w; x++) {
                out[row + x] = (int) ((sa / div) << 24 | (sr / div) << 16 | (sg / div) << 8 | (sb / div));
                int cOut = in[row + Math.max(0, Math.min(w - 1, x - r))];
                int cIn = in[row + Math.max(0, Math.min(w - 1, x + r + 1))];
                sa += (cIn >>> 24) - (cOut >>> 24);
                sr += ((cIn >> 16) & 0xff) - ((cOut >> 16) & 0xff);
                sg += ((cIn >> 8) & 0xff) - ((cOut >> 8) & 0xff);
                sb += (cIn & 0xff) - (cOut & 0xff);
            }
        }
    }

    private static void boxBlurVertical(int[] in, int[] out, int w, int h, int r) {
        for (int x = 0; x < w; x++) {
            long sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int c = in[Math.max(0, Math.min(h - 1, i)) * w + x];
                sa += c >>> 24; sr += (c >> 16) & 0xff; sg += (c >> 8) & 0xff; sb += c & 0xff;
            }
            int div = 2 * r + 1;
            for (int y = 0; y < h; y++) {
                out[y * w + x] = (int) ((sa / div) << 24 | (sr / div) << 16 | (sg / div) << 8 | (sb / div));
                int cOut = in[Math.max(0, Math.min(h - 1, y - r)) * w + x];
                int cIn = in[Math.max(0, Math.min(h - 1, y + r + 1)) * w + x];
                sa += (cIn >>> 24) - (cOut >>> 24);
                sr += ((cIn >> 16) & 0xff) - ((cOut >> 16) & 0xff);
                sg += ((cIn >> 8) & 0xff) - ((cOut >> 8) & 0xff);
                sb += (cIn & 0xff) - (cOut & 0xff);
            }
        }
    }

    /** The colour a of weight 1 - t mixed with b of weight t, channel by channel. */
    protected static int mix(int a, int b, float t) {
        if (t <= 0f) {
            return a;
        }
        if (t >= 1f) {
            return b;
        }
        int alpha = Math.round((a >>> 24) + ((b >>> 24) - (a >>> 24)) * t);
        int red = Math.round(((a >> 16) & 0xff) + (((b >> 16) & 0xff) - ((a >> 16) & 0xff)) * t);
        int green = Math.round(((a >> 8) & 0xff) + (((b >> 8) & 0xff) - ((a >> 8) & 0xff)) * t);
        int blue = Math.round((a & 0xff) + ((b & 0xff) - (a & 0xff)) * t);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }
}
