package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.TouchableViewPager;
import com.elvaren.base.util.RxBus;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.fragment.FragmentGuide;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.Filter;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.ui.FilterSettingFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.model.RegionInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.VerticalSeekBar;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.VideoShutterView;
import com.lorrivex.camera.for_.xiaomi.mi11.util.PrepareStackNextEvent;

import java.text.SimpleDateFormat;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Giao diện chính của camera: điều khiển chụp ảnh, quay video và bộ lọc.
 */
public class CameraUIFragment extends CandyFragment
        implements View.OnLongClickListener {

    public static String TAG = "CameraUIFragment";

    private enum RecordState {
        RECORDING,
        PAUSED,
        IDLE
    }

    private SimpleDateFormat dateFormat;
    private ConstraintLayout rootLayout;
    private ScaleImageView beautyButton;
    private ScaleImageView beautyButton2;
    private TextView indicatorText;
    private VerticalSeekBar verticalSeekbar;
    /**
     * Null until first read from preferences in onBitmapHolder.
     */
    private Boolean is533User;
    private Boolean isFastFlash;
    private boolean isAnimating;
    private ConstraintLayout bottomLayout;
    private ScaleTextView labelTimer;
    private ScaleTextView conshotButton;
    private ScaleTextView gridButton;
    private ScaleTextView gridButton2;
    private ScaleTextView labelText6;
    private ScaleTextView infoText;
    private ScaleTextView labelFilter;
    private ScaleTextView labelSlow;
    private ScaleTextView labelPro;
    private ScaleTextView labelMore;
    private TouchableViewPager modePager;
    private ImageView filterButton4;
    private RecyclerView filterList;
    private VideoShutterView videoShutter;
    private ImageView filterIcon;
    private ImageView indicatorIcon;
    private ImageView iconFlash;
    private ImageView beautyIcon;
    private TextView recordTime;
    private int newPhotoCount;
    private int newVideoCount;
    private int pendingCaptures;
    private boolean isBusy;
    private FilterController filterController;
    private boolean isZoomVisible;
    private CameraModule callback;
    private ShotModePagerAdapter cameraPresenter;
    private RegionInfo cameraConfig;
    private ObjectAnimator animPhoto;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private ValueAnimator progressAnimator;
    private Disposable disposableA;
    private Disposable disposableB;
    private Disposable disposableC;
    private AnimatorSet animatorSet;
    private ObjectAnimator alphaInAnim;
    private ObjectAnimator alphaOutAnim;
    private ObjectAnimator animFlash;
    private ObjectAnimator animTimer;
    private ObjectAnimator animSwitch;
    private FragmentGuide.GuideListener guideListener;
    private CompositeDisposable disposables = new CompositeDisposable();
    private CompositeDisposable disposables2 = new CompositeDisposable();
    /**
     * Recording state starts as IDLE.
     */
    private RecordState recordState = RecordState.IDLE;
    private boolean menuPanelOpen = false;
    private boolean filterListOpen = false;
    private boolean filterPanelOpen = false;
    private boolean effectPanelOpen = false;
    private boolean exposurePanelOpen = false;
    private boolean optionPanelOpen = false;
    private boolean blingOn = false;
    private boolean filterOn = false;
    private boolean videoMode = false;
    /**
     * Reset to 60 each time a bitmap event starts the progress animation.
     */
    private int countdownValue = 0;

    private void toggleTopIndicator(boolean filterOn1) {
        if (indicatorText == null || indicatorIcon == null) {
            return;
        }
        // The flag changes at once, before the fade finishes, so callers such as
        // showFilterSettings see the new state immediately.
        filterOn = filterOn1;
        final boolean isAdd = filterOn1;
        // A GONE view takes no space and would snap into place; INVISIBLE lets it be laid out
        // while still unseen.
        if (indicatorText.getVisibility() == View.GONE) {
            indicatorText.setVisibility(View.INVISIBLE);
        }
        if (indicatorIcon.getVisibility() == View.GONE) {
            indicatorIcon.setVisibility(View.INVISIBLE);
        }

        // Posting defers the fade until after the next layout pass, so the views switched from
        // GONE to INVISIBLE above have been measured before they become visible and animate.
        indicatorText.post(new Runnable() {
            @Override
            public void run() {
                indicatorText.setVisibility(View.VISIBLE);
                indicatorIcon.setVisibility(View.VISIBLE);

                final ConstraintSet constraintSet = new ConstraintSet();
                // Starting from the current alpha instead of 0 or 1 means a fade reversed halfway
                // continues from where it is instead of jumping.
                ValueAnimator va = ValueAnimator.ofFloat(indicatorText.getAlpha(), isAdd ? 1 : 0);
                va.setDuration(300);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (indicatorText == null || indicatorIcon == null) {
                            return;
                        }
                        float value = (float) animation.getAnimatedValue();
                        // Alpha is written through a ConstraintSet cloned from the live layout on
                        // every frame; setting the view alpha directly could be overwritten by the
                        // next applyTo on rootLayout.
                        constraintSet.clone(rootLayout);
                        constraintSet.setAlpha(indicatorText.getId(), value);
                        constraintSet.setAlpha(indicatorIcon.getId(), value);
                        constraintSet.applyTo(rootLayout);
                    }
                });
                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Views are removed from layout only after a fade-out; after a fade-in
                        // they stay VISIBLE at full alpha.
                        if (!isAdd) {
                            if (indicatorText != null) {
                                indicatorText.setVisibility(View.GONE);
                            }
                            if (indicatorIcon != null) {
                                indicatorIcon.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                va.start();
            }
        });
    }

    /**
     * When the zoom bar is hidden its label stays on screen but is dimmed to 40% alpha instead of
     * being removed.
     */
    private void setZoomBarVisible(boolean visible) {
        if (visible) {
            this.isZoomVisible = true;
            if (labelText6 != null) labelText6.setAlpha(1);
            if (verticalSeekbar != null) {
                verticalSeekbar.setVisibility(View.VISIBLE);
            }
        } else {
            this.isZoomVisible = false;
            if (labelText6 != null) labelText6.setAlpha(0.4f);
            if (verticalSeekbar != null) verticalSeekbar.setVisibility(View.GONE);
        }
    }

    private void switchToVideo() {
        if (callback != null) {
            callback.changeCaptureMode(CaptureMode.VIDEO, false);
        } else {
            Throwable throwable = new Throwable("callback is null");
        }
    }

    private void requestCapture() {
        if (callback != null) {
            callback.requestCapture();
        } else {
            Throwable throwable = new Throwable("callback is null");
        }
    }

    /**
     * Only the counter for the current mode is reset, and the new-media badge is hidden before the
     * module restarts.
     */
    private void restartCapture(boolean isBurst) {
        if (videoMode) {
            newVideoCount = 0;
        } else {
            newPhotoCount = 0;
        }
        showNewMediaBadge(false);
        if (callback != null) {
            callback.restartCapture(isBurst);
        } else {
            Throwable throwable = new Throwable("callback is null");
        }
    }

    /**
     * Does nothing when no camera module is attached.
     */
    public void setCaptureFlag(boolean ready) {
        if (callback != null) {
            callback.setCaptureFlag(ready);
        }
    }

    private void hideTopPanel() {
        showTopPanel(false);
    }

    /**
     * Closes the menu, option panel, top indicator and bling before adding the filter settings
     * fragment, so they do not overlap it.
     */
    private void showFilterSettings() {
        if (menuPanelOpen) showMenuPanel(false);
        if (optionPanelOpen) showOptionPanel(false);
        if (filterOn) toggleTopIndicator(false);
        if (blingOn) showBling(false);
        getChildFragmentManager().a()
                .a(R.id.frame_filter_setting,
                        FilterSettingFragment.Companion.newInstance(filterController, new FilterSettingFragment.Callback() {
                            @Override
                            public void onFinished(boolean isCancel) {
                                // Cancelling puts back the filter that was active before the
                                // settings opened and posts ModeMarker; the settings are hidden
                                // whether or not the user cancelled.
                                if (isCancel) {
                                    filterController.restoreFilter();
                                    RxBus.getInstance().post(new CameraStates.ModeMarker());
                                }
                                filterController.hideSetting();
                            }

                            @Override
                            public void onFilterApplied(Filter filter) {
                                // Each filter chosen in the settings is applied at once, before
                                // the settings close.
                                filterController.setFilter(filter);
                            }
                        }), FilterSettingFragment.class.getSimpleName()).e();
    }

    /**
     * Takes a picture after closing every open panel and the filter view; does nothing while the
     * guide is shown or a capture is in progress.
     */
    private void prepareCapture() {
        if (isGuideVisible()) return;
        if (isBusy) return;

        if (filterPanelOpen) showFilterPanel(false);
        if (exposurePanelOpen) showExposurePanel(false);

        if (getFilterFragment() != null) {
            showFilterView(false);
            getFilterFragment().remove();
        }
        if (effectPanelOpen) showEffectPanel(false);
        if (menuPanelOpen) showMenuPanel(false);
        if (filterListOpen) animateFilterList(false);
        if (callback != null) {
            callback.takePicture();
        } else {
            Throwable throwable = new Throwable("callback is null");
        }
    }

    private void onVideoShutterClick() {
        // The string "phone" is the telephony service name; recording is refused while a call is
        // ringing or active.
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService("phone");

        if (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            showToast(true, getString(R.string.cant_capture_video_during_call));
            return;
        }
        // Taps during the shutter animation are ignored, so one tap cannot be read as two state
        // changes.
        if (videoShutter != null && videoShutter.isAnimating()) {
            return;
        }
        if (filterListOpen) animateFilterList(false);
        if (menuPanelOpen) showMenuPanel(false);
        if (effectPanelOpen) showEffectPanel(false);
        if (filterPanelOpen) showFilterPanel(false);
        if (exposurePanelOpen) showExposurePanel(false);
        // The filter view is hidden before its fragment is removed.
        if (getFilterFragment() != null) {
            showFilterView(false);
            getFilterFragment().remove();
        }
        if (videoShutter != null) {
            // The shutter's current mode picks the action of this tap: NORMAL starts, RESUME
            // resumes, PAUSE pauses. Any other mode does nothing.
            VideoShutterView.ModeVideoShutter currentMode = videoShutter.getMode();
            switch (currentMode) {
                case NORMAL:
                    if (callback != null) {
                        callback.startRecording();
                    } else {
                        Throwable throwable = new Throwable("callback is null");
                    }
                    break;
                case RESUME:
                    if (callback != null) {
                        callback.resumeRecording();
                    } else {
                        Throwable throwable = new Throwable("callback is null");
                    }
                    break;
                case PAUSE:
                    if (callback != null) {
                        callback.pauseRecording();
                    } else {
                        Throwable throwable = new Throwable("callback is null");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void animateFilterList(final boolean isShow) {
        isAnimating = true;
        // The menu panel and the filter list are never left open together.
        if (menuPanelOpen) {
            showMenuPanel(false);
        }
        if (filterButton4 == null || filterList == null || rootLayout == null) {
            Throwable throwable = new Throwable("view is null");
            return;
        }
        filterListOpen = isShow;
        if (filterButton4.getVisibility() == View.GONE) {
            filterButton4.setVisibility(View.INVISIBLE);
        }
        if (filterList.getVisibility() == View.GONE) {
            filterList.setVisibility(View.INVISIBLE);
        }
        filterList.post(new Runnable() {
            @Override
            public void run() {
                filterList.setVisibility(View.VISIBLE);
                filterButton4.setVisibility(View.VISIBLE);

                final ConstraintSet constraintSet = new ConstraintSet();
                // Fades 0 to 1 when showing and 1 to 0 when hiding, over 250 ms, with the list and
                // its button sharing the same alpha.
                ValueAnimator va = ValueAnimator.ofFloat(isShow ? 0.0f : 1.0f, isShow ? 1.0f : 0.0f);
                va.setDuration(250L);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        constraintSet.clone(rootLayout);
                        constraintSet.setAlpha(filterList.getId(), value);
                        constraintSet.setAlpha(filterButton4.getId(), value);
                        constraintSet.applyTo(rootLayout);
                    }
                });
                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Reads the field, not isShow, so if the list was reopened while this
                        // fade-out ran, the later state wins and the list is not hidden.
                        if (!filterListOpen && filterList != null) {
                            filterList.setVisibility(View.GONE);
                            filterButton4.setVisibility(View.GONE);
                        }
                        isAnimating = false;
                    }
                });
                va.start();
            }
        });
    }

    private void animateVideoShutter(final boolean isShow) {
        isAnimating = true;
        if (beautyButton2 == null || videoShutter == null || rootLayout == null) {
            Throwable throwable = new Throwable("view is null");
            return;
        }
        if (beautyButton2.getVisibility() == View.GONE) {
            beautyButton2.setVisibility(View.INVISIBLE);
        }
        if (videoShutter.getVisibility() == View.GONE) {
            videoShutter.setVisibility(View.INVISIBLE);
        }
        videoShutter.post(new Runnable() {
            @Override
            public void run() {
                beautyButton2.setVisibility(View.VISIBLE);
                videoShutter.setVisibility(View.VISIBLE);

                final ConstraintSet constraintSet = new ConstraintSet();
                ValueAnimator va = ValueAnimator.ofFloat(isShow ? 0.0f : 1.0f, isShow ? 1.0f : 0.0f);
                va.setDuration(250L);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        constraintSet.clone(rootLayout);
                        constraintSet.setAlpha(videoShutter.getId(), value);
                        // Crossfade: as the video shutter goes from 0 to 1 the beauty button goes
                        // from 1 to 0, so at value 0.25 the shutter is at 0.25 and the button at
                        // 0.75.
                        constraintSet.setAlpha(beautyButton2.getId(), 1.0f - value);
                        constraintSet.applyTo(rootLayout);
                    }
                });
                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Both controls are disabled for the duration so taps cannot land on a
                        // half-faded control.
                        super.onAnimationStart(animation);
                        if (videoShutter != null) {
                            videoShutter.setEnabled(false);
                            if (videoShutter.getMode() != VideoShutterView.ModeVideoShutter.NORMAL) {
                                // The shutter always comes back in NORMAL mode, so the next tap
                                // starts a new recording rather than resuming or pausing one.
                                videoShutter.setMode(VideoShutterView.ModeVideoShutter.NORMAL);
                            }
                        }
                        if (beautyButton2 != null) {
                            beautyButton2.setEnabled(false);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (videoShutter != null) {
                            // The shutter becomes tappable only in video mode, whichever direction
                            // was animated.
                            videoShutter.setEnabled(videoMode);
                            if (!isShow) {
                                videoShutter.setVisibility(View.GONE);
                            }
                        }
                        if (beautyButton2 != null) {
                            // The beauty button is enabled only when the shutter has been hidden,
                            // so just one of the two is usable at a time.
                            beautyButton2.setEnabled(!isShow);
                        }
                        isAnimating = false;
                    }
                });
                va.start();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        CameraUIFragment fragment = this;
        // Every subscription goes into disposables2, so all of them can be disposed in one call.
        // The handlers are reached through the captured fragment reference.
        disposables2.add(RxBus.getInstance().register(CameraStates.FilterToggle.class, event -> fragment.onFilterToggle(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.ConfigPair.class, event -> fragment.onConfigPair(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.ShotCount.class, event -> fragment.onShotCount(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.ExposureIndex.class, event -> fragment.onExposureIndex(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.ModeListState.class, event -> fragment.onModeListState(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.BitmapHolder.class, event -> fragment.onBitmapHolder(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.ShownState.class, event -> fragment.onShownState(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.TimerAction.class, event -> fragment.onTimerAction(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.TimerMarker.class, event -> fragment.onTimerMarker(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.ExposureValue.class, event -> fragment.onExposureValue(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.StageRequest.class, event -> fragment.onStageRequest(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.ModeResult.class, event -> fragment.onModeResult(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.ShareUris.class, event -> fragment.onShareUris(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.EmptyMarker.class, event -> fragment.onEmptyMarker(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.BurstAction.class, event -> fragment.onBurstAction(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.SceneMarker.class, event -> fragment.onSceneMarker(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.IsoState.class, event -> fragment.onIsoState(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.MessageHolder.class, event -> fragment.onMessageHolder(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.BoolHolder.class, event -> fragment.onBoolHolder(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.HiddenAction.class, event -> fragment.onHiddenAction(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.Placeholder.class, event -> fragment.onPlaceholder(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.MirrorState.class, event -> fragment.onMirrorState(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.LevelState.class, event -> fragment.onLevelState(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.FlashRequest.class, event -> fragment.onFlashRequest(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.FlashToggle.class, event -> fragment.onFlashToggle(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.SwitchState.class, event -> fragment.onSwitchState(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.ToggleFlag.class, event -> fragment.onToggleFlag(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.ToggleIndex.class, event -> fragment.onToggleIndex(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.ModeRequest.class, event -> fragment.onModeRequest(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.FocusAction.class, event -> fragment.onFocusAction(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.TouchAction.class, event -> fragment.onTouchAction(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.CaptureResult.class, event -> fragment.onCaptureResult(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.FrameSize.class, event -> fragment.onFrameSize(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.ZoomState.class, event -> fragment.onZoomState(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.SceneAction.class, event -> fragment.onSceneAction(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.ShotAction.class, event -> fragment.onShotAction(event)));
        disposables2.add(RxBus.getInstance().register(PrepareStackNextEvent.class, event -> fragment.onPrepareStack(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.LabelState.class, event -> fragment.onLabelState(event)));
        disposables2.add(RxBus.getInstance().register(CameraStates.FilterState.class, event -> fragment.onFilterState(event)));
    }

    private void onFilterToggle(CameraStates.FilterToggle filterToggle) throws Exception {
        toggleFilter(filterToggle.getFilter(), filterToggle.isEnabled());
    }

    private void onConfigPair(CameraStates.ConfigPair configPair) throws Exception {
        applyConfig(configPair.getKey(), configPair.getValue());
    }

    private void onShotCount(CameraStates.ShotCount shotCount) throws Exception {
        updateShotCount(shotCount);
    }

    private void onExposureIndex(CameraStates.ExposureIndex exposureIndex) throws Exception {
        setExposureIndex(exposureIndex.getIndex());
    }

    private void onModeListState(CameraStates.ModeListState modeListState) throws Exception {
        updateModeList(modeListState.getMode(),
                modeListState.getPosition(), modeListState.isVisible(), modeListState.isAnimated());
    }

    private void onBitmapHolder(CameraStates.BitmapHolder bitmapHolder) throws Exception {
        if (!CameraConfig.adsEnabled) {
            // A local copy of the pending count is read once; the countdown text changes only when
            // at least one capture is pending.
            int pendingCaptures = this.pendingCaptures;
            if (pendingCaptures > 0) updateCountdownText(pendingCaptures);
        }
        // Both preferences are read once and cached; null in these Boolean fields means not loaded
        // yet.
        if (is533User == null) is533User = getPref().getBoolean("is533User", false);
        if (isFastFlash == null) isFastFlash = getPref().getBoolean("pref_is_fast_flash", false);

        if (isFastFlash) {
            // Both clauses require ads to be disabled, so this branch runs exactly when ads are
            // disabled, whatever is533User holds.
            if ((!is533User && !CameraConfig.adsEnabled) || !CameraConfig.adsEnabled) {
                // The countdown target must be set before animateProgressToTarget starts, which
                // runs towards it.
                countdownValue = 60;
                animateProgressToTarget();
            }
        } else {
            // Here the progress runs unless is533User is true and ads are enabled together.
            if (!is533User || !CameraConfig.adsEnabled) {
                countdownValue = 60;
                animateProgressToTarget();
            }
        }
    }

    private void onShownState(CameraStates.ShownState shownState) throws Exception {
        fadeLayout(shownState.isShown());
    }

    private void onTimerAction(CameraStates.TimerAction timerAction) throws Exception {
        pauseRecording();
    }

    private void onTimerMarker(CameraStates.TimerMarker timerMarker) throws Exception {
        resumeRecordingTimer();
    }

    private void onExposureValue(CameraStates.ExposureValue key) throws Exception {
        handleKeyCode(key.getKeyCode());
    }

    private void onStageRequest(CameraStates.StageRequest stageRequest) throws Exception {
        handleStageRequest(stageRequest);
    }
}
