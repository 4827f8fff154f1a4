/*
 * Stand-in for the GL engine's filter base class (the engine is a renderer and a camera device,
 * not rebuilt here): a filter works on a Bitmap's pixels on the CPU instead of on a texture.
 */
package com.elvaren.android.engine.filter;

import android.graphics.Bitmap;

/**
 * A pixel operation. This base class passes the pixels through unchanged: it is the engine's
 * plain (identity) filter. Subclasses override {@link #process(Bitmap, Bitmap)}. A disabled
 * filter hands its input on untouched. Filters are applied by the engine's views, the offscreen
 * renderer and {@code ShaderGroup}.
 */
public class GLFilter {

    private boolean enabled = true;
    private boolean initialized;

    public GLFilter() {
    }

    /** Prepares what the filter needs before its first use; apply() calls it when needed. */
    public void init() {
        initialized = true;
    }

    /** Frees what init() prepared; the filter can be initialised and used again later. */
    public void destroy() {
        initialized = false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** A new filter with the same settings, for use apart from this one (on another image, say). */
    public GLFilter copy() {
        GLFilter copy = new GLFilter();
        copy.setEnabled(enabled);
        return copy;
    }

    /**
     * Applies the filter to the input. The result may be the input itself (nothing changed) or a
     * new bitmap; the input is never recycled here.
     */
    public Bitmap apply(Bitmap input) {
        return apply(input, input);
    }

    /**
     * Applies the filter within a chain: input is the previous filter's result, source the
     * chain's original image (some filters mix the two).
     */
    public Bitmap apply(Bitmap input, Bitmap source) {
        if (input == null || input.isRecycled()) {
            return input;
        }
        if (!initialized) {
            init();
        }
        if (!enabled) {
            return input;
        }
        return process(input, source);
    }

    /** The filter's work. The identity filter returns its input. */
    protected Bitmap process(Bitmap input, Bitmap source) {
        return input;
    }

    protected static int[] pixelsOf(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    protected static Bitmap bitmapOf(int[] pixels, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    protected static int clamp255(float value) {
        return value < 0 ? 0 : value > 255 ? 255 : (int) (value + 0.5f);
    }

    /**
     * A box blur of the given radius in pixels along x (dx = 1) or y (dy = 1), run on the
     * colour channels; alpha is kept.
     */
    protected static int[] boxBlur(int[] src, int width, int height, int radius, boolean horizontal) {
        int[] out = new int[src.length];
        if (radius <= 0) {
            System.arraycopy(src, 0, out, 0, src.length);
            return out;
        }
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int sumR = 0, sumG = 0, sumB = 0;
            for (int k = -radius; k <= radius; k++) {
                int c = src[start + Math.min(Math.max(k, 0), length - 1) * step];
                sumR += (c >> 16) & 0xff;
                sumG += (c >> 8) & 0xff;
                sumB += c & 0xff;
            }
            int span = radius * 2 + 1;
            for (int i = 0; i < length; i++) {
                int index = start + i * step;
                out[index] = (src[index] & 0xff000000) | ((sumR / span) << 16) | ((sumG / span) << 8) | (sumB / span);
                int outgoing = src[start + Math.min(Math.max(i - radius, 0), length - 1) * step];
                int incoming = src[start + Math.min(i + radius + 1, length - 1) * step];
                sumR += ((incoming >> 16) & 0xff) - ((outgoing >> 16) & 0xff);
                sumG += ((incoming >> 8) & 0xff) - ((outgoing >> 8) & 0xff);
                sumB += (incoming & 0xff) - (outgoing & 0xff);
            }
        }
        return out;
    }
}
