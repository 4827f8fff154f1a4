/*
 * Keeps an overlay bitmap in a four-corner frame stored in picture pixels, and maps that frame to
 * the screen through pictureToView, which is rebuilt on each draw and touch from the display size,
 * the view's size and the user's pan and zoom. Each touch event goes to the scale detector first,
 * and then the action switch runs a corner drag, a frame drag, a frame pinch or, in move mode, a
 * picture pan and zoom. gestureStart holds the corners from ACTION_DOWN so cancelTouch can undo a
 * gesture. The corners array is also the lock that setResource, applyEffect and the frame-changing
 * paths hold, so applyEffect gets an overlay and frame that match. The opacity and saturation
 * percents build one kind of Paint, used both on screen and in applyEffect.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.body;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.BeautyControlListener;

/**
 * Lays an overlay picture (abs, chest, bust) over the body in the picture. The overlay sits in a
 * four-cornered frame: a finger inside moves it, two fingers resize it, a corner drag stretches it
 * (STRETCH: the frame keeps its shape, the opposite corner stays) or moves that corner alone
 * (RESHAPE: the overlay follows in perspective). Opacity and saturation tune how it blends. In move
 * mode the fingers pan and zoom the picture instead. applyEffect draws the overlay onto a bitmap of
 * the picture's shape.
 * <p>
 * The tool hears onSizeChanged with the display size at setup, onReset when an overlay is first
 * shown, onHide when a drag starts and onLayoutChanged with the frame's bounds (view pixels) when it
 * ends.
 */
public class ControllerView extends View {

    /** What a corner drag does. */
    public enum EditMode {
        STRETCH, RESHAPE
    }

    /**
     * Upper bound of userMatrix's scale in zoomBy; the lower bound is 1, so the picture never
     * zooms out past its fitted size.
     */
    private static final float MAX_ZOOM = 5f;
    /**
     * Fraction of the picture's width that every frame side must reach; on a 1000 px wide picture,
     * a change that makes any side shorter than 50 px is rejected.
     */
    private static final float MIN_SIDE = 0.05f;
    private static final int FRAME_COLOR = 0xFF1ED8C5;

    private Bitmap picture;
    /**
     * Size the picture is shown at before it is shrunk to fit the view; an entry of 0 makes
     * updateMatrix use the picture's own size on that axis.
     */
    private int[] displaySize;
    private BeautyControlListener listener;

    private Bitmap overlay;
    /** The frame's corners (top-left, top-right, bottom-right, bottom-left) in picture pixels. */
    private final float[] corners = new float[8];
    /**
     * Corners as they were at the last ACTION_DOWN, written back by cancelTouch.
     */
    private final float[] gestureStart = new float[8];
    private EditMode mode = EditMode.STRETCH;
    private int alphaPercent = 100;
    /**
     * 50 leaves colours as drawn: overlayPaint divides by 50 to get the ColorMatrix saturation.
     */
    private int saturationPercent = 50;
    private boolean moving;
    private boolean original;
    /**
     * Once set, setResource keeps the current frame for any later overlay instead of placing it
     * again, and onReset is not sent again.
     */
    private boolean overlayShownOnce;

    /**
     * Index 0..3 of the corner being dragged, its x and y at corners[2i] and corners[2i+1]; -1
     * when no corner is held.
     */
    private int dragCorner = -1;
    private boolean dragFrame;
    /**
     * Set by the detector when a pinch starts and cleared on ACTION_DOWN, ACTION_UP or cancel;
     * while set, one-finger moves are ignored.
     */
    private boolean scaling;
    /**
     * Last finger position in view pixels; moves use the change from it, not from the gesture's
     * start.
     */
    private final PointF lastTouch = new PointF();

    /**
     * Pan and zoom in view pixels, applied after the picture is fitted to the view.
     */
    private final Matrix userMatrix = new Matrix();
    private final Matrix pictureToView = new Matrix();
    /**
     * Inverse of pictureToView, used to turn touch points into picture pixels.
     */
    private final Matrix viewToPicture = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;

    public ControllerView(Context context) {
        this(context, null);
    }

