package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.elvaren.base.animation.core.AnimationComposer;
import com.elvaren.base.animation.core.AnimationType;
import com.elvaren.base.animation.fading.FadeInAnimator;
import com.elvaren.base.ui.ArcProgress;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.TouchableViewPager;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.fragment.FragmentGuide;
import com.lorrivex.camera.for_.xiaomi.mi11.model.RegionInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.ui.FilterSettingFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CollageView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CollagueIconView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.FocusCirclularView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.RotateTextView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.VerticalSeekBar;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.VideoShutterView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.ZoomView;
import io.reactivex.h_2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Camera screen controls. Recording state, open panels and the key zoom level are tracked here,
 * and a touch is first used to close whatever is open before it reaches focus.
 */
public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {

    public static String TAG = "CameraUIFragment";

    private Date lastDate;
    private SimpleDateFormat dateFormat;
    private Animation animation;
    private ConstraintLayout rootLayout;
    private View controlPanel;
    private View shutterPanel;
    private ScaleImageView filterButton;
    private ScaleImageView flashButton;
    private ScaleImageView filterButton2;
    private ScaleImageView albumButton;
    private ScaleImageView beautyButton;
    private ScaleImageView flashButton2;
    private ScaleImageView filterButton3;
    private ScaleImageView effectButton;
    private ScaleImageView beautyButton2;
    private CollagueIconView collageIcon;
    private TextView leftModeLabel;
    private ZoomView zoomView;
    private ImageView indicatorView;
    private NumberSeekbar exposureSeekbar;
    private CollageView collageView;
    private ArcProgress progressArc;
    private RoundedImageView progressThumb;
    private FocusCirclularView focusView;
    private RotateTextView rotateText;
    private VerticalSeekBar verticalSeekbar;
    private View brightnessOverlay;
    private ScaleTextView labelMore;
    private TouchableViewPager modePager;
    private VideoShutterView videoShutter;
    private int maxZoom;
    private long recordStartTime;
    private long pausedDuration;
    private boolean bounceEnabled;
    private int pendingCaptures;
    private float savedBrightness;
    private boolean zoomEnabled;
    private boolean guideDismissed;
    private CameraGestureListener callback;
    private ShotModePagerAdapter cameraPresenter;
    private RegionInfo cameraConfig;
    private ObjectAnimator animator;
    private GestureDetector gestureDetector;
    private ValueAnimator progressAnimator;
    private io.reactivex.b.b disposableA;
    private io.reactivex.b.b disposableB;
    private io.reactivex.b.b disposableC;
    private AnimatorSet animatorSet;
    private ObjectAnimator alphaInAnim;
    private ObjectAnimator alphaOutAnim;
    private ObjectAnimator animFlash;
    private ObjectAnimator animPhoto;
    private ObjectAnimator animTimer;
    private FragmentGuide.GuideType guideFragment;
    private RecordState recordState = RecordState.IDLE;
    private boolean menuPanelOpen = false;
    private boolean zoomPanelOpen = false;
    private boolean filterPanelOpen = false;
    private boolean effectPanelOpen = false;
    private boolean exposurePanelOpen = false;
    private boolean videoMode = false;
    private boolean showFilterSwitchHint = true;
    private boolean captureLocked = false;
    private boolean guideShown2 = false;
    /**
     * targetZoom is a float but only ever receives whole values from the key zoom steps, so the
     * (int) cast in handleKeyCode loses nothing.
     */
    private float targetZoom = 1.0F;
    private int currentZoom = 0;
    private int collageCount = 0;
    private int countdownValue = 0;
    private float targetBrightness = 0.5F;

    /**
     * IDLE is the start state. startRecording sets RECORDING and pauseRecording sets PAUSED;
     * finishRecording and stopVideoRecording return to IDLE.
     */
    private enum RecordState {
        RECORDING,
        PAUSED,
        IDLE
    }

    private FilterSettingFragment findFilterSettingFragment() {
        // Any lookup failure is reported as null, the same as when no fragment carries the tag.
        try {
            return (FilterSettingFragment) getChildFragmentManager().findFragmentByTag(FilterSettingFragment.class.getSimpleName());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 화면 밝기를 올리고 밝기용 배경 표시
     */
    private void raiseScreenBrightness() {
        // The previous brightness is saved so restoreScreenBrightness can put it back. Calls must
        // pair, because a second raise before a restore would save the raised value.
        try {
            WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
            savedBrightness = layoutParams.screenBrightness;
            layoutParams.screenBrightness = targetBrightness;
            getActivity().getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The overlay is shown even when the window update failed.
        brightnessOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * 화면 밝기 원복하고 밝기용 배경 숨기기
     */
    private void restoreScreenBrightness() {
        try {
            // This writes back whatever the last raise saved. Without an earlier raise, that is
            // the field's default of 0.
            WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
            layoutParams.screenBrightness = savedBrightness;
            getActivity().getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        brightnessOverlay.setVisibility(View.GONE);
    }

    /**
     * This fades the indicator in over 150 ms. At the end it fades straight out again when the
     * collage count passes CameraConfig.collageThreshold (only with cameraConfig set) or when
     * CameraConfig.indicatorAnimated is on.
     */
    private void fadeInIndicator() {
        FadeInAnimator animatorInfo = (FadeInAnimator) AnimationType.FadeIn.getAnimator();
        animatorInfo.setTargetAlpha(1f);
        AnimationComposer.withAnimator(animatorInfo)
                .duration(150L)
                .listener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (indicatorView != null) {
                            indicatorView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if ((cameraConfig != null && CameraConfig.collageThreshold < collageCount) ||
                                CameraConfig.indicatorAnimated) {
                            fadeOutIndicator();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).playOn(indicatorView);
    }

    private void fadeOutIndicator() {
        // An indicator that is already hidden is not faded again.
        if (indicatorView.getVisibility() != View.VISIBLE) {
            return;
        }

        AnimationComposer.withType(AnimationType.FadeOut)
                .duration(150)
                .listener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (indicatorView != null) {
                            indicatorView.clearAnimation();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (indicatorView != null) {
                            indicatorView.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(indicatorView);
    }

    /**
     * With p true, the value goes from 1 to 0 and hide() runs at the end. With p false, it goes
     * from 0 to 1 and show() runs at the start, so the views are shown before they turn opaque.
     */
    private void fadeLayout(final boolean p) {
        if (rootLayout != null) {
            final ConstraintSet set = new ConstraintSet();
            ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofFloat("alpha_pvh", p ? 1f : 0f, p ? 0f : 1f));
            animator.setDuration(250L);
            animator.addUpdateListener(valueAnimator -> alphaAnimation(set, valueAnimator));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (p) hide();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (!p) show();
                }
            });
            animator.start();

        } else {
            new Throwable("view is null");
        }
    }

    private void alphaAnimation(ConstraintSet set, ValueAnimator valueAnimator) {
        float value = (Float) valueAnimator.getAnimatedValue();
        set.a(rootLayout);

        // The flash, filter, collage, album and mode pager views follow the value only while idle.
        // While recording or paused, only albumButton does, and only for values under 0.4.
        if(recordState==RecordState.IDLE) {
            set.a(flashButton.getId(), value);
            set.a(filterButton.getId(), value);
            set.a(filterButton2.getId(), value);
            set.a(collageIcon.getId(), value);
            set.a(albumButton.getId(), value);
            set.a(modePager.getId(), value);
        }else{
            if(value<0.4f) {
                set.a(albumButton.getId(), value);
            }
        }
        // Video mode animates the video shutter and photo mode animates beautyButton2; the buttons
        // below follow the value in every state.
        if(videoMode){
            set.a(videoShutter.getId(), value);
        }else {
            set.a(beautyButton2.getId(), value);
        }

        set.a(flashButton2.getId(), value);
        set.a(filterButton3.getId(), value);


        set.a(effectButton.getId(), value);


        set.b(rootLayout);

    }

    /**
     * 비디오 촬영 시작 처리
     */
    private void startRecording() {
        recordState=RecordState.RECORDING;
        setControlsVisible(false);
        // Every open panel and the filter fragment are closed before the recording layout is
        // applied.
        if (menuPanelOpen) {
            showMenuPanel(false);
        }
        if (zoomPanelOpen) {
            showZoomPanel(false);
        }
        if (effectPanelOpen) showEffectPanel(false);

        if (filterPanelOpen) showFilterPanel(false);

        if (exposurePanelOpen) showExposurePanel(false);

        if (getFilterFragment()!=null) {
            setFilterFragmentShown(false);
            getFilterFragment().remove();
        }
        // A zoom view still in mode 10 is moved to mode 11, the same mode endZoomIn sets after a
        // key zoom.
        if (this.zoomView!=null&&(this.zoomView.getZoomMode() == 10)) {
            this.zoomView.setZoomMode(11);
            this.zoomView.invalidate();
        }
        if (focusView != null) {
            focusView.setFocusState(300);
        }
        if (leftModeLabel != null) {
            // The timer restarts at 00:00:00: recordStartTime marks the start, and the earlier
            // total is cleared.
            leftModeLabel.setText("00:00:00");
            recordStartTime = System.currentTimeMillis();
            pausedDuration = 0L;
            // lastDate and dateFormat are created once and reused. updateTimerText returns early
            // while lastDate is null, so it must exist before the one-second ticker starts.
            if (this.lastDate == null) {
                this.lastDate = new Date();
            }
            if (this.dateFormat == null) {
                this.dateFormat = new SimpleDateFormat("hh:mm:ss");
            }
            // The ticker starts only when leftModeLabel exists. Its handle in disposableB is what
            // pause, finish and stop act on.
            disposableB = h_2.a(1L, TimeUnit.SECONDS, io.reactivex.a.b.a_2.a())
                    .a((io.reactivex.c.d<Long>) this::updateTimerText);
        }
        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.PAUSE);
        }

        setRecordingLayout(true);
    }

    private void resumeRecordingTimer() {
        // Only recordStartTime is reset. pausedDuration keeps the time recorded before the pause,
        // so the display continues from where it stopped.
        recordState=RecordState.RECORDING;
        recordStartTime = System.currentTimeMillis();
        disposableB = h_2.a(1L, TimeUnit.SECONDS, io.reactivex.a.b.a_2.a())
                .a((io.reactivex.c.d<Long>) this::updateTimerText);
        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.PAUSE);
        }
        setPausedLayout(false);
    }

    private void pauseRecording() {
        recordState=RecordState.PAUSED;
        // This adds the segment since the last start or resume to the total. Example: start at 0
        // ms and pause at 10,000 ms, giving 10,000. Resume at 25,000 and the display at 27,000
        // shows 00:00:12, so the 15 paused seconds are not counted.
        pausedDuration += System.currentTimeMillis() - recordStartTime;
        if (disposableB != null && !disposableB.b()) {
            disposableB.a();
        }
        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.RESUME);
        }
        setPausedLayout(true);
    }

    private void fadeOutAnimator() {
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(1f, 0f);
        alphaAnimator.addUpdateListener(valueAnimator -> {
            ((Float) valueAnimator.getAnimatedValue()).floatValue();
        });
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                clearListeners(animation);
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                clearListeners(animation);
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            private void clearListeners(Animator animation) {
                animation.removeAllListeners();
            }
        });
        alphaAnimator.setDuration(250L);
        alphaAnimator.start();
    }

    /**
     * 비디오 촬영 종료 처리
     */
    private void finishRecording() {
        recordState=RecordState.IDLE;
        if (disposableB != null && !disposableB.b()) {
            disposableB.a();
        }
        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.NORMAL);
        }
        setRecordingLayout(false);
        // Captures still pending restart the timed capture with CameraConfig.countdownSeconds once
        // the recording layout is off.
        if (pendingCaptures > 0) {
            startTimerCapture(CameraConfig.countdownSeconds);
        }
    }

    private void stopVideoRecording(boolean z) {
        recordState=RecordState.IDLE;
        if (disposableB != null && !disposableB.b()) {
            disposableB.a();
        }
        if (CameraConfig.indicatorAnimated) {
            fadeOutAnimator();
        }
        if (videoShutter != null) {
            videoShutter.setTouchAnimation(false);
        }
        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.NORMAL);
        }

        // z true reports a save error and false reports a saved video. getString throws when the
        // fragment is detached, so the toast is guarded and the rest of the teardown still runs.
        try {
            if (z) {
                showToast(true, getString(R.string.error_camera_save));
            } else {
                showToast( getString(R.string.video_saved));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setRecordingLayout(false);
        if (pendingCaptures > 0) {
            startTimerCapture(CameraConfig.countdownSeconds);
        }

        // Controls come back last, after the recording layout is removed and any pending timed
        // capture has started.
        setControlsVisible(true);
    }

    private void handleKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
                // While the guide fragment exists, a shutter key only acts as back and never
                // captures.
                if (getGuideFragment() != null) {
                    onBackPressed();
                    return;
                }
                // In video mode, the key drives the video shutter instead of the photo shutter.
                if (videoMode) {
                    onVideoShutterClick();
                    break;
                }
                onShutterClick();
                break;
            case KeyEvent.KEYCODE_ZOOM_IN:
                if (zoomEnabled) {
                    // Each press steps the zoom up by 2, clamped to maxZoom. Example: currentZoom
                    // 9 with maxZoom 10 gives 10. At 10 the target equals the current value, so
                    // nothing changes.
                    targetZoom = Math.min(currentZoom + 2, maxZoom);
                    try {
                        if (currentZoom < targetZoom) {
                            currentZoom = (int) targetZoom;
                            this.zoomView.setZoomMode(10);
                            this.zoomView.setZoomLevel(currentZoom);
                            zoomView.invalidate();
                            if (callback != null) callback.setZoomLevel(currentZoom);
                            if (disposableC != null && !disposableC.b()) {
                                disposableC.a();
                            }
                            // The handle from an earlier press is checked first, and the new one
                            // replaces it in disposableC. endZoomIn follows after the 2-second
                            // delay and puts the view in mode 11.
                            disposableC = io.reactivex.a_2.a(2L, TimeUnit.SECONDS, io.reactivex.a.b.a_2.a())
                                    .a(() -> endZoomIn());
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            case KeyEvent.KEYCODE_ZOOM_OUT:
                if (zoomEnabled) {
                    // Stepping down by 2 stops at 0. Example: currentZoom 1 gives 0, and at 0
                    // nothing changes.
                    targetZoom = Math.max(currentZoom  - 2, 0);
                    try {
                        if (currentZoom > targetZoom) {
                            currentZoom = (int) targetZoom;
                            this.zoomView.setZoomMode(10);
                            this.zoomView.setZoomLevel(currentZoom);
                            zoomView.invalidate();
                            if (callback != null) {
                                callback.setZoomLevel(currentZoom);
                            }
                            if (disposableC != null && !disposableC.b()) {
                                disposableC.a();
                            }
                            disposableC = io.reactivex.a_2.a(2L, TimeUnit.SECONDS, io.reactivex.a.b.a_2.a())
                                    .a(() -> endZoomOut());
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                break;
        }
    }

    private void endZoomIn() throws Exception {
        zoomView.setZoomMode(11);
        zoomView.invalidate();
    }

    private void endZoomOut() throws Exception {
        zoomView.setZoomMode(11);
        zoomView.invalidate();
    }

    /**
     * 녹화 경과 시간 표시
     */
    private void updateTimerText(long second) {
        // Nothing is shown until startRecording has created lastDate.
        if (leftModeLabel == null || lastDate == null) {
            return;
        }
        long elapsedRecording = System.currentTimeMillis() - recordStartTime;
        // The shown time is the earlier segments plus the running one. Example: 61,000 ms earlier
        // plus 3,600,500 ms now makes 3,661,500 ms, shown as 01:01:01. Hours are not wrapped, so
        // 100 hours prints three digits.
        long elapsed = pausedDuration + elapsedRecording;
        lastDate.setTime(elapsed);
        long hour = elapsed / 3600000L;
        String text = String.format("%02d:%02d:%02d", hour, (elapsed / 60000L) % 60, (elapsed / 1000L) % 60);
        leftModeLabel.setText(text);
    }

    private void restoreCaptureState() {
        // The collage is reset to its first position only when cameraConfig is set.
        if(cameraConfig!=null){
            if(collageView!=null){
                collageView.setSelPosition(0);
                collageView.setVisible(true);
            }
        }
        // Pending captures are shown again as a countdown before the callback is told.
        if(pendingCaptures> 0){
            showCountdown( pendingCaptures);
        }
        if(null!=callback) {
            callback.onCaptureRestored();
        }
    }

    private void showProgressIndicator(boolean animate) {
        // While capture is locked, the progress indicator is neither shown nor hidden.
        if(captureLocked){
            return;
        }
        if (progressArc != null) {
            // A GONE view is first made INVISIBLE so it takes part in layout. The animation is
            // posted so it runs after that layout pass.
            if (progressArc.getVisibility() == View.GONE) {
                progressArc.setVisibility(View.INVISIBLE);
                progressThumb.setVisibility(View.INVISIBLE);
            }
            progressArc.post(() -> animateProgressIndicator(animate));
        }
    }

    private void animateProgressIndicator(boolean show) {
        ConstraintSet set = new ConstraintSet();
        progressArc.setVisibility(View.VISIBLE);
        progressThumb.setVisibility(View.VISIBLE);
        // With show true, the views grow from 0 to 1 and the progress then moves to
        // countdownValue. With show false, they shrink from 1 to 0, both views are hidden, and
        // progress resets to 0 so the next show starts empty.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(show ? 0f : 1f, show ? 1f : 0f);
        valueAnimator.addUpdateListener(valueAnimator1 -> updateProgressLayout(set, valueAnimator1));
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (show) {
                    animateProgressToTarget();
                } else {
                    if (progressArc != null) {
                        progressArc.setVisibility(View.GONE);
                        progressArc.setProgress(0);
                    }
                    if (progressThumb != null) {
                        progressThumb.setVisibility(View.GONE);
                    }
                }
            }
        });
        valueAnimator.setDuration(150L);
        valueAnimator.start();
    }

    private void updateProgressLayout(ConstraintSet set, ValueAnimator valueAnimator) {
        float value = (Float) valueAnimator.getAnimatedValue();
        set.a(rootLayout);
        set.b(progressArc.getId(), value);
        set.c(progressArc.getId(), value);
        set.b(progressThumb.getId(), value);
        set.c(progressThumb.getId(), value);
        set.b(rootLayout);
    }

    private void animateProgressToTarget() {
        if(captureLocked){
            return;
        }
        if (progressArc != null) {
            // A running animator has all its listeners removed, so it can neither update the arc
            // nor hide the indicator early. The new one starts from the current progress. Example:
            // progress 40 with countdownValue 100 animates from 40 to 100 in 200 ms, then hides
            // the indicator.
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.removeAllUpdateListeners();
                progressAnimator.removeAllListeners();
            }
            progressAnimator = ValueAnimator.ofInt(progressArc.getProgress(), countdownValue);
            progressAnimator.addUpdateListener(ca2 -> updateProgressValue(ca2));
            progressAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Only a full 100 hides the indicator; any lower target leaves it on screen.
                    if (countdownValue == 100) {
                        showProgressIndicator(false);
                    }
                }
            });
            progressAnimator.setDuration(200L);
            progressAnimator.start();
        }
    }

    private void updateProgressValue(ValueAnimator valueAnimator) {
        if (progressArc != null) {
            int value = (Integer) valueAnimator.getAnimatedValue();
            progressArc.setProgress(value);
        }
    }

    protected boolean handleTouchEvent(MotionEvent event) {
        // guide actions have to be prioritized
        if (isGuideVisible()) {
            if (getGuideFragment().dismissOnTouch())
                guideDismissed = false;
            return true;
        }
        // The menu, zoom, filter and effect panels each swallow the touch that closes them. Focus
        // only happens when none of them and no filter fragment is open.
        if (menuPanelOpen) {
            showMenuPanel(false);
            return true;
        }
        if (zoomPanelOpen) {
            showZoomPanel(false);
            return true;
        }
        if(filterPanelOpen){
            showFilterPanel(false);
            return true;
        }
        if(effectPanelOpen){
            showEffectPanel(false);
            return true;
        }
        if(exposurePanelOpen){
            showExposurePanel(false);
        }
        if(getFilterFragment()!=null){
            setFilterFragmentShown(false);
            getFilterFragment().remove();
            return true;
        }
        // focusView is set to state 301 at the touch point and the callback focuses there; both
        // happen only with a callback.
        if (callback != null) {
            focusView.setFocusState(301, (int) event.getX(), (int) event.getY());
            callback.focusAt((int) event.getX(), (int) event.getY());
        }
        return true;
    }

    private void handleCameraMessage(Message message) {
        // For message 112, arg1 0 hides the rotate text and turns bounce off. Any other arg1 is
        // shown as a countdown, and the rotate animation plays.
        if(message.what==112){
            if (message.arg1 == 0) {
                bounceEnabled = false;
                this.rotateText.setVisibility(View.INVISIBLE);
            } else {
                bounceEnabled = true;
                this.showCountdown(message.arg1);
                playRotateAnimation();
            }
        }

    }

    private void showCameraGuide() {
        guideShown2 = true;
        // The pref flag is written before the guide is added, so it is set even when frame_guide
        // is missing and no guide appears.
        getPref().edit().putBoolean("isCameraFirst", true).apply();

        FragmentGuide fragGuide = FragmentGuide.newInstance();
        fragGuide.setTopOffset(CameraConfig.previewRatio.y + CameraConfig.previewTop);
        FrameLayout frameGuide = root.findViewById(R.id.frame_guide);

        fragGuide.setOnGuideListener(result -> onGuideResult(fragGuide, frameGuide, result));

        // An explicit guideFragment type wins. Otherwise the switch-filter guide is used until
        // onGuideResult clears showFilterSwitchHint, and the show-filter guide after that.
        if (guideFragment == null) {
            fragGuide.setGuideType(showFilterSwitchHint ?
                    FragmentGuide.GuideType.CAMERA_SWITCH_FILTER : FragmentGuide.GuideType.CAMERA_SHOW_FILTER);
        } else {
            fragGuide.setGuideType(guideFragment);
        }

        if (frameGuide != null) {
            frameGuide.setVisibility(View.VISIBLE);

            getChildFragmentManager().a()
                    .a(R.id.frame_guide, fragGuide, FragmentGuide.TAG)
                    .e();

            // guideDismissed is set only when the guide was actually added.
            guideDismissed = true;
        }

    }

    private void onGuideResult(FragmentGuide guide, FrameLayout frameGuide, boolean confirmed) {
        if (guide != null) {
            // The switch-filter guide leaves frame_guide visible; the show-filter and
            // change-camera guides hide it.
            if (guide.getGuideType() == FragmentGuide.GuideType.CAMERA_SWITCH_FILTER) {
                showFilterSwitchHint = false;
                guide.setActive(false);
                if (confirmed) {
                    handleGuideEvent(FragmentGuide.GuideType.CAMERA_SWITCH_FILTER);
                }
            } else if (guide.getGuideType() == FragmentGuide.GuideType.CAMERA_SHOW_FILTER) {
                guide.setActive(false);
                frameGuide.setVisibility(View.GONE);
                if (confirmed) {
                    handleGuideEvent(FragmentGuide.GuideType.CAMERA_SHOW_FILTER);
                } else {
                    handleGuideEvent(FragmentGuide.GuideType.NONE);
                }
            } else if (guide.getGuideType() == FragmentGuide.GuideType.CAMERA_CHANGE_CAMERA) {
                guide.setActive(false);
                frameGuide.setVisibility(View.GONE);
                if (confirmed) {
                    handleGuideEvent(FragmentGuide.GuideType.CAMERA_CHANGE_CAMERA);
                }
            }
        } else {
            // With no guide, only the frame is hidden.
            frameGuide.setVisibility(View.GONE);
        }
    }

}
