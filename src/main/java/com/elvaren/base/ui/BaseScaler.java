package com.elvaren.base.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fits the app's design sizes to the real screen. Dimension resources and dp values are laid out
 * for a screen whose short side is {@value #DESIGN_WIDTH_DP} dp; they are multiplied by the ratio
 * of the real short side to that width (kept between {@value #MIN_RATIO} and {@value #MAX_RATIO}),
 * all read from the current display metrics. The static helpers set sizes and margins of views.
 * One shared instance per process; a subclass instance, once created, becomes the shared one.
 */
public class BaseScaler {

    private static final float DESIGN_WIDTH_DP = 360f;
    private static final float MIN_RATIO = 0.75f;
    private static final float MAX_RATIO = 1.5f;
    private static final int LARGE_SCREEN_DP = 600;
    private static final float TALL_SCREEN_RATIO = 1.8f;

    protected static final Object lock = new Object();
    private static BaseScaler shared;

    protected final Context context;
    /**
     * True while the user has chosen a system font scale other than 1: text sizes are then left
     * as the layouts give them, so the user's choice is not overridden by pixel sizes.
     */
    protected boolean fontScalingDisabled;

    private Point screenSize;
    private boolean navigationHidden;

    protected BaseScaler(Context context) {
        this.context = context;
        synchronized (lock) {
            if (shared == null || getClass() != BaseScaler.class) {
                shared = this;
            }
        }
        refresh();
    }

    public static BaseScaler getInstance(Context context) {
        synchronized (lock) {
            if (shared == null) {
                Context app = context.getApplicationContext();
                shared = new BaseScaler(app != null ? app : context);
            }
            return shared;
        }
    }

    /** Drops the cached screen size and re-reads the font scale setting. */
    public void refresh() {
        synchronized (lock) {
            screenSize = null;
        }
        Configuration config = context.getResources().getConfiguration();
        fontScalingDisabled = Math.abs(config.fontScale - 1f) > 0.01f;
    }

    /** The size in pixels of the area the app draws in; omitCache re-reads it from the display. */
    public Point getScreenSize(boolean omitCache) {
        synchronized (lock) {
            if (omitCache || screenSize == null) {
                DisplayMetrics dm = metrics();
                screenSize = new Point(dm.widthPixels, dm.heightPixels);
            }
            return new Point(screenSize);
        }
    }

    /** Marks the navigation bar as hidden (immersive) or shown; hidden counts as zero height. */
    public void setNavigationHidden(boolean hidden) {
        navigationHidden = hidden;
    }

    public int getNavigationBarHeight() {
        if (navigationHidden) {
            return 0;
        }
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** Real short side over the design width, e.g. 392 dp gives 1.09 and 320 dp gives 0.89. */
    public float getScaleRatio() {
        DisplayMetrics dm = metrics();
        float shortSideDp = Math.min(dm.widthPixels, dm.heightPixels) / dm.density;
        float ratio = shortSideDp / DESIGN_WIDTH_DP;
        return Math.max(MIN_RATIO, Math.min(MAX_RATIO, ratio));
    }

    /** True when design sizes differ from the layout's own sizes on this screen. */
    public boolean isResizeNeeded() {
        return Math.abs(getScaleRatio() - 1f) >= 0.01f;
    }

    public boolean isLargeScreen() {
        DisplayMetrics dm = metrics();
        return Math.min(dm.widthPixels, dm.heightPixels) / dm.density >= LARGE_SCREEN_DP;
    }

    public boolean isTallScreen() {
        Point size = getScreenSize(false);
        int shortSide = Math.min(size.x, size.y);
        return shortSide > 0 && (float) Math.max(size.x, size.y) / shortSide >= TALL_SCREEN_RATIO;
    }

    public boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public float dpToPixels(float dp) {
        return dp * metrics().density;
    }

    public int dpToPx(float dp) {
        return Math.round(dpToPixels(dp));
    }

    public int spToPx(float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics()));
    }

    /** A design size in dp, scaled to this screen, in pixels. */
    public int scale(float dp) {
        return Math.round(dpToPixels(dp) * getScaleRatio());
    }

    /** A dimension resource, scaled to this screen, in pixels. */
    public float getDimension(int dimenRes) {
        return context.getResources().getDimension(dimenRes) * getScaleRatio();
    }

    /** A design font size in sp, scaled to this screen, in pixels. */
    public float scaleFontSize(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics()) * getScaleRatio();
    }

    /** Sets the text size in pixels; a size of zero or less (such as -1) keeps the current one. */
    public void applyFontSize(TextView textView, float px) {
        if (textView != null && px > 0f) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        }
    }

    /** Sets the scaled size of a font dimension on one text view. */
    public void scaleText(TextView textView, int dimenRes) {
        applyFontSize(textView, fontScalingDisabled ? -1f : getDimension(dimenRes));
    }

    /** Sets the typeface (when not null) and the scaled size of a font dimension on each view. */
    public void applyTextSize(Typeface typeface, int dimenRes, TextView... textViews) {
        if (textViews == null) {
            return;
        }
        float px = fontScalingDisabled ? -1f : getDimension(dimenRes);
        for (TextView textView : textViews) {
            if (textView == null) {
                continue;
            }
            if (typeface != null) {
                textView.setTypeface(typeface);
            }
            applyFontSize(textView, px);
        }
    }

    public static void setWidth(int width, View... views) {
        setSize(width, Integer.MIN_VALUE, views);
    }

    public static void setHeight(int height, View... views) {
        setSize(Integer.MIN_VALUE, height, views);
    }

    /** Sets width and height of each view; Integer.MIN_VALUE leaves that side unchanged. */
    public static void setSize(int width, int height, View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            if (view == null) {
                continue;
            }
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            if (width != Integer.MIN_VALUE) {
                params.width = width;
            }
            if (height != Integer.MIN_VALUE) {
                params.height = height;
            }
            view.setLayoutParams(params);
        }
    }

    /** Sets all four margins of each view whose layout params carry margins. */
    public static void setMargins(int left, int top, int right, int bottom, View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            ViewGroup.MarginLayoutParams params = marginParams(view);
            if (params != null) {
                params.setMargins(left, top, right, bottom);
                view.setLayoutParams(params);
            }
        }
    }

    public static void setLeftMargin(int margin, View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            ViewGroup.MarginLayoutParams params = marginParams(view);
            if (params != null) {
                params.leftMargin = margin;
                view.setLayoutParams(params);
            }
        }
    }

    /** Sets the bottom margin that keeps a header or menu above the bottom bar. */
    public static void setHeaderMargin(int bottomMargin, View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            ViewGroup.MarginLayoutParams params = marginParams(view);
            if (params != null) {
                params.bottomMargin = bottomMargin;
                view.setLayoutParams(params);
            }
        }
    }

    private static ViewGroup.MarginLayoutParams marginParams(View view) {
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        }
        return null;
    }

    private DisplayMetrics metrics() {
        return context.getResources().getDisplayMetrics();
    }
}
