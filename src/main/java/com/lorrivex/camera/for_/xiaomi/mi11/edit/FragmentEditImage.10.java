package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.elvaren.android.engine.filter.AdjustFilter;
import com.elvaren.android.engine.filter.BaseFilter;
import com.elvaren.android.engine.filter.DirectionalBlurFilter;
import com.elvaren.android.engine.filter.FilterChain;
import com.elvaren.android.engine.filter.FilterGroup;
import com.elvaren.android.engine.filter.HorizontalBlurFilter;
import com.elvaren.android.engine.filter.SkinSmoothFilter;
import com.elvaren.android.engine.filter.TextureFilter;
import com.elvaren.android.engine.filter.VerticalBlurFilter;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.base.animation.core.AnimationComposer;
import com.elvaren.base.animation.core.AnimationType;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.TextDrawableFactory.TextDrawable;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.FragmentLogo;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoManager;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterEngine;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ImageSaver;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.EditDrawView;
import com.lorrivex.camera.for_.xiaomi.mi11.util.MoveGestureDetector;

public class FragmentEditImage extends EditFragment implements ImageSaver.EditResultListener,
        StartPointSeekBar.OnSeekBarChangeListener {

    private View rootView;
    private ConstraintLayout bottomBar, editPanel, bottomBar3, editMenuLayout, beautyLayout;
    private ProgressBar progressBar;
    public OnDismissListener detachCallback;
    private ScaleGestureDetector scaleDetector;
    private int logoIndex = -1;

    private GestureDetector gestureDetector;
    private MoveGestureDetector moveDetector;
    private EditDrawView drawView;
    private GLImageView glView;

    private LogoManager logoManager;
    private FragmentLogo logoFragment = null;

    private ImageView logoImage;
    private DirectionalBlurFilter blurXFilter;

    private AdjustFilter colorAdjusterA, brightnessAdjuster;

    private ScaleTextView topTitleText, subTitleText, menuTitleText, btnEditFilter;
    private TextView titleTextView, descriptionTextView, valueTextView, hintTextView;

    /*****Whitening*****/
    private ConstraintLayout whiteningPanel;
    private TextureFilter cropHelper;
    private Bitmap previewBitmap;

    /*****Softening*****/
    private ConstraintLayout softeningPanel;

    private String cachedTag, currentFilterName;

    private boolean pendingApply, autoApply = true, isAnimating, uiReady;
    private float drawScale;
    private FilterEngine filterLoader;

    private ImageSaver beautyController;
    private boolean pendingSave, pendingFlag;
    private Uri pendingUri;
    private View bottomBar4;
    private ScaleConstraintLayout adClickLayout, adLayout;
    private ImageView adIcon, adIconBeauty;

    private void updateLogoView() {
        if (logoManager == null) return;
        LogoManager.LogoSaveInfo info = logoManager.getSaveInfo();
        if (info != null && logoImage != null && logoImage.getDrawable() instanceof TextDrawable) {
            info.setDate((TextDrawable) logoImage.getDrawable());
            // logoIndex of -1 means no logo is selected. Tagged is set false only when a logo
            // fragment exists but is not attached; in any other case it is left as it was.
            if (logoIndex > -1) {
                info.setTagged(true);
            } else if (logoFragment != null && !logoFragment.isAttached()) {
                info.setTagged(false);
            }
        }
    }

    /**
     * This only stores the flag; nothing here applies or reverts an edit.
     */
    public void setEnabled(boolean enabled) {
        autoApply = enabled;
    }

    protected void showContent() {
        if (rootView != null) {
            rootView.clearAnimation();
            rootView.setVisibility(View.VISIBLE);
        }
        if (bottomBar4 != null) {
            // INVISIBLE keeps bottomBar4's space in the layout while hiding it.
            bottomBar4.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs at most once: the first call sets pendingApply and every later call returns early,
     * since no shown path clears it.
     */
    private void showUI() {
        if (pendingApply) {
            return;
        }
        pendingApply = true;

        if (glView != null) {
            updateProgress((int) drawScale, false);
        }
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
        if (bottomBar4 != null) {
            bottomBar4.setVisibility(View.INVISIBLE);
        }

        if (editMenuLayout != null && bottomBar != null) {
            editMenuLayout.clearAnimation();
            bottomBar.clearAnimation();
            ObjectAnimator alphaFade1 = ObjectAnimator.ofFloat(editMenuLayout, View.ALPHA, 0.1f, 1.0f);
            ObjectAnimator alphaFade2 = ObjectAnimator.ofFloat(bottomBar, View.ALPHA, 0.1f, 1.0f);
            // The height animation runs from half of autoHideDelayMs up to contentHeight; hideUI
            // runs the same range in reverse, so both must keep the same two endpoints.
            ValueAnimator alphaSize = ValueAnimator.ofFloat(CameraConfig.autoHideDelayMs / 2,
                    CameraConfig.contentHeight);
            alphaSize.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    if (bottomBar3 != null) {
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bottomBar3.getLayoutParams();
                        params.height = (int) value;
                        bottomBar3.setLayoutParams(params);
                    }
                }
            });
            AnimatorSet set = new AnimatorSet();
            set.setDuration(250);
            set.playTogether(alphaFade1, alphaFade2, alphaSize);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The end callback detaches all listeners, so onShowAnimationEnd runs once
                    // even if this set were started again.
                    animation.removeAllListeners();
                    onShowAnimationEnd();
                }
            });
            set.start();
        }
    }

    private void onShowAnimationEnd() {
        if (rootView != null) {
            rootView.clearAnimation();
        }
        if (editMenuLayout != null) {
            editMenuLayout.clearAnimation();
        }
        if (CameraConfig.videoMode) {
            onClickView(btnEditFilter);
        }
        // A save result that arrived while the show animation was running is replayed here with
        // the stored URI and flag, then the pending state is cleared.
        if (pendingSave) {
            onSaveFinished(pendingUri, pendingFlag);
            pendingSave = false; pendingUri = null;
        }
        if (detachCallback != null) detachCallback.onDismiss();
        isAnimating = false;
    }

    /**
     * Ignored while a hide is already running. isAnimating is only set in onAnimationStart, so two
     * calls made before the first set starts both go ahead.
     */
    public void hideUI(DoneListener listner) {
        Logger.e("FragmentEditImage hideUI");
        if (isAnimating) return;

        if (editMenuLayout != null && bottomBar != null) {
            editMenuLayout.clearAnimation();
            bottomBar.clearAnimation();
            ObjectAnimator alphaFade1 = ObjectAnimator.ofFloat(editMenuLayout, View.ALPHA, 1.0f, 0.0f);
            ObjectAnimator alphaFade2 = ObjectAnimator.ofFloat(bottomBar, View.ALPHA, 1.0f, 0.0f);
            ValueAnimator alphaSize = ValueAnimator.ofFloat(CameraConfig.contentHeight,
                    CameraConfig.autoHideDelayMs / 2);
            alphaSize.addUpdateListener(animation -> updateImageHeight(animation));
            AnimatorSet set = new AnimatorSet();
            set.setDuration(250);
            set.playTogether(alphaFade1, alphaFade2, alphaSize);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    isAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animation.removeAllListeners();
                    if (beautyLayout != null) {
                        beautyLayout.clearAnimation();
                    }

                    if (rootView != null) {
                        rootView.clearAnimation();
                        // INVISIBLE rather than GONE keeps the root's layout space, so showing it
                        // again does not relayout its siblings.
                        rootView.setVisibility(View.INVISIBLE);
                    }
                    if (listner != null) {
                        listner.onDone();
                    }
                    isAnimating = false;
                }
            });
            set.start();
        }
    }

    /**
     * The animated float is cut to int for the height, so 120.7 becomes 120.
     */
    private void updateImageHeight(ValueAnimator animator) {
        float value = (float) animator.getAnimatedValue();
        if (bottomBar3 != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bottomBar3.getLayoutParams();
            params.height = (int) value;
            bottomBar3.setLayoutParams(params);
        }
    }

    private void reloadBitmap() {
        reloadEditedBitmap(true);
    }

    /**
     * The current shader's filter state is passed to process, so the effect now previewed is
     * applied to the thumbnail.
     */
    private void reloadEditedBitmap(boolean isNeedSetupQuality) {
        if(glView == null) return;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        beautyController.process(CameraConfig.thumbnailBitmap, new ImageSaver.OnBitmapReadyListener() {
            @Override
            public void onBitmapReady(Bitmap beautified) {
                // If the result is null or recycled, nothing changes and the progress bar stays
                // visible.
                if (beautified != null && !beautified.isRecycled()) {
                    if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                        // The old thumbnail is recycled only after a usable replacement exists, so
                        // the shared bitmap is never left pointing at nothing.
                        CameraConfig.thumbnailBitmap.recycle();
                    }
                    CameraConfig.thumbnailBitmap = beautified;
                    beautyController.setSourceBitmap(CameraConfig.thumbnailBitmap);
                    // The effect is now part of the bitmap, so the view gets a plain BaseFilter
                    // group; keeping the old shader would apply the effect twice.
                    glView.setImage(CameraConfig.thumbnailBitmap, new FilterGroup(new BaseFilter()));
                    MemoryUtil.cleanUp();

                    // With isNeedSetupQuality (the reloadBitmap path) the flow moves on to
                    // prepareSave; otherwise ripple listeners are turned back on for more editing.
                    if (isNeedSetupQuality) {
                        prepareSave();
                    } else {
                        setRippleListeners(true);
                    }

                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }, glView.getShader().getFilterState());
    }

    public interface DoneListener {
        void onDone();
    }

    private void animateGuideView(boolean visible, View view) {
        if (view == null) return;
        // setEditMode(EDIT) is called right after the slide-in starts, not when it ends.
        if (visible) { // visible
            AnimationComposer.withType(AnimationType.SlideInUp).duration(250).listener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                    if (view == whiteningPanel) {
                        // The guide for the whitening or softening panel is requested as soon as
                        // the slide-in begins.
                        showGuideOnce("Whitening", R.raw.guide_whitening, R.string.guide_whitening);
                    }else if (view == softeningPanel){
                        showGuideOnce("SmoothSkin", R.raw.guide_softening, R.string.guide_softning);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                    if (cachedTag != null) {
                        view.setBackgroundColor(Color.WHITE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(view);
            setEditMode(EditMode.EDIT);
        } else { // gone state
            AnimationComposer.withType(AnimationType.SlideOutDown).duration(250).listener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The filter panel's fragment is detached only after the slide-out ends, and
                    // the slider panel is hidden first.
                    if(view.getId() == R.id.ly_filter) {
                        if(getFilterFragment() != null) {
                            setSliderPanelVisible(false);
                            getFilterFragment().detachFragment();
                        }
                    }
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).playOn(view);
        }
    }

    /**
     * Unlike showContent, this does not check rootView, so it must only be called once the views
     * exist.
     */
    protected void hideContent() {
        rootView.setVisibility(View.INVISIBLE);
    }

    private void setWhiteningFilter() {
        // The lookup bitmap is loaded lazily and loaded again if it was recycled.
        if (previewBitmap == null || previewBitmap.isRecycled()) {
            previewBitmap = filterLoader.loadBitmap(getResources(), R.raw.lu_cs05);
        }
        if (previewBitmap != null && glView != null) {
            // 1. lookup filter
            cropHelper = new TextureFilter();
            cropHelper.setTexture(TextureFilter.TextureType.LOOKUP, previewBitmap);
            cropHelper.setIntensity(0.3f);
            // The shader is replaced by a one-filter group, so any outfocus or skin-smooth effect
            // set before is dropped.
            glView.setShader(new FilterGroup(cropHelper));
            Logger.e("setEditWhitenningFilter group size ");
        }

    }

    private void removeWhiteningFilter() {

        if (glView != null) {
            // Each remove method resets the view to the same identity BaseFilter group, so any of
            // them clears whichever effect is active.
            glView.setShader(new FilterGroup(new BaseFilter()));
            // cropHelper is cleared only when glView exists.
            cropHelper = null;
            Logger.e("removeEditWhitenningFilter");
        }
    }

    /*****Whitening*****/

    /*****Outfocus*****/
    private DirectionalBlurFilter blurYFilter;

    private void setOutfocusFilter() {
        if (glView != null) {

            // The blur is done as two passes, X first and then Y, each with its own filter.
            blurXFilter = new DirectionalBlurFilter(0.001f, 0.0f, 5.0f);
            blurXFilter.setHighQuality(true);

            blurYFilter = new DirectionalBlurFilter(0.0f, 0.001f, 5.0f);
            blurYFilter.setHighQuality(true);

            FilterGroup group = new FilterGroup();
            group.addFilters(blurXFilter, blurYFilter);

            glView.setShader(group);
            Logger.e("setEditOutfocusingFilter group size " + group.size());
        }
    }

    private void removeOutfocusFilter() {

        if (glView != null) {
            glView.setShader(new FilterGroup(new BaseFilter()));
            Logger.e("removeEditOutfocusingFilter group size ");
        }
    }
    /*****Outfocus*****/


    /*****Skinsmooth*****/

    private SkinSmoothFilter skinSmoothFilter;

    private void setSkinSmoothFilter() {

        if (glView != null) {

            // These locals hide the blurXFilter and blurYFilter fields, so the outfocus filters
            // stored in the fields are not touched here.
            HorizontalBlurFilter blurXFilter = new HorizontalBlurFilter(0.003f, 0.0f, 2.135f);
            VerticalBlurFilter blurYFilter = new VerticalBlurFilter(0.0f, 0.004f, 2.135f);

            skinSmoothFilter = new SkinSmoothFilter();
            skinSmoothFilter.setHighQuality(false);
            // A FilterChain is used, so the order matters: horizontal blur, vertical blur, skin
            // smoothing, then a BaseFilter at the end.
            FilterChain group = new FilterChain();
            group.addFilters(blurXFilter, blurYFilter, skinSmoothFilter, new BaseFilter());
            glView.setShader(group);
            Logger.e("setEditSkinSmoothFilter group size " + group.size());
        }
    }

    private void removeSkinSmoothFilter() {

        if (glView != null) {
            glView.setShader(new FilterGroup(new BaseFilter()));
            Logger.e("removeEditSkinSmoothFilter group size ");
        }
    }
    /*****Skinsmooth*****/
    private void clearDrawView() {
        if (drawView != null) {
            drawView.clearEditedImg();
            drawView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A plain value holder: the fields are private and have no setters, so they are fixed once
     * built.
     */
    public static class EditItem {
        private String label;
        private int width;
        private int height;

        public EditItem(String label, int w, int h) {
            this.label = label;
            this.width = w;
            this.height = h;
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

    public interface ToggleListener {
        void onToggle(boolean newState);
    }

    /**
     * Immutable pair of ints; there are no setters.
     */
    public static class IntPair {
        private int first, second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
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

    public interface OnDismissListener {
        void onDismiss();
    }

    public interface AcceptDismissCallback {
        void onAccept();
        void onApply();
    }
}
