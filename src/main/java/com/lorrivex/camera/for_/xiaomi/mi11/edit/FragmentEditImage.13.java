package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.animation.ObjectAnimator;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.elvaren.android.engine.filter.AdjustFilter;
import com.elvaren.android.engine.filter.DefaultFilter;
import com.elvaren.android.engine.filter.FilterShader;
import com.elvaren.android.engine.view.GLRenderView;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.TextDrawableFactory.TextDrawable;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandySnackbarFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.bus.event.EditResultListener;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.FragmentLogo;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoManager;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.sticker.FragmentStickerEdit;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.FragmentAlbumDetail;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CustomHorizontalScrollView;
import com.lorrivex.camera.for_.xiaomi.mi11.util.MoveGestureDetector;

/**
 * Image editing screen that hosts the tool fragments and routes the back key between them.
 * autoApply and finishOnResume together decide whether leaving saves, asks or applies.
 */
public class FragmentEditImage extends EditFragment implements EditResultListener, StartPointSeekBar.OnSeekBarChangeListener {

    /**
     * Passed to hideUI; its onDone finishes teardown once the UI is hidden.
     */
    public interface DoneListener {
        void onDone();
    }

    private int barHeight = 120;

    private boolean busy;

    /**
     * When true, results are kept in place and leaving with an unsaved edit shows the save alert.
     * When false, leaving applies through the callback or finishes the activity.
     */
    private boolean autoApply = true;

    /**
     * Set elsewhere. Read only by back handling, which releases all tools and detaches at once
     * when it is true.
     */
    private boolean pendingDetach;
    private Animation animationC;
    private ImageView adIconBeauty;
    private ImageView adIcon;

    private boolean isFragmentVisible;
    private boolean isLoading;

    private FragmentStickerEdit stickerFragment = null;

    private FragmentLogo logoFragment = null;
    private boolean isLogoEditing = false;
    /**
     * -1 means no logo is selected; otherwise it indexes the logo manager's list.
     */
    private int logoIndex = -1;
    private LogoManager logoManager;
    private ImageView logoImage;
    private PointF logoOffset;

    private GLRenderView glView;
    private View rootView;
    private View overlayView;

    /**
     * Both detach and hide reset the same state before the base call: visibility flag, beauty
     * menu, level display, finishOnResume and the dismiss callback. A later show starts with no
     * pending save.
     */
    @Override
    public void detachFragment(){
        isFragmentVisible = false;
        if(beautyLayout != null) {
            beautyLayout.setVisibility(View.INVISIBLE);
        }
        finishOnResume = false;
        CameraConfig.showLevel = false;
        detachCallback = null;
        super.detachFragment();
    }

    /**
     * Mirrors detachFragment; keep the two resets in step when either changes.
     */
    @Override
    public void hideFragment(){
        isFragmentVisible = false;
        if(beautyLayout != null) {
            beautyLayout.setVisibility(View.INVISIBLE);
        }
        finishOnResume = false;
        CameraConfig.showLevel = false;
        detachCallback = null;
        super.hideFragment();
    }

    /**
     * Closes every tool fragment that is open. Only the adjust fragment reference is cleared here,
     * and only if it was not already detached. The filter fragment is detached rather than
     * removed, and its slider panel is hidden first.
     */
    private void releaseFragments() {
        if (getNoseFragment() != null) {
            getNoseFragment().remove();
        }

        if (getRotateFragment() != null) {
            getRotateFragment().remove();
        }

        if (adjustFragment != null && !adjustFragment.isDetached()) {
            adjustFragment.remove();
            adjustFragment = null;
        }

        if (getBlurFragment() != null) {
            getBlurFragment().remove();
        }

        if (getCropFragment() != null) {
            getCropFragment().remove();
        }

        if (getDarkCircleFragment() != null) {
            getDarkCircleFragment().remove();
        }

        if (getEyeFragment() != null) {
            getEyeFragment().remove();
        }

        if (getFaceLiftFragment() != null) {
            getFaceLiftFragment().remove();
        }

        if (getMosaicFragment() != null) {
            getMosaicFragment().remove();
        }

        if (getAutoBeautyFragment() != null) {
            getAutoBeautyFragment().remove();
        }

        if (getSmileFragment() != null) {
            getSmileFragment().remove();
        }

        if (getWaistFragment() != null) {
            getWaistFragment().remove();
        }

        if (getPelvisFragment() != null) {
            getPelvisFragment().remove();
        }

        if (getSpringFragment() != null) {
            getSpringFragment().remove();
        }

        if (getTiltFragment() != null) {
            getTiltFragment().remove();
        }

        if (getFilterFragment() != null) {
            setSliderPanelVisible(false);
            getFilterFragment().detachFragment();
        }
    }

