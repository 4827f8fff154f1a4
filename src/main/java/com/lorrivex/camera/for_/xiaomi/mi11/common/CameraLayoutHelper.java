/*
 * Turns the measured screen size into layout sizes and stores them in the static CameraConfig
 * fields, so other screens read the results from CameraConfig rather than from this object. The
 * class is a lazily created singleton, and updateLayout must run before CameraConfig's bar
 * heights, preview offsets and screen flags hold measured values. The same object also scales
 * fonts, paddings and margins of given views, and computes the screen aspect ratio and the width
 * in dp, measuring the screen on demand if that has not happened yet.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.elvaren.base.ui.BaseScaler;
import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * Singleton that derives layout sizes from the screen and writes them into the shared CameraConfig
 * fields.
 */
public class CameraLayoutHelper extends BaseScaler {

    /**
     * Font size used when applyMargin is passed -2.
     */
    private float defaultFontSize = 0f;
    private static CameraLayoutHelper instance = null;

    protected CameraLayoutHelper(Context context) {
        super(context);

        defaultFontSize = super.getDimension(R.dimen.bottom_menu_default_font_size);
    }

    public static CameraLayoutHelper getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                // The application context keeps the shared instance from holding on to an
                // activity.
                instance = new CameraLayoutHelper(context.getApplicationContext());
            }
            return instance;
        }
    }

    public void refreshLayout() {
        updateLayout(false);
    }

    /**
     * omitCache is passed to getScreenSize to force a fresh measurement; refreshLayout passes
     * false.
     */
    public void updateLayout(boolean omitCache) {
        CameraConfig.screenSize = getScreenSize(omitCache);

        float screenW = CameraConfig.screenSize.x;
        float screenH = CameraConfig.screenSize.y;

        double width = screenW;
        // The constant is slightly below 4/3, so the cast truncates: on a 1080x2400 screen
        // previewWidth is 1439 and maxPreviewH is 1920 - 1439 = 481.
        int previewWidth = (int) (width * 1.33333333333333);
        int maxPreviewH = (int) (1.77777777777778 * width) - previewWidth;

        float inverseRatio = screenH / screenW;
        CameraConfig.tallScreen = false;
        CameraConfig.shortScreen = false;

        // Height over width of 1.8 or more counts as tall and 1.4 or less as short; 2400 / 1080 ≈
        // 2.22 is tall.
        if (inverseRatio >= 1.8f) {
            CameraConfig.tallScreen = true;
        } else if (inverseRatio <= 1.4f) {
            CameraConfig.shortScreen = true;
        }


        // half of the amount by which the 4:3 preview exceeds the screen width
        float previewLength = previewWidth;
        // For 1080 px width, (1439 - 1080) / 2 = 179.5 px.
        CameraConfig.previewOffsetX = (previewLength - screenW) / 2.0f;
        // 15 dp plus 25 dp, a 40 dp top bar.
        CameraConfig.topBarHeight = (int) (dpToPixels(15f) + dpToPixels(25f));
        // the edit screen's menus and bars (layout_edit_fragment's 56 dp tab row)
        CameraConfig.contentHeight = dpToPx(56f);
        // the sticker panel's pack bar, of that height, above the edit bar (cancel / ok) of that height
        CameraConfig.panelHeight = CameraConfig.contentHeight;
        CameraConfig.panelMargin = CameraConfig.contentHeight;

        CameraConfig.previewTop = 0;

        // shutter
        Drawable d = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.camera_btn_shutter, null);
        // Calling getClass throws NullPointerException here if the shutter drawable cannot be
        // loaded.
        d.getClass();
        CameraConfig.shutterHeight = d.getIntrinsicHeight();
        // Shutter height plus 5 dp of space above and below.
        int shutterTotalH = Math.round(CameraConfig.shutterHeight + dpToPixels(5.0f) * 2.0f);

        // Short screens have too little height left below the preview, so the bar is sized from
        // the shutter row plus the top bar height.
        if (CameraConfig.shortScreen) {
            CameraConfig.bottomBarHeight = shutterTotalH + CameraConfig.topBarHeight;
        } else {
            // Height left below the preview, capped by the 16:9 gap; for 1080x2400 it is min(961,
            // 481) = 481.
            CameraConfig.bottomBarHeight = Math.min((int) (screenH - previewLength), maxPreviewH);
        }

        CameraConfig.previewBottom = CameraConfig.bottomBarHeight / 2 + CameraConfig.topBarHeight;


        // bottom menu
        CameraConfig.bottomMenuLarge = CameraConfig.shutterHeight > CameraConfig.bottomBarHeight / 2 + dpToPx(15);

        // Only fills screenWidthDp when it is still 0, so later layout passes keep the first
        // value.
        computeScreenWidthDp();
    }

    public void styleButton(Button button) {

        // Only large screens are restyled; width and height both come from the same dimension,
        // giving a square button.
        if (!super.isLargeScreen()) {
            return;
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
        params.width = (int) super.getDimension(R.dimen.original_button_width);
        params.height = (int) super.getDimension(R.dimen.original_button_width);
        params.topMargin = (int) super.getDimension(R.dimen.fragment_edit_beauty_functional_button_margin_tb);
        params.rightMargin = (int) super.getDimension(R.dimen.fragment_edit_beauty_functional_button_margin_lr);

        button.setLayoutParams(params);
    }


    public void applyMargin(int margin, MarginMode mode, float fontSize, TextView... textViews) {
        if (textViews == null || textViews.length <= 0) {
            return;
        }

        // get converted font size; -1 keeps the current size, -2 uses the default size
        float sp = -1.0f;
        // With font scaling disabled, sp stays -1 and the current size is kept.
        if (!this.fontScalingDisabled && fontSize != -1.0f) {
            sp = fontSize == -2.0f ? defaultFontSize : super.scaleFontSize(fontSize);
        }

        switch (mode) {
            case PADDING_LEFT:
                for (TextView tv : textViews) {
                    applyFontSize(tv, sp);
                    tv.setPadding(margin, tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());
                }
                break;

            case PADDING_RIGHT:
                for (TextView tv : textViews) {
                    applyFontSize(tv, sp);
                    tv.setPadding(tv.getPaddingLeft(), tv.getPaddingTop(), margin, tv.getPaddingBottom());
                }
                break;

            case MARGIN_TOP_AND_BOTTOM:
                for (TextView tv : textViews) {
                    applyFontSize(tv, sp);
                    // The text views' layout params must be margin params, or the cast fails.
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
                    marginParams.topMargin = margin;
                    marginParams.bottomMargin = margin;
                    tv.setLayoutParams(marginParams);
                }
                break;

            case NONE:
                for (TextView tv : textViews) {
                    applyFontSize(tv, sp);
                }
                break;

            default:
                break;
        }
    }

    public float getAspectRatio(Context context) {

        if (CameraConfig.screenSize == null || CameraConfig.screenSize.x == 0 || CameraConfig.screenSize.y == 0) {
            CameraConfig.screenSize = getScreenSize(false);
        }
        // Navigation bar height is added to the screen height, e.g. (2400 + 132) / 1080 ≈ 2.34.
        return (float) (CameraConfig.screenSize.y + BaseScaler.getInstance(context).getNavigationBarHeight()) / CameraConfig.screenSize.x;
    }

    protected int computeScreenWidthDp() {

        if (CameraConfig.screenWidthDp == 0) {
            if (CameraConfig.screenSize == null || CameraConfig.screenSize.x == 0 || CameraConfig.screenSize.y == 0) {
                CameraConfig.screenSize = getScreenSize(false);
            }
            // 0 means not yet computed; 1080 px at density 2.75 gives 392 dp.
            CameraConfig.screenWidthDp = (int) ((float) CameraConfig.screenSize.x / context.getResources().getDisplayMetrics().density);
        }
        return CameraConfig.screenWidthDp;
    }

    public int getScreenWidthDp() {
        if (CameraConfig.screenWidthDp == 0) {
            computeScreenWidthDp();
        }
        return CameraConfig.screenWidthDp;
    }

    public enum MarginMode {
        NONE, PADDING_LEFT, PADDING_RIGHT, MARGIN_TOP_AND_BOTTOM
    }
}
