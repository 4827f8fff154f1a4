package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.BeautyControlListener;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FaceFeatures;

import java.util.Arrays;

/**
 * Face lift with two modes. AUTO slims the cheeks: the picture is pushed towards the middle of the
 * face within an oval on each side of the jaw (placed from the face found, draggable); the amount
 * bar sets how much, live, and the balance shares it between the sides. MANUAL is liquify: a
 * finger drag pushes the pixels under it along the drag within the brush radius, which the bar
 * sets; every stroke is one undo step.
 */
public class FaceLiftView extends WarpImageView {

    /** The two modes, as the tool's toggle names them. */
    public enum TOGGLE {
        AUTO, MANUAL
    }

    private static final float MAX_SLIM = 0.4f;
    private static final float MIN_BRUSH = 0.02f;
    private static final float MAX_BRUSH = 0.12f;

    private TOGGLE mode = TOGGLE.AUTO;
    private int brushProgress;
    private boolean stroking;
    private final PointF lastStroke = new PointF();
    private final PointF brushCentre = new PointF();
    private float[] strokePoints = new float[16];
    private int strokeLength;
    private Rect strokeBounds;

    public FaceLiftView(Context context) {
        super(context);
    }

    public FaceLiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceLiftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes the picture, its display size, the bar's maximum, the progress bar and the tool. With
     * keepSource the view starts in MANUAL (liquify) mode, otherwise in AUTO.
     */
    public void setData(Bitmap bitmap, int[] size, int max, ProgressBar progress, boolean keepSource, BeautyControlListener listener) {
        mode = keepSource ? TOGGLE.MANUAL : TOGGLE.AUTO;
        bind(bitmap, size, max, progress, listener);
    }

    /** True in MANUAL (liquify) mode, false in AUTO. */
    public boolean getStatus() {
        return mode == TOGGLE.MANUAL;
    }

    /**
     * Switches mode. With keepEdits the edit made so far stays and the new mode works on top of it
     * (one undo step); without, the picture goes back to the original.
     */
    public void setImageSelectStatus(TOGGLE status, boolean keepEdits) {
        if (status == null || status == mode) {
            return;
        }
        stroking = false;
        if (keepEdits) {
            closeOpen();
            pushHistory();
        } else {
            startOver();
        }
        mode = status;
        amount = 0;
        invalidate();
    }

    /** In AUTO the slimming amount (live); in MANUAL the brush size. */
    @Override
    public void setProgress(int progress) {
        if (mode == TOGGLE.MANUAL) {
            brushProgress = Math.max(0, Math.min(maxProgress, progress));
            invalidate();
        } else {
            super.setProgress(progress);
        }
    }

    @Override
    protected void notifyReady() {
        // The liquify layout is the tool's default only when the view starts in MANUAL.
        if (listener != null && mode == TOGGLE.MANUAL) {
            listener.onReset();
        }
        if (listener != null) {
            listener.onSizeChanged(displayWidth(), displayHeight());
        }
    }

    @Override
    protected boolean usesFace() {
        return true;
    }

    @Override
    protected void placeAnchors(FaceFeatures face, int width, int height) {
        PointF left;
        PointF right;
        float rx;
        float ry;
        if (face != null) {
            RectF box = face.getFaceBounds();
            left = new PointF(box.left + box.width() * 0.14f, box.top + box.height() * 0.72f);
            right = new PointF(box.right - box.width() * 0.14f, box.top + box.height() * 0.72f);
            rx = box.width() * 0.3f;
            ry = box.height() * 0.32f;
        } else {
            left = new PointF(width * 0.38f, height * 0.5f);
            right = new PointF(width * 0.62f, height * 0.5f);
            rx = width * 0.12f;
            ry = width * 0.15f;
        }
        setAnchors(new PointF[]{left, right}, new float[]{rx, rx}, new float[]{ry, ry});
    }

    @Override
    protected WarpOp buildOp() {
        if (amount <= 0) {
            return null;
        }
        return sidePushOp(amountFraction() * leftFactor() * MAX_SLIM, -amountFraction() * rightFactor() * MAX_SLIM);
    }

