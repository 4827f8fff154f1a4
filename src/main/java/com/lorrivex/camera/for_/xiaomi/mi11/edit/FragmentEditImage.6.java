package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.elvaren.android.engine.filter.AdjustFilterGroup;
import com.elvaren.android.engine.filter.BlurFilter;
import com.elvaren.android.engine.filter.ColorAdjustFilter;
import com.elvaren.android.engine.filter.FilterAdjuster;
import com.elvaren.android.engine.filter.TintFilter;
import com.elvaren.android.engine.filter.WarmthFilter;
import com.elvaren.android.engine.view.ImageGLView;
import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.ui.RippleConstraintLayout;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.RxBus;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoManager;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ImageSaver;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CustomHorizontalScrollView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.EditDrawView;
import com.lorrivex.camera.for_.xiaomi.mi11.util.MoveGestureDetector;

/**
 * Edit screen for one image. onClickView is the single click dispatcher for every button in the
 * edit, beauty and body menus. It also receives save results through ImageSaver.EditResultListener
 * and seek bar changes through StartPointSeekBar.
 */
public class FragmentEditImage extends EditFragment implements ImageSaver.EditResultListener,
        StartPointSeekBar.OnSeekBarChangeListener {
    private TextView titleText;
    private ScaleTextView btnEditEdit;
    private ScaleTextView btnEditBeauty;
    private ScaleTextView btnEditBody;
    private ScaleTextView btnEditFilter;
    private ScaleTextView btnEditSticker;
    private ScaleTextView btnTitleRandom;
    private ScaleTextView btnTitleBeauty;
    private ScaleTextView editTabText;
    private ScaleTextView beautyTabText;
    private ScaleTextView bodyTabText;
    private ScaleTextView filterTabText;
    private ScaleConstraintLayout adLayout;
    private ImageView adIcon;
    private ImageView adIconBeauty;
    private FilterAdjuster brightnessAdjuster;
    private FilterAdjuster contrastAdjuster;
    private FilterAdjuster saturationAdjuster;
    private FilterAdjuster sharpenAdjuster;
    private FilterAdjuster vignetteAdjuster;
    private FilterAdjuster warmthAdjuster;
    private FilterAdjuster tintAdjuster;
    private ConstraintLayout whiteningPanel;
    private ConstraintLayout focusPanel;
    private StartPointSeekBar blurSeekBar;
    private BlurFilter blurXFilter;
    private BlurFilter blurYFilter;
    private ConstraintLayout softeningPanel;
    private EditDrawView drawView;
    private ScaleTextView stickerTabText;
    private ScaleTextView adjustLabel;
    private ScaleTextView focusLabel;
    private ScaleTextView mosaicLabel;
    private ScaleTextView watermarkLabel;
    private ScaleTextView guideLabel;
    private ConstraintLayout editMenuLayout;
    private ConstraintLayout adjustLayout;
    private ScaleImageView btnEditCancel;
    private ScaleImageView btnEditApply;
    private ScaleImageView btnUndo;
    private ScaleImageView btnRedo;
    private ScaleImageView btnCompare;
    private ScaleImageView btnReset;
    private ScaleImageView btnClose;
    private ScaleTextView saveLabel;
    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator fadeOutAnimator;
    private boolean isFromAlbum;
    private boolean isAnimating;
    private ProgressBar progressBar;
    private LogoManager logoManager;
    private FilterController filterController;
    private boolean bitmapLoaded;
    private boolean liquifyMode;
    private boolean busy;
    private TextView beautyTitleLabel;
    private ConstraintLayout beautyLayout;
    private ImageView beautyIcon;
    private View rootView;
    private ImageGLView glView;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private MoveGestureDetector moveGestureDetector;
    private CustomHorizontalScrollView editScrollView;
    private CustomHorizontalScrollView beautyScrollView;
    private CustomHorizontalScrollView bodyScrollView;
    private View bottomOverlay;
    private ConstraintLayout bottomBar;
    private ConstraintLayout beautyPanel;
    /**
     * Starts as SAVED. The beauty and body entry point shows the recycled-bitmap toast only when
     * this is NEED_SAVE.
     */
    public EditFragment.SaveState editState = EditFragment.SaveState.SAVED;
    private boolean logoApplied = false;
    /**
     * Defaults to true. While true, clicks are ignored during animations and before the bitmap has
     * loaded. While false, the watermark check applies even outside the album.
     */
    private boolean autoApply = true;
    private boolean adLoading = false;
    /**
     * Passed to dispatchMenuAction each time the beauty or body panel opens, so -1 reaches it
     * until a position is chosen.
     */
    private int currentPosition = -1;
    /**
     * guideX and guideY start at -1, so a title tap posts (-1, -1) until they are assigned.
     */
    private int guideX = -1;
    private int guideY = -1;

    public static class EditItem {
        private String label;
        private int width;
        private int height;

        public EditItem(String label, int width, int height) {
            this.label = label;
            this.width = width;
            this.height = height;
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
     * Immutable pair of ints. A title tap posts it through RxBus, carrying the guide
     * coordinates.
     */
    public static class IntPair {
        private int first;
        private int second;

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

    public interface OnCompleteListener {
        void onComplete(boolean success);
    }

    /**
     * Callback for loadImage. Both of this class's implementations hide the progress bar shown
     * before loading, whichever method runs.
     */
    public interface AnimationCallback {
        void onConfirm();

        void onCancel();
    }

    public interface ResultCallback {
        void onSuccess();

        void onFailure();
    }

    public interface OnFinishListener {
        void onFinish();
    }

    public interface OnActionListener {
        void onAction();
    }


    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onClickView(View view) {
        // The guards run in order, and any one of them swallows the click. A visible progress bar
        // means a load or fragment switch is in flight, so a second tap cannot start another one.
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        if (this.isAnimating && this.autoApply) {
            return;
        }
        // busy blocks clicks only while one of the listed tool fragments is open. With none of
        // them open, busy has no effect here.
        if (this.busy && (getMosaicFragment() != null || getFaceLiftFragment() != null || getNoseFragment() != null || getBlurFragment() != null || getEyeFragment() != null || getBreastFragment() != null || getDarkCircleFragment() != null || getSpringFragment() != null || getSmileFragment() != null || getWaistFragment() != null || getPelvisFragment() != null)) {
            return;
        }
        // Before the bitmap has loaded, clicks pass only when autoApply is off or an ad is
        // loading.
        if (!this.bitmapLoaded && this.autoApply && !this.adLoading) {
            return;
        }
        // A watermark that is already applied is not added twice. The user gets a toast and
        // nothing opens.
        if (view.getId() == R.id.btn_watermark && (this.isFromAlbum || !this.autoApply) && this.logoManager != null && this.logoApplied) {
            showToast(getContext().getString(R.string.watermark_already_applied_in_edit));
            return;
        }
        if (view != null) {
            try {
                // Analytics is sent only for ripple layouts and reads the label from child 0,
                // expected to be a TextView. Any failure, including a wrong cast, is logged and
                // swallowed so the click is still handled below.
                if (view instanceof RippleConstraintLayout) {
                    TextView childAt = (TextView) ((RippleConstraintLayout) view).getChildAt(0);
                    AnalyticsManager.getInstance(getActivity()).sendEvent("Edit_Click", childAt.getText().toString(), "Click", this.isFromAlbum ? "album" : "extern");
                    Logger.e("sendFirebaseAnalytics send success edit click " + childAt.getText().toString() + " / " + (this.isFromAlbum ? "album" : "extern"));
                }
            } catch (Exception e2) {
                Logger.e("sendFirebaseAnalytics error " + e2.getLocalizedMessage());
            }
        }
        switch (view.getId()) {
            // Tool cases follow one pattern. They need a live thumbnail bitmap and open only if
            // their fragment is not already showing. They log an analytics event whose failure is
            // ignored, then set the shared title bar. beautyIcon is shown for face tools such as
            // eye, dark circle and smile, and hidden for edit tools.
            case R.id.btn_crop:
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    return;
                }
                if (getCropFragment() == null) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("edit_start", AnalyticsManager.EventType.ACTION, "sub_category", "crop");
                    } catch (Exception unused) {
                    }
                    if (this.beautyLayout != null) {
                        this.beautyTitleLabel.setText(R.string.crop);
                        this.beautyIcon.setVisibility(View.GONE);
                        this.beautyLayout.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_crop", false);
                    return;
                }
                return;
            // Beauty and body share one panel. The boolean passed to showBeautyPanel is true for
            // beauty and false for body. Tapping either while the panel is open closes it.
            case R.id.btn_edit_beauty:
            case R.id.btn_edit_body:
                if (this.beautyPanel == null) {
                    return;
                }
                // Ignored while the bottom overlay is visible.
                View bottom = this.bottomOverlay;
                if (bottom != null && bottom.getVisibility() == View.VISIBLE) {
                    return;
                }
                if (this.beautyPanel.getVisibility() == View.VISIBLE) {
                    showBeautyPanel(false, false);
                    return;
                }
                try {
                    AnalyticsManager.getInstance(getActivity()).logEvent(view.getId() == R.id.btn_edit_beauty ? "beauty_click" : "body_click", AnalyticsManager.EventType.ACTION);
                } catch (Exception unused2) {
                }
                // Shown before either branch below. Each branch, including the cancel path of the
                // reload, hides it again.
                ProgressBar progress = this.progressBar;
                if (progress != null && progress.getVisibility() != View.VISIBLE) {
                    this.progressBar.setVisibility(View.VISIBLE);
                }
                // With no usable thumbnail the image is reloaded asynchronously, and the panel
                // opens only from onConfirm.
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    if (this.editState == EditFragment.SaveState.NEED_SAVE) {
                        showToast(true, getString(R.string.error_edit_bitmap_recycle));
                    }
                    loadImage(new AnimationCallback() {
                        @Override
                        public void onCancel() {
                            // 0 and 8 are View.VISIBLE and View.GONE.
                            if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == 0) {
                                FragmentEditImage.this.progressBar.setVisibility(8);
                            }
                        }

                        @Override
                        public void onConfirm() {
                            // The clicked view's id is captured from the enclosing call and still
                            // tells beauty from body after the async load.
                            FragmentEditImage.this.showBeautyPanel(true, view.getId() == R.id.btn_edit_beauty);
                            FragmentEditImage.this.dispatchMenuAction(FragmentEditImage.this.currentPosition);
                            if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == 0) {
                                FragmentEditImage.this.progressBar.setVisibility(8);
                            }
                        }
                    });
                } else {
                    showGpuImage();
                    showBeautyPanel(true, view.getId() == R.id.btn_edit_beauty);
                    dispatchMenuAction(this.currentPosition);
                    ProgressBar progress2 = this.progressBar;
                    if (progress2 != null && progress2.getVisibility() == 0) {
                        this.progressBar.setVisibility(8);
                    }
                }
                // Stops the ad icon animation and starts the one on the beauty panel. The casts
                // expect AnimationDrawable backgrounds, and any exception here only prints a
                // trace. Each path returns so control never falls into the next case.
                try {
                    if (this.adIcon != null) {
                        AnimationDrawable animationDrawable = (AnimationDrawable) this.adIcon.getBackground();
                        if (animationDrawable != null && animationDrawable.isRunning()) {
                            animationDrawable.stop();
                        }
                    }
                    if (this.adIconBeauty != null) {
                        AnimationDrawable animationDrawable2 = (AnimationDrawable) this.adIconBeauty.getBackground();
                        if (animationDrawable2 != null && !animationDrawable2.isRunning()) {
                            animationDrawable2.start();
                            return;
                        }
                        return;
                    }
                    return;
                } catch (Exception e3) {
                    e3.printStackTrace();
                    return;
                }
            case R.id.btn_mosaic:
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    return;
                }
                if (getBlurFragment() == null) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("edit_start", AnalyticsManager.EventType.ACTION, "sub_category", "mosaic");
                    } catch (Exception unused3) {
                    }
                    if (this.beautyLayout != null) {
                        this.beautyTitleLabel.setText(R.string.mosaic);
                        this.beautyIcon.setVisibility(View.GONE);
                        this.beautyLayout.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_mosaic", false);
                    return;
                }
                return;
            case R.id.btn_outfocusing:
                // Out-focusing also needs the GL view, because it renders through its filters.
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled() || this.glView == null) {
                    return;
                }
                ConstraintLayout constraintLayout = this.focusPanel;
                // Only opens when the focus panel exists and is hidden, so a repeat tap does
                // nothing.
                if (constraintLayout != null && constraintLayout.getVisibility() != View.VISIBLE) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("edit_start", AnalyticsManager.EventType.ACTION, "sub_category", "focusing");
                    } catch (Exception unused4) {
                    }
                    setRippleListeners(false);
                    if (this.beautyLayout != null) {
                        this.beautyTitleLabel.setText(R.string.focusing);
                        this.beautyIcon.setVisibility(View.GONE);
                        this.beautyLayout.setVisibility(View.VISIBLE);
                    }
                    animateGuideView(true, this.focusPanel);
                    // Kept ahead of the setBlurSize calls, which use blurXFilter and blurYFilter
                    // right after.
                    setOutfocusFilter();
                    this.blurSeekBar.setValue(30.0d);
                    // min is 0.4. It sets both the blur size (0.4 + 0.1 = 0.5) and the fraction of
                    // the view's shorter side used as the fade radius.
                    float min = Math.min(0.4f, 0.5f);
                    this.blurXFilter.setBlurSize(min + 0.1f);
                    this.blurYFilter.setBlurSize(min + 0.1f);
                    this.glView.requestRender();
                    if (this.drawView != null) {
                        this.drawView.setVisibility(View.VISIBLE);
                        // Sized to the GL view's final image dimensions so the draw overlay
                        // matches the rendered image.
                        this.drawView.setMode(this.glView.getFinalWidth(), this.glView.getFinalHeight());
                        // Example: a 1080 x 1920 draw view gives a radius of (int)(1080 * 0.4) =
                        // 432.
                        int min2 = (int) (((float) Math.min(this.drawView.getWidth(), this.drawView.getHeight())) * min);
                        EditDrawView editDrawView = this.drawView;
                        // The fade is centred on the view, using integer halves. For example, 1080
                        // x 1920 gives (540, 960).
                        editDrawView.setFadeXY(editDrawView.getWidth() / 2, this.drawView.getHeight() / 2);
                        this.drawView.setFadeRadius(min2);
                        return;
                    }
                    return;
                }
                return;
            case R.id.btn_skintone:
                openSkinToneMenu("frag_skintone");
                return;
            case R.id.btn_title_beauty:
                // Toggles the value display based on whether the title text is currently on
                // screen.
                if (this.titleText != null && this.titleText.isShown()) {
                    setValueVisible(false);
                    return;
                }
                setValueVisible(true);
                return;
            case R.id.btn_waist:
                openWaistMenu();
                return;
            case R.id.btn_watermark:
                // Ignored while the logo menu is already showing.
                if (isLogoMenuShowing()) {
                    return;
                }
                ProgressBar progress3 = this.progressBar;
                if (progress3 != null && progress3.getVisibility() != 0) {
                    this.progressBar.setVisibility(0);
                }
                try {
                    AnalyticsManager.getInstance(getContext()).logEvent("edit_start", AnalyticsManager.EventType.ACTION, "sub_category", "watermark");
                } catch (Exception unused5) {
                }
                // Same reload path as the beauty panel. The logo fragment opens only after the
                // image is loaded again.
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    loadImage(new AnimationCallback() {
                        @Override
                        public void onCancel() {
                            if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == 0) {
                                FragmentEditImage.this.progressBar.setVisibility(8);
                            }
                        }

                        @Override
                        public void onConfirm() {
                            FragmentEditImage.this.showFragment("frag_logo", false);
                            if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == 0) {
                                FragmentEditImage.this.progressBar.setVisibility(8);
                            }
                        }
                    });
                    return;
                }
                if (this.beautyLayout != null) {
                    this.beautyTitleLabel.setText(R.string.edit_watermark);
                    this.beautyIcon.setVisibility(View.GONE);
                    this.beautyLayout.setVisibility(View.VISIBLE);
                }
                showFragment("frag_logo", false);
                ProgressBar progress4 = this.progressBar;
                if (progress4 != null && progress4.getVisibility() == 0) {
                    this.progressBar.setVisibility(8);
                    return;
                }
                return;
            // Title taps act only while the help icon is visible. Whitening and softening play
            // their guide videos. Any other tool gets the guide coordinates as an event.
            case R.id.ly_beauty_title:
                if (this.beautyIcon != null && this.beautyIcon.getVisibility() == View.VISIBLE) {
                    ConstraintLayout constraintLayout2 = this.whiteningPanel;
                    if (constraintLayout2 != null && constraintLayout2.getVisibility() == View.VISIBLE) {
                        playGuideVideo(R.raw.guide_whitening, R.string.guide_whitening);
                        return;
                    }
                    ConstraintLayout constraintLayout3 = this.softeningPanel;
                    if (constraintLayout3 != null && constraintLayout3.getVisibility() == View.VISIBLE) {
                        playGuideVideo(R.raw.guide_softening, R.string.guide_softning);
                        return;
                    }
                    RxBus.getInstance().post(new IntPair(this.guideX, this.guideY));
                    return;
                }
                return;
            case R.id.ly_guide:
                // Tapping the guide overlay dismisses it the same way as the back key.
                onBackPressed();
                return;
            case R.id.btn_bulge_eye:
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    return;
                }
                if (getEyeFragment() == null) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION, "sub_category", "eye");
                    } catch (Exception unused6) {
                    }
                    if (this.beautyLayout != null) {
                        this.beautyTitleLabel.setText(R.string.bulge_eye);
                        this.beautyIcon.setVisibility(View.VISIBLE);
                        this.beautyLayout.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_eye", false);
                    return;
                }
                return;
            case R.id.btn_color_setting:
                // Adjust renders through the GL view, so it needs one as well as a live bitmap.
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled() || this.glView == null) {
                    return;
                }
                if (!isAdjustMenuShowing()) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("edit_start", AnalyticsManager.EventType.ACTION, "sub_category", "adjust");
                    } catch (Exception unused7) {
                    }
                    if (this.beautyLayout != null) {
                        this.beautyTitleLabel.setText(R.string.adjust);
                        this.beautyIcon.setVisibility(View.GONE);
                        this.beautyLayout.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_adjust", false);
                    // A fresh filter chain is built on every opening. Starting values are
                    // brightness 0, contrast and saturation 1, and sharpness 0. Vignette, warmth
                    // and tint keep their filters' own defaults.
                    ColorAdjustFilter mVar = new ColorAdjustFilter();
                    mVar.addType(ColorAdjustFilter.Type.SHARPEN);
                    mVar.addType(ColorAdjustFilter.Type.BRIGHTENESS);
                    mVar.addType(ColorAdjustFilter.Type.SATURATION);
                    mVar.addType(ColorAdjustFilter.Type.CONTRAST);
                    mVar.addType(ColorAdjustFilter.Type.VIGNETTE);
                    mVar.setBrightness(0.0f);
                    mVar.setContrast(1.0f);
                    mVar.setSaturation(1.0f);
                    mVar.setSharpness(0.0f);
                    WarmthFilter zVar = new WarmthFilter();
                    TintFilter aaVar = new TintFilter();
                    this.glView.setShader(new AdjustFilterGroup(mVar, zVar, aaVar));
                    Logger.e("button color setting : " + (CameraConfig.thumbnailBitmap != null) + " " + (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()));
                    // All seven adjusters are created together, so a null brightnessAdjuster means
                    // none exist yet.
                    if (this.brightnessAdjuster == null) {
                        this.brightnessAdjuster = new FilterAdjuster(mVar, ColorAdjustFilter.Type.BRIGHTENESS);
                        this.contrastAdjuster = new FilterAdjuster(mVar, ColorAdjustFilter.Type.CONTRAST);
                        this.saturationAdjuster = new FilterAdjuster(mVar, ColorAdjustFilter.Type.SATURATION);
                        this.sharpenAdjuster = new FilterAdjuster(mVar, ColorAdjustFilter.Type.SHARPEN);
                        this.vignetteAdjuster = new FilterAdjuster(mVar, ColorAdjustFilter.Type.VIGNETTE);
                        this.warmthAdjuster = new FilterAdjuster(zVar);
                        this.tintAdjuster = new FilterAdjuster(aaVar);
                        return;
                    }
                    // Existing adjusters are re-pointed at the new filter instances, because the
                    // chain set on the GL view is the one just built. Warmth and tint pass no
                    // type, matching their single-argument constructors.
                    this.brightnessAdjuster.setFilter(mVar, ColorAdjustFilter.Type.BRIGHTENESS);
                    this.contrastAdjuster.setFilter(mVar, ColorAdjustFilter.Type.CONTRAST);
                    this.saturationAdjuster.setFilter(mVar, ColorAdjustFilter.Type.SATURATION);
                    this.sharpenAdjuster.setFilter(mVar, ColorAdjustFilter.Type.SHARPEN);
                    this.vignetteAdjuster.setFilter(mVar, ColorAdjustFilter.Type.VIGNETTE);
                    this.warmthAdjuster.setFilter(zVar, null);
                    this.tintAdjuster.setFilter(aaVar, null);
                    return;
                }
                return;
            case R.id.btn_darkcircle:
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    return;
                }
                if (getDarkCircleFragment() == null) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION, "sub_category", "darkcircle");
                    } catch (Exception unused8) {
                    }
                    if (this.beautyLayout != null) {
                        this.beautyTitleLabel.setText(R.string.darkcircle);
                        this.beautyIcon.setVisibility(View.VISIBLE);
                        this.beautyLayout.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_darkcircle", false);
                    return;
                }
                return;
            case R.id.btn_delete:
                deleteImage(false);
                return;
            case R.id.btn_edit:
                if (this.editMenuLayout.getVisibility() != View.VISIBLE) {
                    showEditMenu(true);
                    return;
                } else {
                    showEditMenu(false);
                    return;
                }
            case R.id.btn_edit_cancel:
                // getActivity is null once the fragment is detached. The cast expects a JPActivity
                // host.
                if (getActivity() != null) {
                    ((JPActivity) getActivity()).goBack();
                    return;
                }
                return;
            case R.id.btn_edit_edit:
                toggleEditPanel();
                return;
            case R.id.btn_edit_filter:
                openFilterMenu();
                return;
            case R.id.btn_edit_ok:
                // A zero-alpha apply button makes this tap act as cancel. It is re-dispatched
                // through onClickView, so the guards above run again.
                if (this.btnEditApply.getAlpha() > 0.0f) {
                    openMiscMenu();
                    return;
                } else {
                    onClickView(this.btnEditCancel);
                    return;
                }
            case R.id.btn_edit_sticker:
                openStickerMenu();
                return;
            case R.id.btn_edit_tilt:
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    return;
                }
                if (getTiltFragment() == null) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("edit_start", AnalyticsManager.EventType.ACTION, "sub_category", "tilt");
                    } catch (Exception unused9) {
                    }
                    if (this.beautyLayout != null) {
                        this.beautyTitleLabel.setText(R.string.tilt);
                        this.beautyIcon.setVisibility(View.GONE);
                        this.beautyLayout.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_tilt", false);
                    return;
                }
                return;
            case R.id.btn_female_abs:
                openFemaleAbsMenu();
                return;
            case R.id.btn_female_breast:
                openFemaleBreastMenu();
                return;
            case R.id.btn_male_abs:
                openMaleAbsMenu();
                return;
            case R.id.btn_remove_mean:
                openBlemishMenu();
                return;
            case R.id.btn_share:
                share();
                return;
            case R.id.btn_smoothskin:
                openSkinSmoothMenu();
                Logger.e("NAVI_BEAUTY_SOFTENING onClickView enterSkinSmooth()");
                return;
            case R.id.btn_whitenning:
                openWhiteningMenu();
                return;
            case R.id.btn_pecs:
                openPecsMenu();
                return;
            case R.id.btn_beauty_automation:
                // Auto beauty needs both a live bitmap and the GL view before its fragment opens.
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    return;
                }
                if (this.glView == null) {
                    return;
                }
                if (getAutoBeautyFragment() == null) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION, "sub_category", "auto");
                    } catch (Exception unused10) {
                    }
                    if (this.beautyLayout != null) {
                        this.beautyTitleLabel.setText(R.string.auto_beauty);
                        this.beautyIcon.setVisibility(View.GONE);
                        this.beautyLayout.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_autobeauty", false);
                    return;
                }
                return;
            case R.id.btn_smile:
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    return;
                }
                if (getSmileFragment() == null) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION, "sub_category", "smile");
                    } catch (Exception unused11) {
                    }
                    if (this.beautyLayout != null) {
                        this.beautyTitleLabel.setText(R.string.smile);
                        this.beautyIcon.setVisibility(View.VISIBLE);
                        this.beautyLayout.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_smile", false);
                    return;
                }
                return;
            case R.id.btn_title_random:
                // The random filter applies only when a filter controller exists. Otherwise the
                // tap has no visible effect.
                if (this.filterController != null) {
                    this.filterController.applyRandomFilter();
                    return;
                } else {
                    new Throwable("filterManager is null");
                    return;
                }
            case R.id.btn_spring:
                openSpringMenu();
                return;
            case R.id.btn_rotate:
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled() || this.glView == null) {
                    return;
                }
                if (getRotateFragment() == null) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("edit_start", AnalyticsManager.EventType.ACTION, "sub_category", "rotate");
                    } catch (Exception unused12) {
                    }
                    if (this.beautyLayout != null) {
                        this.beautyTitleLabel.setText(R.string.rotation);
                        this.beautyIcon.setVisibility(View.GONE);
                        this.beautyLayout.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_rotate", false);
                    return;
                }
                return;
            case R.id.btn_sexy:
                openSexyMenu();
                return;
            case R.id.btn_liquify:
            case R.id.btn_liquify_body:
                // The flag is set to true only here. A plain facelift tap leaves its current
                // value.
                this.liquifyMode = true;
                // falls through: liquify opens the face lift menu
            case R.id.btn_facelift:
                openFaceLiftMenu();
                return;
            case R.id.btn_noselift:
                openNoseMenu();
                return;
            case R.id.btn_pelvis:
                openPelvisMenu();
                return;
            case R.id.btn_save:
                trackEditEntry();
                return;
            default:
                return;
        }
    }

}
