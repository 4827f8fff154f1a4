/*
 * Stand-in for the GL engine's white-balance (warmth) filter (the engine is a renderer and a
 * camera device, not rebuilt here): the colour shift done on the CPU.
 */
package com.elvaren.android.engine.filter;

import android.graphics.Bitmap;

/** Shifts colours towards orange (warmer, positive) or blue (cooler, negative). */
public class WarmthFilter extends GLFilter {

    /** -1..1; 0 leaves the image as it is. */
    private float warmth;

    void setWarmth(float warmth) {
        this.warmth = Math.max(-1f, Math.min(1f, warmth));
    }

    @Override
    public WarmthFilter copy() {
        WarmthFilter copy = new WarmthFilter();
        copy.warmth = warmth;
        copy.setEnabled(isEnabled());
        return copy;
    }

    @Override
    protected Bitmap process(Bitmap input, Bitmap source) {
        if (warmth == 0f) {
            return input;
        }
        int[] pixels = pixelsOf(input);
        float shift = warmth * 40f;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float r = ((c >> 16) & 0xff) + shift;
            float g = ((c >> 8) & 0xff) + shift * 0.3f;
            float b = (c & 0xff) - shift;
            pixels[i] = (c & 0xff000000) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
        }
        return bitmapOf(pixels, input.getWidth(), input.getHeight());
    }
}
