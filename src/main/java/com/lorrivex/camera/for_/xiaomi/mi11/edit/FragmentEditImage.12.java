package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.graphics.drawable.AnimationDrawable;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.elvaren.android.engine.shader.AdjustShader;
import com.elvaren.android.engine.shader.ShaderProgram;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.android.filter.pack.FilterPackManager;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.ui.RippleConstraintLayout;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.animation.core.AnimationComposer;
import com.elvaren.base.util.DeviceUtils;
import com.elvaren.base.util.RxBus;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.CameraStates;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.Filter;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterEngine;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterFactory;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ImageSaver;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CustomHorizontalScrollView;
import com.lorrivex.camera.for_.xiaomi.mi11.util.MoveGestureDetector;

/**
 * Edit screen for a single image. It owns the GL preview, the menu rows and the ad box, and it
 * receives save results and seek-bar events through the two interfaces it implements.
 */
public class FragmentEditImage extends EditFragment implements ImageSaver.EditResultListener, StartPointSeekBar.OnSeekBarChangeListener {

/**
 * Both values are set only in the constructor and have getters only.
 */
public static class IntPair {
    private int second;
    private int first;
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

/**
 * Label and size are fixed at construction; there are no setters.
 */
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

private ConstraintLayout adjustLayout;
private FragmentAdjust adjustFragment = null;
private ConstraintLayout beautyLayout;

private ScaleImageView bodyIconFull;
private ScaleImageView btnDelete;
private ScaleImageView blemishIcon;
private ScaleTextView brightLabel;
private ScaleTextView autoBeautyText;
private ScaleTextView btnSpring;
private ScaleTextView btnLiquifyBody;
private ScaleTextView btnMosaic;
private ScaleTextView btnRotate;
private CustomHorizontalScrollView toolScroll;
private CustomHorizontalScrollView beautyScrollView;
private CustomHorizontalScrollView adjustScrollView;
private ScaleTextView bodyLabel;
private ScaleTextView adjustTab;
private ScaleTextView leftLabel;
private ScaleTextView blurLabel;
private ScaleTextView blurLabel2;
private ScaleTextView alphaText;

private ScaleTextView btnOutfocusing;
private ScaleTextView btnRemoveMean;

private ScaleTextView btnAutoBeauty;
private ScaleTextView btnNoselift;
private ScaleTextView btnNose;
private ScaleTextView btnBulgeEye;

private ScaleTextView btnSmile;
private ScaleTextView btnWhitening;
private ScaleTextView btnPelvis;
private ScaleTextView btnLiquify;

private ConstraintLayout editMenuLayout;
private ScaleTextView btnEditEdit;
private ScaleTextView btnEditFilter;
private ScaleTextView btnEditSticker;
private ScaleTextView btnEditBeauty;
private ScaleTextView btnEditBody;

private ScaleConstraintLayout adLayout;
private ScaleConstraintLayout adClickLayout;
private ImageView adIcon;
private ImageView adIconBeauty;

private TextView titleText;

private AdjustShader contrastAdjuster;
private AdjustShader colorAdjusterA;

private float rotation;
private boolean bottomPanelOpen;
private boolean effectApplied;
private FilterController filterController;
private FilterEngine filterLoader;
private AcceptDismissCallback callback;

private ConstraintLayout containerLayout;
private GestureDetector gestureDetector;
private MoveGestureDetector moveDetector;
private ProgressBar progressBar;
private boolean adLoading = false;
private boolean gpuReady = false;
private GLImageView glView;
private View rootView;
private View bottomBar4;

private View overlayView;
private ScaleTextView btnFemaleBreast;
private ScaleTextView btnFemaleAbs;
private ScaleTextView btnMaleAbs;
private ScaleTextView btnPecs;
private ScaleTextView btnSkintone;
private ScaleTextView btnSexy;

/**
 * Each ad icon is looked up once, while its field is still null. A later call reuses it and does
 * not replace its background.
 */
protected void setupAdViews() {
    if (adIcon == null) {
        adIcon = rootView.findViewById(R.id.iv_iconAdPresent);
        if (CameraConfig.showGrid) // Korea
        {
            adIcon.setBackgroundResource(R.drawable.ad1_animation_kr);
        } else {
            adIcon.setBackgroundResource(R.drawable.ad1_animation_eng);
        }
    }

    if (adIconBeauty == null) {
        adIconBeauty = rootView.findViewById(R.id.iv_iconAdPresent_beauty);
        if (CameraConfig.showGrid) // Korea
        {
            adIconBeauty.setBackgroundResource(R.drawable.ad1_animation_kr);
        } else {
            adIconBeauty.setBackgroundResource(R.drawable.ad1_animation_eng);
        }
    }
    adLayout.setOnClickListener(v -> onAdClick(v));

    // The click area is only ever shown here, never hidden; it stays gone unless soundEnabled is
    // set.
    if (CameraConfig.soundEnabled) {
        adClickLayout.setVisibility(View.VISIBLE);
    }

    adClickLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks are ignored while a filter fragment is open or the view is detached from its
            // activity. They are also ignored while the progress bar is visible, unless adLoading
            // is set.
            if (getFilterFragment() != null) {
                return;
            }
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE && !adLoading) {
                return;
            }
            if (getActivity() == null) {
                return;
            }
            String adId = null;
            // Any analytics error is logged and swallowed, so a click never escapes with an
            // exception.
            try {
                AnalyticsManager.getInstance(getActivity()).sendEvent("AdBox_Click", "AdBox", "Click", bottomPanelOpen ? "Gallery_Beauty" : "Unknown", "Value1", adId.isEmpty() ? "Unknown" : adId);
            } catch (Exception e) {
                Logger.e("sendFirebaseAnalytics error");
            }
        }
    });
    try {
        // The beauty icon is animated only while the beauty panel is visible.
        if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE && adIconBeauty != null) {
            // The background is cast to an AnimationDrawable. A different drawable throws here and
            // is caught below, which also skips the icon after it.
            AnimationDrawable frameAnimation2 = (AnimationDrawable) adIconBeauty.getBackground();
            // Started only when not running, so calling this again does not restart the frames.
            if (frameAnimation2 != null && !frameAnimation2.isRunning()) {
                frameAnimation2.start();
            }
        }
        if (adIcon != null) {
            AnimationDrawable frameAnimation = (AnimationDrawable) adIcon.getBackground();
            if (frameAnimation != null && !frameAnimation.isRunning()) {
                frameAnimation.start();
            }
        }
        AnimationComposer dialog = null;
        if (dialog != null) {
            dialog.start();
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
}

