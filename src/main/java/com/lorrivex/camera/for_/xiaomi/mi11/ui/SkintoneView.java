package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.BeautyControlListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The skin tone brush. Strokes paint a tone map over the picture: a darken stroke marks the skin
 * under it for tanning, a whitening stroke for lightening, an eraser stroke takes the mark away
 * again. The level (the tool's opacity bar) says how far marked skin is shifted: tanning darkens
 * the blue channel most and the red least, toward a warm brown; whitening lifts every channel
 * toward white, blue a little more. Unmarked pixels stay as they are; a change of level applies to
 * everything marked so far.
 */
public class SkintoneView extends BrushImageView {

    private static final int DARKEN = 1;
    private static final int WHITEN = -1;
    private static final int ERASE = 0;
    private static final float MARK = 127f;

    /** The level bar: 0..85, level = position + 15 (percent). */
    private static final int BAR_MAX = 85;
    private static final int BAR_DEFAULT = 15;
    private static final int LEVEL_OFFSET = 15;
    private static final float BRUSH_SIZE_DP = 40f;
    private static final float HARDNESS = 0.5f;

    private volatile int level = BAR_DEFAULT + LEVEL_OFFSET;
    private boolean whitening;
    private boolean eraser;

    /** The tone map over the preview: -127 (whiten fully) .. 127 (darken fully). */
    private byte[] previewMask;
    /** The part of the preview any stroke has touched. */
    private final Rect markedBounds = new Rect();
    private final Object maskLock = new Object();

    public SkintoneView(Context context) {
        this(context, null);
    }

    public SkintoneView(Context context, AttributeSet attrs) {
        super(context, attrs, BAR_MAX, BAR_DEFAULT, BRUSH_SIZE_DP);
    }

    /** The picture, the size to show it at, the tool's progress bar and the tool. */
    @Override
    public void setData(Bitmap bitmap, int[] size, ProgressBar bar, BeautyControlListener listener) {
        super.setData(bitmap, size, bar, listener);
        synchronized (maskLock) {
            previewMask = previewOriginal != null
                    ? new byte[previewOriginal.getWidth() * previewOriginal.getHeight()] : null;
            markedBounds.setEmpty();
        }
        strokeMode = modeOf(whitening, eraser);
    }

    /** The level in percent: how far marked skin is shifted. Applies to all marks at once. */
    public void setProgress(int percent) {
        level = Math.max(0, Math.min(100, percent));
        if (previewEdited != null && !previewEdited.isRecycled()) {
            synchronized (maskLock) {
                retone(previewEdited, markedBounds);
            }
            invalidate();
        }
    }

    /** Next strokes whiten (true) or tan (false, unless erasing). */
    public void setWhiteningMode(boolean whiten) {
        whitening = whiten;
        strokeMode = modeOf(whitening, eraser);
    }

    /** Next strokes take marks away. */
    public void setEraserMode(boolean erase) {
        eraser = erase;
        strokeMode = modeOf(whitening, eraser);
    }

    @Override
    public void destory() {
        super.destory();
        synchronized (maskLock) {
            previewMask = null;
            markedBounds.setEmpty();
        }
    }

    /** The mark strokes make: the eraser wins over whitening; neither is tanning. */
    private static int modeOf(boolean whiten, boolean erase) {
        if (erase) {
            return ERASE;
        }
        return whiten ? WHITEN : DARKEN;
    }

    @Override
    protected void renderNewStroke(Bitmap preview, Stroke stroke) {
        synchronized (maskLock) {
            if (previewMask == null) {
                return;
            }
            Rect full = new Rect(0, 0, preview.getWidth(), preview.getHeight());
            Rect touched = markStroke(previewMask, full, stroke, 1f);
            markedBounds.union(touched);
            retone(preview, touched);
        }
    }

    /** Rebuilds the tone map from the strokes kept and tones the fresh preview copy with it. */
    @Override
    protected void renderAll(Bitmap target, float scale) {
        synchronized (maskLock) {
            if (previewMask == null) {
                return;
            }
            Arrays.fill(previewMask, (byte) 0);
            markedBounds.setEmpty();
            Rect full = new Rect(0, 0, target.getWidth(), target.getHeight());
            for (int i = 0; i < historyIndex; i++) {
                markedBounds.union(markStroke(previewMask, full, strokes.get(i), scale));
            }
            retone(target, markedBounds);
        }
    }

    /** Builds the tone map of the strokes at the target's size and tones the target with it. */
    @Override
    protected void renderList(Bitmap target, List<Stroke> list, float scale) {
        Rect area = new Rect();
        List<Rect> bounds = new ArrayList<>();
        for (Stroke stroke : list) {
            Rect b = strokeBounds(stroke, scale, target.getWidth(), target.getHeight(), 0);
            bounds.add(b);
            area.union(b);
        }
        if (area.isEmpty()) {
            return;
        }
        byte[] mask = new byte[area.width() * area.height()];
        for (Stroke stroke : list) {
            markStroke(mask, area, stroke, scale);
        }
        int w = area.width();
        int h = area.height();
        int[] pixels = new int[w * h];
        target.getPixels(pixels, 0, w, area.left, area.top, w, h);
        float strength = level / 100f;
        for (int i = 0; i < pixels.length; i++) {
            if (mask[i] != 0) {
                pixels[i] = tone(pixels[i], mask[i] / MARK * strength);
            }
        }
        target.setPixels(pixels, 0, w, area.left, area.top, w, h);
    }

    /**
     * Moves the marks of mask (covering area) toward the stroke's mark by how much the stroke
     * covers each pixel. Returns the part of area the stroke touched.
     */
    private static Rect markStroke(byte[] mask, Rect area, Stroke stroke, float scale) {
        Rect b = strokeBounds(stroke, scale, area.right, area.bottom, 0);
        if (!b.intersect(area)) {
            return new Rect();
        }
        float[] cover = strokeCoverage(stroke, scale, b, HARDNESS);
        float goal = stroke.mode * MARK;
        int aw = area.width();
        int bw = b.width();
        for (int y = b.top; y < b.bottom; y++) {
            for (int x = b.left; x < b.right; x++) {
                float c = cover[(y - b.top) * bw + (x - b.left)];
                if (c <= 0f) {
                    continue;
                }
                int i = (y - area.top) * aw + (x - area.left);
                float m = mask[i];
                mask[i] = (byte) Math.round(m + (goal - m) * c);
            }
        }
        return b;
    }

    /** Redraws region of dst from the untouched preview with the tone map at the present level. */
    private void retone(Bitmap dst, Rect region) {
        if (previewOriginal == null || previewOriginal.isRecycled() || previewMask == null || region.isEmpty()) {
            return;
        }
        int pw = previewOriginal.getWidth();
        int w = region.width();
        int h = region.height();
        int[] pixels = new int[w * h];
        previewOriginal.getPixels(pixels, 0, w, region.left, region.top, w, h);
        float strength = level / 100f;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                byte m = previewMask[(region.top + y) * pw + region.left + x];
                if (m != 0) {
                    int i = y * w + x;
                    pixels[i] = tone(pixels[i], m / MARK * strength);
                }
            }
        }
        dst.setPixels(pixels, 0, w, region.left, region.top, w, h);
    }

    /** Tans (amount above 0) or whitens (below 0) a colour; amount runs -1..1. Alpha kept. */
    private static int tone(int color, float amount) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        if (amount > 0f) {
            r = Math.round(r * (1f - 0.30f * amount));
            g = Math.round(g * (1f - 0.40f * amount));
            b = Math.round(b * (1f - 0.50f * amount));
        } else if (amount < 0f) {
            float a = -amount;
            r = Math.round(r + (255 - r) * 0.45f * a);
            g = Math.round(g + (255 - g) * 0.50f * a);
            b = Math.round(b + (255 - b) * 0.55f * a);
        }
        return (color & 0xff000000) | r << 16 | g << 8 | b;
    }
}
