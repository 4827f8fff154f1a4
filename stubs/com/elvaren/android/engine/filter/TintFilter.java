/*
 * Stand-in for the GL engine's tint filter (the engine is a renderer and a camera device, not
 * rebuilt here): the colour shift done on the CPU.
 */
package com.elvaren.android.engine.filter;

import android.graphics.Bitmap;

/** Shifts colours towards magenta (positive) or green (negative). */
public class TintFilter extends GLFilter {

    /** -1..1; 0 leaves the image as it is. */
    private float tint;

    void setTint(float tint) {
        this.tint = Math.max(-1f, Math.min(1f, tint));
    }

    @Override
    public TintFilter copy() {
        TintFilter copy = new TintFilter();
        copy.tint = tint;
        copy.setEnabled(isEnabled());
        return copy;
    }

    @Override
    protected Bitmap process(Bitmap input, Bitmap source) {
        if (tint == 0f) {
            return input;
        }
        int[] pixels = pixelsOf(input);
        float shift = tint * 40f;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float r = ((c >> 16) & 0xff) + shift * 0.5f;
            float g = ((c >> 8) & 0xff) - shift;
            float b = (c & 0xff) + shift * 0.5f;
            pixels[i] = (c & 0xff000000) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
        }
        return bitmapOf(pixels, input.getWidth(), input.getHeight());
    }
}
