/*
 * Stand-in for the Play services vision frame (outside code, not available here).
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

/** An image handed to a detector. */
public class Frame {

    private final Bitmap bitmap;

    private Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            if (bitmap == null) {
                throw new IllegalStateException("Missing image data.");
            }
            return new Frame(bitmap);
        }
    }
}