    /** The brush radius in source pixels. */
    private float brushRadius() {
        if (source == null) {
            return 0f;
        }
        float fraction = brushProgress / (float) maxProgress;
        return source.getWidth() * (MIN_BRUSH + (MAX_BRUSH - MIN_BRUSH) * fraction);
    }

    /** One stroke: its points in source pixels, pushed in order with one radius. */
    private static WarpOp strokeOp(final float[] points, final int length, final float radius) {
        return (target, scale) -> {
            Rect changed = new Rect();
            for (int i = 2; i + 1 < length; i += 2) {
                changed.union(pushSegment(target, points[i - 2], points[i - 1], points[i], points[i + 1], radius, scale));
            }
            return changed;
        };
    }

    /** Pushes the pixels around the segment's end along it, in steps of at most a quarter radius. */
    private static Rect pushSegment(Bitmap target, float x0, float y0, float x1, float y1, float radius, float scale) {
        Rect changed = new Rect();
        float length = (float) Math.hypot(x1 - x0, y1 - y0);
        int steps = Math.max(1, (int) Math.ceil(length / (radius * 0.25f)));
        float r = radius * scale;
        for (int s = 1; s <= steps; s++) {
            float fromX = x0 + (x1 - x0) * (s - 1) / steps;
            float fromY = y0 + (y1 - y0) * (s - 1) / steps;
            float toX = x0 + (x1 - x0) * s / steps;
            float toY = y0 + (y1 - y0) * s / steps;
            changed.union(LocalWarp.push(target, toX * scale, toY * scale, r, r, (toX - fromX) * scale, (toY - fromY) * scale));
        }
        return changed;
    }

    @Override
    protected boolean onEditTouch(MotionEvent event) {
        if (mode != TOGGLE.MANUAL) {
            return super.onEditTouch(event);
        }
        float radius = brushRadius();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                PointF point = toSource(event.getX(), event.getY());
                stroking = true;
                strokeLength = 0;
                strokeBounds = new Rect();
                addStrokePoint(point);
                lastStroke.set(point);
                brushCentre.set(event.getX(), event.getY());
                if (listener != null) {
                    listener.onHide();
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!stroking || event.getPointerCount() > 1 || radius <= 0f) {
                    return true;
                }
                PointF point = toSource(event.getX(), event.getY());
                brushCentre.set(event.getX(), event.getY());
                if (Math.hypot(point.x - lastStroke.x, point.y - lastStroke.y) < 1f) {
                    invalidate();
                    return true;
                }
                final float fromX = lastStroke.x;
                final float fromY = lastStroke.y;
                final float toX = point.x;
                final float toY = point.y;
                strokeBounds.union(applyToDisplay((target, scale) -> pushSegment(target, fromX, fromY, toX, toY, radius, scale)));
                addStrokePoint(point);
                lastStroke.set(point);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (stroking && strokeLength >= 4) {
                    commitDrawn(strokeOp(Arrays.copyOf(strokePoints, strokeLength), strokeLength, radius), strokeBounds);
                    if (listener != null) {
                        listener.onShow();
                    }
                    notifyEdited(strokeBounds);
                }
                stroking = false;
                invalidate();
                return true;
            }
            default:
                return true;
        }
    }

    private void addStrokePoint(PointF point) {
        if (strokeLength + 2 > strokePoints.length) {
            strokePoints = Arrays.copyOf(strokePoints, strokePoints.length * 2);
        }
        strokePoints[strokeLength++] = point.x;
        strokePoints[strokeLength++] = point.y;
    }

    @Override
    protected boolean marksVisible() {
        return mode == TOGGLE.AUTO && super.marksVisible();
    }

    @Override
    protected void drawMarks(Canvas canvas) {
        if (mode == TOGGLE.AUTO) {
            super.drawMarks(canvas);
            return;
        }
        // The brush: under the finger while stroking, in the middle while its size is set.
        if (!stroking && !processing) {
            return;
        }
        float radius = brushRadius() * viewScale();
        float x = stroking ? brushCentre.x : getWidth() / 2f;
        float y = stroking ? brushCentre.y : getHeight() / 2f;
        canvas.drawCircle(x, y, radius, markerPaint);
    }
}
