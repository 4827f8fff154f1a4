/*
 * Crops a picture by keeping one window rectangle in the pixel grid of `bitmap` and mapping it to
 * the screen through `imageToView`. The picture is fitted inside the view with a padding, and a
 * scaled-down copy (`display`) is drawn for large pictures. Touch points go back through
 * `viewToImage`: `hit` picks the part of the window under the finger, and `drag` moves or resizes
 * the window within the picture's bounds. `getCroppedImage` turns the window into pixels of a
 * full-size source only when the returned Single is subscribed. `onSizeChanged` recomputes the
 * fit, so a picture may be set before the view is laid out.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.elvaren.base.util.log.Logger;

import io.reactivex.Single;

/**
 * Shows a picture with a crop window over it. The window is kept in the picture's own pixels; it
 * is dragged by its inside, its edges and its corners, never leaves the picture and never gets
 * smaller than a finger's width. With a fixed aspect ratio the window keeps that ratio (width to
 * height) and starts as the largest centred window of it; free, every edge moves on its own.
 * Guidelines: 0 none, 1 thirds while touched, 2 thirds always, 3 thirds and a round window (the
 * cropped picture is then white outside the circle).
 */
public class CropImageView extends View {

    /**
     * The part of the window held by the current gesture. NONE means no drag is in progress; it
     * also chooses the branch in `drag` and whether guideline type 1 shows its grid.
     */
    private enum Handle {
        NONE, MOVE, LEFT, TOP, RIGHT, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT
    }

    /**
     * A picture whose longer side is above this is drawn from a scaled copy, while the window
     * stays in full picture pixels. For example, 4000x3000 gives a shrink of 0.512 and a 2048x1536
     * copy.
     */
    private static final int DISPLAY_MAX_SIDE = 2048;
    /**
     * These sizes are in dp and pass through `dp()`. The touch tolerance and the minimum size are
     * then divided by `viewScale()` to turn them into picture pixels.
     */
    private static final float PADDING_DP = 16f;
    private static final float TOUCH_DP = 24f;
    private static final float MIN_SIZE_DP = 48f;
    private static final float CORNER_DP = 16f;

    private Bitmap bitmap;
    /**
     * Either the same object as `bitmap` or a scaled copy that this view owns and recycles.
     */
    private Bitmap display;
    /**
     * In `bitmap` pixels, not view pixels; it is empty while there is no picture.
     */
    private final RectF crop = new RectF();
    private boolean fixedRatio;
    private int ratioX = 1;
    private int ratioY = 1;
    private int guidelines = 2;

    private Handle handle = Handle.NONE;
    /**
     * The offset from the finger to the grabbed point of the window, in picture pixels, kept for
     * the whole gesture.
     */
    private float grabX;
    private float grabY;

