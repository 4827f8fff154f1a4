package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.BeautyControlListener;

import java.util.List;

import java.lang.ref.WeakReference;

/**
 * The dark circle brush: under the brush the tone is evened out (a light blur takes away the
 * shadowed ring's contrast) and lifted a quarter of the way toward white, then laid over the
 * picture with a soft edge at three quarters strength. Pixels outside the brush stay as they are.
 */
public class DarkCircleView extends BrushImageView {

    /** The size bar: 0..45, brush size = position + 15. */
    private static final int BAR_MAX = 45;
    private static final int BAR_DEFAULT = 15;
    private static final int SIZE_OFFSET = 15;
    private static final float HARDNESS = 0.5f;
    private static final float EVEN_REACH = 0.25f;
    private static final float LIFT = 0.25f;
    private static final float STRENGTH = 0.75f;

    public DarkCircleView(Context context) {
        super(context);
    }

    public DarkCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The screen the tool runs in; strokes finished after it has closed are dropped. */
    public void setActivity(Activity activity) {
        activityRef = activity != null ? new WeakReference<>(activity) : null;
    }

    /** The picture, the size to show it at, the tool's progress bar and the tool. */
    public void setData(Bitmap bitmap, int[] size, ProgressBar bar, BeautyControlListener listener) {
        setImageData(bitmap, size, bar, listener);
    }

    /** The brush diameter in dp. */
    public void setProgress(int size) {
        setBrushSizeDp(size);
    }

    /** Shows the brush in the middle of the picture while the size bar is dragged. */
    public void showCircle(boolean show) {
        setBrushCircleVisible(show);
    }

    @Override
    protected float defaultBrushSizeDp() {
        return BAR_DEFAULT + SIZE_OFFSET;
    }

    @Override
    protected int barMax() {
        return BAR_MAX;
    }

    @Override
    protected int barDefault() {
        return BAR_DEFAULT;
    }

    @Override
    protected void renderList(Bitmap target, List<Stroke> list, float scale) {
        for (Stroke stroke : list) {
            renderStroke(target, stroke, scale);
        }
    }

    /** Applies one stroke; only the pixels under it change. */
    private void renderStroke(Bitmap target, Stroke stroke, float scale) {
        int evenRadius = Math.max(1, Math.round(stroke.radius * scale * EVEN_REACH));
        Rect covered = strokeBounds(stroke, scale, target.getWidth(), target.getHeight(), 0);
        if (covered.isEmpty()) {
            return;
        }
        Rect read = new Rect(covered);
        read.inset(-3 * evenRadius, -3 * evenRadius);
        if (!read.intersect(0, 0, target.getWidth(), target.getHeight())) {
            return;
        }
        int w = read.width();
        int h = read.height();
        int[] pixels = new int[w * h];
        target.getPixels(pixels, 0, w, read.left, read.top, w, h);
        int[] even = blur(pixels, w, h, evenRadius);
        float[] cover = strokeCoverage(stroke, scale, covered, HARDNESS);
        int cw = covered.width();
        for (int y = covered.top; y < covered.bottom; y++) {
            for (int x = covered.left; x < covered.right; x++) {
                float t = cover[(y - covered.top) * cw + (x - covered.left)];
                if (t > 0f) {
                    int i = (y - read.top) * w + (x - read.left);
                    pixels[i] = mix(pixels[i], lighten(even[i]), t * STRENGTH);
                }
            }
        }
        target.setPixels(pixels, 0, w, read.left, read.top, w, h);
    }

    /** Each colour channel a quarter of the way to white; alpha kept. */
    private static int lighten(int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        r = Math.round(r + (255 - r) * LIFT);
        g = Math.round(g + (255 - g) * LIFT);
        b = Math.round(b + (255 - b) * LIFT);
        return (color & 0xff000000) | r << 16 | g << 8 | b;
    }
}
