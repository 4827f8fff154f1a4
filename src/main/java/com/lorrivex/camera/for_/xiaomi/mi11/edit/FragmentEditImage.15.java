package com.lorrivex.camera.for_.xiaomi.mi11.edit;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.elvaren.android.engine.base.model.Rotation;
import com.elvaren.android.engine.filter.AdjustFilter;
import com.elvaren.android.engine.filter.BaseFilter;
import com.elvaren.android.engine.filter.FilterGroup;
import com.elvaren.android.engine.view.GLRenderView;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentAutoBeauty;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentBlur;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentDarkCircle;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentEye;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentFaceLift;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentNose;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentSmile;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentAbs;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentBreast;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentPelvis;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentSkintone;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentSpring;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentWaist;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.FragmentLogo;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.sticker.FragmentStickerEdit;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.ui.FilterFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.EditResultListener;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CustomHorizontalScrollView;
import com.lorrivex.camera.for_.xiaomi.mi11.util.GlideApp;
import com.lorrivex.camera.for_.xiaomi.mi11.util.MoveGestureDetector;

/**
 * 图片编辑主界面 Fragment，负责加载待编辑图片、展示预览并管理底部编辑工具菜单
 */
public class FragmentEditImage extends EditFragment implements EditResultListener, StartPointSeekBar.OnSeekBarChangeListener {

    private ConstraintLayout bottomBar3, bottomBar4;
    private CustomHorizontalScrollView toolScroll, beautyScrollView, adjustScrollView;

    private ScaleConstraintLayout adClickLayout;
    private ConstraintLayout beautyLayout, adjustLayout;

//AD
    private ImageView adIcon = null;
    private ImageView adIconBeauty = null;

    private int barHeight = 120;

    private MoveGestureDetector moveDetector;
    private ScaleGestureDetector scaleDetector;
    private GLRenderView glView;



    private FragmentLogo logoFragment = null;
    private boolean isLogoEditing = false;
    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;
    private boolean isStickerShowing;
    private boolean isAdjustShowing = false;

    private float drawScale;
    /**
     * Index 0 holds the width and index 1 the height.
     */
    private int[] displaySize;
    private CameraLayoutHelper layoutHelper;

    private boolean bottomPanelOpen;
    private boolean bitmapLoaded;
    private boolean pendingInit;
    private boolean exitPending;
    /**
     * When false, the progress bar is hidden after every bitmap set.
     */
    private boolean autoApply = true;
    private boolean previewReady;
    /**
     * Guards the one-time image push in setEditBitmap2.
     */
    private boolean effectApplied;
    private GestureDetector gestureDetector;
    private Uri savedUri;
    private StartPointSeekBar startPointSeekBar;



    //navigation bar
    private ScaleTextView btnEditEdit, btnEditBeauty, btnEditSticker, btnEditFilter, btnEditBody,
            btnRotate, btnAutoBeauty, autoBeautyText, btnNoselift,
            blurLabel2, btnBulgeEye, btnSmile,
            btnOutfocusing, btnMosaic,
            leftLabel, btnSpring, extraLabel, btnPelvis, btnLiquify, btnSexy, btnFemaleAbs, btnMaleAbs, btnPecs,
            btnWhitening, btnRemoveMean,
            brightLabel, btnLiquifyBody, btnFemaleBreast;
    private ScaleTextView adjustTab, btnSkintone, alphaText;
    private TextView titleText;
    private View bottomView, overlayView;
    private ProgressBar progressBar;
    private ScaleTextView bodyLabel, blurLabel;


    private AdjustFilter colorAdjusterA, colorAdjusterB;

