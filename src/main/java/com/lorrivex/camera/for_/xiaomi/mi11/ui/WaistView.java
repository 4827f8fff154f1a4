package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.BeautyControlListener;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FaceFeatures;

/**
 * Waist: pushes the picture inwards within two tall ovals the user drags onto the waist (first
 * placed on both sides of the middle), for a slimmer waist. The amount bar sets how much, live; the
 * balance shares it between the left and right side.
 */
public class WaistView extends WarpImageView {

    private static final float MAX_PUSH = 0.45f;

    public WaistView(Context context) {
        super(context);
    }

    public WaistView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaistView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Takes the picture, its display size, the amount bar's maximum and the tool. */
    public void setData(Bitmap bitmap, int[] size, int max, BeautyControlListener listener) {
        bind(bitmap, size, max, null, listener);
    }

    @Override
    protected boolean usesFace() {
        return false;
    }

    @Override
    protected void placeAnchors(FaceFeatures face, int width, int height) {
        float rx = width * 0.14f;
        float ry = Math.min(height * 0.18f, width * 0.24f);
        setAnchors(new PointF[]{new PointF(width * 0.35f, height * 0.5f), new PointF(width * 0.65f, height * 0.5f)},
                new float[]{rx, rx}, new float[]{ry, ry});
    }

    @Override
    protected WarpOp buildOp() {
        if (amount <= 0) {
            return null;
        }
        return sidePushOp(amountFraction() * leftFactor() * MAX_PUSH, -amountFraction() * rightFactor() * MAX_PUSH);
    }
}
