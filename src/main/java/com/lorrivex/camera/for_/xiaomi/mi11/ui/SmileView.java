package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.BeautyControlListener;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FaceFeatures;

/**
 * Smile: lifts the two mouth corners (found on the face, or placed where a mouth usually is, and
 * draggable) up and a little outwards, each within an oval about half the mouth wide. The amount
 * bar sets how much, live; the balance shares it between the left and right corner.
 */
public class SmileView extends WarpImageView {

    private static final float MAX_LIFT = 0.45f;
    private static final float MAX_WIDEN = 0.12f;

    public SmileView(Context context) {
        super(context);
    }

    public SmileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Takes the picture, its display size, the amount bar's maximum, the progress bar and the tool. */
    public void setData(Bitmap bitmap, int[] size, int max, ProgressBar progress, BeautyControlListener listener) {
        bind(bitmap, size, max, progress, listener);
    }

    /**
     * Back to the untouched picture; with restoreCorners the corners return to where they were
     * found, otherwise they stay where the user dragged them.
     */
    public void reset(boolean restoreCorners) {
        resetEdit(restoreCorners);
    }

    @Override
    protected boolean usesFace() {
        return true;
    }

    @Override
    protected void placeAnchors(FaceFeatures face, int width, int height) {
        PointF left;
        PointF right;
        if (face != null && face.supportsSmile()) {
            left = face.getLeftMouth();
            right = face.getRightMouth();
        } else {
            left = new PointF(width * 0.45f, height * 0.6f);
            right = new PointF(width * 0.55f, height * 0.6f);
        }
        float mouth = Math.max(width * 0.03f, (float) Math.hypot(right.x - left.x, right.y - left.y));
        float rx = mouth * 0.45f;
        float ry = mouth * 0.4f;
        setAnchors(new PointF[]{left, right}, new float[]{rx, rx}, new float[]{ry, ry});
    }

    @Override
    protected WarpOp buildOp() {
        if (amount <= 0) {
            return null;
        }
        final float fraction = amountFraction();
        final float leftShare = fraction * leftFactor();
        final float rightShare = fraction * rightFactor();
        // The left corner moves left, the right one right; both move up.
        final float[] widen = {-leftShare, rightShare};
        final float[] lift = {leftShare, rightShare};
        return pairOp((target, scale, side, centre, rx, ry) -> LocalWarp.push(target, centre.x * scale,
                centre.y * scale, rx * scale, ry * scale, widen[side] * MAX_WIDEN * rx * scale,
                -lift[side] * MAX_LIFT * ry * scale));
    }
}