    /**
     * Back handling returns true when the press is consumed here and false when the caller should
     * go on closing. Checks run in a fixed order: base class, guide overlay, pending auto-detach,
     * loading and busy guards, then the first open tool in the chain below. Reordering the chain
     * changes which tool closes first when several are open.
     */
    @Override
    public boolean onBackPressed() {
        if (super.onBackPressed()) {
            return true;
        }

        boolean isClose = true;

        if (isGuideVisible()) {
            View bgVideo = containerLayout.findViewById(R.id.bg_video);
            ConstraintLayout guideVideoLayer = containerLayout.findViewById(R.id.ly_guide_video);
            if (guideVideoLayer != null) {
                guideVideoLayer.setVisibility(View.GONE);
            }
            if (bgVideo != null) {
                bgVideo.setVisibility(View.VISIBLE);
            }

            if (guideLayer != null) {
                guideLayer.setVisibility(View.GONE);
            }
            return true;
        } else {
            // With auto-apply on and a detach pending, everything is released and detached at
            // once. False is returned so the caller completes the close, and no save state is
            // reported.
            if (autoApply && pendingDetach) {
                releaseFragments();
                detachFragment();
                pendingDetach = false;
                return false;
            } else {
                // While the progress bar shows, back only clears the loading flag and is consumed.
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    isLoading = false;
                    return true;
                }

                // While busy and any of the listed tool fragments is open, back is swallowed so a
                // running tool operation is not torn down halfway.
                if (busy && (getMosaicFragment() != null || getFaceLiftFragment() != null ||
                        getNoseFragment() != null || getBlurFragment() != null || getEyeFragment() != null
                        || getDarkCircleFragment() != null   || getSpringFragment() != null
                        || getSmileFragment() != null   || getWaistFragment() != null   || getPelvisFragment() != null || getBreastFragment() != null)) {
                    return true;
                }

                if (animationC != null && animationC.hasStarted()) {
                    return true;
                }

                // Without auto-apply, a running animation does not block back.
                if (isAnimating && autoApply) {
                    return true;
                }

                // The busy flag is cleared only after every guard above has passed. An early
                // return keeps it set.
                busy = false;

                Logger.e("mino ");
                setRippleListeners(true);
                // If the sticker fragment does not handle back itself, isClose becomes false and
                // the method reports a save state and returns false.
                if (isStickerMenuShowing()) {
                    if (stickerFragment.handleBackPressed()) {
                        return true;
                    } else {
                        isClose = false;
                    }
                } else if (isAdjustMenuShowing()) {
                    sendBackEvent("Adjust");
                    if (adjustFragment != null) {
                        adjustFragment.hide();
                    }
                    showContent();
                    adjustLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (whiteningPanel != null && whiteningPanel.getVisibility() == View.VISIBLE) {
                    sendBackEvent("Whitenning");
                    animateGuideView(false, whiteningPanel);
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    removeWhiteningFilter();
                    MemoryUtil.cleanUp();
                } else if (focusPanel != null && focusPanel.getVisibility() == View.VISIBLE) {
                    sendBackEvent("Outfocusing");
                    animateGuideView(false, focusPanel);
                    showContent();
                    adjustLayout.setVisibility(View.VISIBLE);
                    removeOutfocusFilter();
                    clearDrawView();
                    MemoryUtil.cleanUp();

                } else if (softeningPanel != null && softeningPanel.getVisibility() == View.VISIBLE) {
                    sendBackEvent("SmoothSkin");
                    animateGuideView(false, softeningPanel);
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    removeSkinSmoothFilter();
                    MemoryUtil.cleanUp();
                } else if (getFaceLiftFragment() != null) {
                    sendBackEvent("FaceLift");
                    // Each tool fragment gets the press first. Only when it declines does the
                    // screen return to its parent menu. Face tools return to the beauty menu,
                    // geometry and mosaic tools to the adjust menu.
                    if (getFaceLiftFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();

                } else if (getSpringFragment() != null) {
                    sendBackEvent("Spring");
                    if (getSpringFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getNoseFragment() != null) {
                    sendBackEvent("Nose");
                    if (getNoseFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getEyeFragment() != null) {
                    sendBackEvent("Eye");
                    if (getEyeFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getBreastFragment() != null) {
                    sendBackEvent("Breast");
                    if (getBreastFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    // Body-shape tools also hide the beauty panel, which the face tools above
                    // leave alone.
                    if(beautyPanel != null) beautyPanel.setVisibility(View.GONE);
                    MemoryUtil.cleanUp();
                } else if (getSkintoneFragment() != null) {
                    sendBackEvent("Skintone");
                    if (getSkintoneFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    if(beautyPanel != null) beautyPanel.setVisibility(View.GONE);
                    MemoryUtil.cleanUp();
                } else if (getMaleAbsFragment() != null) {
                    sendBackEvent("MaleAbs");
                    if (getMaleAbsFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    if(beautyPanel != null) beautyPanel.setVisibility(View.GONE);
                    MemoryUtil.cleanUp();
                } else if (getFemaleAbsFragment() != null) {
                    sendBackEvent("FemaleAbs");
                    if (getFemaleAbsFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    if(beautyPanel != null) beautyPanel.setVisibility(View.GONE);
                    MemoryUtil.cleanUp();
                } else if (getChestAbsFragment() != null) {
                    sendBackEvent("Chest");
                    if (getChestAbsFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    if(beautyPanel != null) beautyPanel.setVisibility(View.GONE);
                    MemoryUtil.cleanUp();
                } else if (getFemaleBreastAbsFragment() != null) {
                    sendBackEvent("FemaleBreast");
                    if (getFemaleBreastAbsFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    if(beautyPanel != null) beautyPanel.setVisibility(View.GONE);
                    MemoryUtil.cleanUp();
                } else if (getBlurFragment() != null) {
                    sendBackEvent("Blur");
                    if (getBlurFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getDarkCircleFragment() != null) {
                    sendBackEvent("DarkCircle");
                    if (getDarkCircleFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getSmileFragment() != null) {
                    sendBackEvent("Smile");
                    if (getSmileFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getWaistFragment() != null) {
                    sendBackEvent("Waist");
                    if (getWaistFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getPelvisFragment() != null) {
                    sendBackEvent("Pelvis");
                    if (getPelvisFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getTiltFragment() != null) {
                    sendBackEvent("Tilt");
                    if (getTiltFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    adjustLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getCropFragment() != null) {
                    sendBackEvent("Crop");
                    if (getCropFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    adjustLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getRotateFragment() != null) {
                    sendBackEvent("Rotate");
                    if (getRotateFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    adjustLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getMosaicFragment() != null) {
                    sendBackEvent("Mosaic");
                    if (getMosaicFragment().onBackPressed()) {
                        return true;
                    }

                    showContent();
                    adjustLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getAutoBeautyFragment() != null) {
                    sendBackEvent("AutoBeauty");
                    if (getAutoBeautyFragment().onBackPressed()) {

                        Logger.e("rowan is auto beauty");
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (isLogoMenuShowing()) {
                    sendBackEvent("Logo");
                    // The meaning is inverted for the logo tool. True means the logo fragment
                    // agreed to close, so the logo is restored and the layout slides back. False
                    // means it is still handling the press, so the whole press is consumed.
                    if (logoFragment.onBackPressed()) {
                        isLogoEditing = false;
                        if (logoManager != null && logoManager.getSaveInfo() != null) {
                            logoManager.getSaveInfo();
                            if (logoImage != null) {
                                // A logoIndex of -1 means no logo is chosen, so the view is hidden
                                // rather than given a drawable.
                                if (logoIndex > -1) {
                                    TextDrawable drawable = (TextDrawable) logoManager.getLogoList().get(logoIndex);

                                    drawable.clearColorFilter();

                                    if (drawable != null) {
                                        CameraLayoutHelper.setSize((int) drawable.getLogoWidth(), (int) drawable.getLogoHeight(), logoImage);
                                        logoImage.setImageDrawable(drawable);
                                    }
                                } else {
                                    logoImage.setVisibility(View.INVISIBLE);
                                }
                            }
                            updateLogoView();
                        }
                        showContent();
                        MemoryUtil.cleanUp();

                        if (getActivity() != null) {
                            FragmentAlbumDetail detailFragment = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                            if (detailFragment != null && detailFragment.getHeaderView() != null) {
                                // Header, preview and bottom bar all slide back to y = 0 over 250
                                // ms, so they line up again after the logo editor.
                                detailFragment.getHeaderView().animate().y(0).setDuration(250).start();
                            }
                        }

                        if(glView != null) ((View) glView).animate().y(0).setDuration(250).start();

                        if (bottomBar2 != null) bottomBar2.animate().y(0).setDuration(250).start();

                        float dy = 0;
                        float dx = 0;

                        // Only half of the stored offset is applied, with Y negated. An offset of
                        // (40, 60) gives a translation of (20, -30). With no offset recorded, the
                        // logo goes back to (0, 0).
                        if (logoOffset != null) {
                            dx = logoOffset.x / 2.f;
                            dy = logoOffset.y / 2.f;
                        }

                        if (logoImage != null) {
                            logoImage.setTranslationX(dx);
                            logoImage.setTranslationY(-dy);
                        }

                    } else {
                        return true;
                    }
                } else if (getFilterFragment() != null) {
                    sendBackEvent("Filter");
                    boolean ret = getFilterFragment().onBackPressed();
                    if (ret)
                        return ret;

                    Logger.e("filter mode exit");
                    // In video mode, leaving the filter recycles the shared thumbnail and detaches
                    // the whole fragment. In photo mode, only the filter fragment is removed and
                    // the preview shader is reset to the default filter.
                    if(CameraConfig.videoMode) {
                        if(CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                            CameraConfig.thumbnailBitmap.recycle();
                            CameraConfig.thumbnailBitmap = null;
                        }

                        // A hidden fragment returns false here, after the thumbnail is recycled
                        // but before detaching and before any save state is reported.
                        if(isHidden()) return false;
                        detachFragment();
                    } else {
                        // The shader is replaced before the filter fragment is removed, so the
                        // preview drops the filter at once.
                        if(glView != null) glView.setShader(new FilterShader(new DefaultFilter()));
                        bottomBar4.setVisibility(View.INVISIBLE);
                        setSliderPanelVisible(false);
                        getFilterFragment().remove();
                    }

                    // The GPU view is kept while finishOnResume is set, because that state still
                    // has an unsaved result.
                    if (!finishOnResume) {
                        releaseGpuView();
                    }
                } else if (adjustLayout != null && adjustLayout.getVisibility() == View.VISIBLE) {
                    sendBackEvent("Edit_Adjust");
                    showBottomPanel(false);

                    if (!finishOnResume) {
                        releaseGpuView();
                    }
                } else if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    sendBackEvent("Edit_Beauty");
                    showBeautyPanel(false, true);

                    // Each icon's background is cast to AnimationDrawable, so any other background
                    // type throws. The catch keeps back handling going. The beauty icon stops and
                    // the general icon starts.
                    try {
                        if (adIconBeauty != null) {
                            AnimationDrawable animationDrawable = (AnimationDrawable) adIconBeauty.getBackground();
                            if (animationDrawable != null && animationDrawable.isRunning()) {
                                animationDrawable.stop();
                            }
                        }
                        if (adIcon != null) {
                            AnimationDrawable animationDrawable = (AnimationDrawable) adIcon.getBackground();
                            if (animationDrawable != null && !animationDrawable.isRunning()) {
                                animationDrawable.start();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!finishOnResume) {
                        releaseGpuView();
                    }

                } else {
                    Logger.e("mino4 ");

                    sendBackEvent("Album_Or_Extern");
                    // Leaving with an unsaved result either asks to save and consumes back
                    // (auto-apply on) or applies through the callback and lets the caller close
                    // (auto-apply off).
                    if (finishOnResume) {
                        if (autoApply) {
                            showSaveAlert(false);
                            return true;
                        } else {
                            if (callback != null) {
                                callback.onApply();
                            }

                            finishOnResume = false;
                            releaseGpuView();
                            return false;
                        }
                    } else {
                        // When nothing is pending and auto-apply is off, back ends the whole
                        // activity.
                        if(!autoApply) {
                            if (getActivity() != null) getActivity().finish();
                            return true;
                        } else {
                            // A visible edit menu is closed first. Otherwise the UI animates out,
                            // and teardown waits for the onDone callback. isClose is false so the
                            // caller does not close the fragment while it is still animating.
                            if (editMenuLayout.getVisibility() == View.VISIBLE) {
                                showEditMenu(false);
                            } else {
                                releaseGpuView();
                                hideUI(new DoneListener() {
                                    @Override
                                    public void onDone() {
                                        rootView.setVisibility(View.INVISIBLE);
                                        editMenuLayout.setVisibility(View.INVISIBLE);
                                        // The thumbnail is shared through CameraConfig, so it is
                                        // recycled at most once and always set to null so later
                                        // checks see it as gone.
                                        if(CameraConfig.thumbnailBitmap != null) {
                                            if (!CameraConfig.thumbnailBitmap.isRecycled()) {
                                                CameraConfig.thumbnailBitmap.recycle();
                                            }
                                            CameraConfig.thumbnailBitmap = null;
                                        }
                                        releaseFragments();
                                        hideFragment();
                                    }
                                });
                                isClose = false;
                            }
                        }
                    }
                }
            }
        }

        // Every path that reaches here reports a save state. NEED_SAVE is reported while
        // finishOnResume is still set, SAVED otherwise.
        if (finishOnResume) {
            notifySaveState(EditFragment.SaveState.NEED_SAVE);
        } else {
            notifySaveState(EditFragment.SaveState.SAVED);
        }

        return isClose;
    }

    // Asks whether the edited image should be saved before leaving.
    private void showSaveAlert(boolean isAlarm) {
        String message = getString(R.string.album_alert_cancel);
        // The suppression flag is passed on only when the activity already has a snackbar
        // fragment.
        if (((CandyActivity) getActivity()).getCandySnackbarFragment() != null) {
            ((CandyActivity) getActivity()).setDialogSuppressed(isAlarm);
        }

        // A "/" in the message text becomes a line break in the alert.
        CandySnackbarFragment snackbarFragment = CandySnackbarFragment.newInstance(false, message.replace("/", "\n"), getString(R.string.main_btn_save), getString(R.string.no), new CandySnackbarFragment.SnackbarListener() {
            @Override
            public void onFirstButtonClick() {
                trackEditEntry();
                ((CandyActivity) getActivity()).getCandySnackbarFragment().onBackPressed();
            }

            @Override
            public void onSecondButtonClick() {
                if (callback != null) {
                    callback.onApply();
                }

                finishOnResume = false;
                releaseGpuView();
                clearLogo();
                ((CandyActivity) getActivity()).getCandySnackbarFragment().onBackPressed();
            }

            @Override
            public void onCancel() {
            }
        });

        getActivity().getSupportFragmentManager().beginTransaction().a(R.id.frame_dialog, snackbarFragment, CandySnackbarFragment.TAG).c();
    }

    private String currentFilterName;

    private boolean isAnimating;

    /**
     * True while the edit has a result that is not saved yet. It decides the save state reported
     * after back, and whether the GPU view is released.
     */
    private boolean finishOnResume;

    private ConstraintLayout containerLayout;
    private CustomHorizontalScrollView toolScroll;
    private View bottomView;

    private MoveGestureDetector moveDetector;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    private ConstraintLayout editMenuLayout;
    private ConstraintLayout adjustLayout;
    private ConstraintLayout beautyLayout;

    private ConstraintLayout bottomBar3;
    private ConstraintLayout bottomBar2;
    private View bottomBar4;

    private ObjectAnimator animator;

    private ProgressBar progressBar;
    private TextView hintText;

    private AcceptDismissCallback callback;

    private ConstraintLayout beautyPanel;
    private ScaleTextView btnMosaic;
    private ScaleTextView btnSpring;
    private ScaleTextView btnBulgeEye;
    private ScaleTextView btnFemaleAbs;
    private ScaleTextView btnOutfocusing;

    private ScaleTextView leftLabel;
    private ScaleTextView rightLabel;

    private ScaleConstraintLayout adClickLayout;

    private ScaleTextView bodyLabel;
    private ScaleTextView btnRemoveMean;
    private ScaleTextView btnWhitening;
    private ConstraintLayout whiteningPanel;
    private ConstraintLayout focusPanel;
    private ConstraintLayout softeningPanel;
    private ScaleTextView blurLabel;
    private ScaleTextView blurLabel2;
    private TextView titleText;

    private AdjustFilter colorAdjusterA;

    private AdjustFilter brightnessAdjuster;

    private AdjustFilter saturationAdjuster;

    private ConstraintLayout guideLayer;

    private ScaleTextView brightLabel;

    private ScaleTextView autoBeautyText;

    private CustomHorizontalScrollView adjustScrollView;

    private CustomHorizontalScrollView beautyScrollView;

    private FragmentAdjust adjustFragment = null;

    public OnDismissListener detachCallback;

    /**
     * Stored in detachCallback, which detach and hide both clear.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    public interface AnimationCallback {
        void onConfirm();

        void onCancel();
    }

    public interface ToggleListener {
        void onToggle(boolean isOn);
    }

    /**
     * onApply is called when leaving with a result that is not saved: on discard in the save
     * alert, or on back with auto-apply off.
     */
    public interface AcceptDismissCallback {
        void onAccept();

        void onApply();
    }

    /**
     * Holds a label with a width and height; the values cannot change after construction.
     */
    public static class EditItem {
        private String label;
        private int width, height;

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
     * Holds two ints that cannot change after construction.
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
}
