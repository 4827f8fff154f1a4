/*
 * Stand-in for the GL engine's blend shader (the engine is a renderer and a camera device, not
 * rebuilt here): lays a bitmap over the image on the CPU.
 */
package com.elvaren.android.engine.shader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.elvaren.android.engine.filter.GLFilter;

/**
 * Draws the blend bitmap stretched over the whole image. A tag names the shader within a group
 * (the camera tags the sticker layer it adds while recording).
 */
public class BlendShader extends GLFilter {

    public enum BlendMode {
        /** The bitmap is drawn over the image with its own alpha. */
        NORMALBLEND
    }

    private String tag = "";
    private BlendMode blendMode = BlendMode.NORMALBLEND;
    private Bitmap blendBitmap;

    public void setTag(String tag) {
        this.tag = tag != null ? tag : "";
    }

    public String getTag() {
        return tag;
    }

    public void setBlendBitmap(BlendMode mode, Bitmap bitmap) {
        this.blendMode = mode != null ? mode : BlendMode.NORMALBLEND;
        this.blendBitmap = bitmap;
    }

    @Override
    public BlendShader copy() {
        BlendShader copy = new BlendShader();
        copy.setTag(tag);
        copy.setBlendBitmap(blendMode, blendBitmap);
        copy.setEnabled(isEnabled());
        return copy;
    }

    @Override
    protected Bitmap process(Bitmap input, Bitmap source) {
        if (blendBitmap == null || blendBitmap.isRecycled()) {
            return input;
        }
        Bitmap result = input.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        switch (blendMode) {
            case NORMALBLEND:
                canvas.drawBitmap(blendBitmap, null, new Rect(0, 0, result.getWidth(), result.getHeight()), paint);
                break;
        }
        return result;
    }
}
