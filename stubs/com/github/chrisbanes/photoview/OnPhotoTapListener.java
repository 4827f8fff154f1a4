/*
 * Stand-in for PhotoView's tap callback (com.github.chrisbanes:PhotoView, outside code not served
 * here): told where on the photo a single tap landed.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/** A single tap on the photo; x and y are fractions (0..1) of the photo's width and height. */
public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
