package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.BeautyControlListener;

/**
 * The mosaic brush: the pixels under the brush path take the mean colour of the square block of
 * the picture they lie in, so the path turns into coarse squares. The blocks form one grid over the
 * whole picture (each side a fortieth of the picture's width), whatever the brush size, so strokes
 * that meet match up; pixels outside the path are left as they are.
 */
public class MosaicImageView extends BrushImageView {

    /** Told false while a stroke is being applied and true when the editor may go on again. */
    public interface ContinuableListener {
        void onContinuable(boolean continuable);
    }

    /** Blocks across the picture's width. */
    private static final int BLOCKS_ACROSS = 40;
    /** The size bar: 0..50, brush size = position + 10. */
    private static final int BAR_MAX = 50;
    private static final int BAR_DEFAULT = 20;
    private static final int SIZE_OFFSET = 10;

    public MosaicImageView(Context context) {
        this(context, null);
    }

    public MosaicImageView(Context context, AttributeSet attrs) {
        super(context, attrs, BAR_MAX, BAR_DEFAULT, BAR_DEFAULT + SIZE_OFFSET);
    }

    /** The picture, the size to show it at, the tool's progress bar, the tool and its busy listener. */
    public void setData(Bitmap bitmap, int[] size, ProgressBar bar, BeautyControlListener listener,
                        ContinuableListener continuable) {
        processingCallback = continuable != null ? processing -> continuable.onContinuable(!processing) : null;
        setData(bitmap, size, bar, listener);
    }

    /** The brush diameter in dp. */
    public void setBubbleSize(int size) {
        setBrushSizeDp(size);
    }

    @Override
    protected void renderStroke(Bitmap target, Stroke stroke, float scale) {
        int width = target.getWidth();
        int height = target.getHeight();
        int block = Math.max(2, Math.round((float) width / BLOCKS_ACROSS));
        Rect covered = strokeBounds(stroke, scale, width, height, 0);
        if (covered.isEmpty()) {
            return;
        }
        // Whole blocks around the stroke, so each block's mean is taken over all of it.
        Rect blocks = new Rect(covered.left / block * block, covered.top / block * block,
                Math.min(width, (covered.right + block - 1) / block * block),
                Math.min(height, (covered.bottom + block - 1) / block * block));
        int w = blocks.width();
        int h = blocks.height();
        int[] pixels = new int[w * h];
        target.getPixels(pixels, 0, w, blocks.left, blocks.top, w, h);
        float[] cover = strokeCoverage(stroke, scale, covered, 1f);
        int[] out = pixels.clone();
        for (int by = 0; by < h; by += block) {
            for (int bx = 0; bx < w; bx += block) {
                int bw = Math.min(block, w - bx);
                int bh = Math.min(block, h - by);
                long sa = 0, sr = 0, sg = 0, sb = 0;
                boolean touched = false;
                for (int y = by; y < by + bh; y++) {
                    for (int x = bx; x < bx + bw; x++) {
                        int c = pixels[y * w + x];
                        sa += c >>> 24;
                        sr += (c >> 16) & 0xff;
                        sg += (c >> 8) & 0xff;
                        sb += c & 0xff;
                        if (!touched && coverAt(cover, covered, blocks.left + x, blocks.top + y) >= 0.5f) {
                            touched = true;
                        }
                    }
                }
                if (!touched) {
                    continue;
                }
                int n = bw * bh;
                int mean = (int) ((sa / n) << 24 | (sr / n) << 16 | (sg / n) << 8 | (sb / n));
                for (int y = by; y < by + bh; y++) {
                    for (int x = bx; x < bx + bw; x++) {
                        if (coverAt(cover, covered, blocks.left + x, blocks.top + y) >= 0.5f) {
                            out[y * w + x] = mean;
                        }
                    }
                }
            }
        }
        target.setPixels(out, 0, w, blocks.left, blocks.top, w, h);
    }

    private static float coverAt(float[] cover, Rect bounds, int x, int y) {
        if (!bounds.contains(x, y)) {
            return 0f;
        }
        return cover[(y - bounds.top) * bounds.width() + (x - bounds.left)];
    }
}
