/*
 * Stand-in for the GL engine's image view (the engine is a renderer and a camera device, not
 * rebuilt here): a plain View that shows a bitmap through a filter, rendered on the CPU.
 */
package com.elvaren.android.engine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.elvaren.android.engine.base.model.Rotation;
import com.elvaren.android.engine.filter.GLFilter;

/**
 * Shows an image turned by a {@link Rotation}, mirrored as asked, scaled to fit and filtered.
 * A render happens on the next draw after setImage, setShader or requestRender. Messages: 5859 to
 * the handler from setHandler once the view has a size; 806 to the handler given with setImage
 * once that image has been drawn.
 */
public class ImageRenderView extends View {

    static final int MSG_SURFACE_CHANGED = 5859;
    static final int MSG_IMAGE_RENDERED = 806;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap source;
    private Bitmap rendered;
    private GLFilter shader;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private boolean dirty;
    private boolean paused;
    private boolean cleared;
    private int clearColor = Color.BLACK;
    private Handler surfaceHandler;
    private Handler loadHandler;

    public ImageRenderView(Context context) {
        super(context);
    }

    public ImageRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap bitmap) {
        source = bitmap;
        paused = false;
        cleared = false;
        requestRender();
    }

    public void setImage(Bitmap bitmap, GLFilter filter) {
        shader = filter;
        setImage(bitmap);
    }

    /** The image with the handler that is told (806) once it is drawn, its filter and transform. */
    public void setImage(Bitmap bitmap, Handler handler, GLFilter filter, Rotation rotation,
                         boolean flipHorizontal, boolean flipVertical) {
        loadHandler = handler;
        shader = filter;
        this.rotation = rotation != null ? rotation : Rotation.NORMAL;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        setImage(bitmap);
    }

    public void setShader(GLFilter filter) {
        shader = filter;
        requestRender();
    }

    public GLFilter getShader() {
        return shader;
    }

    /** Renders the image again with the filter's current settings; ignored after pauseRender. */
    public void requestRender() {
        dirty = true;
        if (!paused) {
            cleared = false;
            invalidate();
        }
    }

    /** The rotation keeps the current mirroring. */
    public void setRotation(Rotation rotation) {
        setRotation(rotation, flipHorizontal, flipVertical);
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.rotation = rotation != null ? rotation : Rotation.NORMAL;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        requestRender();
    }

    public Rotation getIRotation() {
        return rotation;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    /** The shown image's width in the view, in pixels (0 without an image or a size). */
    public int getFinalWidth() {
        return Math.round(imageWidth() * fitScale());
    }

    public int getFinalHeight() {
        return Math.round(imageHeight() * fitScale());
    }

    /** Stops rendering; the last render stays on screen until the next setImage. */
    public void pauseRender() {
        paused = true;
    }

    /** Lets go of the image and its render; the view shows the clear colour. */
    public void releaseImage() {
        source = null;
        loadHandler = null;
        dropRendered();
        invalidate();
    }

    /** Shows the clear colour until the next render. */
    public void clearSurface() {
        cleared = true;
        dropRendered();
        dirty = true;
        invalidate();
    }

    /** The colour behind the image, as GL red, green and blue (0..1). */
    public void setClearColor(float red, float green, float blue) {
        clearColor = Color.rgb(Math.round(255 * clamp(red)), Math.round(255 * clamp(green)), Math.round(255 * clamp(blue)));
        invalidate();
    }

    public void setHandler(Handler handler) {
        surfaceHandler = handler;
        if (handler != null && getWidth() > 0 && getHeight() > 0) {
            handler.sendEmptyMessage(MSG_SURFACE_CHANGED);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            dirty = true;
            if (surfaceHandler != null) {
                surfaceHandler.sendEmptyMessage(MSG_SURFACE_CHANGED);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(clearColor);
        if (cleared) {
            return;
        }
        if (dirty && !paused) {
            render();
        }
        Bitmap image = rendered;
        if (image == null || image.isRecycled()) {
            return;
        }
        float width = getFinalWidth();
        float height = getFinalHeight();
        float left = (getWidth() - width) / 2f;
        float top = (getHeight() - height) / 2f;
        canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()),
                new android.graphics.RectF(left, top, left + width, top + height), paint);
    }

    private void render() {
        dirty = false;
        if (source == null || source.isRecycled() || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float scale = Math.min(1f, fitScale());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation.toDegrees());
        matrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
        Bitmap oriented = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        Bitmap result = shader != null ? shader.apply(oriented) : oriented;
        if (result != oriented && oriented != source) {
            oriented.recycle();
        }
        Bitmap previous = rendered;
        rendered = result;
        if (previous != null && previous != source && previous != result && !previous.isRecycled()) {
            previous.recycle();
        }
        Handler handler = loadHandler;
        if (handler != null) {
            loadHandler = null;
            handler.sendEmptyMessage(MSG_IMAGE_RENDERED);
        }
    }

    private void dropRendered() {
        Bitmap previous = rendered;
        rendered = null;
        if (previous != null && previous != source && !previous.isRecycled()) {
            previous.recycle();
        }
    }

    private int imageWidth() {
        if (source == null || source.isRecycled()) {
            return 0;
        }
        return rotation.toDegrees() % 180 == 0 ? source.getWidth() : source.getHeight();
    }

    private int imageHeight() {
        if (source == null || source.isRecycled()) {
            return 0;
        }
        return rotation.toDegrees() % 180 == 0 ? source.getHeight() : source.getWidth();
    }

    private float fitScale() {
        int width = imageWidth();
        int height = imageHeight();
        if (width <= 0 || height <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return 0f;
        }
        return Math.min(getWidth() / (float) width, getHeight() / (float) height);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
