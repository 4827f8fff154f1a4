package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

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
        this(context, null);
    }

    public DarkCircleView(Context context, AttributeSet attrs) {
        super(context, attrs, BAR_MAX, BAR_DEFAULT, BAR_DEFAULT + SIZE_OFFSET);
    }

    /** The brush diameter in dp. */
    public void setProgress(int size) {
        setBrushSizeDp(size);
    }

    @Override
    protected void renderStroke(Bitmap target, Stroke stroke, float scale) {
        blendBlurred(target, stroke, scale, EVEN_REACH, HARDNESS, STRENGTH, DarkCircleView::lighten);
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
