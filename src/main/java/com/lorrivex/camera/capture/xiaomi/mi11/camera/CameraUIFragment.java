package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elvaren.base.ui.ArcProgress;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.TouchableViewPager;
import com.elvaren.base.util.RxBus;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.model.RegionInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.fragment.FragmentGuide;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CollageView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CollagueIconView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.FocusCirclularView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.RotateTextView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.VerticalSeekBar;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.VideoShutterView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.ZoomView;

import java.text.SimpleDateFormat;
import java.util.Date;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * Camera screen overlay. It routes ratio, mode, seek bar and touch input to the CameraModule
 * callback and reacts to capture state published on RxBus.
 */
public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
    public static String TAG = CameraUIFragment.class.getSimpleName();
    private RatioAdapter.RatioSelectionListener filterTouchListener = new RatioAdapter.RatioSelectionListener() {
        @Override
        public boolean isRatioAllowed(PictureRatio pictureRatio) {
            // Without an adapter no ratio is accepted. Otherwise the callback receives the ratio
            // with no frame, and the list closes.
            if (collageListener == null) {
                return false;
            }
            if (callback != null) {
                callback.onRatioSelected(pictureRatio, null, true);
            }
            animateFilterList(false);
            return true;
        }

        @Override
        public void onCollageSelected(PictureRatio ratio, int i2) {
            if (collageListener == null){
                return;
            }
            if (callback != null) {
                // Adapter positions after the ratio entries map onto CameraConfig.filterItems, so
                // with 3 ratios, position 5 selects filter item 2. Positions that fall outside the
                // list are dropped.
                int index = i2 - collageListener.getRatioCount();
                if (collageIcon != null) {
                    if (CameraConfig.filterItems.size() > 0 &&
                            (index >= 0 && index < CameraConfig.filterItems.size())) {
                        RegionInfo frameItem = CameraConfig.filterItems.get(index);
                        // Only frames whose height is above -1 are forwarded. The list still
                        // closes below even when nothing is forwarded.
                        if (frameItem.height > -1) {
                            callback.onRatioSelected(ratio, frameItem, false);
                        }
                    }
                }
            }
            animateFilterList(false);
        }
    };

    private CameraModule callback;
    private ValueAnimator progressAnimator;
    private CompositeDisposable disposables = new CompositeDisposable();
    private CompositeDisposable disposables2 = new CompositeDisposable();

    private int newPhotoCount;
    private int newVideoCount;
    private int pendingCount;
    private float zoomScale;
    private float maxZoom;
    private boolean bounceEnabled;
    private int pendingCaptures;
    private long recordStartTime;
    private long recordPauseTime;
    private int timerValue;
    private boolean isBusy;
    private boolean hasNewFilter;
    private boolean filterEnabled;
    private boolean zoomEnabled;
    private boolean zoomBarShown;
    private FilterController filterController;
    private Date lastDate;
    private SimpleDateFormat dateFormat;
    /**
     * Recording starts out IDLE.
     */
    private RecordState recordState = RecordState.IDLE;

    private enum RecordState {
        RECORDING,
        PAUSED,
        IDLE
    }

    private boolean isAnimating;
    private PictureRatio shotRatio = null;
    private boolean touchEnabled = true;
    private boolean uiReady = true;
    private boolean gridOn = false;
    private boolean blingOn = false;
    private boolean filterOn = false;
    private boolean isSliderShown = false;
    private boolean isPic4x3 = false;
    private boolean darkTheme = false;
    private boolean videoMode = false;
    private boolean pendingShow = false;
    private boolean skipAnim = false;

    private boolean isCandyCall = false;

    private Intent launchIntent;
    private CollageView collageView;
    private boolean isZoomVisible;
    private boolean previewPaused = false;
    private boolean previewStopped = false;

    private boolean collagePaused = false;
    private boolean isGuideSuppressed = false;
    private boolean guideDismissed = false;
    private boolean isBlingOn = false;
    private RegionInfo cameraConfig;
    private boolean isTransitionLocked = false;
    private boolean showFilterSwitchHint = true;
    private boolean guideShown = false;
    private boolean filterShown = false;
    private boolean labelShowing = false;
    private boolean captureLocked = false;
    private boolean isBeautyMode = false;
    private boolean guideShown2 = false;
    private boolean hasFilterEffect = false;
    private boolean filterPanelOpen = false;
    private boolean effectPanelOpen = false;
    private boolean exposurePanelOpen = false;
    private float targetZoom = 1.0f;
    private int currentZoom = 0;
    private int collageCount = 0;
    private ObjectAnimator animPhoto;
    private int countdownValue = 0;
    private ObjectAnimator subtitleAnim;
    private ObjectAnimator animTimer;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private ShotModePagerAdapter cameraPresenter;
    private RatioAdapter collageListener;
    private ObjectAnimator animFlash;
    private ObjectAnimator animSwitch;
    private Animation animation;
    private float targetBrightness = 0.5f;
    private AnimatorSet animatorSet;
    private AnimatorSet delayedAnimSet;
    private ObjectAnimator alphaInAnim;
    private ObjectAnimator alphaOutAnim;
    private ObjectAnimator animFocus;
    private int maxPreviewHeight = 0;
    private FragmentGuide.GuideListener guideFragment;
    private Disposable disposableA;
    private Disposable disposableB;
    private Disposable disposableC;
    private Boolean isFastFlash;
    private Boolean is533User;
    // views
    private ConstraintLayout mainLayout;
    private ConstraintLayout bottomLayout;
    private ConstraintLayout extraLayout;
    private ConstraintLayout bottomPanel;
    private View overlayView;
    private ConstraintLayout rootLayout;
    private ScaleImageView flashButton;
    private FrameLayout previewLayout;
    private ScaleImageView filterButton;
    private ScaleImageView filterButton2;
    private ScaleImageView albumButton;
    private ScaleImageView beautyButton;
    private ScaleImageView flashButton2;
    private ScaleImageView blingButton;
    private ScaleImageView filterButton3;
    private ScaleImageView extraButton;
    private ScaleImageView beautyButton2;
    private ScaleImageView addFilterButton;

    private View controlPanel;

    private ConstraintLayout topPanel;
    private ConstraintLayout bottomLayout2;

    private ScaleTextView infoText;

    private CollagueIconView collageIcon;
    private ScaleTextView conshotButton;

    private ScaleTextView gridButton;
    private ScaleTextView gridButton2;

    private ScaleTextView flashButton3;
    private ScaleTextView labelText6;

    private ScaleTextView labelPro;
    private ScaleTextView labelFilter;
    private ScaleTextView labelMore;
    private ScaleTextView labelSlow;

    private ScaleTextView labelTimer;
    private TouchableViewPager modePager;
    private ImageView filterButton4;
    private ImageView bottomIcon;
    private RecyclerView filterList;

    private VideoShutterView videoShutter;

    private View shutterPanel;

    private FrameLayout bottomContainer;

    private ImageView iconFlash;
    private ImageView filterIcon;
    private ImageView beautyIcon;
    private ImageView cykikIcon;
    private TextView shotLabel;
    private TextView recordTime;
    private TextView subtitleText;
    private TextView greetingText;
    private TextView rightModeLabel;
    private TextView leftModeLabel;
    private TextView filterLabel;
    private TextView beautyLabel;
    private TextView cykikLabel;
    private LetterSpacingTextView titleText;
    private LetterSpacingTextView hintText;
    private ZoomView zoomView;
    private ImageView indicatorView;
    private NumberSeekbar exposureSeekbar;
    private NumberSeekbar beatSeekbar;
    private ArcProgress progressArc;
    private RoundedImageView progressThumb;
    private FocusCirclularView focusView;
    private RotateTextView rotateText;
    private VerticalSeekBar verticalSeekbar;
    private ScaleImageView leftSideButton;
    private ScaleImageView rightSideButton;
    private View brightnessOverlay;
    private NumberSeekbar seekbar;

    private RatioButtonFragment.OnIndexClickListener filterSelectListener = new RatioButtonFragment.OnIndexClickListener() {
        @Override
        public void onIndexClick(int i2) {
            if (modePager != null) {
                // Moves the pager to the clicked index with a smooth scroll.
                modePager.setCurrentItem(i2, true);
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // Starts at -1 and is seeded with the first page reported by a scroll.
        int position = -1;
        boolean isChange = false;

        @Override
        public void onPageScrolled(int i2, float v, int i3) {
            int screenWidth = CameraConfig.screenSize.x;

            int i = position;
            if (i == -1) {
                position = i = i2;
            }

            // Past the halfway point the next page counts as selected
            if (v > 0.5) {
                // Scrolling from page 0 with offset 0.6 treats page 1 as current.
                i2++;
            }

            // Once a selection has been pushed to the presenter, later scroll callbacks for the
            // same page are ignored. This keeps setSelection from running on every frame of a
            // drag.
            if (isChange && i == i2) {
                return;
            }

            position = i2;

            if (cameraPresenter != null) {
                isChange = true;
                cameraPresenter.setSelection(i2, darkTheme);
            }
        }

        @Override
        public void onPageSelected(int i) {
            if (callback != null) {
                // Page 0 reports PICTURE and every other page reports VIDEO. Page 2 also hides the
                // control panel and the shutter.
                callback.onCaptureModeSelected(i == 0 ? CaptureMode.PICTURE : CaptureMode.VIDEO, false);
            }
            toggleControlPanel((i != 2));

            setShutterVisible(i != 2);

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };
    private StartPointSeekBar.OnSeekBarChangeListener seekBarListener = new StartPointSeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(StartPointSeekBar seekBar, double v) {
            // Only sb_beauty and sb_cykik forward CHANGE events. START and STOP below are
            // forwarded for every bar.
            if (seekBar.getId() != R.id.sb_beauty) {
                if (seekBar.getId() == R.id.sb_cykik) {
                    // Bling counts as on for any value above 0. The value is truncated to int
                    // before it is forwarded, so 2.7 is sent as 2.
                    isBlingOn = v > 0;
                    if (callback != null) {
                        callback.onSeekBarChanged(seekBar.getId(), (int) v, SeekBarAction.CHANGE);
                    }
                    updateBlingIcon(isBlingOn);
                }
            } else {
                if (callback != null) {
                    callback.onSeekBarChanged(seekBar.getId(), (int) v, SeekBarAction.CHANGE);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            if (callback != null) {
                callback.onSeekBarChanged(seekBar.getId(), seekBar.getProgress(), SeekBarAction.START);
            }
            if (seekBar.getId() == R.id.sb_cykik) {
                // Set for as long as sb_cykik is being dragged and cleared on release.
                isTransitionLocked = true;
            }
        }

        @Override
        public void onStopTrackingTouch(StartPointSeekBar seekBar) {
            if (callback != null) {
                callback.onSeekBarChanged(seekBar.getId(), seekBar.getProgress(), SeekBarAction.STOP);
            }
            if (seekBar.getId() == R.id.sb_cykik) {
                isTransitionLocked = false;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekProgressListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (callback != null) {
                callback.onSeekBarChanged(seekBar.getId(), progress, SeekBarAction.CHANGE);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (callback != null) {
                callback.onSeekBarChanged(seekBar.getId(), seekBar.getProgress(), SeekBarAction.START);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (callback != null) {
                callback.onSeekBarChanged(seekBar.getId(), seekBar.getProgress(), SeekBarAction.STOP);
            }
        }
    };


    @Override
    protected void init() {

        if (launchIntent != null) {
            collagePaused = launchIntent.getBooleanExtra("isImageCaptureIntent", false);
            isGuideSuppressed = launchIntent.getBooleanExtra("isVideoCaptureIntent", false);
            isCandyCall = launchIntent.getBooleanExtra("candycall", false);
        }
        filterList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        collageListener = new RatioAdapter(getActivity(), ImageUtils.isFullRatio(getContext()));
        // The selection listener is set before the adapter is attached to the list.
        collageListener.setListener(filterTouchListener);
        filterList.setAdapter(collageListener);
        collageIcon.setSelect(true);
        collageIcon.enableShadow(true);
        // Image and video capture intents hide the mode pager and leave cameraPresenter null. The
        // pager listener then never pushes a selection.
        if (collagePaused || isGuideSuppressed) {
            modePager.setVisibility(View.GONE);
        } else {
            cameraPresenter = new ShotModePagerAdapter(getChildFragmentManager(), loadFilterItems());
            modePager.setAdapter(cameraPresenter);
            // Keeps every mode page alive, so swiping between modes does not recreate their
            // fragments.
            modePager.setOffscreenPageLimit(cameraPresenter.getCount());
            // The listener is attached before the initial setCurrentItem, so it sees that
            // selection too.
            modePager.addOnPageChangeListener(pageChangeListener);
            modePager.setCurrentItem(0);
        }

        gestureDetector = new GestureDetector(getActivity(), new GestureListener());
        scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());

        overlayView.setOnTouchListener((view, event) -> handleTouch(view, event));

        animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_label);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // labelShowing is cleared when the fade starts. If it is set again during the
                // fade, the hide below is skipped.
                labelShowing = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (bottomLayout != null && !labelShowing) {
                    bottomLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        updateConshotButton(true, CameraConfig.adsEnabled);
        startCountdown(CameraConfig.countdownSeconds);
        setZoomBarVisible(CameraConfig.nightMode);
        setGridAlpha(CameraConfig.zoomIndex == 0);
        updateGridIcon(CameraConfig.lastBeautyIndex);
        setInfoAlpha(CameraConfig.vibrateOnShot);
        applyShotRatio(shotRatio, null);


        if (getPref() != null) {
            // Each key shows the filter badge once. Together they show it on the first init where
            // either key is still unset.
            if (!getPref().getBoolean("isFilterBadge02", false)) {
                getPref().edit().putBoolean("isFilterBadge02", true).apply();
                updateFilterIcon(true);
            } else if (!getPref().getBoolean("pref_new_filter_03", false)) {
                getPref().edit().putBoolean("pref_new_filter_03", true).apply();
                updateFilterIcon(true);
            }

            // The stored value is a percentage from 0 to 100, so the default 50 gives 0.5.
            targetBrightness = getPref().getInt("flash_bright", 50) / 100f;
        }

        // All bus subscriptions go into disposables so they can be disposed together.
        disposables.add(RxBus.getInstance().register(CameraStates.IndexValue.class, (Consumer<CameraStates.IndexValue>) indexValue -> onSaveFailed(indexValue)));


        disposables.add(RxBus.getInstance().register(CameraStates.IndexValue.class, new Consumer<CameraStates.IndexValue>() {
            @Override
            public void accept(final CameraStates.IndexValue indexValue) throws Exception {
            }
        }));

        disposables.add(RxBus.getInstance().register(CameraStates.ActiveState.class, activeState -> onShutterEvent(activeState)));

    }

    private boolean handleTouch(View v, MotionEvent event) {
        if (scaleDetector == null || gestureDetector == null) {
            return false;
        }
        try {
            scaleDetector.onTouchEvent(event);
            // The scale detector always sees the event. Taps and flings reach the gesture detector
            // only without a zoom view or in zoom mode 11.
            if (zoomView == null || zoomView.getZoomMode() == 11) {
                gestureDetector.onTouchEvent(event);
            }
            // Every event is consumed while both detectors exist.
            return true;
        } catch (Exception e) {
            // If a detector throws, the touch falls back to a plain click on the overlay.
            return overlayView.performClick();
        }
    }

    private void onSaveFailed(CameraStates.IndexValue indexValue) throws Exception {
        // Only a value of 3000 clears bounceEnabled and shows the not-saved message.
        if (indexValue.getValue() == 3000) {
            bounceEnabled = false;
            // Skipped when the fragment has no Context, since getString needs one.
            if (getContext() != null) {
                showToast(true, getString(R.string.not_saved_error));
            }
        }
    }

    private void onShutterEvent(CameraStates.ActiveState activeState) throws Exception {
        // The active flag of the event is passed straight to stopVideoRecording.
        stopVideoRecording(activeState.isActive());
    }

}
