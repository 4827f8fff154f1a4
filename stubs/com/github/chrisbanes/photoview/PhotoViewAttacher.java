/*
 * Stand-in for PhotoView's attacher (com.github.chrisbanes:PhotoView, outside code not served
 * here): makes any ImageView zoomable (pinch, double tap), pannable when zoomed, and reports
 * single taps on the photo.
 */
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Takes over an ImageView's touches and image matrix. The photo is placed by the scale type
 * (FIT_CENTER unless set), then scaled between 1x and 3x by a pinch or by double taps (1x and
 * 1.75x in turn) and panned within its bounds. While the photo is at its edge in the direction
 * of a drag, or not zoomed, the parent (a pager) may take the drag.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 1.75f;
    private static final float MAX_SCALE = 3f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] values = new float[9];
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private OnPhotoTapListener photoTapListener;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        if (imageView instanceof PhotoView) {
            ((PhotoView) imageView).attacher = this;
        }
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        // Only tap, double tap and pinch are handled here; unlike the PhotoView library, a fast
        // swipe gives no fling, so the photo stops when the finger lifts.
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return onSingleTap(e.getX(), e.getY());
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // This stub toggles between 1x and 1.75x, while the PhotoView library steps a
                // double tap through 1x, 1.75x and 3x before going back to 1x. For example, at
                // 2.5x after a pinch, the next double tap returns to 1x.
                float target = getScale() < MID_SCALE - 0.01f ? MID_SCALE : MIN_SCALE;
                scaleBy(target / getScale(), e.getX(), e.getY());
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                scaleBy(factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        update();
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    /** How the photo is placed at 1x; MATRIX is the attacher's own and is ignored. */
    public void setScaleType(ImageView.ScaleType scaleType) {
        // In this stub, MATRIX and null are ignored without a word, while the PhotoView library
        // throws an IllegalStateException for MATRIX.
        if (scaleType != null && scaleType != ImageView.ScaleType.MATRIX && scaleType != this.scaleType) {
            this.scaleType = scaleType;
            update();
        }
    }

    /** Places the photo afresh (1x, by the scale type): after a new picture or a new size. */
    public void update() {
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        updateBaseMatrix();
        suppMatrix.reset();
        applyMatrix();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (imageView.getDrawable() == null) {
            return false;
        }
        ViewParent parent = v.getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    if (dragging || Math.hypot(dx, dy) > 8f * v.getResources().getDisplayMetrics().density) {
                        dragging = true;
                        boolean moved = panBy(dx, dy);
                        if (!moved && parent != null && Math.abs(dx) > Math.abs(dy)) {
                            // At the edge (or not zoomed): let the pager turn the page.
                            parent.requestDisallowInterceptTouchEvent(false);
                        }
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                } else {
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left may have been the tracked one: continue from the one that stays.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private boolean onSingleTap(float x, float y) {
        RectF rect = getDisplayRect();
        if (photoTapListener != null && rect != null && rect.contains(x, y)) {
            photoTapListener.onPhotoTap(imageView, (x - rect.left) / rect.width(), (y - rect.top) / rect.height());
            return true;
        }
        return false;
    }

    private float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        float current = getScale();
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, current * factor));
        float applied = target / current;
        suppMatrix.postScale(applied, applied, focusX, focusY);
        checkBounds();
        applyMatrix();
    }

    /** Moves the zoomed photo; returns whether it moved sideways (false at an edge). */
    private boolean panBy(float dx, float dy) {
        RectF before = getDisplayRect();
        float oldLeft = before != null ? before.left : 0f;
        suppMatrix.postTranslate(dx, dy);
        checkBounds();
        applyMatrix();
        RectF after = getDisplayRect();
        return after != null && Math.abs(after.left - oldLeft) > 0.5f;
    }

    /** Keeps the photo on screen: centred where smaller than the view, edge to edge where larger. */
    private void checkBounds() {
        RectF rect = computeDisplayRect(currentMatrix());
        if (rect == null) {
            return;
        }
        float viewW = viewWidth();
        float viewH = viewHeight();
        float dx = 0f;
        float dy = 0f;
        if (rect.width() <= viewW) {
            dx = (viewW - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0f) {
            dx = -rect.left;
        } else if (rect.right < viewW) {
            dx = viewW - rect.right;
        }
        if (rect.height() <= viewH) {
            dy = (viewH - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0f) {
            dy = -rect.top;
        } else if (rect.bottom < viewH) {
            dy = viewH - rect.bottom;
        }
        suppMatrix.postTranslate(dx, dy);
    }

    private Matrix currentMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    private void applyMatrix() {
        imageView.setImageMatrix(currentMatrix());
    }

    private RectF getDisplayRect() {
        return computeDisplayRect(currentMatrix());
    }

    private RectF computeDisplayRect(Matrix matrix) {
        Drawable d = imageView.getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return null;
        }
        displayRect.set(0f, 0f, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(displayRect);
        return displayRect;
    }

    private float viewWidth() {
        return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    }

    private float viewHeight() {
        return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable d = imageView.getDrawable();
        float viewW = viewWidth();
        float viewH = viewHeight();
        if (d == null || viewW <= 0 || viewH <= 0) {
            return;
        }
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) {
            return;
        }
        float widthScale = viewW / dw;
        float heightScale = viewH / dh;
        RectF src = new RectF(0, 0, dw, dh);
        RectF dst = new RectF(0, 0, viewW, viewH);
        switch (scaleType) {
            case CENTER:
                baseMatrix.postTranslate((viewW - dw) / 2f, (viewH - dh) / 2f);
                break;
            case CENTER_CROP: {
                float scale = Math.max(widthScale, heightScale);
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate((viewW - dw * scale) / 2f, (viewH - dh * scale) / 2f);
                break;
            }
            case CENTER_INSIDE: {
                float scale = Math.min(1f, Math.min(widthScale, heightScale));
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate((viewW - dw * scale) / 2f, (viewH - dh * scale) / 2f);
                break;
            }
            case FIT_START:
                baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
                break;
            case FIT_END:
                baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.END);
                break;
            case FIT_XY:
                baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
                break;
            case FIT_CENTER:
            default:
                baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                break;
        }
        // Padding moves the picture with the content area.
        baseMatrix.postTranslate(imageView.getPaddingLeft(), imageView.getPaddingTop());
    }
}
