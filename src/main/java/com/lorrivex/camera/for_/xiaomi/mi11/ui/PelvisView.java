package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.BeautyControlListener;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FaceFeatures;

/**
 * Hips: pushes the picture outwards within two tall ovals the user drags onto the hips (first
 * placed on both sides below the middle), for wider hips. The amount bar sets how much, live; the
 * balance shares it between the left and right hip.
 */
public class PelvisView extends WarpImageView {

    private static final float MAX_PUSH = 0.45f;

    public PelvisView(Context context) {
        super(context);
    }

    public PelvisView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PelvisView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        float rx = width * 0.16f;
        float ry = Math.min(height * 0.2f, width * 0.26f);
        setAnchors(new PointF[]{new PointF(width * 0.32f, height * 0.62f), new PointF(width * 0.68f, height * 0.62f)},
                new float[]{rx, rx}, new float[]{ry, ry});
    }

    @Override
    protected WarpOp buildOp() {
        if (amount <= 0) {
            return null;
        }
        return sidePushOp(-amountFraction() * leftFactor() * MAX_PUSH, amountFraction() * rightFactor() * MAX_PUSH);
    }
}
