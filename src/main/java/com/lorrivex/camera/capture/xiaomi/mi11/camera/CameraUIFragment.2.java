package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.TouchableViewPager;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.model.RegionInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CollagueIconView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.VerticalSeekBar;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.VideoShutterView;

import java.text.SimpleDateFormat;

/**
 * Camera screen overlay. Most button clicks are forwarded to the CameraModule callback, and back
 * presses close the open panels one at a time before the fragment itself handles back.
 */
public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
    public static String TAG = "CameraUIFragment";
    private Intent launchIntent;

    private RegionInfo cameraConfig;
    private CameraModule callback;
    private CameraController cameraController;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    private ObjectAnimator animPhoto;
    private AnimatorSet animatorSet;

    private ValueAnimator progressAnimator;
    private Animation animation;

    private ConstraintLayout rootLayout;

    private ImageView photoIcon;
    private ScaleImageView flashButton2;
    private ScaleImageView filterButton2;
    private ScaleImageView filterButton;
    private ScaleImageView flashButton;
    private ScaleImageView albumButton;
    private ScaleImageView filterButton3;
    private ScaleImageView beautyButton2;
    private ScaleImageView effectButton;
    private VideoShutterView videoShutter;

    private ScaleTextView labelTimer;
    private ScaleTextView labelSlow;
    private TextView leftModeLabel;

    private CollagueIconView collageIcon;

    private TouchableViewPager modePager;
    private VerticalSeekBar verticalSeekbar;
    private FrameLayout previewContainer;
    private ConstraintLayout topPanel;

    private io.reactivex.b.b disposableA;
    private io.reactivex.b.b disposableB;
    private io.reactivex.b.b disposableC;

    private SimpleDateFormat dateFormat;

    /**
     * Set while the top overlay fades and cleared when that fade ends. While set, clicks are
     * ignored and back presses are swallowed.
     */
    private boolean isAnimating;
    private boolean bounceEnabled;

    /**
     * Any state other than IDLE makes back open the slider instead of leaving the screen.
     */
    private enum RecordState { RECORDING, PAUSED, IDLE }

    private PictureRatio shotRatio = null;
    private RecordState recordState = RecordState.IDLE;

    private boolean flagY = false;
    private boolean flagZ = false;
    private boolean filterPanelOpen = false;
    private boolean effectPanelOpen = false;
    private boolean exposurePanelOpen = false;
    /**
     * Both start true to match the initial layout. The animate methods return early when asked for
     * the state already recorded here.
     */
    private boolean controlsVisible = true;
    private boolean shutterControlsVisible = true;
    private boolean gridOn = false;
    private boolean blingOn = false;
    private boolean filterOn = false;
    private boolean isSliderShown = false;
    private boolean videoMode = false;
    private boolean isGuideSuppressed = false;
    private boolean isBeautyMode = false;

    private FilterController filterController;
    private boolean guideDismissed;

    /**
     * The seekbar is fully opaque while a finger is down and drops to half opacity on release or
     * cancel. Both of those events are consumed here.
     */
    private boolean handleViewTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            verticalSeekbar.setAlpha(1.0f);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            verticalSeekbar.setAlpha(0.5f);
            return true;
        }
        return view.performClick();
    }

    @Override
    protected void enterAnim(final AnimatorListenerAdapter listener) {
        onPreEnterAnim();
        onPostEnterAnim();
    }

    @Override
    protected void onPostEnterAnim() {
        super.onPostEnterAnim();
        // Album data is requested before the callback hears that the UI has entered.
        loadAlbumData();
        if (callback != null) {
            callback.onUiEntered();
        }

        // Switching to video comes last, after the callback has been told the UI is up.
        if (isGuideSuppressed) switchToVideo();
    }

    public static CameraUIFragment newInstance(final Intent intent, final FilterController filterController, CameraModule callback) {
        CameraUIFragment retVal = new CameraUIFragment();
        retVal.setLaunchIntent(intent);
        retVal.setCallback(callback);
        // The filter controller is set after the callback, on a fragment that has not been
        // attached yet.
        retVal.setFilterController(filterController);
        return retVal;
    }

    /**
     * Returns this so ratio and beauty mode can be chained after newInstance.
     */
    public CameraUIFragment setShotRatio(PictureRatio shotRatio) {
        this.shotRatio = shotRatio;
        return this;
    }

    public CameraUIFragment setBeautyMode(boolean isBeautyMode) {
        this.isBeautyMode = isBeautyMode;
        return this;
    }

    public void setCallback(CameraModule callback) {
        this.callback = callback;
    }

    public void setFilterController(FilterController controller) {
        // An open filter fragment is closed and removed before the controller is replaced.
        if (getFilterFragment() != null) {
            hideTopPanel2(false);
            getFilterFragment().remove();
        }

        filterController = controller;
    }

    public void setLaunchIntent(Intent launchIntent) {
        this.launchIntent = launchIntent;
    }

    /**
     * Long-pressing the shutter switches to video capture. Returns true only when a callback took
     * the request.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view == null) {
            Logger.e("!! error");
            return false;
        }

        switch (view.getId()) {
            case R.id.btn_shot:
                if (callback != null) {
                    callback.changeCaptureMode(CaptureMode.VIDEO, true);
                    return true;
                }

                new Throwable("callback is null");
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    protected void onClickView(View view) {
        super.onClickView(view);
        // Every click is dropped while bounce is enabled or the top overlay is animating.
        if (bounceEnabled) {
            return;
        }

        if (isAnimating) return;

        if (view == null) {
            Logger.e("!! error");
            return;
        }

        // While the guide is shown, any click only dismisses it and no button action runs.
        if (isGuideVisible()) {
            if (getGuideFragment().hideGuide()) guideDismissed = false;
        } else {
            switch (view.getId()) {
                case com.elvaren.android.engine.R.id.btn_ok:
                    // The slider is closed and the left controls brought back before the callback
                    // is told about OK.
                    if (isSliderShown) showSliderDelayed(false);
                    animateLeftControls(true);
                    if (callback != null) {
                        callback.onOkClick();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_shot: prepareCapture(); return;
                case R.id.btn_setting:
                    if (callback != null) {
                        callback.onSettingClick();
                    }
                case R.id.btn_more: animateBottomOverlay(!flagY); return;
                case R.id.btn_cykik: animateTopPanel(!effectPanelOpen); return;
                case R.id.btn_beauty:  animateBottomPanel(!filterPanelOpen); return;
                case R.id.btn_change_ratio: animateFilterList(!flagZ); return;
                case R.id.btn_switch_cam: requestCapture(); return;
                case R.id.btn_album: restartCapture(false); return;
                case R.id.btn_grid:
                    if (callback != null) {
                        callback.onGridClick();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_flash:
                    if (callback != null) {
                        callback.onFlashClick();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_timer:
                    if (callback != null) {
                        callback.onTimerClick();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_show_result:
                    if (callback != null) {
                        callback.onShowResultClick();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_brightness:
                    if (callback != null) {
                        callback.onBrightnessClick();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_vignette:
                    if (callback != null) {
                        callback.onVignetteClick();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_random:
                    if (callback != null) {
                        callback.onRandomClick();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_touch_shot:
                    if (callback != null) {
                        callback.onTouchShotClick();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_home: goHome(); return;
                case R.id.cykik_guide: animateTopPanel(true); return;
                case R.id.beauty_guide: animateBottomPanel(true); return;
                case R.id.filter_guide: showFilterSettings(); return;
                case R.id.btn_video_shot: onVideoShutterClick(); return;
                // The cancel button toggles the slider rather than only closing it.
                case R.id.btn_video_cancel: showSliderDelayed(!isSliderShown); return;
                case R.id.btn_video_save:
                    if (callback != null) {
                        callback.onVideoSaveClick();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_dummy_x:
                    if (isSliderShown) showSliderDelayed(false);
                    return;
                case R.id.btn_agree: onFirstResume(); return;
                case R.id.btn_filter: hideTopPanel(); return;
                case R.id.btn_filter_setting: showFilterSettings(); return;
                case R.id.btn_filter_setting2: showFilterSettings(); return;
                case R.id.btn_sticker: setCaptureFlag(false); return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is handled in a fixed order, innermost layer first: front-flash notice, guide, open
        // panels and labels, filter screens, recording, then video mode. Each step consumes the
        // press.
        if (getFrontFlashNoti() != null) {
            getFrontFlashNoti().remove();
            return true;
        }

        if (isGuideVisible()) {
            if (getGuideFragment().hideGuide()) guideDismissed = false;
            return true;
        } else {
            if (filterOn) {
                toggleTopIndicator(false);
                return true;
            } else if (blingOn) {
                animateFilterLabel(false);
                return true;
            } else if (gridOn) {
                animateBeautyLabel(false);
                return true;
            } else if (flagY) {
                animateBottomOverlay(false);
                return true;
            } else if (flagZ) {
                animateFilterList(false);
                return true;
            } else if (filterPanelOpen) {
                animateBottomPanel(false);
                return true;
            } else if (effectPanelOpen) {
                animateTopPanel(false);
                return true;
            } else if (isSliderShown) {
                showSliderDelayed(false);
                return true;
            } else if (findFilterSettingFragment() != null) {
                // The filter settings screen gets the first chance to handle back. It is removed
                // only if it declines.
                if (!findFilterSettingFragment().onBackPressed()) findFilterSettingFragment().remove();
                return true;
            } else if (getFilterFragment() != null) {
                // If the filter fragment declines back, the zoom bar is closed first when the
                // exposure panel is open. Then the top panel is hidden and the fragment removed.
                if (!getFilterFragment().onBackPressed()) {
                    if (exposurePanelOpen) {
                        animateZoomBar(false);
                    }

                    hideTopPanel2(false);
                    getFilterFragment().remove();
                }

                return true;
            } else if (recordState != RecordState.IDLE) {
                showSliderDelayed(true);
                return true;
            } else if (videoMode) {
                // In video mode, back returns the mode pager to its first page, with animation,
                // instead of exiting.
                modePager.setCurrentItem(0, true);
                return true;
            }

            // Swallow back presses while the overlay is animating
            if (isAnimating) return true;
        }

        return super.onBackPressed();
    }

    private void goHome() {
        if (callback != null) {
            callback.onHomeClick();
        }
    }

    private void animateBottomOverlay(final boolean show) {
        // Clicks and back stay blocked from here until the fade below ends.
        isAnimating = true;
        // The filter list is closed first, so it and this overlay are never open together.
        if(flagZ) {
            animateFilterList(false);
        }
        if (topPanel != null && rootLayout != null) {
            flagY = show;
            // GONE views take no part in layout, while INVISIBLE ones do. Switching to INVISIBLE
            // before the post lets a layout pass size these views before the fade starts.
            if (photoIcon != null && photoIcon.getVisibility() == View.GONE) photoIcon.setVisibility(View.INVISIBLE);
            if (topPanel.getVisibility() == View.GONE) topPanel.setVisibility(View.INVISIBLE);
            topPanel.post(new Runnable() {
                @Override
                public void run() {
                    topPanel.setVisibility(View.VISIBLE);
                    photoIcon.setVisibility(View.VISIBLE);
                    final ConstraintSet frameA = new ConstraintSet();
                    // Runs 0 to 1 when showing and 1 to 0 when hiding, over 250 ms. Both views get
                    // the same alpha on every frame.
                    ValueAnimator frameAnimator = ValueAnimator.ofFloat(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
                    frameAnimator.setDuration(250L);
                    frameAnimator.addUpdateListener(animator -> applyAlphaFrame(frameA, animator));
                    frameAnimator.addListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // This reads flagY as it is when the fade ends, not the show argument.
                            // If the overlay was toggled again during the fade, the latest request
                            // decides whether the views become GONE.
                            if (!flagY && topPanel != null) {
                                topPanel.setVisibility(View.GONE);
                                photoIcon.setVisibility(View.GONE);
                            }

                            isAnimating = false;
                        }
                    });

                    frameAnimator.start();
                }

                private void applyAlphaFrame(ConstraintSet frameA, ValueAnimator animator) {
                    float alpha = (float) animator.getAnimatedValue();
                    frameA.a(rootLayout);
                    frameA.a(topPanel.getId(), alpha);
                    frameA.a(photoIcon.getId(), alpha);
                    frameA.b(rootLayout);
                }
            });
        } else {
            new Throwable("view is null");
        }
    }

    private void animateLeftControls(final boolean show) {
        if (controlsVisible == show) return;
        controlsVisible = show;

        if (rootLayout != null) {
            final ConstraintSet leftSet = new ConstraintSet();
            // The same 250 ms fade in either direction. All four left controls share one alpha
            // value.
            ValueAnimator frameAnimator = ValueAnimator.ofFloat(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
            frameAnimator.setDuration(250L);
            frameAnimator.addUpdateListener(animator -> applyLeftFrame(leftSet, animator));
            frameAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // Enabled state changes only when the fade ends. Controls stay disabled while
                    // fading in and stay clickable while fading out.
                    if (filterButton != null) filterButton.setEnabled(show);

                    if (flashButton != null) flashButton.setEnabled(show);

                    if (filterButton2 != null) filterButton2.setEnabled(show);

                    if (collageIcon != null) collageIcon.setEnabled(show);
                }
            });

            frameAnimator.start();
        } else {
            new Throwable("view is null");
        }
    }

    private void applyLeftFrame(ConstraintSet leftSet, ValueAnimator animator) {
        float alpha = (float) animator.getAnimatedValue();
        leftSet.a(rootLayout);
        leftSet.a(filterButton.getId(), alpha);
        leftSet.a(flashButton.getId(), alpha);
        leftSet.a(filterButton2.getId(), alpha);
        leftSet.a(collageIcon.getId(), alpha);
        leftSet.b(rootLayout);
    }

    private void animateRightControls(final boolean show) {
        // Same rules as the left controls, applied to the six right-hand buttons including the
        // video shutter.
        if (shutterControlsVisible == show) return;
        shutterControlsVisible = show;

        if (rootLayout != null) {
            final ConstraintSet buttonSet = new ConstraintSet();
            ValueAnimator frameAnimator = ValueAnimator.ofFloat(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
            frameAnimator.setDuration(250L);
            frameAnimator.addUpdateListener(animator -> applyRightFrame(buttonSet, animator));
            frameAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // As on the left side, these are enabled or disabled only when the fade ends.
                    if (albumButton != null) albumButton.setEnabled(show);

                    if (filterButton3 != null) filterButton3.setEnabled(show);

                    if (beautyButton2 != null) beautyButton2.setEnabled(show);

                    if (videoShutter != null) videoShutter.setEnabled(show);

                    if (flashButton2 != null) flashButton2.setEnabled(show);

                    if (effectButton != null) effectButton.setEnabled(show);
                }
            });

            frameAnimator.start();
        } else {
            new Throwable("view is null");
        }
    }

    private void applyRightFrame(ConstraintSet buttonSet, ValueAnimator animator) {
        float alpha = (float) animator.getAnimatedValue();
        buttonSet.a(rootLayout);
        buttonSet.a(albumButton.getId(), alpha);
        buttonSet.a(filterButton3.getId(), alpha);
        buttonSet.a(beautyButton2.getId(), alpha);
        buttonSet.a(videoShutter.getId(), alpha);
        buttonSet.a(flashButton2.getId(), alpha);
        buttonSet.a(effectButton.getId(), alpha);
        buttonSet.b(rootLayout);
    }

    private void animateEffectButtons(final boolean show) {
        // Labels that are GONE are made VISIBLE up front, so they take part in layout while this
        // runs.
        if (labelTimer != null && labelTimer.getVisibility() == View.GONE) labelTimer.setVisibility(View.VISIBLE);
        if (labelSlow != null && labelSlow.getVisibility() == View.GONE) labelSlow.setVisibility(View.VISIBLE);
        if (leftModeLabel != null && leftModeLabel.getVisibility() == View.GONE) leftModeLabel.setVisibility(View.VISIBLE);

        final ConstraintSet effectsSet = new ConstraintSet();
        // Two curves run in one animator and are read back by their names, so the names must stay
        // distinct. "pvh_a" goes between 0 and 1. "pvh_a2" goes between 0 and 0.5.
        PropertyValuesHolder alphaA = PropertyValuesHolder.ofFloat("pvh_a", show ? 0.0f : 1.0f, !show ? 0.0f : 1.0f);
        PropertyValuesHolder alphaB = PropertyValuesHolder.ofFloat("pvh_a2", show ? 0.0f : 0.5f, show ? 0.5f : 0.0f);
        ValueAnimator overlayAnimator = ValueAnimator.ofPropertyValuesHolder(alphaA, alphaB);
        overlayAnimator.addUpdateListener(animator -> applyFilterFrame(alphaA, alphaB, effectsSet, animator));
        overlayAnimator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The album button is not re-enabled here, even though it fades with the others.
                if (flashButton2 != null) flashButton2.setEnabled(show);

                if (filterButton3 != null) filterButton3.setEnabled(show);

                if (effectButton != null) effectButton.setEnabled(show);

            }
        });

        overlayAnimator.setDuration(300L);
        overlayAnimator.start();
    }

    private void applyFilterFrame(PropertyValuesHolder effectA, PropertyValuesHolder effectB, ConstraintSet effectsSet, ValueAnimator animator) {
        // The album button takes the half-range curve, so it reaches at most 0.5 alpha. For
        // example, halfway through showing, the three other buttons are at 0.5 and the album
        // button is at 0.25.
        float alphaA = (float) animator.getAnimatedValue(effectA.getPropertyName());
        float alphaB = (float) animator.getAnimatedValue(effectB.getPropertyName());
        effectsSet.a(rootLayout);
        effectsSet.a(albumButton.getId(), alphaB);
        effectsSet.a(flashButton2.getId(), alphaA);
        effectsSet.a(filterButton3.getId(), alphaA);
        effectsSet.a(effectButton.getId(), alphaA);
        effectsSet.b(rootLayout);
    }

    private void animateModeSwitch(final boolean show) {
        // Labels that are GONE are made VISIBLE first, so they exist in layout for the whole 300
        // ms run.
        if (labelTimer != null && labelTimer.getVisibility() == View.GONE) labelTimer.setVisibility(View.VISIBLE);
        if (labelSlow != null && labelSlow.getVisibility() == View.GONE) labelSlow.setVisibility(View.VISIBLE);
        if (leftModeLabel != null && leftModeLabel.getVisibility() == View.GONE) leftModeLabel.setVisibility(View.VISIBLE);

        final ConstraintSet toolbarSet = new ConstraintSet();
        // This runs the opposite way to the fades: show goes from 1 to 0, and hide goes from 0 to
        // 1.
        PropertyValuesHolder scaleProgress = PropertyValuesHolder.ofFloat("pvh_a", show ? 1.0f : 0.0f, show ? 0.0f : 1.0f);
        ValueAnimator toolbarAnimator = ValueAnimator.ofPropertyValuesHolder(scaleProgress);
        toolbarAnimator.addUpdateListener(animator -> applyScaleFrame(scaleProgress, toolbarSet, animator));
        toolbarAnimator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (modePager != null) {
                    // When show is true, the mode pager is disabled and GONE, and the album,
                    // flash, filter and effect buttons are disabled. When show is false, all of
                    // these are restored.
                    modePager.setEnabled(!show);
                    modePager.setVisibility(show ? View.GONE : View.VISIBLE);
                }

                if (albumButton != null) albumButton.setEnabled(!show);

                if (flashButton2 != null) flashButton2.setEnabled(!show);

                if (filterButton3 != null) filterButton3.setEnabled(!show);

                if (effectButton != null) effectButton.setEnabled(!show);

                if (labelTimer != null) {
                    // The labels are enabled when show is true. When show is false they are
                    // disabled and set back to GONE, the state they were lifted from at the start.
                    labelTimer.setEnabled(show);
                    if (!show) labelTimer.setVisibility(View.GONE);
                }

                if (labelSlow != null) {
                    labelSlow.setEnabled(show);
                    if (!show) labelSlow.setVisibility(View.GONE);
                }
            }
        });

        toolbarAnimator.setDuration(300L);
        toolbarAnimator.start();
    }
}