    /**
     * Picture-to-view fit and its inverse; they are always rebuilt together in `updateMatrix`.
     */
    private final Matrix imageToView = new Matrix();
    private final Matrix viewToImage = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(Color.argb(150, 0, 0, 0));
        dimPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(1f));
        gridPaint.setColor(Color.argb(170, 255, 255, 255));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(dp(0.75f));
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(dp(3f));
    }

    /**
     * The picture to crop. keepCropRect keeps the window when the new picture has the old one's
     * size (otherwise the window starts over); recyclePrevious recycles the picture shown before.
     */
    public void setImageBitmap(Bitmap newBitmap, boolean keepCropRect, boolean recyclePrevious) {
        Bitmap old = bitmap;
        // Checked before `bitmap` is replaced, because keeping the window depends on the old
        // picture's size.
        boolean sameSize = old != null && newBitmap != null
                && old.getWidth() == newBitmap.getWidth() && old.getHeight() == newBitmap.getHeight();
        // Only the scaled copy is recycled here; the old picture itself is recycled below, and
        // only when the caller asks for it.
        if (display != null && display != old && !display.isRecycled()) {
            display.recycle();
        }
        display = null;
        // The `old != newBitmap` test stops a call with the same bitmap from recycling the picture
        // it is about to show.
        if (recyclePrevious && old != null && old != newBitmap && !old.isRecycled()) {
            old.recycle();
        }
        bitmap = newBitmap;
        // A null or recycled picture empties the window, which makes touch, drawing and cropping
        // do nothing.
        if (newBitmap == null || newBitmap.isRecycled()) {
            Logger.e("CropImageView", "no picture to crop");
            bitmap = null;
            crop.setEmpty();
            invalidate();
            return;
        }
        int longSide = Math.max(newBitmap.getWidth(), newBitmap.getHeight());
        if (longSide > DISPLAY_MAX_SIDE) {
            float shrink = (float) DISPLAY_MAX_SIDE / longSide;
            // `Math.max(1, …)` keeps each side at least one pixel. For example, 10000x1 shrinks by
            // 0.2048 to 2048 by 0, which is raised to 2048x1.
            display = Bitmap.createScaledBitmap(newBitmap, Math.max(1, Math.round(newBitmap.getWidth() * shrink)),
                    Math.max(1, Math.round(newBitmap.getHeight() * shrink)), true);
        } else {
            display = newBitmap;
        }
        // The window survives only when all three hold: the caller wants it kept, the size
        // matches, and a window exists.
        if (!(keepCropRect && sameSize && !crop.isEmpty())) {
            resetWindow();
        }
        updateMatrix();
        invalidate();
    }

    /** 0 none, 1 thirds while touched, 2 thirds always, 3 thirds and a round window. */
    public void setGuidelines(int type) {
        // Only 3 makes the window round, but any value of 2 or more draws the thirds, because
        // `onDraw` tests `guidelines >= 2`.
        guidelines = type;
        invalidate();
    }

    /** Fixed: the window keeps the aspect ratio and starts over as the largest centred one. */
    public void setFixedAspectRatio(boolean fixed) {
        // Turning the fixed ratio off leaves the current window as it is.
        fixedRatio = fixed;
        if (fixed) {
            resetWindow();
        }
        invalidate();
    }

    /** The ratio of width to height kept while the ratio is fixed (only the proportion counts). */
    public void setAspectRatio(int x, int y) {
        // Rejecting zero or negative values keeps `ratioX / ratioY` finite; the earlier ratio
        // stays in force.
        if (x <= 0 || y <= 0) {
            Logger.e("CropImageView", "aspect ratio must be positive: " + x + ":" + y);
            return;
        }
        ratioX = x;
        ratioY = y;
        if (fixedRatio) {
            resetWindow();
        }
        invalidate();
    }

    /**
     * Crops source (the full-size picture; the window is scaled from the picture shown to it) when
     * subscribed. Null when no picture is shown.
     */
    public Single<Bitmap> getCroppedImage(Bitmap source) {
        // Returns null instead of a failing Single, so callers must check for null.
        if (bitmap == null || crop.isEmpty()) {
            return null;
        }
        // The window, the shown width and the round flag are copied now, so the crop uses the
        // state at call time even if the user keeps dragging.
        final RectF window = new RectF(crop);
        final int shownWidth = bitmap.getWidth();
        final boolean round = guidelines == 3;
        return Single.fromCallable(() -> {
            if (source == null || source.isRecycled()) {
                throw new IllegalStateException("the picture to crop is gone");
            }
            // One factor, taken from the widths, is applied to both axes. With a shown width of
            // 2048 and a source of 4096, a window left of 100 becomes 200.
            float scale = (float) source.getWidth() / shownWidth;
            int left = clamp(Math.round(window.left * scale), 0, source.getWidth() - 1);
            int top = clamp(Math.round(window.top * scale), 0, source.getHeight() - 1);
            // Right and bottom are clamped to at least one past left and top, so the crop is never
            // narrower than one pixel.
            int right = clamp(Math.round(window.right * scale), left + 1, source.getWidth());
            int bottom = clamp(Math.round(window.bottom * scale), top + 1, source.getHeight());
            Bitmap out = Bitmap.createBitmap(source, left, top, right - left, bottom - top);
            if (round) {
                // The crop may be immutable or the source itself, so a mutable copy is made before
                // `setPixels` writes into it.
                out = whiteOutsideCircle(out.copy(Bitmap.Config.ARGB_8888, true));
            }
            return out;
        });
    }

    /**
     * Whitens every pixel whose centre lies outside the ellipse inscribed in the image. In
     * 100x100, pixel (0,0) gives nx = ny = -0.99, so 1.96 > 1 and it turns white; pixel (50,50)
     * gives 0.01 and stays.
     */
    private static Bitmap whiteOutsideCircle(Bitmap image) {
        int w = image.getWidth();
        int h = image.getHeight();
        // Holds the whole crop as ints, so memory grows with the crop's area.
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        double rx = w / 2.0;
        double ry = h / 2.0;
        for (int y = 0; y < h; y++) {
            double ny = (y + 0.5 - ry) / ry;
            for (int x = 0; x < w; x++) {
                double nx = (x + 0.5 - rx) / rx;
                if (nx * nx + ny * ny > 1.0) {
                    pixels[y * w + x] = Color.WHITE;
                }
            }
        }
        image.setPixels(pixels, 0, w, 0, 0, w, h);
        return image;
    }

    /** Free: the whole picture. Fixed: the largest centred window of the ratio. */
    private void resetWindow() {
        // For example, a 4000x3000 picture at 1:1 starts with cw=4000 and ch=4000; ch is too tall,
        // so both become 3000 and the window is (500,0,3500,3000).
        if (bitmap == null) {
            crop.setEmpty();
            return;
        }
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        if (!fixedRatio) {
            crop.set(0f, 0f, w, h);
            return;
        }
        float ratio = (float) ratioX / ratioY;
        float cw = w;
        float ch = cw / ratio;
        if (ch > h) {
            ch = h;
            cw = ch * ratio;
        }
        crop.set((w - cw) / 2f, (h - ch) / 2f, (w + cw) / 2f, (h + ch) / 2f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The fit depends on the view's size, so it is rebuilt on every resize.
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        imageToView.reset();
        // The identity matrix remains until there is a picture and a size, and `viewScale()` then
        // returns 1.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            viewToImage.reset();
            return;
        }
        float pad = dp(PADDING_DP);
        // The fit uses `bitmap`, not `display`, so drawing and touch share the window's pixel
        // grid. In a 1080x1920 view with 48 px padding and a 4000x3000 picture, min(984/4000,
        // 1824/3000) gives 0.246.
        float scale = Math.min((getWidth() - 2 * pad) / bitmap.getWidth(),
                (getHeight() - 2 * pad) / bitmap.getHeight());
        // A view smaller than twice the padding gives a zero or negative scale, so the picture is
        // then fitted without padding.
        if (scale <= 0f) {
            scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        }
        imageToView.setScale(scale, scale);
        imageToView.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f,
                (getHeight() - bitmap.getHeight() * scale) / 2f);
        imageToView.invert(viewToImage);
    }

    private float viewScale() {
        float[] v = new float[9];
        imageToView.getValues(v);
        // The fallback of 1 keeps the divisions in `hit` and `drag` away from zero.
        return v[Matrix.MSCALE_X] > 0f ? v[Matrix.MSCALE_X] : 1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || display == null || display.isRecycled()) {
            return;
        }
        canvas.save();
        canvas.concat(imageToView);
        // Scales the display copy back up to the size of `bitmap`, so it covers the same area the
        // matrix gives the full picture.
        canvas.scale((float) bitmap.getWidth() / display.getWidth(), (float) bitmap.getHeight() / display.getHeight());
        canvas.drawBitmap(display, 0f, 0f, bitmapPaint);
        canvas.restore();

        // Only the picture's area is dimmed, not the bars around it.
        RectF image = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());
        imageToView.mapRect(image);
        RectF window = new RectF(crop);
        imageToView.mapRect(window);
        boolean round = guidelines == 3;

        dimPath.reset();
        // With even-odd filling, the window shape becomes a hole in the dimmed rectangle.
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        dimPath.addRect(image, Path.Direction.CW);
        if (round) {
            dimPath.addOval(window, Path.Direction.CW);
        } else {
            dimPath.addRect(window, Path.Direction.CW);
        }
        canvas.drawPath(dimPath, dimPaint);

        boolean grid = guidelines >= 2 || (guidelines == 1 && handle != Handle.NONE);
        if (grid) {
            for (int i = 1; i <= 2; i++) {
                float x = window.left + window.width() * i / 3f;
                float y = window.top + window.height() * i / 3f;
                canvas.drawLine(x, window.top, x, window.bottom, gridPaint);
                canvas.drawLine(window.left, y, window.right, y, gridPaint);
            }
        }
        // The square border is drawn even for a round window, and the oval is drawn on top of it.
        canvas.drawRect(window, borderPaint);
        if (round) {
            canvas.drawOval(window, borderPaint);
        }
        // The signs of dx and dy point each corner mark inward along its two edges.
        float c = dp(CORNER_DP);
        drawCorner(canvas, window.left, window.top, c, c);
        drawCorner(canvas, window.right, window.top, -c, c);
        drawCorner(canvas, window.right, window.bottom, -c, -c);
        drawCorner(canvas, window.left, window.bottom, c, -c);
    }

    private void drawCorner(Canvas canvas, float x, float y, float dx, float dy) {
        canvas.drawLine(x, y, x + dx, y, cornerPaint);
        canvas.drawLine(x, y, x, y + dy, cornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || crop.isEmpty()) {
            return false;
        }
        float[] p = {event.getX(), event.getY()};
        viewToImage.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handle = hit(p[0], p[1]);
                // Returning false refuses the gesture, so a touch outside the window and its
                // tolerance is left to other views.
                if (handle == Handle.NONE) {
                    return false;
                }
                // Stores the gap between the finger and the grabbed edge or corner, so the window
                // does not jump to the finger.
                grabX = p[0] - grabbedX();
                grabY = p[1] - grabbedY();
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the gesture during a drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (handle != Handle.NONE) {
                    drag(p[0] - grabX, p[1] - grabY);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the handle ends the drag, and this redraw hides the type-1 grid.
                handle = Handle.NONE;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /** The window part under the point (picture pixels). */
    private Handle hit(float x, float y) {
        // 24 dp expressed in picture pixels. At density 3 and a scale of 0.246, that is 72/0.246,
        // or about 293 pixels.
        float tol = dp(TOUCH_DP) / viewScale();
        boolean nearLeft = Math.abs(x - crop.left) <= tol;
        boolean nearRight = Math.abs(x - crop.right) <= tol;
        boolean nearTop = Math.abs(y - crop.top) <= tol;
        boolean nearBottom = Math.abs(y - crop.bottom) <= tol;
        boolean withinX = x >= crop.left - tol && x <= crop.right + tol;
        boolean withinY = y >= crop.top - tol && y <= crop.bottom + tol;
        // Corners are checked before edges, so a touch near a corner moves two edges. When the
        // window is narrower than twice the tolerance, the left and top checks come first and win.
        if (nearLeft && nearTop) return Handle.TOP_LEFT;
        if (nearRight && nearTop) return Handle.TOP_RIGHT;
        if (nearRight && nearBottom) return Handle.BOTTOM_RIGHT;
        if (nearLeft && nearBottom) return Handle.BOTTOM_LEFT;
        if (nearLeft && withinY) return Handle.LEFT;
        if (nearRight && withinY) return Handle.RIGHT;
        if (nearTop && withinX) return Handle.TOP;
        if (nearBottom && withinX) return Handle.BOTTOM;
        if (crop.contains(x, y)) return Handle.MOVE;
        return Handle.NONE;
    }

    /** The point of the window the finger holds (so the window does not jump to the finger). */
    private float grabbedX() {
        switch (handle) {
            case LEFT: case TOP_LEFT: case BOTTOM_LEFT: return crop.left;
            case RIGHT: case TOP_RIGHT: case BOTTOM_RIGHT: return crop.right;
            // A move holds the top-left corner, so `drag` receives the new top-left directly.
            case MOVE: return crop.left;
            // The centre is used for parts with no horizontal edge; `drag` then ignores x.
            default: return crop.centerX();
        }
    }

    private float grabbedY() {
        switch (handle) {
            case TOP: case TOP_LEFT: case TOP_RIGHT: return crop.top;
            case BOTTOM: case BOTTOM_LEFT: case BOTTOM_RIGHT: return crop.bottom;
            case MOVE: return crop.top;
            default: return crop.centerY();
        }
    }

    private void drag(float x, float y) {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        // The smaller of the picture's shorter side and 48 dp, so a tiny picture can still fit its
        // own minimum.
        float min = Math.min(Math.min(w, h), dp(MIN_SIZE_DP) / viewScale());
        if (handle == Handle.MOVE) {
            float cw = crop.width();
            float ch = crop.height();
            // Shifts the window without changing its size, keeping it fully inside the picture.
            float left = Math.max(0f, Math.min(w - cw, x));
            float top = Math.max(0f, Math.min(h - ch, y));
            crop.set(left, top, left + cw, top + ch);
            return;
        }
        if (!fixedRatio) {
            switch (handle) {
                case LEFT: case TOP_LEFT: case BOTTOM_LEFT:
                    // Each edge stays inside the picture and at least `min` away from the opposite
                    // edge.
                    crop.left = Math.max(0f, Math.min(crop.right - min, x));
                    break;
                case RIGHT: case TOP_RIGHT: case BOTTOM_RIGHT:
                    crop.right = Math.min(w, Math.max(crop.left + min, x));
                    break;
                default:
                    break;
            }
            switch (handle) {
                case TOP: case TOP_LEFT: case TOP_RIGHT:
                    crop.top = Math.max(0f, Math.min(crop.bottom - min, y));
                    break;
                case BOTTOM: case BOTTOM_LEFT: case BOTTOM_RIGHT:
                    crop.bottom = Math.min(h, Math.max(crop.top + min, y));
                    break;
                default:
                    break;
            }
            return;
        }
        float ratio = (float) ratioX / ratioY;
        // The width at which both sides reach `min`. At ratio 2 it is 2·min, with height min; at
        // 0.5 it is min, with height 2·min.
        float minW = Math.max(min, min * ratio);
        switch (handle) {
            case TOP_LEFT: case TOP_RIGHT: case BOTTOM_RIGHT: case BOTTOM_LEFT: {
                boolean right = handle == Handle.TOP_RIGHT || handle == Handle.BOTTOM_RIGHT;
                boolean bottom = handle == Handle.BOTTOM_RIGHT || handle == Handle.BOTTOM_LEFT;
                // The opposite corner is the anchor and stays still.
                float ax = right ? crop.left : crop.right;
                float ay = bottom ? crop.top : crop.bottom;
                float cw = Math.abs(x - ax);
                float ch = Math.abs(y - ay);
                // The window grows to reach the finger in both directions, keeping the ratio.
                if (cw / Math.max(ch, 1e-3f) > ratio) {
                    ch = cw / ratio;
                } else {
                    cw = ch * ratio;
                }
                // Limited by the room beyond the anchor across, and by the room beyond it down or
                // up, times the ratio.
                float maxW = Math.min(right ? w - ax : ax, (bottom ? h - ay : ay) * ratio);
                // If `maxW` is below `minW`, the outer `Math.min` lets `maxW` win, so the window
                // never leaves the picture.
                cw = Math.min(Math.max(cw, minW), maxW);
                ch = cw / ratio;
                float left = right ? ax : ax - cw;
                float top = bottom ? ay : ay - ch;
                crop.set(left, top, left + cw, top + ch);
                break;
            }
            case LEFT: case RIGHT: {
                // The centre line is kept, so the height grows both ways. At ratio 1, with cy=1000
                // and h=3000, the height is capped at 2000.
                float cy = crop.centerY();
                float cw = handle == Handle.RIGHT ? x - crop.left : crop.right - x;
                float maxW = Math.min(handle == Handle.RIGHT ? w - crop.left : crop.right,
                        2f * Math.min(cy, h - cy) * ratio);
                cw = Math.min(Math.max(cw, minW), maxW);
                float ch = cw / ratio;
                float left = handle == Handle.RIGHT ? crop.left : crop.right - cw;
                crop.set(left, cy - ch / 2f, left + cw, cy + ch / 2f);
                break;
            }
            case TOP: case BOTTOM: {
                // The same as for the side edges, with the roles swapped: the centre x is held and
                // the width is capped by the room on both sides.
                float cx = crop.centerX();
                float ch = handle == Handle.BOTTOM ? y - crop.top : crop.bottom - y;
                float maxH = Math.min(handle == Handle.BOTTOM ? h - crop.top : crop.bottom,
                        2f * Math.min(cx, w - cx) / ratio);
                ch = Math.min(Math.max(ch, minW / ratio), maxH);
                float cw = ch * ratio;
                float top = handle == Handle.BOTTOM ? crop.top : crop.bottom - ch;
                crop.set(cx - cw / 2f, top, cx + cw / 2f, top + ch);
                break;
            }
            default:
                break;
        }
    }

    private static int clamp(int value, int low, int high) {
        // When `low` is greater than `high`, `low` wins.
        return Math.max(low, Math.min(high, value));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