    public ControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        framePaint.setStyle(Paint.Style.STROKE);
        // 2 dp stroke, so the line looks the same on any screen density.
        framePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        framePaint.setColor(FRAME_COLOR);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // A pinch zooms the picture in move mode and resizes the frame otherwise; with no
                // overlay and not in move mode, it does nothing.
                if (moving) {
                    zoomBy(factor, detector.getFocusX(), detector.getFocusY());
                } else if (overlay != null) {
                    scaleFrame(factor);
                }
                return true;
            }
        });
    }

    /** Takes the picture, its display size and the tool; the tool hears onSizeChanged. */
    public void setup(Bitmap bitmap, int[] size, BeautyControlListener l) {
        picture = bitmap;
        listener = l;
        // Only the first two entries are copied. Without them, the bitmap's size is used, or 0,0
        // when there is no bitmap.
        displaySize = size != null && size.length > 1 ? new int[]{size[0], size[1]}
                : bitmap != null ? new int[]{bitmap.getWidth(), bitmap.getHeight()} : new int[]{0, 0};
        // Clears any earlier pan and zoom, so a new picture starts fitted.
        userMatrix.reset();
        invalidate();
        if (listener != null) {
            listener.onSizeChanged(displaySize[0], displaySize[1]);
        }
    }

    /**
     * Shows the drawable as the overlay, placed over the middle of the picture at 40% of its width
     * the first time, in the current frame afterwards; -1 takes the overlay away.
     */
    public void setResource(int drawableRes) {
        Bitmap next = null;
        if (drawableRes != -1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at the drawable's own pixel size, without density scaling, so the frame's
            // aspect comes from the real image.
            options.inScaled = false;
            next = BitmapFactory.decodeResource(getResources(), drawableRes, options);
        }
        synchronized (corners) {
            // Read before overlay is replaced. The frame is placed only when no overlay was
            // showing and none has been shown before, so a later swap keeps the frame the user
            // set.
            boolean placed = overlay != null || overlayShownOnce;
            overlay = next;
            if (overlay != null && !placed && picture != null) {
                placeFrame();
            }
        }
        invalidate();
        // Outside the lock; the listener hears onReset once, for the first non-null overlay.
        if (overlay != null && !overlayShownOnce) {
            overlayShownOnce = true;
            if (listener != null) {
                listener.onReset();
            }
        }
    }

    private void placeFrame() {
        // Example: for a 1000x1500 picture and a 400x200 overlay, width is 400 and height is 200,
        // centred at (500, 825), 55% down. The corners are (300,725), (700,725), (700,925) and
        // (300,925).
        float width = picture.getWidth() * 0.4f;
        float height = width * overlay.getHeight() / (float) overlay.getWidth();
        float cx = picture.getWidth() / 2f;
        float cy = picture.getHeight() * 0.55f;
        float[] frame = {cx - width / 2, cy - height / 2, cx + width / 2, cy - height / 2,
                cx + width / 2, cy + height / 2, cx - width / 2, cy + height / 2};
        System.arraycopy(frame, 0, corners, 0, 8);
    }

    public EditMode getMode() {
        return mode;
    }

    /** Switches between STRETCH and RESHAPE and returns the new mode. */
    public EditMode toggleMode() {
        mode = mode == EditMode.STRETCH ? EditMode.RESHAPE : EditMode.STRETCH;
        return mode;
    }

    /** Move mode: the fingers pan and zoom the picture; the overlay stays put. */
    public void setMoving(boolean moving) {
        // Runs before the switch, so a half-done frame gesture is rolled back instead of left half
        // applied.
        cancelTouch();
        this.moving = moving;
        invalidate();
    }

    /** The overlay's opacity in percent (0..100). */
    public void setAbsAlpha(int percent) {
        alphaPercent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    /** The overlay's saturation in percent: 0 grey, 50 as drawn, 100 twice as saturated. */
    public void setAbsSatu(int percent) {
        saturationPercent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    /** Shows the picture without the overlay while true. */
    public void showOriginal(boolean show) {
        original = show;
        invalidate();
    }

    /** Stops the gesture in progress and puts the frame back where it was when it began. */
    public void cancelTouch() {
        // The frame is restored only if a gesture was under way. A pan or zoom of the picture in
        // userMatrix is not undone.
        if (dragCorner >= 0 || dragFrame || scaling) {
            synchronized (corners) {
                System.arraycopy(gestureStart, 0, corners, 0, 8);
            }
        }
        dragCorner = -1;
        dragFrame = false;
        scaling = false;
        invalidate();
    }

    /**
     * A copy of the bitmap (of the picture's shape) with the overlay drawn in its frame, with the
     * current opacity and saturation; a plain copy when no overlay is shown. Safe off the main
     * thread.
     */
    public Bitmap applyEffect(Bitmap target) {
        if (target == null || target.isRecycled()) {
            return null;
        }
        Bitmap layer;
        float[] frame = new float[8];
        synchronized (corners) {
            // The overlay and frame are copied together under the lock, so the layer is drawn in
            // the frame that belonged to it.
            layer = overlay;
            System.arraycopy(corners, 0, frame, 0, 8);
        }
        // Mutable ARGB_8888 copy, returned as is when there is nothing to draw.
        Bitmap result = target.copy(Bitmap.Config.ARGB_8888, true);
        if (layer == null || layer.isRecycled() || picture == null) {
            return result;
        }
        // A single factor from the widths scales the frame from picture pixels to the target's
        // pixels, e.g. 1000 to 3000 is x3, so the target must have the picture's aspect.
        float scale = target.getWidth() / (float) picture.getWidth();
        for (int i = 0; i < 8; i++) {
            frame[i] *= scale;
        }
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(layer, overlayMatrix(layer, frame), overlayPaint());
        return result;
    }

    private static Matrix overlayMatrix(Bitmap layer, float[] frame) {
        float w = layer.getWidth();
        float h = layer.getHeight();
        Matrix matrix = new Matrix();
        // Four point pairs give a perspective mapping of the overlay's corners onto the frame; a
        // parallelogram from STRETCH comes out affine.
        matrix.setPolyToPoly(new float[]{0, 0, w, 0, w, h, 0, h}, 0, frame, 0, 4);
        return matrix;
    }

    private Paint overlayPaint() {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // 100% gives 255 and 50% gives 128 (127.5 rounded).
        paint.setAlpha(Math.round(alphaPercent * 2.55f));
        ColorMatrix saturation = new ColorMatrix();
        // 0 gives 0 (grey), 50 gives 1 (unchanged) and 100 gives 2.
        saturation.setSaturation(saturationPercent / 50f);
        paint.setColorFilter(new ColorMatrixColorFilter(saturation));
        return paint;
    }

    // ---- geometry ----

    private void updateMatrix() {
        // Example: display 2000x1000 in a 1000x800 view gives fit = min(0.5, 0.8) = 0.5, so
        // 1000x500. A 4000 px wide picture then scales by 0.25 and is offset (0, 150) to centre
        // it. A display size smaller than the view is not enlarged.
        pictureToView.reset();
        if (picture == null) {
            return;
        }
        float width = displaySize[0] > 0 ? displaySize[0] : picture.getWidth();
        float height = displaySize[1] > 0 ? displaySize[1] : picture.getHeight();
        if (getWidth() > 0 && getHeight() > 0 && (width > getWidth() || height > getHeight())) {
            float fit = Math.min(getWidth() / width, getHeight() / height);
            width *= fit;
            height *= fit;
        }
        float scale = width / picture.getWidth();
        pictureToView.setScale(scale, scale);
        pictureToView.postTranslate((getWidth() - width) / 2f, (getHeight() - height) / 2f);
        // postConcat applies pan and zoom after the fit, in view pixels.
        pictureToView.postConcat(userMatrix);
        pictureToView.invert(viewToPicture);
    }

    private PointF toPicture(float x, float y) {
        float[] point = {x, y};
        viewToPicture.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float[] values = new float[9];
        userMatrix.getValues(values);
        // Only MSCALE_X is read, since zoom is uniform. At scale 4.5 with factor 1.2, target is
        // capped at 5, so applied is 5/4.5, about 1.11.
        float target = Math.max(1f, Math.min(MAX_ZOOM, values[Matrix.MSCALE_X] * factor));
        float applied = target / values[Matrix.MSCALE_X];
        // Scales about the pinch focus, so the point under the fingers stays put.
        userMatrix.postScale(applied, applied, focusX, focusY);
        invalidate();
    }

    private void scaleFrame(float factor) {
        synchronized (corners) {
            // The centre is the average of the four corners; each corner moves away from or toward
            // it by the factor.
            float cx = (corners[0] + corners[2] + corners[4] + corners[6]) / 4f;
            float cy = (corners[1] + corners[3] + corners[5] + corners[7]) / 4f;
            float[] next = new float[8];
            for (int i = 0; i < 8; i += 2) {
                next[i] = cx + (corners[i] - cx) * factor;
                next[i + 1] = cy + (corners[i + 1] - cy) * factor;
            }
            // If any side would get too short, the whole step is dropped and the frame keeps its
            // size for that event.
            if (sideLongEnough(next)) {
                System.arraycopy(next, 0, corners, 0, 8);
            }
        }
        invalidate();
    }

    private boolean sideLongEnough(float[] frame) {
        float minimum = picture.getWidth() * MIN_SIDE;
        for (int i = 0; i < 4; i++) {
            // j wraps 3 to 0, so the closing side from the bottom-left corner back to the top-left
            // is checked too.
            int j = (i + 1) % 4;
            if (Math.hypot(frame[2 * j] - frame[2 * i], frame[2 * j + 1] - frame[2 * i + 1]) < minimum) {
                return false;
            }
        }
        return true;
    }

    /** Moves corner i to p: alone in RESHAPE; in STRETCH its neighbours follow, the opposite stays. */
    private void dragCornerTo(int i, PointF p) {
        // Works on a copy, so a drag that is rejected leaves corners as they were.
        float[] next = corners.clone();
        if (mode == EditMode.RESHAPE) {
            next[2 * i] = p.x;
            next[2 * i + 1] = p.y;
        } else {
            // o is the opposite corner and a and b are its neighbours; for corner 0 (top-left), o
            // is 2, a is 1 and b is 3.
            int o = (i + 2) % 4;
            int a = (i + 1) % 4;
            int b = (i + 3) % 4;
            float ox = corners[2 * o];
            float oy = corners[2 * o + 1];
            float e1x = corners[2 * a] - ox;
            float e1y = corners[2 * a + 1] - oy;
            float e2x = corners[2 * b] - ox;
            float e2y = corners[2 * b + 1] - oy;
            // Cross product of the two edges from the opposite corner; near zero means the frame
            // has collapsed to a line, and the drag is ignored.
            float det = e1x * e2y - e1y * e2x;
            if (Math.abs(det) < 1e-3f) {
                return;
            }
            // The finger's place in the frame's own axes from the opposite corner.
            float px = p.x - ox;
            float py = p.y - oy;
            // Cramer's rule solves p = alpha*e1 + beta*e2. With the finger on the current corner
            // of a parallelogram, alpha and beta are 1 and nothing moves; halfway to the opposite
            // corner, both are 0.5 and both sides halve.
            float alpha = (px * e2y - py * e2x) / det;
            float beta = (e1x * py - e1y * px) / det;
            // The 0.1 floor keeps the corner from crossing past the opposite sides and flipping
            // the frame.
            alpha = Math.max(0.1f, alpha);
            beta = Math.max(0.1f, beta);
            next[2 * a] = ox + alpha * e1x;
            next[2 * a + 1] = oy + alpha * e1y;
            next[2 * b] = ox + beta * e2x;
            next[2 * b + 1] = oy + beta * e2y;
            next[2 * i] = ox + alpha * e1x + beta * e2x;
            next[2 * i + 1] = oy + alpha * e1y + beta * e2y;
        }
        // The minimum side length can still reject the result, e.g. when 0.1 of a short edge is
        // under MIN_SIDE.
        if (sideLongEnough(next)) {
            synchronized (corners) {
                System.arraycopy(next, 0, corners, 0, 8);
            }
        }
    }

    /**
     * Tests in picture pixels: the frame's outline becomes a Region clipped to its rounded-out
     * bounds, and the point is rounded to a whole pixel.
     */
    private boolean insideFrame(PointF p) {
        Path path = new Path();
        path.moveTo(corners[0], corners[1]);
        for (int i = 2; i < 8; i += 2) {
            path.lineTo(corners[i], corners[i + 1]);
        }
        path.close();
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        Region region = new Region();
        region.setPath(path, new Region((int) Math.floor(bounds.left), (int) Math.floor(bounds.top),
                (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom)));
        return region.contains(Math.round(p.x), Math.round(p.y));
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no picture, events are not consumed. While the original is shown, they are consumed
        // but do nothing.
        if (picture == null || original) {
            return picture != null;
        }
        // Rebuilt here because the view size or userMatrix may have changed since the last draw,
        // and the hit tests below need it current.
        updateMatrix();
        // The detector sees the event first, so onScaleBegin can set scaling before ACTION_MOVE
        // reads it.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                synchronized (corners) {
                    System.arraycopy(corners, 0, gestureStart, 0, 8);
                }
                lastTouch.set(event.getX(), event.getY());
                // A new gesture starts with no pinch in progress.
                scaling = false;
                if (moving || overlay == null) {
                    return true;
                }
                PointF p = toPicture(event.getX(), event.getY());
                // Corners are tested first, in view pixels, so a touch near a corner drags that
                // corner even if it is also inside the frame.
                dragCorner = findCorner(event.getX(), event.getY());
                dragFrame = dragCorner < 0 && insideFrame(p);
                if ((dragCorner >= 0 || dragFrame) && listener != null) {
                    listener.onHide();
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // While two fingers are down, or after a pinch began, only the last position is
                // tracked, so one-finger moves don't jump when fingers lift.
                if (scaling || event.getPointerCount() > 1) {
                    lastTouch.set(event.getX(), event.getY());
                    return true;
                }
                float dx = event.getX() - lastTouch.x;
                float dy = event.getY() - lastTouch.y;
                lastTouch.set(event.getX(), event.getY());
                if (moving) {
                    userMatrix.postTranslate(dx, dy);
                } else if (dragCorner >= 0) {
                    dragCornerTo(dragCorner, toPicture(event.getX(), event.getY()));
                } else if (dragFrame) {
                    // mapRadius(1) gives the current picture-to-view scale (fit times zoom), and
                    // dividing the view delta by it gives picture pixels. At 0.5, a 10 px finger
                    // move shifts the frame 20 px. A move keeps side lengths, so no minimum check
                    // is needed.
                    float scale = pictureToView.mapRadius(1f);
                    synchronized (corners) {
                        for (int i = 0; i < 8; i += 2) {
                            corners[i] += dx / scale;
                            corners[i + 1] += dy / scale;
                        }
                    }
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A pinch in move mode only changed the picture's zoom, so it doesn't count as a
                // frame edit.
                boolean edited = dragCorner >= 0 || dragFrame || (scaling && !moving);
                dragCorner = -1;
                dragFrame = false;
                scaling = false;
                if (edited && listener != null) {
                    // Axis-aligned box around the four corners, in view pixels under the current
                    // pan and zoom.
                    RectF bounds = frameBoundsInView();
                    listener.onLayoutChanged(Math.round(bounds.left), Math.round(bounds.top),
                            Math.round(bounds.right), Math.round(bounds.bottom));
                }
                invalidate();
                return true;
            }
            default:
                return true;
        }
    }

    private int findCorner(float x, float y) {
        // Corners can be grabbed within 28 dp of the finger.
        float reach = 28f * getResources().getDisplayMetrics().density;
        float[] view = corners.clone();
        pictureToView.mapPoints(view);
        int best = -1;
        float bestDistance = reach;
        for (int i = 0; i < 4; i++) {
            float distance = (float) Math.hypot(x - view[2 * i], y - view[2 * i + 1]);
            // The nearest corner within reach wins; with <=, the later corner wins a tie.
            if (distance <= bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    private RectF frameBoundsInView() {
        float[] view = corners.clone();
        pictureToView.mapPoints(view);
        // The box starts as the first corner, and the union grows it over the other three.
        RectF bounds = new RectF(view[0], view[1], view[0], view[1]);
        for (int i = 2; i < 8; i += 2) {
            bounds.union(view[i], view[i + 1]);
        }
        return bounds;
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (picture == null || picture.isRecycled()) {
            return;
        }
        updateMatrix();
        canvas.drawBitmap(picture, pictureToView, bitmapPaint);
        // Showing the original hides both the overlay and the frame.
        if (original || overlay == null || overlay.isRecycled()) {
            return;
        }
        float[] view = corners.clone();
        pictureToView.mapPoints(view);
        canvas.drawBitmap(overlay, overlayMatrix(overlay, view), overlayPaint());
        // In move mode the overlay is drawn without its frame or handles.
        if (moving) {
            return;
        }
        Path frame = new Path();
        frame.moveTo(view[0], view[1]);
        for (int i = 2; i < 8; i += 2) {
            frame.lineTo(view[i], view[i + 1]);
        }
        frame.close();
        canvas.drawPath(frame, framePaint);
        // Handles are 6 dp circles, stroked with the frame paint, not filled.
        float dot = 6f * getResources().getDisplayMetrics().density;
        for (int i = 0; i < 8; i += 2) {
            canvas.drawCircle(view[i], view[i + 1], dot, framePaint);
        }
    }
}
