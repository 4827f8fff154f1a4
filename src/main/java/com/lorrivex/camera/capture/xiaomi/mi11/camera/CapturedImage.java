package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.graphics.Bitmap;

/**
 * One capture on its way from the camera to the saver: the unfiltered picture, the picture that
 * gets the filter and the stickers, and the sticker layer drawn over it. The worker replaces the
 * bitmaps in place as it crops, rotates and filters them.
 */
public class CapturedImage {
    /** The picture as taken, kept when the original is saved too; may be null. */
    public Bitmap originalBitmap;
    /** The picture that is filtered, drawn on and saved. */
    public Bitmap filteredBitmap;
    /** The sticker layer drawn over the result, or null. */
    public Bitmap overlayBitmap;
    /** True when the bitmaps are already turned to the display (preview-frame captures). */
    public boolean isMute;

    public CapturedImage(Bitmap originalBitmap, Bitmap filteredBitmap, Bitmap overlayBitmap) {
        this.originalBitmap = originalBitmap;
        this.filteredBitmap = filteredBitmap;
        this.overlayBitmap = overlayBitmap;
    }
}
