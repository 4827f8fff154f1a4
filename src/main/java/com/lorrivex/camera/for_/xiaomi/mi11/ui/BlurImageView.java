package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.BeautyControlListener;

import java.util.function.IntUnaryOperator;

/**
 * The blemish brush: the skin under the brush is smoothed with a blur whose reach grows with the
 * brush, so spots and small marks melt into the skin around them. The brush has a soft edge (full
 * strength over its inner three fifths, fading to nothing at its rim); pixels outside it stay as
 * they are.
 */
public class BlurImageView extends BrushImageView {

    /** Told true while a stroke is being applied and false when it is done. */
    public interface OnProcessingListener {
        void onProcessing(boolean isProcessing);
    }

    /** The size bar: 0..50, brush size = position + 10. */
    private static final int BAR_MAX = 50;
    private static final int BAR_DEFAULT = 20;
    private static final int SIZE_OFFSET = 10;
    private static final float HARDNESS = 0.6f;
    /** Blur radius as a part of the brush radius. */
    private static final float BLUR_REACH = 0.4f;

    public BlurImageView(Context context) {
        this(context, null);
    }

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs, BAR_MAX, BAR_DEFAULT, BAR_DEFAULT + SIZE_OFFSET);
    }

    /** The picture, the size to show it at, the tool's progress bar, the tool and its busy listener. */
    public void setData(Bitmap bitmap, int[] size, ProgressBar bar, BeautyControlListener listener,
                        OnProcessingListener processing) {
        processingCallback = processing != null ? processing::onProcessing : null;
        setData(bitmap, size, bar, listener);
    }

    /** The brush diameter in dp. */
    public void setBubbleSize(int size) {
        setBrushSizeDp(size);
    }

    /** Shows the brush in the middle of the picture while the size bar is dragged. */
    public void setShowCircle(boolean show) {
        showCircle(show);
    }

    @Override
    protected void renderStroke(Bitmap target, Stroke stroke, float scale) {
        blendBlurred(target, stroke, scale, BLUR_REACH, HARDNESS, 1f, IntUnaryOperator.identity());
    }
}
