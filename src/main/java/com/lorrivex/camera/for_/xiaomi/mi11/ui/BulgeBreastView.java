package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.BeautyControlListener;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FaceFeatures;

/**
 * Bust: enlarges the picture within two circles the user drags onto the chest (first placed
 * side by side a little above the middle). Each release of the amount bar (0..100) is one step of
 * the undo history.
 */
public class BulgeBreastView extends WarpImageView {

    private static final float FULL_STRENGTH = 100f;
    private static final float MAX_BULGE = 0.5f;

    public BulgeBreastView(Context context) {
        super(context);
    }

    public BulgeBreastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BulgeBreastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Takes the picture, its display size, the tool's progress bar and the tool. */
    public void setData(Bitmap bitmap, int[] size, ProgressBar progress, BeautyControlListener listener) {
        bind(bitmap, size, (int) FULL_STRENGTH, progress, listener);
    }

    /** Enlarges both areas with the given amount (0..100) and tells the tool when it is done. */
    public void processBulgeBreast(int value) {
        amount = Math.max(0, Math.min((int) FULL_STRENGTH, value));
        processOpen();
    }

    @Override
    protected boolean usesFace() {
        return false;
    }

    @Override
    protected void placeAnchors(FaceFeatures face, int width, int height) {
        float radius = Math.min(width, height) * 0.13f;
        setAnchors(new PointF[]{new PointF(width * 0.4f, height * 0.45f), new PointF(width * 0.6f, height * 0.45f)},
                new float[]{radius, radius}, new float[]{radius, radius});
    }

    @Override
    protected WarpOp buildOp() {
        if (amount <= 0) {
            return null;
        }
        final float strength = amount / FULL_STRENGTH * MAX_BULGE;
        return pairOp((target, scale, side, centre, rx, ry) -> LocalWarp.scale(target, centre.x * scale,
                centre.y * scale, rx * scale, rx * scale, strength, strength));
    }
}
