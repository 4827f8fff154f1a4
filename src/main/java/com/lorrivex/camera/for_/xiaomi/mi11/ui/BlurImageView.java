package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.BeautyControlListener;

import java.util.List;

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
        super(context);
    }

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The picture, the size to show it at, the tool's progress bar, the tool and its busy listener. */
    public void setData(Bitmap bitmap, int[] size, ProgressBar bar, BeautyControlListener listener,
                        OnProcessingListener processing) {
        processingCallback = processing != null ? processing::onProcessing : null;
        setImageData(bitmap, size, bar, listener);
    }

    /** The brush diameter in dp. */
    public void setBubbleSize(int size) {
        setBrushSizeDp(size);
    }

    /** Shows the brush in the middle of the picture while the size bar is dragged. */
    public void setShowCircle(boolean show) {
        setBrushCircleVisible(show);
    }

    @Override
    protected float defaultBrushSizeDp() {
        return BAR_DEFAULT + SIZE_OFFSET;
    }

    @Override
    protected int barMax() {
        return BAR_MAX;
    }

    @Override
    protected int barDefault() {
        return BAR_DEFAULT;
    }

    @Override
    protected void renderList(Bitmap target, List<Stroke> list, float scale) {
        for (Stroke stroke : list) {
            renderStroke(target, stroke, scale);
        }
    }

    /** Applies one stroke; only the pixels under it change. */
    private void renderStroke(Bitmap target, Stroke stroke, float scale) {
        int blurRadius = Math.max(1, Math.round(stroke.radius * scale * BLUR_REACH));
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
        float[] cover = strokeCoverage(stroke, scale, covered, HARDNESS);
        int cw = covered.width();
        for (int y = covered.top; y < covered.bottom; y++) {
            for (int x = covered.left; x < covered.right; x++) {
                float t = cover[(y - covered.top) * cw + (x - covered.left)];
                if (t > 0f) {
                    int i = (y - read.top) * w + (x - read.left);
                    pixels[i] = mix(pixels[i], blurred[i], t);
                }
            }
        }
        target.setPixels(pixels, 0, w, read.left, read.top, w, h);
    }
}
