/*
 * Stand-in for PhotoView (com.github.chrisbanes:PhotoView, outside code not served here): an
 * ImageView that zooms with a pinch or a double tap and pans when zoomed, through a
 * PhotoViewAttacher.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView with tap, pinch and double-tap zoom; the latest attacher made for it drives it. */
public class PhotoView extends ImageView {

    /** The attacher now handling this view; set by each PhotoViewAttacher made for it. */
    PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new PhotoViewAttacher(this);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The superclass constructor may set a picture before the attacher exists.
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (attacher != null) {
            attacher.update();
        }
    }
}