/**
 * Same guards as the click area above; only the label sent with the event differs.
 */
private void onAdClick(View view) {
    if (getFilterFragment() != null) {
        return;
    }
    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE && !adLoading) {
        return;
    }
    if (getActivity() == null) {
        return;
    }

    String adId = null;
    try {
        AnalyticsManager.getInstance(getActivity()).sendEvent("AdBox_Click", "AdBox", "Click", bottomPanelOpen ? "Gallery_detail" : "Unknown", "Value1", adId);
    } catch (Exception e) {
        Logger.e("sendFirebaseAnalytics error");
    }
}

/**
 * The filter packs are initialised only once. Without a context that step is skipped, but the
 * controller is still created.
 */
private void loadFilters(int index) {
    if (!FilterPackManager.isInitialized()) {
        if (getContext() != null) {
            FilterPackManager.initialize(
                    getContext(),
                    DeviceUtils.readAssetText(getContext(), "filter_pack_premium.json"),
                    DeviceUtils.readAssetText(getContext(), "filter_pack_selfie.json"),
                    DeviceUtils.readAssetText(getContext(), "filter_pack_basic.json"),
                    DeviceUtils.readAssetText(getContext(), "filter_pack_yummy.json"),
                    DeviceUtils.readAssetText(getContext(), "filter_pack_bluehawaii.json"),
                    DeviceUtils.readAssetText(getContext(), "filter_pack_limitededition.json"),
                    DeviceUtils.readAssetText(getContext(), "filter_pack_newyork.json")
            );
        }

    }
    // Applied and previewed filters share one path and differ only in the commit flag. Toggling
    // the panel drives the greeting animation.
    filterController = FilterFactory.INSTANCE.createController(getContext(), new FilterController.FilterListener() {
        @Override
        public void onFilterApplied(Filter filter, int index) {
            applyFilterItem(filter, index, true);
        }

        @Override
        public void onFilterPreviewed(Filter filter, int index) {
            applyFilterItem(filter, index, false);
        }

        @Override
        public void onPanelToggled(int index, boolean show) {
            animateGreeting(show);
        }
    }, index);
    // createController may return null, so load only runs on a real controller.
    if (filterController != null) {
        filterController.load();
    }
}

