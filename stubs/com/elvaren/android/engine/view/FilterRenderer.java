/*
 * Stand-in for the GL engine's offscreen filter renderer (the engine is a renderer and a camera
 * device, not rebuilt here): filters a bitmap on the CPU for a PixelBuffer to read back.
 */
package com.elvaren.android.engine.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.elvaren.android.engine.base.model.Rotation;
import com.elvaren.android.engine.filter.GLFilter;

/**
 * Renders one image through a filter, as the GL renderer draws it: the image mirrored as asked
 * (the flips act on the image before it is turned), then turned clockwise by the
 * {@link Rotation}. A null filter passes the pixels through. The image is taken over when set,
 * like a texture upload, so the caller may recycle its bitmap afterwards.
 */
public class FilterRenderer {

    private final GLFilter filter;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private Bitmap image;

    public FilterRenderer(GLFilter filter) {
        this.filter = filter;
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.rotation = rotation != null ? rotation : Rotation.NORMAL;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }

    /** Takes a copy of the bitmap to render; with recycle set the bitmap is recycled at once. */
    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        releaseImage();
        if (bitmap != null && !bitmap.isRecycled()) {
            image = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            if (recycle) {
                bitmap.recycle();
            }
        }
    }

    /** True while an image is set. */
    public boolean hasImage() {
        return image != null && !image.isRecycled();
    }

    /**
     * The filtered, mirrored and turned image (width and height swap for a quarter turn), as
     * it would appear on screen; null without an image.
     */
    public Bitmap render() {
        if (!hasImage()) {
            return null;
        }
        Bitmap filtered = filter != null ? filter.apply(image) : image;
        Matrix matrix = new Matrix();
        matrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
        matrix.postRotate(rotation.toDegrees());
        Bitmap result = Bitmap.createBitmap(filtered, 0, 0, filtered.getWidth(), filtered.getHeight(), matrix, true);
        if (result == image) {
            result = image.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (filtered != image && filtered != result) {
            filtered.recycle();
        }
        return result;
    }

    public void release() {
        releaseImage();
    }

    private void releaseImage() {
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
    }
}
