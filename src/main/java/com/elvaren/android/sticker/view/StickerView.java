package com.elvaren.android.sticker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer on which stickers are placed over a picture or a camera preview. A sticker is moved by
 * dragging it, scaled and turned with two fingers or by dragging the handle at its lower right
 * corner, and removed with the handle at its upper left corner. The selected sticker shows its
 * frame and handles while it is being edited; {@link #drawTo} draws the stickers alone, for the
 * saved picture.
 *
 * <p>Touches that hit no sticker are not taken, so the view below (a camera preview) still gets
 * them; the listener is told of them.
 */
public class StickerView extends View {

    /** Events of the sticker layer. */
    public interface OnStickerListener {
        /** The selection moved to another sticker, or to none (null). */
        void onStickerSelected(Sticker sticker);

        /** The selected sticker was tapped without being moved. */
        void onStickerTapped(Sticker sticker);

        /** The sticker was removed with its delete handle. */
        void onStickerDeleted(Sticker sticker);

        /** A touch went down where there is no sticker. */
        void onEmptyTouched();
    }

    /** One placed sticker: its picture and where it stands. */
    public static final class Sticker {
        private final Bitmap bitmap;
        private final String name;
        private final String packageName;
        private float centerX;
        private float centerY;
        private float scale;
        private float rotation;
        private int alpha = 255;
        private final Matrix matrix = new Matrix();
        private final Matrix inverse = new Matrix();

        Sticker(Bitmap bitmap, String name, String packageName) {
            this.bitmap = bitmap;
            this.name = name;
            this.packageName = packageName;
        }

        public String getName() {
            return name;
        }

        public String getPackageName() {
            return packageName;
        }

        public int getAlpha() {
            return alpha;
        }

        void update() {
            matrix.reset();
            matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
            matrix.postScale(scale, scale);
            matrix.postRotate(rotation);
            matrix.postTranslate(centerX, centerY);
            matrix.invert(inverse);
        }

        /** True when the point lies on the picture, widened by slop view pixels. */
        boolean contains(float x, float y, float slop) {
            float[] p = {x, y};
            inverse.mapPoints(p);
            float pad = slop / scale;
            return p[0] >= -pad && p[1] >= -pad && p[0] <= bitmap.getWidth() + pad && p[1] <= bitmap.getHeight() + pad;
        }

        /** The four corners in view pixels, clockwise from the upper left: x0, y0, ... x3, y3. */
        float[] corners() {
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            float[] c = {0, 0, w, 0, w, h, 0, h};
            matrix.mapPoints(c);
            return c;
        }
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_HANDLE = 2;
    private static final int MODE_PINCH = 3;
    private static final int MODE_DELETE = 4;

    /** A new sticker's longer side, as a part of the view's width. */
    private static final float NEW_STICKER_SIZE = 0.35f;
    /** A sticker's longer side never gets shorter than this part of the view's width. */
    private static final float MIN_STICKER_SIZE = 0.08f;
    /** Nor longer than this many view widths. */
    private static final float MAX_STICKER_SIZE = 2f;

    private final List<Sticker> stickers = new ArrayList<>();
    private Sticker selected;
    private boolean editing;
    private OnStickerListener listener;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path framePath = new Path();
    private final float handleRadius;
    private final float touchSlop;

    private int mode = MODE_NONE;
    private boolean tapCandidate;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private float startDistance;
    private float startAngle;
    private float startScale;
    private float startRotation;
    private float startMidX;
    private float startMidY;
    private float startCenterX;
    private float startCenterY;

    public StickerView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        handleRadius = 12 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1.5f * density);
        framePaint.setColor(Color.WHITE);
        framePaint.setShadowLayer(2 * density, 0, 0, 0x66000000);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setShadowLayer(2 * density, 0, 0, 0x66000000);
        glyphPaint.setStyle(Paint.Style.STROKE);
        glyphPaint.setStrokeWidth(2 * density);
        glyphPaint.setStrokeCap(Paint.Cap.ROUND);
        glyphPaint.setColor(0xff454545);
    }

    public void setOnStickerListener(OnStickerListener listener) {
        this.listener = listener;
    }

    /**
     * Places a sticker in the middle of the layer (later ones a little lower right, so they do not
     * hide each other), its longer side a third of the layer's width, and selects it.
     *
     * @param width  the layer's width to place by while it is not laid out yet
     * @param height likewise its height
     */
    public Sticker addSticker(Bitmap bitmap, String name, String packageName, int width, int height) {
        Sticker sticker = new Sticker(bitmap, name, packageName);
        float w = getWidth() > 0 ? getWidth() : width;
        float h = getHeight() > 0 ? getHeight() : height;
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        sticker.scale = w * NEW_STICKER_SIZE / Math.max(1, longer);
        float step = w * 0.05f * (stickers.size() % 5);
        sticker.centerX = w / 2f + step;
        sticker.centerY = h / 2f + step;
        sticker.update();
        stickers.add(sticker);
        select(sticker);
        return sticker;
    }

    public int getStickerCount() {
        return stickers.size();
    }

    public Sticker getSelected() {
        return selected;
    }

    /** Selects the sticker added or touched last, as when it is being edited. */
    public void selectLast() {
        if (!stickers.isEmpty()) {
            select(stickers.get(stickers.size() - 1));
        }
    }

    /** Removes every sticker. */
    public void clear() {
        stickers.clear();
        mode = MODE_NONE;
        if (selected != null) {
            selected = null;
            editing = false;
            if (listener != null) {
                listener.onStickerSelected(null);
            }
        }
        invalidate();
    }

    /** Sets the opacity (0 to 255) of the selected sticker. */
    public void setAlphaImage(int alpha) {
        if (selected != null) {
            selected.alpha = Math.max(0, Math.min(255, alpha));
            invalidate();
        }
    }

    /** The opacity of the selected sticker, 255 when none is selected. */
    public int getCurAlpha() {
        return selected != null ? selected.alpha : 255;
    }

    /** Drops the selection. */
    public void deselect() {
        mode = MODE_NONE;
        editing = false;
        if (selected != null) {
            selected = null;
            if (listener != null) {
                listener.onStickerSelected(null);
            }
        }
        invalidate();
    }

    /**
     * Ends the editing of the selected sticker: a gesture under way stops and the frame and
     * handles go; the sticker stays selected, so the opacity bar still acts on it.
     */
    public void releaseFocus() {
        mode = MODE_NONE;
        editing = false;
        invalidate();
    }

    /** True while the selected sticker shows its frame and handles. */
    public boolean isEditing() {
        return selected != null && editing;
    }

    /** Shows the frame and handles of the selected sticker again. */
    public void showController() {
        if (selected != null && !editing) {
            editing = true;
            invalidate();
        }
    }

    /**
     * Draws the stickers, without frame or handles, onto a canvas. The layer's width is fitted to
     * the canvas's width and both keep their upper left corner, so a canvas of another size than
     * the layer gets the stickers where they stand on the screen.
     *
     * @param layerWidth the layer's width to scale by while it is not laid out
     */
    public void drawTo(Canvas canvas, int layerWidth) {
        float width = getWidth() > 0 ? getWidth() : layerWidth;
        float scale = width > 0 ? canvas.getWidth() / width : 1f;
        canvas.save();
        canvas.scale(scale, scale);
        drawStickers(canvas);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStickers(canvas);
        if (selected != null && editing) {
            drawController(canvas, selected);
        }
    }

    private void drawStickers(Canvas canvas) {
        for (Sticker sticker : stickers) {
            bitmapPaint.setAlpha(sticker.alpha);
            canvas.drawBitmap(sticker.bitmap, sticker.matrix, bitmapPaint);
        }
    }

    private void drawController(Canvas canvas, Sticker sticker) {
        float[] c = sticker.corners();
        framePath.reset();
        framePath.moveTo(c[0], c[1]);
        framePath.lineTo(c[2], c[3]);
        framePath.lineTo(c[4], c[5]);
        framePath.lineTo(c[6], c[7]);
        framePath.close();
        canvas.drawPath(framePath, framePaint);

        // Delete handle: a cross on the upper left corner.
        float g = handleRadius * 0.4f;
        canvas.drawCircle(c[0], c[1], handleRadius, handlePaint);
        canvas.drawLine(c[0] - g, c[1] - g, c[0] + g, c[1] + g, glyphPaint);
        canvas.drawLine(c[0] - g, c[1] + g, c[0] + g, c[1] - g, glyphPaint);

        // Scale and turn handle: a diagonal double arrow on the lower right corner.
        canvas.drawCircle(c[4], c[5], handleRadius, handlePaint);
        canvas.drawLine(c[4] - g, c[5] - g, c[4] + g, c[5] + g, glyphPaint);
        canvas.drawLine(c[4] + g, c[5] + g, c[4] + g * 0.1f, c[5] + g, glyphPaint);
        canvas.drawLine(c[4] + g, c[5] + g, c[4] + g, c[5] + g * 0.1f, glyphPaint);
        canvas.drawLine(c[4] - g, c[5] - g, c[4] - g * 0.1f, c[5] - g, glyphPaint);
        canvas.drawLine(c[4] - g, c[5] - g, c[4] - g, c[5] - g * 0.1f, glyphPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onDown(x, y);
            case MotionEvent.ACTION_POINTER_DOWN:
                if (selected != null && event.getPointerCount() >= 2) {
                    startPinch(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                onMove(event, x, y);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == MODE_PINCH) {
                    // The finger left on the screen goes on dragging from where it is.
                    int up = event.getActionIndex();
                    int rest = up == 0 ? 1 : 0;
                    lastX = event.getX(rest);
                    lastY = event.getY(rest);
                    mode = MODE_DRAG;
                }
                return true;
            case MotionEvent.ACTION_UP:
                onUp(x, y);
                return true;
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                return true;
            default:
                return mode != MODE_NONE;
        }
    }

    private boolean onDown(float x, float y) {
        downX = x;
        downY = y;
        lastX = x;
        lastY = y;
        tapCandidate = false;
        if (selected != null && editing) {
            float[] c = selected.corners();
            if (distance(x, y, c[0], c[1]) <= handleRadius * 1.5f) {
                mode = MODE_DELETE;
                return true;
            }
            if (distance(x, y, c[4], c[5]) <= handleRadius * 1.5f) {
                mode = MODE_HANDLE;
                startDistance = Math.max(1f, distance(x, y, selected.centerX, selected.centerY));
                startAngle = angle(selected.centerX, selected.centerY, x, y);
                startScale = selected.scale;
                startRotation = selected.rotation;
                return true;
            }
        }
        Sticker hit = stickerAt(x, y);
        if (hit == null) {
            mode = MODE_NONE;
            if (listener != null) {
                listener.onEmptyTouched();
            }
            return false;
        }
        tapCandidate = hit == selected && editing;
        // The touched sticker comes to the front.
        stickers.remove(hit);
        stickers.add(hit);
        select(hit);
        mode = MODE_DRAG;
        return true;
    }

    private void startPinch(MotionEvent event) {
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        mode = MODE_PINCH;
        tapCandidate = false;
        startDistance = Math.max(1f, distance(x0, y0, x1, y1));
        startAngle = angle(x0, y0, x1, y1);
        startScale = selected.scale;
        startRotation = selected.rotation;
        startMidX = (x0 + x1) / 2f;
        startMidY = (y0 + y1) / 2f;
        startCenterX = selected.centerX;
        startCenterY = selected.centerY;
    }

    private void onMove(MotionEvent event, float x, float y) {
        if (selected == null) {
            return;
        }
        if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
            tapCandidate = false;
        }
        switch (mode) {
            case MODE_DRAG:
                moveTo(selected.centerX + x - lastX, selected.centerY + y - lastY);
                lastX = x;
                lastY = y;
                break;
            case MODE_HANDLE:
                transform(startScale * distance(x, y, selected.centerX, selected.centerY) / startDistance,
                        startRotation + angle(selected.centerX, selected.centerY, x, y) - startAngle);
                break;
            case MODE_PINCH:
                if (event.getPointerCount() >= 2) {
                    float x0 = event.getX(0);
                    float y0 = event.getY(0);
                    float x1 = event.getX(1);
                    float y1 = event.getY(1);
                    transform(startScale * distance(x0, y0, x1, y1) / startDistance,
                            startRotation + angle(x0, y0, x1, y1) - startAngle);
                    moveTo(startCenterX + (x0 + x1) / 2f - startMidX, startCenterY + (y0 + y1) / 2f - startMidY);
                }
                break;
            default:
                break;
        }
    }

    private void onUp(float x, float y) {
        Sticker sticker = selected;
        int endedMode = mode;
        mode = MODE_NONE;
        if (sticker == null) {
            return;
        }
        if (endedMode == MODE_DELETE) {
            float[] c = sticker.corners();
            if (distance(x, y, c[0], c[1]) <= handleRadius * 1.5f) {
                remove(sticker);
            }
        } else if (endedMode == MODE_DRAG && tapCandidate && listener != null) {
            listener.onStickerTapped(sticker);
        }
    }

    private void remove(Sticker sticker) {
        stickers.remove(sticker);
        selected = null;
        editing = false;
        invalidate();
        if (listener != null) {
            listener.onStickerSelected(null);
            listener.onStickerDeleted(sticker);
        }
    }

    private void select(Sticker sticker) {
        boolean changed = selected != sticker;
        selected = sticker;
        editing = true;
        invalidate();
        if (changed && listener != null) {
            listener.onStickerSelected(sticker);
        }
    }

    /** Moves the selected sticker, keeping its middle on the layer. */
    private void moveTo(float cx, float cy) {
        selected.centerX = Math.max(0, Math.min(getWidth(), cx));
        selected.centerY = Math.max(0, Math.min(getHeight(), cy));
        selected.update();
        invalidate();
    }

    private void transform(float scale, float rotation) {
        int longer = Math.max(1, Math.max(selected.bitmap.getWidth(), selected.bitmap.getHeight()));
        float min = getWidth() * MIN_STICKER_SIZE / longer;
        float max = getWidth() * MAX_STICKER_SIZE / longer;
        selected.scale = Math.max(min, Math.min(max, scale));
        selected.rotation = rotation % 360f;
        selected.update();
        invalidate();
    }

    /** The topmost sticker under the point, or null. */
    private Sticker stickerAt(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            Sticker sticker = stickers.get(i);
            if (sticker.contains(x, y, touchSlop)) {
                return sticker;
            }
        }
        return null;
    }

    private static float distance(float x0, float y0, float x1, float y1) {
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }

    private static float angle(float x0, float y0, float x1, float y1) {
        return (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
    }
}