            /**
             * Glide decodes the image to fit a 512x512 target, so CameraConfig.thumbnailBitmap is
             * a reduced copy, not the full-size image. Skipping the memory cache makes every call
             * decode a fresh Bitmap instead of sharing a cached instance.
             */
            private void loadBitmapFromUri(Uri uri) {
        try {
            GlideApp.with(getActivity()).asBitmap().load(uri).apply(new RequestOptions().skipMemoryCache(true))
                    .into(new SimpleTarget<Bitmap>(512, 512) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // A null result hides the content and the progress bar, and setEditUri
                            // is never reached. Exceptions thrown while the request is built are
                            // only logged.
                            if (resource != null) {
                                CameraConfig.thumbnailBitmap = resource;
                                setEditUri(uri);
                            } else {
                                hideContent();

                                if (progressBar != null) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            Logger.e("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
            e.printStackTrace();
        }
    }




            /**
             * Order matters here. The caller must store CameraConfig.thumbnailBitmap first,
             * because setEditBitmap2 reads it from there rather than taking the Uri. bitmapLoaded
             * is only set once that call has returned.
             */
            private void setEditUri(Uri uri) {
                savedUri = uri;
                CameraConfig.showLevel = true;
                exitPending = false;
                setEditBitmap2(CameraConfig.thumbnailBitmap);

                // displaySize is filled only while it is null, so it keeps the width and height of
                // the first usable bitmap. A later load with different dimensions does not update
                // it.
                if (this.displaySize == null && CameraConfig.thumbnailBitmap != null && !CameraConfig
                        .thumbnailBitmap.isRecycled()) {
                    this.displaySize = new int[2];
                    this.displaySize[0] = CameraConfig.thumbnailBitmap.getWidth();
                    this.displaySize[1] = CameraConfig.thumbnailBitmap.getHeight();
                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                bitmapLoaded = true;

                MemoryUtil.cleanUp();
            }


    /**
     * Pushes the bitmap to the GL view at most once. effectApplied is set only when glView exists
     * and previewReady is already true, so a later call does not reload the image. A null or
     * recycled bitmap detaches the fragment and returns before navigation is applied.
     */
    private void setEditBitmap2(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            detachFragment();
            return;
        }

        if (previewReady && !effectApplied) {
            Logger.e("gpuimage set data imme");
            if (glView != null) {
                // Set before setImage so the guard above already holds if setImage calls back into
                // this fragment.
                effectApplied = true;
                // Only on first run is messageHandler passed to setImage. Other runs pass null, so
                // that handler gets nothing from this load.
                if (CameraConfig.firstRun) {
                    glView.setImage(bitmap, messageHandler, new FilterGroup(new BaseFilter()), Rotation.NORMAL, false,
                            false);
                } else {
                    glView.setImage(bitmap, null, new FilterGroup(new BaseFilter()), Rotation.NORMAL, false,
                            false);
                }

                // The fade-in runs only while the bottom panel is closed. With the panel open, the
                // view keeps whatever alpha it already had.
                if (!bottomPanelOpen) {
                    ((View) glView).setAlpha(1.0f);

                    ((View) glView).startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                }
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        // The (int) cast truncates toward zero, so a drawScale of 1.9 becomes 1 and -0.5 becomes
        // 0.
        this.rotateViews((int) this.drawScale, false);

        if (!this.autoApply && progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

                applyNavigation();
    }

    /**
     * Reports pendingInit, not bitmapLoaded.
     */
    public boolean isLoaded(){
        return pendingInit;
    }

    /**
     * Any failure yields null. That covers the child fragment manager being unavailable and a
     * fragment of another type stored under "frag_filter".
     */
    private FilterFragment getFilterFragment() {
        try {
            return (FilterFragment) getChildFragmentManager().findFragmentByTag("frag_filter");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false while detached. Otherwise the adjust menu counts as showing if it is visible
     * or isAdjustShowing is set, so the flag alone is enough even when isVisible() is false.
     */
    protected boolean isAdjustMenuShowing() {
        if(!canAccessChildFragments()) return false;

        return adjustFragment != null && (adjustFragment.isVisible() || this.isAdjustShowing);
    }

    protected boolean isLogoMenuShowing() {
        if(!canAccessChildFragments()) return false;

        return this.logoFragment != null && (this.logoFragment.isVisible() || this.isLogoEditing);
    }

    protected boolean isStickerMenuShowing() {
        if(!canAccessChildFragments()) return false;

        return this.stickerFragment != null && (this.stickerFragment.isVisible() || this.isStickerShowing);
    }


    /**
     * Returns null when detached or when no fragment has the tag. If another type is registered
     * under the tag, the cast throws ClassCastException. Four getters here return FragmentAbs,
     * told apart only by tag.
     */
    public FragmentAbs getMaleAbsFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_male_abs");
    }

    public FragmentAbs getFemaleAbsFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_female_abs");
    }

    public FragmentAbs getChestAbsFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_chest");
    }

    public FragmentAbs getFemaleBreastAbsFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_female_breast");
    }

    public FragmentBreast getBreastFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentBreast) getChildFragmentManager().findFragmentByTag("frag_breast");
    }

    public FragmentFaceLift getFaceLiftFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentFaceLift) getChildFragmentManager().findFragmentByTag("frag_facelift");
    }