/**
 * Does nothing until filterLoader is set, and then relies on glView being set as well. commit is
 * true for an applied filter and false for a preview.
 */
private void applyFilterItem(Filter filter, int index, boolean commit) {
    if (filterLoader != null) {
        ShaderProgram shader = filterLoader.createShader(getContext(), filter.getShaderInfo().getType(), filter.getShaderInfo().getName(), filter.getPath(), filter.getShaderInfo().getTexture(), filter.getShaderInfo().getBlend(), true);
        glView.setShader(shader);
        playGuideVideo(filter.getGuideVideo(), filter.getGuideText());

        // The shader is already on glView when this is posted, so subscribers see the state that
        // is on screen.
        RxBus.getInstance().post(new CameraStates.FilterState(shader, filter, index, commit));
    }
}

public void rotateAllViews(float degrees) {
    rotateViews(degrees, true);
}

public void rotateViews(float val, boolean isAnim) {
    this.rotation = val;
    // 250 ms when animated; 0 makes every view below jump straight to the new angle.
    int animTime = !isAnim ? 0 : 250;
    if (adIcon != null && adIcon.getVisibility() == View.VISIBLE) {
        adIcon.animate().setDuration(animTime).rotation(val);
    }
    if (adIconBeauty != null && adIconBeauty.getVisibility() == View.VISIBLE) {
        adIconBeauty.animate().setDuration(animTime).rotation(val);
    }
    if (btnEditEdit != null) {
        btnEditEdit.animate().setDuration(animTime).rotation(val);
    }
    if (btnEditFilter != null) {
        btnEditFilter.animate().setDuration(animTime).rotation(val);
    }
    if (btnEditSticker != null) {
        btnEditSticker.animate().setDuration(animTime).rotation(val);
    }
    if (btnEditBeauty != null) {
        btnEditBeauty.animate().setDuration(animTime).rotation(val);
    }
    if (btnEditBody != null) {
        btnEditBody.animate().setDuration(animTime).rotation(val);
    }
    if (btnDelete != null) {
        btnDelete.animate().setDuration(animTime).rotation(val);
    }
    if (bodyIconFull != null) {
        bodyIconFull.animate().setDuration(animTime).rotation(val);
    }
    if (blemishIcon != null) {
        blemishIcon.animate().setDuration(animTime).rotation(val);
    }

    int animTime_2 = animTime;

    if (adjustLayout != null) {
        // A hidden panel is rotated with duration 0, so its labels are already upright when it is
        // shown and no turn is seen.
        animTime_2 = adjustLayout.getVisibility() == View.VISIBLE ? animTime : 0;

        // One try wraps the whole block, so a null label ends rotation for the labels after it in
        // this panel. The beauty panel and the sub-fragments below still rotate.
        try {
            blurLabel.animate().setDuration(animTime_2).rotation(val);
            blurLabel.animate().setDuration(animTime_2).rotation(val);

            bodyLabel.animate().setDuration(animTime_2).rotation(val);
            btnMosaic.animate().setDuration(animTime_2).rotation(val);

            adjustTab.animate().setDuration(animTime_2).rotation(val);
            btnRotate.animate().setDuration(animTime_2).rotation(val);

            alphaText.animate().setDuration(animTime_2).rotation(val);
            btnOutfocusing.animate().setDuration(animTime_2).rotation(val);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    if (beautyLayout != null) {
        animTime_2 = beautyLayout.getVisibility() == View.VISIBLE ? animTime : 0;
        try {

            autoBeautyText.animate().setDuration(animTime_2).rotation(val);
            btnSpring.animate().setDuration(animTime_2).rotation(val);
            btnWhitening.animate().setDuration(animTime_2).rotation(val);
            btnRemoveMean.animate().setDuration(animTime_2).rotation(val);

            blurLabel2.animate().setDuration(animTime_2).rotation(val);
            btnBulgeEye.animate().setDuration(animTime_2).rotation(val);

            btnAutoBeauty.animate().setDuration(animTime_2).rotation(val);
            btnNoselift.animate().setDuration(animTime_2).rotation(val);

            leftLabel.animate().setDuration(animTime_2).rotation(val);
            btnSmile.animate().setDuration(animTime_2).rotation(val);

            btnNose.animate().setDuration(animTime_2).rotation(val);

            btnPelvis.animate().setDuration(animTime_2).rotation(val);
            btnLiquify.animate().setDuration(animTime_2).rotation(val);

            btnLiquifyBody.animate().setDuration(animTime_2).rotation(val);
            btnFemaleBreast.animate().setDuration(animTime_2).rotation(val);

            btnSexy.animate().setDuration(animTime_2).rotation(val);
            btnFemaleAbs.animate().setDuration(animTime_2).rotation(val);

            btnMaleAbs.animate().setDuration(animTime_2).rotation(val);
            btnPecs.animate().setDuration(animTime_2).rotation(val);

            btnSkintone.animate().setDuration(animTime_2).rotation(val);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    if (getFaceLiftFragment() != null) {
        // Sub-fragments take whole degrees, and the cast truncates toward zero (89.7 becomes 89).
        // They always use animTime, whatever the visibility of the panels above.
        getFaceLiftFragment().rotateView((int) val, animTime);
    }

    if (getSpringFragment() != null) {
        getSpringFragment().rotateView((int) val, animTime);
    }

    if (getNoseFragment() != null) {
        getNoseFragment().rotateView((int) val, animTime);
    }

    if (getEyeFragment() != null) {
        getEyeFragment().rotateView((int) val, animTime);
    }

    if (getBlurFragment() != null) {
        getBlurFragment().rotateView((int) val, animTime);
    }

    if (getDarkCircleFragment() != null) {
        getDarkCircleFragment().rotateView((int) val, animTime);
    }

    if (getSmileFragment() != null) {
        getSmileFragment().rotateView((int) val, animTime);
    }

    if (getWaistFragment() != null) {
        getWaistFragment().rotateView((int) val, animTime);
    }

    if (getPelvisFragment() != null) {
        getPelvisFragment().rotateView((int) val, animTime);
    }

    if (getTiltFragment() != null) {
        getTiltFragment().rotateView((int) val, animTime);
    }

    if (getCropFragment() != null) {
        getCropFragment().rotateView((int) val, animTime);
    }

    if (getRotateFragment() != null) {
        getRotateFragment().rotateView((int) val, animTime);
    }

    if (getMosaicFragment() != null) {
        getMosaicFragment().rotateView((int) val, animTime);
    }

    if (getAutoBeautyFragment() != null) {
        getAutoBeautyFragment().rotateView((int) val, animTime);
    }

    // The adjust fragment is rotated only while its menu is showing; otherwise it is left at its
    // old angle.
    if (isAdjustMenuShowing()) {
        adjustFragment.rotateView((int) val, animTime);
    }
}

/**
 * Alpha is restored as well as visibility, because hideGpuImage only zeroes alpha.
 */
private void showGpuImage() {
    if (bottomPanelOpen && glView != null) {
        Logger.e("gpuimage visible");
        ((View) glView).setVisibility(View.VISIBLE);
        ((View) glView).setAlpha(1f);
    }
}

/**
 * Only alpha drops to 0; visibility and the GL surface stay, so showGpuImage can bring the image
 * back.
 */
public void hideGpuImage() {
    if (bottomPanelOpen && glView != null) {

        effectApplied = false;
        ((View) glView).setAlpha(0);
    }
}

/**
 * Order: recycle the shared thumbnail, notify the callback, reset flags, clear the surface, then
 * hide. Nothing happens unless the bottom panel is open.
 */
public void releaseGpuView() {
    if (bottomPanelOpen && glView != null) {
        Logger.e("jdoe gpuimage gone");

        // The isRecycled check keeps a second call from recycling the same bitmap twice.
        if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
            CameraConfig.thumbnailBitmap.recycle();
        }
        if (callback != null) {
            callback.onAccept();
        }
        effectApplied = false;
        gpuReady = false;
        ((GLTextureBase) glView).clearSurface();
        ((View) glView).setAlpha(0);
        // The state is marked saved only while brightLabel is visible.
        if (brightLabel != null && brightLabel.getVisibility() == View.VISIBLE) {
            setEditState(SaveState.SAVED);
        }
    }
}

/**
 * Unlike the methods above, this runs whether or not the bottom panel is open.
 */
public void releaseGpuImage() {
    if (glView != null) {
        Logger.e("jdoe gpuimage releaseGPUImage");
        glView.releaseImage();
    }
}

/**
 * Attaches or detaches this fragment as ripple click listener on every menu item.
 */
private void setRippleListeners(boolean val) {
    // Only direct children of each scroll view's first child are reached. Children that are not
    // RippleConstraintLayout are skipped.
    if (beautyScrollView != null && beautyScrollView.getChildAt(0) != null) {
        for (int index = 0; index < ((ViewGroup) beautyScrollView.getChildAt(0)).getChildCount(); index++) {
            final View child = ((ViewGroup) beautyScrollView.getChildAt(0)).getChildAt(index);
            if (child != null) {
                if (val) {
                    if (child instanceof RippleConstraintLayout) {
                        ((RippleConstraintLayout) child).setOnClickRippleListener(this);
                    }
                } else {
                    if (child instanceof RippleConstraintLayout) {
                        ((RippleConstraintLayout) child).setOnClickRippleListener(null);
                    }
                }
            }
        }
    }
    if (adjustScrollView != null && adjustScrollView.getChildAt(0) != null) {
        for (int index = 0; index < ((ViewGroup) adjustScrollView.getChildAt(0)).getChildCount(); index++) {
            final View child = ((ViewGroup) adjustScrollView.getChildAt(0)).getChildAt(index);
            if (child != null) {
                if (val) {
                    if (child instanceof RippleConstraintLayout) {
                        ((RippleConstraintLayout) child).setOnClickRippleListener(this);
                    }
                } else {
                    if (child instanceof RippleConstraintLayout) {
                        ((RippleConstraintLayout) child).setOnClickRippleListener(null);
                    }
                }
            }
        }
    }
    if (toolScroll != null && toolScroll.getChildAt(0) != null) {
        for (int index = 0; index < ((ViewGroup) toolScroll.getChildAt(0)).getChildCount(); index++) {
            final View child = ((ViewGroup) toolScroll.getChildAt(0)).getChildAt(index);
            if (child != null) {
                if (val) {
                    if (child instanceof RippleConstraintLayout) {
                        ((RippleConstraintLayout) child).setOnClickRippleListener(this);
                    }
                } else {
                    if (child instanceof RippleConstraintLayout) {
                        ((RippleConstraintLayout) child).setOnClickRippleListener(null);
                    }
                }
            }
        }
    }

    if (editMenuLayout != null) {
        for (int index = 0; index < editMenuLayout.getChildCount(); index++) {
            final View child = editMenuLayout.getChildAt(index);
            if (child != null) {
                if (val) {
                    if (child instanceof RippleConstraintLayout) {
                        ((RippleConstraintLayout) child).setOnClickRippleListener(this);
                    }
                } else {
                    if (child instanceof RippleConstraintLayout) {
                        ((RippleConstraintLayout) child).setOnClickRippleListener(null);
                    }
                }
            }
        }
    }
    // The body icon is enabled and disabled together with the ripple listeners.
    if (bodyIconFull != null) {
        bodyIconFull.setEnabled(val);

    }

}

public interface DoneListener {
    void onDone();
}

/**
 * releaseGpuView calls onAccept after recycling the thumbnail and before clearing the surface.
 */
public interface AcceptDismissCallback {
    void onApply();

    void onAccept();
}

public interface AnimationCallback {
    void onConfirm();

    void onCancel();
}

public interface ToggleListener {
    void onToggle(boolean value);
}

}
