package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Builds the drawables that stamp a text logo (such as the shot date) on a picture. Sizes are
 * taken from the real display, so a logo made at one scale looks the same on every screen.
 */
public class TextDrawableFactory {

    /** The look of a logo. */
    public enum Type {
        /** The film-camera date stamp: warm orange digits with a glow. */
        DATE(0xFFFFA040, 0xCCFF5A00, Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));

        final int textColor;
        final int glowColor;
        final Typeface typeface;

        Type(int textColor, int glowColor, Typeface typeface) {
            this.textColor = textColor;
            this.glowColor = glowColor;
            this.typeface = typeface;
        }
    }

    /** Text height, as a share of the display's short side, for a logo of scale 1. */
    private static final float TEXT_SHARE = 0.16f;

    private final Context context;

    public TextDrawableFactory(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Makes a logo showing {@code source} (lines split at '\n') in the given look. {@code scale}
     * sizes it against the display, e.g. 0.3 on a 1080 px wide screen gives text about 52 px high.
     */
    public TextDrawable create(String source, Type type, float scale) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        float textSize = Math.max(1f, shortSide * scale * TEXT_SHARE);
        return new TextDrawable(source == null ? "" : source, type, textSize);
    }

    /**
     * A drawable showing a text logo. Its natural size is the logo size; drawn into other bounds
     * it scales the whole logo to fit them, keeping its proportions, so it can be stamped on a
     * picture of any size.
     */
    public static class TextDrawable extends Drawable {

        private final String source;
        private final String[] lines;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        private final float padding;
        private final float lineHeight;
        private final float ascent;
        private final float logoWidth;
        private final float logoHeight;

        TextDrawable(String source, Type type, float textSize) {
            this.source = source;
            this.lines = source.split("\n", -1);
            paint.setTypeface(type.typeface);
            paint.setTextSize(textSize);
            paint.setColor(type.textColor);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setShadowLayer(textSize * 0.12f, 0f, 0f, type.glowColor);
            Paint.FontMetrics fm = paint.getFontMetrics();
            ascent = -fm.ascent;
            lineHeight = fm.descent - fm.ascent;
            padding = textSize * 0.2f;
            float widest = 0f;
            for (String line : lines) {
                widest = Math.max(widest, paint.measureText(line));
            }
            logoWidth = widest + 2f * padding;
            logoHeight = lines.length * lineHeight + 2f * padding;
            reset();
        }

        /** The text the logo was made from. */
        public String getSource() {
            return source;
        }

        /** Width of the logo at its natural size, in px. */
        public float getLogoWidth() {
            return logoWidth;
        }

        /** Height of the logo at its natural size, in px. */
        public float getLogoHeight() {
            return logoHeight;
        }

        /** Puts the drawable back to its natural size and full opacity. */
        public void reset() {
            setBounds(0, 0, Math.round(logoWidth), Math.round(logoHeight));
            paint.setAlpha(255);
            invalidateSelf();
        }

        @Override
        public int getIntrinsicWidth() {
            return Math.round(logoWidth);
        }

        @Override
        public int getIntrinsicHeight() {
            return Math.round(logoHeight);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.width() <= 0 || b.height() <= 0 || logoWidth <= 0f || logoHeight <= 0f) {
                return;
            }
            float scale = Math.min(b.width() / logoWidth, b.height() / logoHeight);
            float dx = b.left + (b.width() - logoWidth * scale) / 2f;
            float dy = b.top + (b.height() - logoHeight * scale) / 2f;
            int saved = canvas.save();
            canvas.translate(dx, dy);
            canvas.scale(scale, scale);
            float centerX = logoWidth / 2f;
            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], centerX, padding + ascent + i * lineHeight, paint);
            }
            canvas.restoreToCount(saved);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public int getAlpha() {
            return paint.getAlpha();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public String toString() {
            return "TextDrawable(" + source.replace('\n', ' ') + ")";
        }
    }
}
