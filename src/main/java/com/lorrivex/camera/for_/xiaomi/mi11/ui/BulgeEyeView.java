package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.BeautyControlListener;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FaceFeatures;

/**
 * Big eyes: enlarges the picture around the two eyes (found on the face, or placed where eyes
 * usually are, and draggable), each within a circle of about 40% of the eye distance. The strength
 * runs 0..100 and is shared between the eyes by the balance.
 */
public class BulgeEyeView extends WarpImageView {

    /** The strength that gives the strongest enlargement. */
    private static final float FULL_STRENGTH = 100f;
    /** The enlargement factor at full strength. */
    private static final float MAX_BULGE = 0.45f;

    public BulgeEyeView(Context context) {
        super(context);
    }

    public BulgeEyeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BulgeEyeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Takes the picture, its display size, the tool's progress bar and the tool. */
    public void setData(Bitmap bitmap, int[] size, ProgressBar progress, BeautyControlListener listener) {
        bind(bitmap, size, (int) FULL_STRENGTH, progress, listener);
    }

    /**
     * Enlarges the eyes with the given strength (0..100) and the balance set before, then tells
     * the tool the work is done (onLayoutChanged with the changed area).
     */
    public void processBulgeEye(double strength) {
        amount = (int) Math.round(Math.max(0.0, Math.min(FULL_STRENGTH, strength)));
        processOpen();
    }

    @Override
    protected boolean usesFace() {
        return true;
    }

    @Override
    protected void placeAnchors(FaceFeatures face, int width, int height) {
        PointF left;
        PointF right;
        float radius;
        if (face != null && face.supportsBigEye()) {
            left = face.getLeftEye();
            right = face.getRightEye();
            radius = face.getEyeDistance() * 0.42f;
        } else {
            left = new PointF(width * 0.42f, height * 0.4f);
            right = new PointF(width * 0.58f, height * 0.4f);
            radius = width * 0.07f;
        }
        setAnchors(new PointF[]{left, right}, new float[]{radius, radius}, new float[]{radius, radius});
    }

    @Override
    protected WarpOp buildOp() {
        if (amount <= 0) {
            return null;
        }
        final float strength = amount / FULL_STRENGTH * MAX_BULGE;
        final float leftStrength = strength * leftFactor();
        final float rightStrength = strength * rightFactor();
        final float[] strengths = {leftStrength, rightStrength};
        return pairOp((target, scale, side, centre, rx, ry) -> LocalWarp.scale(target, centre.x * scale,
                centre.y * scale, rx * scale, rx * scale, strengths[side], strengths[side]));
    }
}
