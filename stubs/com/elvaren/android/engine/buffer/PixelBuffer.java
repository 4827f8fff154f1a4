/*
 * Stand-in for the GL engine's offscreen pixel buffer (the engine is a renderer and a camera
 * device, not rebuilt here): the renderer's output read back as a bitmap.
 */
package com.elvaren.android.engine.buffer;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.elvaren.android.engine.view.FilterRenderer;

/**
 * A width x height target a {@link FilterRenderer} draws into. Reading it back works as GL's
 * read-back does: rows come bottom first, so the bitmap is the rendered picture upside down
 * (callers set the renderer's vertical flip to make up for it).
 */
public class PixelBuffer {

    private final int width;
    private final int height;
    private FilterRenderer renderer;
    private boolean destroyed;

    public PixelBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRenderer(FilterRenderer renderer) {
        this.renderer = renderer;
    }

    /** True while a renderer with an image is set and the buffer has a size. */
    public boolean isReady() {
        return !destroyed && width > 0 && height > 0 && renderer != null && renderer.hasImage();
    }

    /** Renders and reads back into a new bitmap; null when not ready. */
    public Bitmap getBitmap() {
        return readBack(null);
    }

    /**
     * Renders and reads back into the given mutable bitmap, which is reconfigured to the
     * buffer's size when its memory allows; otherwise into a new bitmap. Null when not ready.
     */
    public Bitmap getBitmap(Bitmap reuse) {
        return readBack(reuse);
    }

    public void destroy() {
        destroyed = true;
        renderer = null;
    }

    private Bitmap readBack(Bitmap reuse) {
        if (!isReady()) {
            return null;
        }
        Bitmap rendered = renderer.render();
        if (rendered == null) {
            return null;
        }
        Bitmap sized = rendered.getWidth() == width && rendered.getHeight() == height
                ? rendered : Bitmap.createScaledBitmap(rendered, width, height, true);
        if (sized != rendered) {
            rendered.recycle();
        }
        Matrix matrix = new Matrix();
        matrix.postScale(1, -1);
        Bitmap frame = Bitmap.createBitmap(sized, 0, 0, width, height, matrix, false);
        if (frame != sized) {
            sized.recycle();
        }
        if (reuse != null && !reuse.isRecycled() && reuse.isMutable()
                && reuse.getAllocationByteCount() >= width * height * 4) {
            try {
                int[] pixels = new int[width * height];
                frame.getPixels(pixels, 0, width, 0, 0, width, height);
                reuse.reconfigure(width, height, Bitmap.Config.ARGB_8888);
                reuse.setPixels(pixels, 0, width, 0, 0, width, height);
                frame.recycle();
                return reuse;
            } catch (RuntimeException e) {
                return frame;
            }
        }
        if (frame.isMutable()) {
            return frame;
        }
        Bitmap mutable = frame.copy(Bitmap.Config.ARGB_8888, true);
        frame.recycle();
        return mutable;
    }
}
