package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.BeautyControlListener;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FaceFeatures;

/**
 * Nose: narrows the picture sideways within an oval around the nose (found on the face, or placed
 * in the middle, and draggable); the amount bar sets how much, the balance lifts the nose (towards
 * +50) or lowers it (towards -50). Both apply live.
 */
public class NoseLiftView extends WarpImageView {

    private static final float MAX_NARROW = 0.4f;
    private static final float MAX_LIFT = 0.3f;

    public NoseLiftView(Context context) {
        super(context);
    }

    public NoseLiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoseLiftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Takes the picture, its display size, the amount bar's maximum, the progress bar and the tool. */
    public void setData(Bitmap bitmap, int[] size, int max, ProgressBar progress, BeautyControlListener listener) {
        bind(bitmap, size, max, progress, listener);
    }

    @Override
    protected boolean usesFace() {
        return true;
    }

    @Override
    protected void placeAnchors(FaceFeatures face, int width, int height) {
        PointF centre;
        float rx;
        float ry;
        if (face != null && face.supportsNose()) {
            float eyes = face.getEyeDistance();
            PointF base = face.getNose();
            // The nose base is its lower end; the oval sits over the whole nose.
            centre = new PointF(base.x, base.y - eyes * 0.25f);
            rx = eyes * 0.34f;
            ry = eyes * 0.55f;
        } else {
            centre = new PointF(width * 0.5f, height * 0.48f);
            rx = width * 0.06f;
            ry = width * 0.1f;
        }
        setAnchors(new PointF[]{centre}, new float[]{rx}, new float[]{ry});
    }

    @Override
    protected WarpOp buildOp() {
        if (amount <= 0 && balance == 0) {
            return null;
        }
        final float narrow = -amountFraction() * MAX_NARROW;
        final float lift = -(balance / (float) BALANCE_RANGE) * MAX_LIFT * radiusY[0];
        final PointF centre = new PointF(anchors[0].x, anchors[0].y);
        final float rx = radiusX[0];
        final float ry = radiusY[0];
        return (target, scale) -> {
            Rect changed = new Rect();
            if (narrow != 0f) {
                changed.union(LocalWarp.scale(target, centre.x * scale, centre.y * scale, rx * scale, ry * scale, narrow, 0f));
            }
            if (lift != 0f) {
                changed.union(LocalWarp.push(target, centre.x * scale, centre.y * scale, rx * scale, ry * scale, 0f, lift * scale));
            }
            return changed;
        };
    }
}