    public FragmentNose getNoseFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentNose) getChildFragmentManager().findFragmentByTag("frag_nose");
    }

    public FragmentEye getEyeFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentEye) getChildFragmentManager().findFragmentByTag("frag_eye");
    }

    public FragmentDarkCircle getDarkCircleFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentDarkCircle) getChildFragmentManager().findFragmentByTag("frag_darkcircle");
    }

    public FragmentSkintone getSkintoneFragment() {
        if(!canAccessChildFragments()) return null;

        // "frag_skintone" is looked up first, and "frag_white_skintone" only if that finds
        // nothing.
        FragmentSkintone frag = (FragmentSkintone) getChildFragmentManager().findFragmentByTag("frag_skintone");
        if (frag == null) {
            frag = (FragmentSkintone) getChildFragmentManager().findFragmentByTag("frag_white_skintone");
        }

        return frag;
    }

    public FragmentSmile getSmileFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentSmile) getChildFragmentManager().findFragmentByTag("frag_smile");
    }

    public FragmentBlur getBlurFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentBlur) getChildFragmentManager().findFragmentByTag("frag_blur");
    }

    public FragmentAutoBeauty getAutoBeautyFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentAutoBeauty) getChildFragmentManager().findFragmentByTag("frag_autobeauty");
    }

    public FragmentWaist getWaistFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentWaist) getChildFragmentManager().findFragmentByTag("frag_waist");
    }

    public FragmentPelvis getPelvisFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentPelvis) getChildFragmentManager().findFragmentByTag("frag_pelvis");
    }

    public FragmentSpring getSpringFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentSpring) getChildFragmentManager().findFragmentByTag("frag_spring");
    }

    public FragmentRotate getRotateFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentRotate) getChildFragmentManager().findFragmentByTag("frag_rotate");
    }

    public FragmentCrop getCropFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentCrop) getChildFragmentManager().findFragmentByTag("frag_crop");
    }

    public FragmentMosaic getMosaicFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentMosaic) getChildFragmentManager().findFragmentByTag("frag_mosaic");
    }

    public FragmentTilt getTiltFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentTilt) getChildFragmentManager().findFragmentByTag("frag_tilt");
    }

    /**
     * getChildFragmentManager throws when the fragment is not attached, so every child lookup here
     * checks context and isAdded() first.
     */
    private boolean canAccessChildFragments() {
        if(getContext() == null) return false;

        return this.isAdded();
    }


    /**
     * Sizes the bottom menus from the screen width in pixels. Call it only after all the views
     * used here are bound.
     */
    private void layoutBottomMenus() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int margin, screenWidth = metrics.widthPixels;
        int smallMarginTopBottom;
        // Example: with widthPixels = 1080, the icon size is 1080 / 6.45 ≈ 167.4.
        int sizeIcon = (int) (screenWidth / 6.45f);

        smallMarginTopBottom = (int) layoutHelper.getDimension(R.dimen.bottom_btn_margin_tb);

        int adMarginLeft = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_left);
        int adMarginRight = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_right);
        margin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_bottom_scroll_wrapper);
        int adMarginBottom = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_bottom);

        adClickLayout.setPadding(adMarginLeft, adClickLayout.getPaddingTop(), adMarginRight, adClickLayout.getPaddingBottom());
        // The ad area width is set with the icon size computed above. The tablet branch overwrites
        // sizeIcon afterwards, so the icon size on tablets does not change this width.
        CameraLayoutHelper.setWidth(sizeIcon + adMarginLeft + adMarginRight, adClickLayout);

        if(layoutHelper.isLargeScreen()) {
            // On tablets the icon size comes from a dimension resource instead of the screen
            // width.
            sizeIcon = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_size);
            CameraLayoutHelper.setSize(sizeIcon, sizeIcon, adIcon);

            if(adIcon != null) {
                ((ConstraintLayout.LayoutParams) adIcon.getLayoutParams()).bottomMargin = adMarginBottom;
            }

            CameraLayoutHelper.setSize(sizeIcon, sizeIcon, adIconBeauty);

            final View vwLayoutBeautyBottomScrollWrapper = beautyScrollView.findViewById(R.id.layout_beauty_bottom_scroll_wrapper);
            vwLayoutBeautyBottomScrollWrapper.setPadding(
                    margin,
                    vwLayoutBeautyBottomScrollWrapper.getPaddingTop(),
                    margin,
                    vwLayoutBeautyBottomScrollWrapper.getPaddingBottom());

            final View viewAdjustIconBottomWrapper = adjustScrollView.findViewById(R.id.layout_body_bottom_scroll_wrapper);
            viewAdjustIconBottomWrapper.setPadding(
                    margin,
                    viewAdjustIconBottomWrapper.getPaddingTop(),
                    margin,
                    viewAdjustIconBottomWrapper.getPaddingBottom());

            if(adIconBeauty != null) {
                ((ConstraintLayout.LayoutParams) adIconBeauty.getLayoutParams()).bottomMargin = adMarginBottom;
            }

            final View vwAdBeautyLeft = beautyLayout.findViewById(R.id.v_shadow_beauty_left);
            // sizeIcon is reused here for the shadow width. It is recomputed before the beauty
            // icons are sized below.
            sizeIcon = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_bottom_menu_shadow_width);
            CameraLayoutHelper.setWidth(sizeIcon, new View[]{vwAdBeautyLeft});

        }

        layoutHelper.applyMargin(smallMarginTopBottom, CameraLayoutHelper.MarginMode.MARGIN_TOP_AND_BOTTOM, -2.0f,
                new TextView[]{btnEditEdit, btnEditFilter, btnEditBeauty, btnEditBody, btnEditSticker});

        // Example: 1080 / 5.75 ≈ 187.8.
        int size = (int) ((screenWidth) / 5.75f);
        CameraLayoutHelper.setWidth(size, new View[]{blurLabel, btnOutfocusing, btnMosaic, adjustTab, btnRotate, bodyLabel, alphaText});

        layoutHelper.applyMargin(smallMarginTopBottom, CameraLayoutHelper.MarginMode.MARGIN_TOP_AND_BOTTOM, -2.0f,
                new TextView[]{blurLabel, btnOutfocusing, btnMosaic, adjustTab, btnRotate, bodyLabel, alphaText});

        // Only the first child of the scroll view is walked, and it must be a ViewGroup. Only
        // ScaleTextView children get the top and bottom padding.
        for (int i = 0; i < ((ViewGroup) toolScroll.getChildAt(0)).getChildCount(); i++) {
            View o = ((ViewGroup) toolScroll.getChildAt(0)).getChildAt(i);
            if (o != null && o instanceof ScaleTextView) {
                o.setPadding(o.getPaddingLeft(), smallMarginTopBottom, o.getPaddingRight(), smallMarginTopBottom);
            }
        }

        // These labels are padded one by one, since the loops only reach direct children of the
        // scroll views' first child.
        blurLabel.setPadding(blurLabel.getPaddingLeft(), smallMarginTopBottom, blurLabel.getPaddingRight(), smallMarginTopBottom);
        btnOutfocusing.setPadding(btnOutfocusing.getPaddingLeft(), smallMarginTopBottom, btnOutfocusing.getPaddingRight(), smallMarginTopBottom);
        btnMosaic.setPadding(btnMosaic.getPaddingLeft(), smallMarginTopBottom, btnMosaic.getPaddingRight(), smallMarginTopBottom);
        adjustTab.setPadding(adjustTab.getPaddingLeft(), smallMarginTopBottom, adjustTab.getPaddingRight(), smallMarginTopBottom);
        btnRotate.setPadding(btnRotate.getPaddingLeft(), smallMarginTopBottom, btnRotate.getPaddingRight(), smallMarginTopBottom);
        bodyLabel.setPadding(bodyLabel.getPaddingLeft(), smallMarginTopBottom, bodyLabel.getPaddingRight(), smallMarginTopBottom);
        alphaText.setPadding(alphaText.getPaddingLeft(), smallMarginTopBottom, alphaText.getPaddingRight(), smallMarginTopBottom);

        // The side margin on both sides is removed first. Example: width 1080 with margin 40 gives
        // 1000 / 6.25 = 160.
        sizeIcon = (int) ((screenWidth - margin * 2) / 6.25f);

        CameraLayoutHelper.setWidth(sizeIcon, new View[]{
                btnAutoBeauty, autoBeautyText, btnNoselift,
                blurLabel2, btnWhitening, btnRemoveMean,
                btnBulgeEye,
                leftLabel, btnSpring, btnSmile, extraLabel, btnPelvis, btnLiquify, btnSexy, btnFemaleAbs, btnMaleAbs, btnPecs, btnSkintone, btnLiquifyBody, btnFemaleBreast});

        layoutHelper.applyMargin(smallMarginTopBottom, CameraLayoutHelper.MarginMode.MARGIN_TOP_AND_BOTTOM, -2.0f,
                new TextView[]{btnAutoBeauty, autoBeautyText, btnNoselift,
                blurLabel2, btnWhitening, btnRemoveMean,
                btnBulgeEye, leftLabel,
                btnSpring, btnSmile, extraLabel, btnPelvis, btnLiquify, btnLiquifyBody, btnFemaleBreast, btnMaleAbs, btnFemaleAbs, btnSexy, btnPecs, btnSkintone});

        // Same padding rule for the beauty row.
        for (int i = 0; i < ((ViewGroup) beautyScrollView.getChildAt(0)).getChildCount(); i++) {
            View o = ((ViewGroup) beautyScrollView.getChildAt(0)).getChildAt(i);
            if (o != null && o instanceof ScaleTextView) {
                o.setPadding(o.getPaddingLeft(), smallMarginTopBottom, o.getPaddingRight(), smallMarginTopBottom);
            }
        }


        // Same padding rule for the adjust row.
        for (int i = 0; i < ((ViewGroup) adjustScrollView.getChildAt(0)).getChildCount(); i++) {
            View o = ((ViewGroup) adjustScrollView.getChildAt(0)).getChildAt(i);
            if (o != null && o instanceof ScaleTextView) {
                o.setPadding(o.getPaddingLeft(), smallMarginTopBottom, o.getPaddingRight(), smallMarginTopBottom);
            }
        }

    }


    /**
     * Immutable pair of ints, read through getFirst and getSecond.
     */
    public static class IntPair {
        private int first, second;

        public IntPair(int i, int i2) {
            this.first = i;
            this.second = i2;
        }

        public int getSecond() {
            return second;
        }

        public int getFirst() {
            return first;
        }
    }

    public interface AnimationCallback {
        void onConfirm();
        void onCancel();
    }

    public static class EditItem {
        private int height, width;
        private String label;

        /**
         * The arguments are label, width and height, in that order.
         */
        public EditItem(String str, int i, int i2) {
            this.label = str;
            this.width = i;
            this.height = i2;
        }

        public String getLabel() {
            return label;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * Receives the new state as its single argument.
     */
    public interface ToggleListener {
        void onToggle(boolean z);
    }
}
