package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.animation.AnimatorSet;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.model.RegionInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.common.fragment.FragmentGuide;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CollagueIconView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.FocusCirclularView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.RotateTextView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.ZoomView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
    public static String TAG = "CameraUIFragment";

    // SCALING
    private float targetZoom = 1.0f;
    private int maxZoom;
    private int currentZoom = 0;
    private boolean zoomEnabled;

    private boolean guideDismissed;
    private FragmentGuide.GuideStep guideFragment;
    private AnimatorSet animatorSet;
    private CameraModule callback;
    private ShotModePagerAdapter cameraPresenter;
    private RegionInfo cameraConfig;

    private boolean guideShown = false;
    private boolean filterShown = false;
    private boolean bounceEnabled;
    private Date lastDate;
    private SimpleDateFormat dateFormat;
    private Animation animation;
    private ConstraintLayout rootLayout;
    private FrameLayout previewLayout;
    private ScaleImageView flashButton;
    private ScaleImageView filterButton;
    private ScaleImageView filterButton2;
    private ScaleImageView albumButton;
    private ScaleImageView beautyButton;
    private ScaleImageView flashButton2;
    private ScaleImageView blingButton;
    private ScaleImageView filterButton3;
    private ScaleImageView modeButton;
    private ScaleImageView beautyButton2;
    private CollagueIconView collageIcon;
    private ConstraintLayout bottomLayout;
    private ConstraintLayout extraLayout;
    private ZoomView zoomView;
    private NumberSeekbar beatSeekbar;
    private FocusCirclularView focusView;
    private RotateTextView rotateText;
    private ScaleTextView infoText;
    private ScaleTextView conshotButton;
    private ScaleTextView gridButton;
    private ScaleTextView gridButton2;
    private ScaleTextView flashButton3;
    private ScaleTextView labelText6;
    private ScaleTextView labelPro;
    private ScaleTextView labelFilter;
    private ScaleTextView labelMore;
    private FilterController filterController;
    private io.reactivex.b.b disposable;
    private io.reactivex.b.a_2 disposables = new io.reactivex.b.a_2();
    private boolean flagY = false;
    private boolean flagZ = false;

    private void handleGuideEvent(FragmentGuide.GuideStep step) {
        switch (step) {
            case NONE:
                break;

            case CAMERA_SWITCH_FILTER:
                // replay the swipe the guide asked for
                if (filterController != null && getGuideFragment() != null && getGuideFragment().getCurrentStep() != null) {
                    // The direction was stored on the current step by onFling. Any other value
                    // changes no filter.
                    if (getGuideFragment().getCurrentStep().getSwipeDirection() == FragmentGuide.GuideStep.SWIPE_LEFT) {
                        filterController.nextFilter();
                    } else if (getGuideFragment().getCurrentStep().getSwipeDirection() == FragmentGuide.GuideStep.SWIPE_RIGHT) {
                        filterController.previousFilter();
                    }
                }
                break;

            case CAMERA_SHOW_FILTER:
                filterShown = true;
                hideTopPanel();
                break;

            case CAMERA_CHANGE_CAMERA:
                if (callback != null) {
                    callback.switchCamera();
                }
                break;

            default:
                // guideShown makes onGuideDone fire at most once per fragment instance.
                if (!guideShown) {
                    guideShown = true;
                    if (callback != null) {
                        callback.onGuideDone();
                    }
                }
                break;
        }
    }

    private void rotateControls(int angle) {
        // Every listed view must be bound before this is called, or animate() fails on a null
        // entry.
        rotateViews(250, angle, flashButton, filterButton, filterButton2, collageIcon, albumButton, filterButton3, beautyButton2, flashButton2, modeButton, infoText, conshotButton, gridButton, gridButton2, flashButton3, labelText6, labelPro, labelFilter, labelMore, beautyButton, blingButton, rotateText, bottomLayout, extraLayout);
    }

    private void rotateViews(int duration, int angle, View... v) {
        for (View v1 : v) {
            // rotation() sets an absolute angle, so repeating the same angle does not add up.
            v1.animate().setDuration(duration).rotation(angle);
        }
    }

    private boolean isGuideVisible() {
        return getGuideFragment() != null && (getGuideFragment().isVisible() || getGuideFragment().isShowing());
    }

    /**
     * Returns null when no fragment has this tag or the lookup throws. Every caller must
     * null-check, and each call looks the fragment up again.
     */
    private FragmentGuide getGuideFragment() {
        FragmentGuide fragmentGuide = null;
        try {
            fragmentGuide = ((FragmentGuide) getChildFragmentManager().findFragmentByTag(FragmentGuide.TAG));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragmentGuide;
    }

    private void onFirstResume() {
        if (focusView != null) {
            focusView.setFocusState(300);
        }
        // the camera switch guide is shown only once
        if (getPref() != null && !getPref().getBoolean("isCameraSecond", false)) {
            guideFragment = FragmentGuide.GuideStep.CAMERA_CHANGE_CAMERA;
            showCameraGuide();
            getPref().edit().putBoolean("isCameraSecond", true).apply();
        }
    }

    private void onPreviewStart() {
        if (callback != null) {
            callback.onPreviewStarted();
        }
    }

    private void setBeatProgress(int progress) {
        Logger.e("Alex sbBeat : " + progress);
        if (beatSeekbar != null) {
            beatSeekbar.setValue(progress);
        }
    }

    @Override
    public void onDestroy() {
        disposables.c();
        // Clearing callback makes later guide and gesture events that check it do nothing after
        // destruction.
        callback = null;
        super.onDestroy();
    }

    @Override
    protected int getLayoutRes() {
        return com.lorrivex.camera.for_.xiaomi.mi11.R.layout.fragment_camera_ui;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private enum RecordState {RECORDING, PAUSED, IDLE}

    private RecordState recordState = RecordState.IDLE;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        boolean scaling = false;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!scaling) {
                return false;
            }
            // A span change under 4 pixels is reported unhandled, so the detector keeps measuring
            // from the old span. Slow pinches then add up until they cross the threshold instead
            // of being lost as jitter.
            if (Math.abs(detector.getPreviousSpan() - detector.getCurrentSpan()) < 4) {
                return false;
            }
            // With zoom disabled the event is still reported handled, so the baseline span keeps
            // moving and nothing builds up for later.
            if (zoomEnabled) {
                if (detector.getScaleFactor() > 1) {
                    // Each accepted spread steps zoom up by 2, clamped to maxZoom. With
                    // currentZoom 9 and maxZoom 10 the target is 10; once at 10 nothing changes
                    // and setZoom is not called again.
                    targetZoom = Math.min(currentZoom + 2, maxZoom);
                    try {
                        if (currentZoom < targetZoom) {
                            currentZoom = (int) targetZoom;
                            if (callback != null) {
                                callback.setZoom(currentZoom);
                            }
                            // Mode 10 is the value onFling checks, so a pinch in progress is never
                            // read as a swipe.
                            zoomView.setZoomMode(10);
                            zoomView.setZoomLevel(currentZoom);
                            zoomView.invalidate();
                        }
                    } catch (Exception e) {
                        return false;
                    }
                } else if (detector.getScaleFactor() < 1) {
                    // Each accepted pinch steps zoom down by 2, never below 0. With currentZoom 1
                    // the target is 0.
                    targetZoom = Math.max(currentZoom - 2, 0);
                    try {
                        if (currentZoom > targetZoom) {
                            currentZoom = (int) targetZoom;
                            if (callback != null) {
                                callback.setZoom(currentZoom);
                            }
                            zoomView.setZoomMode(10);
                            zoomView.setZoomLevel(currentZoom);
                            zoomView.invalidate();
                        }
                    } catch (Exception e) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (callback != null) {
                // scaling gates every onScale call. It is refreshed only when callback is
                // non-null.
                scaling = callback.isZoomSupported();
                if (scaling) {
                    zoomView.setZoomMode(10);
                    zoomView.invalidate();
                }
            }
            return scaling;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Mode 11 is restored only after 200 ms, so a fling from fingers lifting just after a
            // pinch is still ignored.
            zoomView.postDelayed(() -> resetZoomMode(), 200);
            super.onScaleEnd(detector);
        }

        private void resetZoomMode() {
            zoomView.setZoomMode(11);
            zoomView.invalidate();
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Minimum travel in pixels along the chosen axis for a fling to count.
         */
        protected int swipeThreshold = 120;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return handleTap(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (zoomView != null && zoomView.getZoomMode() == 10) {
                return false;
            }

            try {
                // The axis with the larger movement decides the swipe. A move of dx = -150, dy =
                // 40 is a left swipe to the next filter; a move of dx = 100 on either axis crosses
                // no threshold.
                if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                    if (e1.getX() - e2.getX() > swipeThreshold) {
                        // While the guide is visible, a swipe only records its direction and
                        // completes the matching step; the filter is not changed here.
                        // handleGuideEvent reads that direction later to replay the change.
                        if (isGuideVisible()) {
                            if (getGuideFragment() != null && getGuideFragment().getCurrentStep() != null) {
                                if (getGuideFragment().getCurrentStep() == FragmentGuide.GuideStep.CAMERA_SWITCH_FILTER) {
                                    getGuideFragment().setStepCompleted(true);
                                }
                                getGuideFragment().getCurrentStep().setSwipeDirection(FragmentGuide.GuideStep.SWIPE_LEFT);
                                if (getGuideFragment().isFinished()) {
                                    guideDismissed = false;
                                }
                            }
                            return false;
                        }

                        // Only RECORDING blocks filter swipes; PAUSED and IDLE allow them.
                        if (recordState == RecordState.RECORDING) {
                            return false;
                        }
                        // Open panels are closed before the filter changes, so they never stay
                        // over the new filter.
                        if (flagZ) {
                            animateFilterList(false);
                        }
                        if (flagY) {
                            toggleFlagPanel(false);
                        }
                        if (filterController != null) {
                            filterController.nextFilter();
                        }
                    } else if (e2.getX() - e1.getX() > swipeThreshold) {
                        if (isGuideVisible()) {
                            if (getGuideFragment() != null && getGuideFragment().getCurrentStep() != null) {
                                if (getGuideFragment().getCurrentStep() == FragmentGuide.GuideStep.CAMERA_SWITCH_FILTER) {
                                    getGuideFragment().setStepCompleted(true);
                                }
                                getGuideFragment().getCurrentStep().setSwipeDirection(FragmentGuide.GuideStep.SWIPE_RIGHT);
                                if (getGuideFragment().isFinished()) {
                                    guideDismissed = false;
                                }
                            }
                            return false;
                        }

                        if (recordState == RecordState.RECORDING) {
                            return false;
                        }
                        if (flagZ) {
                            animateFilterList(false);
                        }
                        if (flagY) {
                            toggleFlagPanel(false);
                        }
                        if (filterController != null) {
                            filterController.previousFilter();
                        }
                    }
                } else {
                    if (e1.getY() - e2.getY() > swipeThreshold) {
                        FilterFragment filterFragment = getFilterFragment();
                        // The filter list opens only when no filter fragment is attached already.
                        if (filterFragment == null) {
                            if (isGuideVisible()) {
                                if (getGuideFragment() != null && getGuideFragment().getCurrentStep() != null) {
                                    if (getGuideFragment().getCurrentStep() == FragmentGuide.GuideStep.CAMERA_SHOW_FILTER) {
                                        getGuideFragment().setStepCompleted(true);
                                    }
                                    if (getGuideFragment().isFinished()) {
                                        guideDismissed = false;
                                    }
                                }
                                return false;
                            }

                            if (recordState == RecordState.RECORDING) {
                                return false;
                            }
                            if (bounceEnabled) {
                                return false;
                            }

                            // When a panel is open, the upward swipe only closes it and does not
                            // open the filter list.
                            if (flagZ) {
                                animateFilterList(false);
                                return true;
                            }

                            if (flagY) {
                                toggleFlagPanel(false);
                                return true;
                            }

                            openFilter(false);
                        }
                    } else if (e2.getY() - e1.getY() > swipeThreshold) {
                        // swipes starting at the top edge are ignored
                        if (e1.getY() < 50) {
                            return false;
                        }
                        // A downward swipe first offers itself as a back press and requests a
                        // capture only if nothing consumed it. This runs before the guide check,
                        // so it also happens while the guide is visible.
                        if (!onBackPressed()) {
                            requestCapture();
                        }

                        if (isGuideVisible()) {
                            if (getGuideFragment() != null && getGuideFragment().getCurrentStep() != null) {
                                if (getGuideFragment().getCurrentStep() == FragmentGuide.GuideStep.CAMERA_CHANGE_CAMERA) {
                                    getGuideFragment().setStepCompleted(true);
                                }
                                if (getGuideFragment().isFinished()) {
                                    guideDismissed = false;
                                }
                            }
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Every fling is reported unhandled, except an upward swipe that closed a panel.
            return false;
        }

    }

}
