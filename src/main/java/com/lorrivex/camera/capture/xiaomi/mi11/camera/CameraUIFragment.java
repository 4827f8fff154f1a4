package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.animation.core.AnimationComposer;
import com.elvaren.base.animation.core.AnimationType;
import com.elvaren.base.animation.fading.FadeInAnimator;
import com.elvaren.base.ui.ArcProgress;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.TouchableViewPager;
import com.elvaren.base.util.RxBus;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.model.RegionInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.common.fragment.FragmentGuide;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.Filter;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.ui.FilterFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.ui.FilterSettingFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.GalleryLoader;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CollageView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CollagueIconView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.FocusCirclularView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.RotateTextView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.VerticalSeekBar;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.VideoShutterView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.ZoomView;
import com.lorrivex.camera.for_.xiaomi.mi11.util.PrepareStackNextEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Clicks from every id listed in findViews arrive in the onClickView override, and the long press
 * on the shutter arrives in onLongClick. Most fields below are flags shared by click handlers,
 * animation end listeners and RxBus handlers, so a flag set on one path is what the next path
 * reads.
 */
public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
    public static String TAG = CameraUIFragment.class.getSimpleName();
    /**
     * Listens to the ratio list shown in filterList. A plain ratio goes through isRatioAllowed and
     * a collage entry through onCollageSelected; both close the list when done, but return early
     * and leave it open while collageListener is still null.
     */
    private RatioAdapter.RatioSelectionListener filterTouchListener = new RatioAdapter.RatioSelectionListener() {
        @Override
        public boolean isRatioAllowed(PictureRatio pictureRatio) {
            // Returns false, leaving the list open, when init has not yet created the adapter.
            if (collageListener == null) {
                return false;
            }
            if (callback != null) {
                // A plain ratio is sent with a null region, meaning no collage, and true as the
                // third argument; onCollageSelected passes false instead.
                callback.changePictureRatio(pictureRatio, null, true);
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
                // Adapter positions after the ratio entries map onto CameraConfig.collages, so
                // with 3 ratios, position 5 selects filter item 2. Positions that fall outside the
                // list are dropped.
                int index = i2 - collageListener.getRatioCount();
                // collageIcon only gates the lookup. The index must also fall inside
                // CameraConfig.collages, so an empty list, or a position still among the ratio
                // entries (a negative index), forwards nothing.
                if (collageIcon != null) {
                    if (CameraConfig.collages.size() > 0 &&
                            (index >= 0 && index < CameraConfig.collages.size())) {
                        RegionInfo frameItem = CameraConfig.collages.get(index);
                        // Only frames whose subtype is above -1 are forwarded. The list still
                        // closes below even when nothing is forwarded.
                        if (frameItem.subtype > -1) {
                            callback.changePictureRatio(ratio, frameItem, false);
                        }
                    }
                }
            }
            animateFilterList(false);
        }
    };

    /**
     * Receives every user action the overlay does not handle itself. newInstance sets it before
     * attach and onDestroy sets it to null, after which the null checks throughout the class drop
     * further actions.
     */
    private CameraModule callback;
    /**
     * The animator currently moving progressArc toward countdownValue; animateProgressToTarget
     * replaces it on each call.
     */
    private ValueAnimator progressAnimator;
    /**
     * Subscriptions made in init. They stay active across stop and start and are cleared only in
     * onDestroy.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Subscriptions made in onStart. onStop clears them, which disposes each one but keeps the
     * container usable, so the next onStart registers a fresh set without doubling the handlers.
     */
    private CompositeDisposable startedSubscriptions = new CompositeDisposable();

    /**
     * New-media counts behind the album badge. queryAlbumCounts seeds both on an io thread,
     * captures and cancellations adjust the photo count, and openGallery resets only the count of
     * the current mode.
     */
    private int newPhotoCount;
    private int newVideoCount;
    private int pendingCount;
    private float zoomScale;
    /**
     * Highest zoom step reported by a ZoomInfo event; the pinch and key handlers clamp currentZoom
     * to 0..maxZoom.
     */
    private int maxZoom;
    /**
     * True while a countdown tick is on screen, set when a camera message with what 112 carries a
     * non-zero arg1. While true, clicks and upward flings are ignored and each tick's pop-in
     * schedules its own fade-out. startCountdown, onSaveFailed, onCaptureFinished and a zero arg1
     * clear it.
     */
    private boolean bounceEnabled;
    /**
     * Seconds of the selected self-timer, stored by startCountdown. While above 0, the countdown
     * text is shown again after a capture or a collage reset, and ending a video restarts the
     * countdown.
     */
    private int pendingCaptures;
    /**
     * Wall-clock millisecond at which the current recording segment started; reset on start and on
     * resume.
     */
    private long recordStartTime;
    private long recordPauseTime;
    private int timerValue;
    /**
     * Set when a multi-shot capture reaches CaptureStage.LAST and cleared on RESET or when
     * ShareUris arrives; prepareCapture does nothing while it is set.
     */
    private boolean isBusy;
    private boolean hasNewFilter;
    /**
     * Last value passed to updateFilterIcon, so applyShotRatio can redraw the filter badge with
     * the icon set of a new theme.
     */
    private boolean filterEnabled;
    /**
     * Becomes true once setZoomLimits receives a non-zero maximum; pinch zoom and the zoom keys do
     * nothing before that.
     */
    private boolean zoomEnabled;
    private boolean zoomBarShown;
    /**
     * Source of filter changes: swipes step through filters, the random button picks one, and both
     * filter fragments are built from it. setFilterController replaces it and removes a
     * FilterFragment built from the previous one.
     */
    private FilterController filterController;
    /**
     * Created on the first recording; updateTimerText writes nothing while it is null.
     */
    private Date lastDate;
    private SimpleDateFormat dateFormat;
    private RecordState recordState = RecordState.IDLE;

    /**
     * IDLE is the start state. startRecording sets RECORDING and pauseRecording sets PAUSED;
     * finishRecording and stopVideoRecording return to IDLE.
     * Any state other than IDLE makes back open the slider instead of leaving the screen.
     * Any state other than IDLE limits the album button's alpha and keeps its enabled state during
     * settings transitions.
     */
    private enum RecordState {
        RECORDING,
        PAUSED,
        IDLE
    }

    /**
     * Set while the top overlay fades and cleared when that fade ends. While set, clicks are
     * ignored and back presses are swallowed.
     * True while a panel, slider or settings transition is running. Each end listener clears it.
     */
    private boolean isAnimating;
    /**
     * The selected picture ratio. It stays null until setShotRatio or a ratio event sets it, and
     * applyShotRatio changes no layout or icon while it is null.
     */
    private PictureRatio shotRatio = null;
    private boolean touchEnabled = true;
    private boolean uiReady = true;
    /**
     * Requested visibility of the cykik guide label, written by animateCykikGuide as soon as it is
     * called, before its fade runs.
     */
    private boolean gridOn = false;
    /**
     * Requested visibility of the beauty guide label, written by animateBeautyLabel before its
     * fade runs.
     */
    private boolean blingOn = false;
    /**
     * Requested visibility of the filter-setting guide label, written by toggleFilterGuide before
     * its fade runs.
     */
    private boolean filterOn = false;
    /**
     * Requested state of the slider panel; showSliderDelayed writes it before the slide starts.
     */
    private boolean isSliderShown = false;
    /**
     * True for PIC_FULL and PIC_4X3; selects the _w icon variants of the home, more and switch
     * buttons.
     */
    private boolean isPic4x3 = false;
    /**
     * True only for PIC_FULL; selects the _w icon variants of the bottom buttons and is handed to
     * the mode pager adapter for its own colors.
     */
    private boolean darkTheme = false;
    /**
     * True while the capture mode is VIDEO; switchCaptureMode is the only writer.
     */
    private boolean videoMode = false;
    private boolean pendingShow = false;
    private boolean skipAnim = false;

    private boolean isCandyCall = false;

    /**
     * Intent the screen was launched with. init reads three boolean extras from it, so it must be
     * set before the view is created; a null intent leaves all three flags false.
     */
    private Intent launchIntent;
    private CollageView collageView;
    private boolean isZoomVisible;
    private boolean previewPaused = false;
    private boolean previewStopped = false;

    /**
     * Read from the isImageCaptureIntent extra. Together with isGuideSuppressed it keeps the mode
     * pager hidden and skips the album count query.
     */
    private boolean collagePaused = false;
    /** When true, no guides are shown. */
    private boolean isGuideSuppressed = false;
    private boolean guideDismissed = false;
    private boolean isBlingOn = false;
    /**
     * The collage region currently applied, or null when the preview has no collage.
     * setCollageData is its only writer, and collageCount follows it.
     */
    private RegionInfo cameraConfig;
    /**
     * True while the cykik seekbar is being dragged; animateTopPanel returns without doing
     * anything while it is set.
     */
    private boolean isTransitionLocked = false;
    /**
     * Picks the first step when showCameraGuide has no preset step; cleared once the filter-swipe
     * step reports a result.
     */
    private boolean showFilterSwitchHint = true;
    private boolean firstFilterApplied = false;
    private boolean filterShown = false;
    /**
     * Set by showModeLabel just before it cancels and restarts the label fade. Cancelling a
     * running Animation reports its end, and this flag keeps that early end from hiding the label
     * that was just shown; the restart's onAnimationStart clears it again, so the real end hides
     * the label.
     */
    private boolean labelShowing = false;
    /**
     * When true, showProgressIndicator and animateProgressToTarget return at once and leave the
     * progress arc as it is.
     */
    private boolean captureLocked = false;
    /**
     * Chooses the beauty guide over the cykik guide when settings mode opens; set by setBeautyMode
     * and by ModeRequest events.
     */
    private boolean isBeautyMode = false;
    /**
     * Limits the automatic first-time guides to one per fragment instance; animateSettingsMode and
     * showCameraGuide set it and nothing clears it.
     */
    private boolean anyGuideShown = false;
    /**
     * Result of filterController.hasEffect for the last selected filter. While true, closing the
     * beauty or cykik panel does not bring the filter seekbar back.
     */
    private boolean hasFilterEffect = false;
    /**
     * Open state of beautyPanel, toggled by btn_beauty.
     */
    private boolean filterPanelOpen = false;
    /**
     * Open state of cykikPanel, toggled by btn_cykik.
     */
    private boolean effectPanelOpen = false;
    /**
     * Shown state of filterSeekbar; animateZoomBar updates it only when it actually starts a fade.
     */
    private boolean exposurePanelOpen = false;
    /**
     * Zoom moves in steps of 2 between 0 and maxZoom; targetZoom is the clamped next step and
     * currentZoom the step last sent to the callback.
     */
    private float targetZoom = 1.0f;
    private int currentZoom = 0;
    /**
     * Number of cells in the current collage, 0 without one. Positions at or above it are not
     * highlighted, and fadeInIndicator compares it with CameraConfig.collageThreshold.
     */
    private int collageCount = 0;
    private ObjectAnimator animPhoto;
    /**
     * Value the progress arc animates toward: 20 after a shot is taken, 60 when the bitmap arrives
     * and 100 when the capture finishes. Reaching 100 shrinks the arc away and resets it to 0.
     */
    private int countdownValue = 0;
    private ObjectAnimator subtitleAnim;
    private ObjectAnimator animTimer;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Mode pager adapter; stays null when a capture-intent flag hides the pager.
     */
    private ShotModePagerAdapter cameraPresenter;
    /**
     * Adapter of the ratio and collage list; it reports selections to filterTouchListener.
     */
    private RatioAdapter collageListener;
    /**
     * Scale growth from 1 to 1.1 on X, played with alphaOutAnim when a countdown tick fades out.
     */
    private ObjectAnimator animFlash;
    /**
     * The Y half of the same growth.
     */
    private ObjectAnimator animSwitch;
    /**
     * Fade used by showModeLabel on modeLabelLayout; its listener hides the layout at the end
     * unless labelShowing is set.
     */
    private Animation animation;
    /**
     * Window brightness, 0 to 1, used while the front flash is on. init loads it from the
     * flash_bright preference, stored as a percent, so the default 50 becomes 0.5.
     */
    private float targetBrightness = 0.5f;
    /**
     * Pop-in of the current countdown tick; delayedAnimSet below is its fade-out. Both are rebuilt
     * per tick and cancelled by startCountdown.
     */
    private AnimatorSet animatorSet;
    private AnimatorSet delayedAnimSet;
    /**
     * Animators on countdownText built on the first tick and reused by every later AnimatorSet.
     */
    private ObjectAnimator alphaInAnim;
    private ObjectAnimator alphaOutAnim;
    private ObjectAnimator animFocus;
    /**
     * Upper bound for the preview height. It starts at the screen height and is replaced by
     * FrameSize events; applyShotRatio caps the computed height at it.
     */
    private int maxPreviewHeight = 0;
    /**
     * Guide step that showCameraGuide shows next; when null it picks the filter-swipe or
     * show-filter step from showFilterSwitchHint.
     */
    private FragmentGuide.GuideStep guideFragment;
    /**
     * Pending 300 ms delay before the mode label after a tab change; disposed in onDestroy.
     */
    private Disposable modeSwitchTimer;
    /**
     * Once-a-second tick refreshing recordTimeLabel during a recording segment; pause, finish and
     * stop dispose it, and resume starts a new one.
     */
    private Disposable recordTicker;
    /**
     * Two-second delay after a zoom key press that returns the zoom view to mode 11; each new
     * press disposes the previous one.
     */
    private Disposable zoomEndTimer;
    /**
     * Both Boolean preferences are read on first use and cached for the life of the fragment; null
     * means not read yet.
     */
    private Boolean isFastFlash;
    private Boolean is533User;
    // views
    private ConstraintLayout menuLayout;
    private ConstraintLayout modeLabelLayout;
    private ConstraintLayout greetingLayout;
    private ConstraintLayout beautyPanel;
    private View touchView;
    private ConstraintLayout rootLayout;
    private ScaleImageView homeButton;
    private FrameLayout previewLayout;
    private ScaleImageView moreButton;
    private ScaleImageView switchCameraButton;
    private ScaleImageView albumButton;
    private ScaleImageView beautyButton;
    private ScaleImageView stickerButton;
    private ScaleImageView blingButton;
    private ScaleImageView filterButton;
    private ScaleImageView shotButton;
    private ScaleImageView filterSettingButton;

    private View topBar;

    /**
     * Panel holding cykikSeekbar; its open state is effectPanelOpen.
     */
    private ConstraintLayout cykikPanel;
    private ConstraintLayout sliderLayout; // Slider panel container

    private ScaleTextView touchShotButton;

    private CollagueIconView collageIcon;
    private ScaleTextView showResultButton;

    private ScaleTextView vignetteButton;
    private ScaleTextView gridButton;

    private ScaleTextView flashButton;
    private ScaleTextView brightnessButton;

    private ScaleTextView timerButton;
    private ScaleTextView filterSettingButton2;
    private ScaleTextView settingButton;
    private ScaleTextView videoSaveButton;

    private ScaleTextView videoCancelButton;
    private TouchableViewPager modePager;
    private ImageView ratioCloseButton;
    private ImageView bottomIcon;
    private RecyclerView filterList;

    private VideoShutterView videoShutter;

    private View bottomBar;

    private FrameLayout bottomContainer;

    private ImageView iconFlash;
    private ImageView filterIcon;
    private ImageView beautyIcon;
    private ImageView cykikIcon;
    private TextView shotLabel;
    private TextView modeLabelText;
    private TextView subtitleText;
    private TextView greetingText;
    private TextView rightModeLabel;
    private TextView recordTimeLabel;
    private TextView cykikGuideLabel;
    private TextView beautyLabel;
    private TextView cykikLabel;
    private LetterSpacingTextView titleText;
    private LetterSpacingTextView hintText;
    private ZoomView zoomView;
    private ImageView indicatorView;
    private NumberSeekbar cykikSeekbar;
    private NumberSeekbar beautySeekbar;
    private ArcProgress progressArc;
    private RoundedImageView progressThumb;
    private FocusCirclularView focusView;
    private RotateTextView countdownText;
    private VerticalSeekBar exposureSeekbar;
    private ScaleImageView leftSideButton;
    private ScaleImageView rightSideButton;
    private View brightnessOverlay;
    private NumberSeekbar filterSeekbar;

    /**
     * Each mode page's button reports its index here, and the pager scrolls to that page smoothly;
     * the page change listener then switches the capture mode.
     */
    private RatioButtonFragment.OnIndexClickListener filterSelectListener = new RatioButtonFragment.OnIndexClickListener() {
        @Override
        public void onIndexClick(int i2) {
            if (modePager != null) {
                modePager.setCurrentItem(i2, true);
            }
        }
    };

    /**
     * Keeps the pager's highlighted tab in step with the scroll and switches the capture mode when
     * a page settles. position holds the page last sent to the adapter, -1 before the first
     * scroll.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        int position = -1;
        boolean isChange = false;

        @Override
        public void onPageScrolled(int i2, float v, int i3) {
            int screenWidth = CameraConfig.screenSize.x;

            // On the first scroll position takes the page under the finger. Example: dragging from
            // page 0 toward page 1, an offset of 0.6 turns i2 into 1; that differs from position
            // 0, so setSelection(1) runs, and later frames with i2 still 1 return early because
            // isChange is now true.
            int i = position;
            if (i == -1) {
                position = i = i2;
            }

            // Past the halfway point the next page counts as selected
            if (v > 0.5) {
                i2++;
            }

            // The first call reaches the adapter even without a page change, because isChange
            // starts false.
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
            // Page 0 is PICTURE and every other index is VIDEO; the false argument is the one
            // switchToVideo also passes, while the shutter long press passes true.
            if (callback != null) {
                callback.changeCaptureMode(i == 0 ? CaptureMode.PICTURE : CaptureMode.VIDEO, false);
            }
            // Both bars are hidden only on page 2 and shown on every other page.
            if (topBar != null) topBar.setVisibility((i != 2) ? View.VISIBLE : View.INVISIBLE);

            if (bottomBar != null) bottomBar.setVisibility(i != 2 ? View.VISIBLE : View.INVISIBLE);

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };
    /**
     * Shared by beautySeekbar and cykikSeekbar, told apart by view id. Progress changes from any
     * other id are ignored, while start and stop are forwarded for every id.
     */
    private StartPointSeekBar.OnSeekBarChangeListener seekBarListener = new StartPointSeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(StartPointSeekBar seekBar, double v) {
            // Beauty changes are only forwarded; cykik changes also set isBlingOn (any value above
            // 0 counts as on) and redraw the bling icon.
            if (seekBar.getId() != R.id.sb_beauty) {
                if (seekBar.getId() == R.id.sb_cykik) {
                    isBlingOn = v > 0;
                    if (callback != null) {
                        callback.onSeekBarChanged(seekBar.getId(), (int) v, SessionAction.CHANGE);
                    }
                    updateBlingIcon(isBlingOn);
                }
            } else {
                if (callback != null) {
                    callback.onSeekBarChanged(seekBar.getId(), (int) v, SessionAction.CHANGE);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            // START carries the value at touch-down; the cykik bar also holds isTransitionLocked
            // until the matching stop.
            if (callback != null) {
                callback.onSeekBarChanged(seekBar.getId(), seekBar.getProgress(), SessionAction.START);
            }
            if (seekBar.getId() == R.id.sb_cykik) {
                isTransitionLocked = true;
            }
        }

        @Override
        public void onStopTrackingTouch(StartPointSeekBar seekBar) {
            if (callback != null) {
                callback.onSeekBarChanged(seekBar.getId(), seekBar.getProgress(), SessionAction.STOP);
            }
            if (seekBar.getId() == R.id.sb_cykik) {
                isTransitionLocked = false;
            }
        }
    };

    /**
     * Used by exposureSeekbar; forwards every change, start and stop to the callback under the
     * bar's id.
     */
    private SeekBar.OnSeekBarChangeListener seekProgressListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (callback != null) {
                callback.onSeekBarChanged(seekBar.getId(), progress, SessionAction.CHANGE);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (callback != null) {
                callback.onSeekBarChanged(seekBar.getId(), seekBar.getProgress(), SessionAction.START);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (callback != null) {
                callback.onSeekBarChanged(seekBar.getId(), seekBar.getProgress(), SessionAction.STOP);
            }
        }
    };
    private ImageView menuArrowIcon;
    private ScaleImageView randomButton;
    private TextView filterGuideLabel;
    private FragmentGuide.GuideListener guideListener;
    private CameraModule cameraController;
    private ImageView indicatorIcon;
    /**
     * Whether the four left buttons are shown; animateLeftControls returns early when asked for
     * the state this already holds.
     */
    private boolean controlsVisible = true;
    /**
     * Same guard for the bottom capture buttons, used by animateRightControls.
     */
    private boolean shutterControlsVisible = true;
    /**
     * Open state of the menu layout opened by btn_more.
     */
    private boolean menuPanelOpen = false;
    /**
     * Open state of the ratio and collage list.
     */
    private boolean filterListOpen = false;
    /**
     * Whether the album button shows the new-media badge; applyShotRatio reads it to redraw the
     * badge for a new theme.
     */
    private boolean albumHasNew = false;
    private boolean isAnimating2;
    private ObjectAnimator scaleXAnim;
    private ObjectAnimator animator;
    /**
     * Milliseconds recorded in earlier segments of the current video, added at each pause;
     * updateTimerText adds the running segment to it.
     */
    private long pausedDuration;
    /**
     * Window brightness saved by raiseScreenBrightness and written back by
     * restoreScreenBrightness.
     */
    private float savedBrightness;


    /**
     * Layout inflated by the base class; findViews then looks up every view in it.
     */
    @Override
    protected int getLayoutRes() {
        return com.lorrivex.camera.for_.xiaomi.mi11.R.layout.fragment_camera_ui;
    }

    /**
     * Binds the views of fragment_camera_ui and attaches the click, long-click, seek and touch
     * listeners. Every button of the overlay reports to onClickView.
     */
    @Override
    protected void findViews(View root) {
        rootLayout = root.findViewById(R.id.ly_camera_ui);
        menuLayout = root.findViewById(R.id.ly_menu);
        menuArrowIcon = root.findViewById(R.id.iv_menu_arrow);
        modeLabelLayout = root.findViewById(R.id.ly_mode_label);
        modeLabelText = root.findViewById(R.id.tv_mode_label);
        subtitleText = root.findViewById(R.id.tv_mode_sub);
        greetingLayout = root.findViewById(R.id.ly_greeting);
        greetingText = root.findViewById(R.id.tv_greeting);
        beautyPanel = root.findViewById(R.id.ly_beauty_panel);
        beautySeekbar = root.findViewById(R.id.sb_beauty);
        cykikPanel = root.findViewById(R.id.ly_cykik_panel);
        cykikSeekbar = root.findViewById(R.id.sb_cykik);
        sliderLayout = root.findViewById(R.id.ly_slider);
        leftSideButton = root.findViewById(R.id.btn_dummy_x);
        // rightSideButton comes from the engine library's R, and the same id is in the click list
        // below as btn_ok.
        rightSideButton = root.findViewById(com.elvaren.android.engine.R.id.btn_ok);
        touchView = root.findViewById(R.id.view_touch);
        previewLayout = root.findViewById(R.id.ly_preview);
        topBar = root.findViewById(R.id.view_top_bar);
        bottomBar = root.findViewById(R.id.view_bottom_bar);
        bottomContainer = root.findViewById(R.id.frame_bottom);
        brightnessOverlay = root.findViewById(R.id.view_brightness);

        homeButton = root.findViewById(R.id.btn_home);
        moreButton = root.findViewById(R.id.btn_more);
        collageIcon = root.findViewById(R.id.btn_change_ratio);
        switchCameraButton = root.findViewById(R.id.btn_switch_cam);
        filterList = root.findViewById(R.id.rv_ratio);
        ratioCloseButton = root.findViewById(R.id.iv_ratio_close);

        settingButton = root.findViewById(R.id.btn_setting);
        gridButton = root.findViewById(R.id.btn_grid);
        flashButton = root.findViewById(R.id.btn_flash);
        timerButton = root.findViewById(R.id.btn_timer);
        showResultButton = root.findViewById(R.id.btn_show_result);
        brightnessButton = root.findViewById(R.id.btn_brightness);
        vignetteButton = root.findViewById(R.id.btn_vignette);
        touchShotButton = root.findViewById(R.id.btn_touch_shot);
        filterSettingButton2 = root.findViewById(R.id.btn_filter_setting2);

        albumButton = root.findViewById(R.id.btn_album);
        filterButton = root.findViewById(R.id.btn_filter);
        shotButton = root.findViewById(R.id.btn_shot);
        videoShutter = root.findViewById(R.id.btn_video_shot);
        stickerButton = root.findViewById(R.id.btn_sticker);
        randomButton = root.findViewById(R.id.btn_random);
        beautyButton = root.findViewById(R.id.btn_beauty);
        filterSettingButton = root.findViewById(R.id.btn_filter_setting);
        blingButton = root.findViewById(R.id.btn_cykik);
        videoCancelButton = root.findViewById(R.id.btn_video_cancel);
        videoSaveButton = root.findViewById(R.id.btn_video_save);
        recordTimeLabel = root.findViewById(R.id.tv_record_time);
        modePager = root.findViewById(R.id.vp_shot_mode);

        cykikGuideLabel = root.findViewById(R.id.cykik_guide);
        cykikIcon = root.findViewById(R.id.iv_cykik_guide);
        beautyLabel = root.findViewById(R.id.beauty_guide);
        beautyIcon = root.findViewById(R.id.iv_beauty_guide);
        filterGuideLabel = root.findViewById(R.id.filter_guide);
        indicatorIcon = root.findViewById(R.id.iv_filter_guide);
        filterIcon = root.findViewById(R.id.iv_filter_mark);
        cykikLabel = root.findViewById(R.id.tv_cykik_mark);

        zoomView = root.findViewById(R.id.view_zoom);
        focusView = root.findViewById(R.id.view_focus);
        collageView = root.findViewById(R.id.view_collage);
        indicatorView = root.findViewById(R.id.iv_shutter_indicator);
        countdownText = root.findViewById(R.id.tv_countdown);
        exposureSeekbar = root.findViewById(R.id.sb_exposure);
        filterSeekbar = root.findViewById(R.id.sb_filter);
        progressArc = root.findViewById(R.id.pb_capture);
        progressThumb = root.findViewById(R.id.iv_capture_thumb);

        bottomIcon = root.findViewById(R.id.iv_bottom_icon);
        iconFlash = root.findViewById(R.id.iv_flash_icon);
        shotLabel = root.findViewById(R.id.tv_shot_label);
        rightModeLabel = root.findViewById(R.id.tv_right_mode);
        titleText = root.findViewById(R.id.tv_title);
        hintText = root.findViewById(R.id.tv_hint);

        // Every id here is routed to onClickView; an id missing from the layout returns null and
        // is skipped.
        int[] clickIds = {
                R.id.btn_shot, R.id.btn_setting, R.id.btn_more, R.id.btn_cykik, R.id.btn_beauty,
                R.id.btn_change_ratio, R.id.btn_switch_cam, R.id.btn_album, R.id.btn_grid, R.id.btn_flash,
                R.id.btn_timer, R.id.btn_show_result, R.id.btn_brightness, R.id.btn_vignette,
                R.id.btn_random, R.id.btn_touch_shot, R.id.btn_home, R.id.cykik_guide, R.id.beauty_guide,
                R.id.filter_guide, R.id.btn_video_shot, R.id.btn_video_cancel, R.id.btn_video_save,
                R.id.btn_dummy_x, R.id.btn_agree, R.id.btn_filter, R.id.btn_filter_setting,
                R.id.btn_filter_setting2, R.id.btn_sticker, com.elvaren.android.engine.R.id.btn_ok
        };
        for (int id : clickIds) {
            View button = root.findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        // A long press on the shutter switches to video.
        shotButton.setOnLongClickListener(this);

        // These seekbars, like shotButton above, are used without null checks, so
        // fragment_camera_ui must contain them. Both NumberSeekbars share seekBarListener, which
        // tells them apart by id.
        beautySeekbar.setOnSeekBarChangeListener(seekBarListener);
        cykikSeekbar.setOnSeekBarChangeListener(seekBarListener);
        // For moves handleViewTouch returns false, so onTouchEvent is not called here and the
        // listener returns false, which makes the view pass the move to its own onTouchEvent. For
        // down, up and cancel the listener calls onTouchEvent itself and returns that result, so
        // each event reaches the bar once.
        exposureSeekbar.setOnSeekBarChangeListener(seekProgressListener);
        // handleViewTouch sets the bar's alpha; the bar itself still gets every event to seek with.
        exposureSeekbar.setOnTouchListener((view, event) -> handleViewTouch(view, event) && view.onTouchEvent(event));
    }

    /**
     * Second setup step after findViews: reads the launch extras, sizes the preview, builds the
     * ratio list and mode pager, wires the gesture detectors, sets the initial icon states from
     * CameraConfig and registers the two long-lived RxBus handlers.
     */
    @Override
    protected void init() {

        // The three extras are read once; collagePaused and isGuideSuppressed then decide whether
        // the mode pager is built at all.
        if (launchIntent != null) {
            collagePaused = launchIntent.getBooleanExtra("isImageCaptureIntent", false);
            isGuideSuppressed = launchIntent.getBooleanExtra("isVideoCaptureIntent", false);
            isCandyCall = launchIntent.getBooleanExtra("candycall", false);
        }
        // The preview is never taller than the screen; until the camera reports a preview size,
        // the preview spans the screen width.
        Point screen = CameraLayoutHelper.getInstance(getActivity()).getScreenSize(false);
        // The screen height is the first cap on the preview height, replaced later by FrameSize
        // events.
        maxPreviewHeight = screen.y;
        if (CameraConfig.previewSize == null) {
            CameraConfig.previewSize = new Point(screen.x, screen.y);
        }
        // Horizontal list of ratio and collage entries; it stays hidden until btn_change_ratio
        // opens it.
        filterList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        collageListener = new RatioAdapter(getActivity(), ImageUtils.isFullRatio(getContext()));
        collageListener.setListener(filterTouchListener);
        filterList.setAdapter(collageListener);
        collageIcon.setSelect(true);
        collageIcon.enableShadow(true);
        // With either capture-intent flag the pager is hidden and cameraPresenter stays null, so
        // the null checks on cameraPresenter skip its updates.
        if (collagePaused || isGuideSuppressed) {
            modePager.setVisibility(View.GONE);
        } else {
            cameraPresenter = new ShotModePagerAdapter(getChildFragmentManager(), loadFilterItems());
            modePager.setAdapter(cameraPresenter);
            // An offscreen limit equal to the page count keeps every mode page alive while the
            // user swipes.
            modePager.setOffscreenPageLimit(cameraPresenter.getCount());
            modePager.addOnPageChangeListener(pageChangeListener);
            modePager.setCurrentItem(0);
        }

        // Both detectors are fed from handleTouch on touchView; the scale detector sees every
        // event.
        gestureDetector = new GestureDetector(getActivity(), new GestureListener());
        scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());

        touchView.setOnTouchListener((view, event) -> handleTouch(view, event));

        // One Animation object is reused for every mode label; its listener hides the label at the
        // end unless showModeLabel has just restarted it.
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_label);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                labelShowing = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (modeLabelLayout != null && !labelShowing) {
                    modeLabelLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Initial states come from CameraConfig. The first argument true keeps the show-result
        // update silent, so no toast appears on launch.
        updateShowResultButton(true, CameraConfig.showPreviewPicture);
        // Also sets the timer icon and countdown text for the configured seconds.
        startCountdown(CameraConfig.countdownSeconds);
        setZoomBarVisible(CameraConfig.brightnessVisible);
        // The vignette button is drawn at full alpha when previewVignette is 0 and at 0.4
        // otherwise.
        setVignetteAlpha(CameraConfig.previewVignette == 0);
        updateGridIcon(CameraConfig.gridType);
        setTouchShotAlpha(CameraConfig.touchShot);
        // Applies the ratio handed to setShotRatio with no collage; while shotRatio is null this
        // lays out nothing.
        applyShotRatio(shotRatio, null);


        // Each badge preference turns the filter badge on once. First launch: isFilterBadge02 is
        // false, so it is stored and the badge shows; a later launch finds it true and does the
        // same with pref_new_filter_03; after that neither branch runs.
        if (getPref() != null) {
            if (!getPref().getBoolean("isFilterBadge02", false)) {
                getPref().edit().putBoolean("isFilterBadge02", true).apply();
                updateFilterIcon(true);
            } else if (!getPref().getBoolean("pref_new_filter_03", false)) {
                getPref().edit().putBoolean("pref_new_filter_03", true).apply();
                updateFilterIcon(true);
            }

            targetBrightness = getPref().getInt("flash_bright", 50) / 100f;
            // btn_agree opens the first-run guide until it has been shown (isCameraSecond).
            root.findViewById(R.id.btn_agree).setVisibility(getPref().getBoolean("isCameraSecond", false) ? View.GONE : View.VISIBLE);
        }

        // Registered here rather than in onStart, so save failures and shutter-state events still
        // arrive while the fragment is stopped; disposables releases them in onDestroy.
        disposables.add(RxBus.getInstance().register(CameraStates.IndexValue.class, (Consumer<CameraStates.IndexValue>) indexValue -> onSaveFailed(indexValue)));

        disposables.add(RxBus.getInstance().register(CameraStates.ActiveState.class, activeState -> onShutterEvent(activeState)));

    }

    /**
     * Touch handler of touchView. It returns true so the view keeps receiving the rest of the
     * gesture.
     */
    private boolean handleTouch(View v, MotionEvent event) {
        if (scaleDetector == null || gestureDetector == null) {
            return false;
        }
        try {
            scaleDetector.onTouchEvent(event);
            // Taps and flings are detected only when there is no zoom view or it is in mode 11; in
            // any other mode only the pinch detector sees the events.
            if (zoomView == null || zoomView.getZoomMode() == 11) {
                gestureDetector.onTouchEvent(event);
            }
            return true;
        } catch (Exception e) {
            // If a detector throws, the touch becomes a click on touchView and that result is
            // returned.
            return touchView.performClick();
        }
    }

    /**
     * Only the value 3000 is handled: it clears bounceEnabled so clicks are accepted again and,
     * while attached, shows the not-saved toast.
     */
    private void onSaveFailed(CameraStates.IndexValue indexValue) throws Exception {
        if (indexValue.getValue() == 3000) {
            bounceEnabled = false;
            if (getContext() != null) {
                showToast(true, getString(R.string.not_saved_error));
            }
        }
    }

    /**
     * isActive picks the toast in stopVideoRecording: true shows the save error, false the saved
     * message.
     */
    private void onShutterEvent(CameraStates.ActiveState activeState) throws Exception {
        stopVideoRecording(activeState.isActive());
    }

    /**
     * Touch listener of exposureSeekbar: raises the bar to full alpha while touched and drops it
     * to 0.5 on release or cancel. Any other action returns false.
     */
    private boolean handleViewTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            exposureSeekbar.setAlpha(1.0f);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            exposureSeekbar.setAlpha(0.5f);
            return true;
        }
        return false;
    }

    /**
     * Plays no enter animation: the pre and post hooks run back to back, so onPostEnterAnim runs
     * as soon as the base class calls this.
     */
    @Override
    protected void enterAnim(final AnimatorListenerAdapter listener) {
        onPreEnterAnim();
        onPostEnterAnim();
    }

    @Override
    protected void onPostEnterAnim() {
        super.onPostEnterAnim();
        // Album counts start loading first, then the camera is attached; a video-capture launch
        // switches straight to video.
        loadAlbumData();
        if (callback != null) {
            callback.attachCameraFragment();
        }

        if (isGuideSuppressed) switchToVideo();
    }

    /**
     * Sets the intent, callback and filter controller before the fragment is attached.
     * setFilterController calls getFilterFragment at this point, which catches the exception the
     * child fragment manager throws before attach and returns null, so nothing is removed.
     */
    public static CameraUIFragment newInstance(final Intent intent, final FilterController filterController, CameraModule callback) {
        CameraUIFragment retVal = new CameraUIFragment();
        retVal.setLaunchIntent(intent);
        retVal.setCallback(callback);
        retVal.setFilterController(filterController);
        return retVal;
    }

    /**
     * Must be called before init to take effect at start; later ratio changes arrive as events.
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

    /**
     * A FilterFragment that is already open was built from the old controller, so it is removed,
     * together with the settings layout, before the new controller is stored.
     */
    public void setFilterController(FilterController controller) {
        if (getFilterFragment() != null) {
            animateSettingsMode(false);
            getFilterFragment().remove();
        }

        filterController = controller;
    }

    public void setLaunchIntent(Intent launchIntent) {
        this.launchIntent = launchIntent;
    }

    @Override
    public boolean onLongClick(View view) {
        // Only the shutter is handled: a long press asks the callback for VIDEO with true as the
        // second argument. Returning false, including when callback is null, leaves the press to
        // be handled as a normal click.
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

    /**
     * Click gate order: a showing countdown tick or a running animation drops the click first;
     * then, while a guide is visible, any click only tries to hide it.
     */
    @Override
    protected void onClickView(View view) {
        super.onClickView(view);
        if (bounceEnabled) {
            return;
        }

        if (isAnimating) return;

        if (view == null) {
            Logger.e("!! error");
            return;
        }

        if (isGuideVisible()) {
            // guideDismissed is cleared only when hideGuide reports that the guide went away.
            if (getGuideFragment().hideGuide()) guideDismissed = false;
        } else {
            switch (view.getId()) {
                // btn_ok slides the slider away if it is open, brings the left buttons back and
                // asks the callback to reset the capture.
                case com.elvaren.android.engine.R.id.btn_ok:
                    if (isSliderShown) showSliderDelayed(false);
                    animateLeftControls(true);
                    if (callback != null) {
                        callback.onResetCapture();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_shot: prepareCapture(); return;
                case R.id.btn_setting:
                    if (callback != null) {
                        callback.openSettings();
                    }
                // Each toggle reads its own open flag, so a second click closes what the first
                // opened.
                case R.id.btn_more: animateBottomOverlay(!menuPanelOpen); return;
                case R.id.btn_cykik: animateTopPanel(!effectPanelOpen); return;
                case R.id.btn_beauty:  animateBottomPanel(!filterPanelOpen); return;
                case R.id.btn_change_ratio: animateFilterList(!filterListOpen); return;
                case R.id.btn_switch_cam: switchCamera(); return;
                // false opens the gallery in normal mode; openGallery also clears the badge for
                // the current mode.
                case R.id.btn_album: openGallery(false); return;
                case R.id.btn_grid:
                    if (callback != null) {
                        callback.changeGridType();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_flash:
                    if (callback != null) {
                        callback.changeFlashMode();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_timer:
                    if (callback != null) {
                        callback.changeTimer();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_show_result:
                    if (callback != null) {
                        callback.onRefreshRequested();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_brightness:
                    if (callback != null) {
                        callback.changeBrightness();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_vignette:
                    if (callback != null) {
                        callback.togglePreviewVignette();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_random:
                    if (filterController != null) {
                        filterController.applyRandomFilter();
                        return;
                    }

                    new Throwable("filterController is null");
                    return;
                case R.id.btn_touch_shot:
                    if (callback != null) {
                        callback.toggleTouchShot();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_home: goHome(); return;
                case R.id.cykik_guide: animateTopPanel(true); return;
                case R.id.beauty_guide: animateBottomPanel(true); return;
                case R.id.filter_guide: showFilterSettings(); return;
                case R.id.btn_video_shot: onVideoShutterClick(); return;
                // Toggles the slider panel.
                case R.id.btn_video_cancel: showSliderDelayed(!isSliderShown); return;
                case R.id.btn_video_save:
                    if (callback != null) {
                        callback.onFocusUnlock();
                        return;
                    }

                    new Throwable("callback is null");
                    return;
                case R.id.btn_dummy_x:
                    if (isSliderShown) showSliderDelayed(false);
                    return;
                // The agree button hides itself and runs onFirstResume, which shows the
                // camera-switch guide unless isCameraSecond is already stored.
                case R.id.btn_agree: view.setVisibility(View.GONE); onFirstResume(); return;
                // hideTopPanel only calls openFilter(false), which adds FilterFragment unless one
                // is already attached.
                case R.id.btn_filter: hideTopPanel(); return;
                case R.id.btn_filter_setting: showFilterSettings(); return;
                case R.id.btn_filter_setting2: showFilterSettings(); return;
                case R.id.btn_sticker: openSticker(false); return;
                default:
                    return;
            }
        }
    }

    /**
     * Closes one layer per press and reports the press as handled. The order is: front-flash
     * notice, guide, the three guide labels, menu, ratio list, beauty panel, cykik panel, slider,
     * filter settings, filter fragment; while recording or paused the slider is opened, and in
     * video mode the pager returns to photo. Only when none of these applies does the base class
     * decide.
     */
    @Override
    public boolean onBackPressed() {
        if (getFrontFlashNoti() != null) {
            getFrontFlashNoti().remove();
            return true;
        }

        if (isGuideVisible()) {
            if (getGuideFragment().hideGuide()) guideDismissed = false;
            return true;
        } else {
            if (filterOn) {
                toggleFilterGuide(false);
                return true;
            } else if (blingOn) {
                animateBeautyLabel(false);
                return true;
            } else if (gridOn) {
                animateCykikGuide(false);
                return true;
            } else if (menuPanelOpen) {
                animateBottomOverlay(false);
                return true;
            } else if (filterListOpen) {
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
                // The settings fragment may handle back itself; only when it declines is it
                // removed.
                if (!findFilterSettingFragment().onBackPressed()) findFilterSettingFragment().remove();
                return true;
            } else if (getFilterFragment() != null) {
                // Same for the filter fragment; when it declines, the filter seekbar and settings
                // layout are put back before it is removed.
                if (!getFilterFragment().onBackPressed()) {
                    if (exposurePanelOpen) {
                        animateZoomBar(false);
                    }

                    animateSettingsMode(false);
                    getFilterFragment().remove();
                }

                return true;
            } else if (recordState != RecordState.IDLE) {
                showSliderDelayed(true);
                return true;
            } else if (videoMode) {
                // Page 0's onPageSelected then switches the capture mode back to PICTURE.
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
            callback.goHome();
        }
    }

    private void animateBottomOverlay(final boolean show) {
        // Fades the menu layout and its arrow. isAnimating is raised before anything else and
        // cleared by the fade's end listener, and an open ratio list is closed first so only one
        // of the two stays open.
        isAnimating = true;
        if(filterListOpen) {
            animateFilterList(false);
        }
        if (menuLayout != null && rootLayout != null) {
            menuPanelOpen = show;
            // GONE views are first made INVISIBLE so they take part in layout; the fade starts in
            // a posted runnable, after that layout pass.
            if (menuArrowIcon != null && menuArrowIcon.getVisibility() == View.GONE) menuArrowIcon.setVisibility(View.INVISIBLE);
            if (menuLayout.getVisibility() == View.GONE) menuLayout.setVisibility(View.INVISIBLE);
            menuLayout.post(new Runnable() {
                @Override
                public void run() {
                    menuLayout.setVisibility(View.VISIBLE);
                    menuArrowIcon.setVisibility(View.VISIBLE);
                    final ConstraintSet frameA = new ConstraintSet();
                    // Showing animates alpha 0 to 1 and hiding 1 to 0, each over 250 ms.
                    ValueAnimator frameAnimator = ValueAnimator.ofFloat(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
                    frameAnimator.setDuration(250L);
                    frameAnimator.addUpdateListener(animator -> applyAlphaFrame(frameA, animator));
                    frameAnimator.addListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // This reads menuPanelOpen as it is when the fade ends, not the show argument.
                            // If the overlay was toggled again during the fade, the latest request
                            // decides whether the views become GONE.
                            if (!menuPanelOpen && menuLayout != null) {
                                menuLayout.setVisibility(View.GONE);
                                menuArrowIcon.setVisibility(View.GONE);
                            }

                            isAnimating = false;
                        }
                    });

                    frameAnimator.start();
                }

                // Each frame clones the current constraints, so changes made to rootLayout since
                // the last frame are kept, then writes the alpha of the menu and its arrow.
                private void applyAlphaFrame(ConstraintSet frameA, ValueAnimator animator) {
                    float alpha = (float) animator.getAnimatedValue();
                    frameA.clone(rootLayout);
                    frameA.setAlpha(menuLayout.getId(), alpha);
                    frameA.setAlpha(menuArrowIcon.getId(), alpha);
                    frameA.applyTo(rootLayout);
                }
            });
        } else {
            new Throwable("view is null");
        }
    }

    private void animateLeftControls(final boolean show) {
        // Calling with the state already held does nothing, so repeated show or hide requests do
        // not restart the fade.
        if (controlsVisible == show) return;
        controlsVisible = show;

        if (rootLayout != null) {
            final ConstraintSet leftSet = new ConstraintSet();
            ValueAnimator frameAnimator = ValueAnimator.ofFloat(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
            frameAnimator.setDuration(250L);
            frameAnimator.addUpdateListener(animator -> applyLeftFrame(leftSet, animator));
            // The buttons change enabled state only at the end: when hiding they stay clickable
            // during the fade, and when showing they stay disabled until fully faded in.
            frameAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (moreButton != null) moreButton.setEnabled(show);

                    if (homeButton != null) homeButton.setEnabled(show);

                    if (switchCameraButton != null) switchCameraButton.setEnabled(show);

                    if (collageIcon != null) collageIcon.setEnabled(show);
                }
            });

            frameAnimator.start();
        } else {
            new Throwable("view is null");
        }
    }

    /**
     * Writes one alpha to all four left buttons; every one of them must be bound.
     */
    private void applyLeftFrame(ConstraintSet leftSet, ValueAnimator animator) {
        float alpha = (float) animator.getAnimatedValue();
        leftSet.clone(rootLayout);
        leftSet.setAlpha(moreButton.getId(), alpha);
        leftSet.setAlpha(homeButton.getId(), alpha);
        leftSet.setAlpha(switchCameraButton.getId(), alpha);
        leftSet.setAlpha(collageIcon.getId(), alpha);
        leftSet.applyTo(rootLayout);
    }

    private void animateRightControls(final boolean show) {
        // Same guard as animateLeftControls, on shutterControlsVisible.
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
                    if (albumButton != null) albumButton.setEnabled(show);

                    if (filterButton != null) filterButton.setEnabled(show);

                    if (shotButton != null) shotButton.setEnabled(show);

                    if (videoShutter != null) videoShutter.setEnabled(show);

                    if (stickerButton != null) stickerButton.setEnabled(show);

                    if (randomButton != null) randomButton.setEnabled(show);
                }
            });

            frameAnimator.start();
        } else {
            new Throwable("view is null");
        }
    }

    /**
     * Writes one alpha to the six bottom capture buttons.
     */
    private void applyRightFrame(ConstraintSet buttonSet, ValueAnimator animator) {
        float alpha = (float) animator.getAnimatedValue();
        buttonSet.clone(rootLayout);
        buttonSet.setAlpha(albumButton.getId(), alpha);
        buttonSet.setAlpha(filterButton.getId(), alpha);
        buttonSet.setAlpha(shotButton.getId(), alpha);
        buttonSet.setAlpha(videoShutter.getId(), alpha);
        buttonSet.setAlpha(stickerButton.getId(), alpha);
        buttonSet.setAlpha(randomButton.getId(), alpha);
        buttonSet.applyTo(rootLayout);
    }

    /**
     * Runs on pause (true) and resume (false) of a recording. The video cancel, save and time
     * views are made visible first so they can take part.
     */
    private void animateEffectButtons(final boolean show) {
        if (videoCancelButton != null && videoCancelButton.getVisibility() == View.GONE) videoCancelButton.setVisibility(View.VISIBLE);
        if (videoSaveButton != null && videoSaveButton.getVisibility() == View.GONE) videoSaveButton.setVisibility(View.VISIBLE);
        if (recordTimeLabel != null && recordTimeLabel.getVisibility() == View.GONE) recordTimeLabel.setVisibility(View.VISIBLE);

        final ConstraintSet effectsSet = new ConstraintSet();
        // pvh_a runs 0 to 1 when showing and 1 to 0 when hiding, for the sticker, filter and
        // random buttons; pvh_a2 runs between 0 and 0.5 for the album button. Example: on pause
        // the album goes 0 to 0.5 while the other three go 0 to 1.
        PropertyValuesHolder alphaA = PropertyValuesHolder.ofFloat("pvh_a", show ? 0.0f : 1.0f, !show ? 0.0f : 1.0f);
        PropertyValuesHolder alphaB = PropertyValuesHolder.ofFloat("pvh_a2", show ? 0.0f : 0.5f, show ? 0.5f : 0.0f);
        ValueAnimator overlayAnimator = ValueAnimator.ofPropertyValuesHolder(alphaA, alphaB);
        overlayAnimator.addUpdateListener(animator -> applyFilterFrame(alphaA, alphaB, effectsSet, animator));
        overlayAnimator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Sticker, filter and random become clickable only when shown; the album button's
                // enabled state is not touched here.
                if (stickerButton != null) stickerButton.setEnabled(show);

                if (filterButton != null) filterButton.setEnabled(show);

                if (randomButton != null) randomButton.setEnabled(show);

            }
        });

        overlayAnimator.setDuration(300L);
        overlayAnimator.start();
    }

    /**
     * Writes pvh_a2 to the album button and pvh_a to the sticker, filter and random buttons.
     */
    private void applyFilterFrame(PropertyValuesHolder effectA, PropertyValuesHolder effectB, ConstraintSet effectsSet, ValueAnimator animator) {
        float alphaA = (float) animator.getAnimatedValue(effectA.getPropertyName());
        float alphaB = (float) animator.getAnimatedValue(effectB.getPropertyName());
        effectsSet.clone(rootLayout);
        effectsSet.setAlpha(albumButton.getId(), alphaB);
        effectsSet.setAlpha(stickerButton.getId(), alphaA);
        effectsSet.setAlpha(filterButton.getId(), alphaA);
        effectsSet.setAlpha(randomButton.getId(), alphaA);
        effectsSet.applyTo(rootLayout);
    }

    /**
     * Swaps the main capture buttons and the pager for the video cancel, save and time views. With
     * show true the main alpha runs 1 to 0 while the video views get 1 minus that value, so they
     * rise 0 to 1 in step; false runs the reverse.
     */
    private void animateModeSwitch(final boolean show) {
        if (videoCancelButton != null && videoCancelButton.getVisibility() == View.GONE) videoCancelButton.setVisibility(View.VISIBLE);
        if (videoSaveButton != null && videoSaveButton.getVisibility() == View.GONE) videoSaveButton.setVisibility(View.VISIBLE);
        if (recordTimeLabel != null && recordTimeLabel.getVisibility() == View.GONE) recordTimeLabel.setVisibility(View.VISIBLE);

        final ConstraintSet toolbarSet = new ConstraintSet();
        PropertyValuesHolder scaleProgress = PropertyValuesHolder.ofFloat("pvh_a", show ? 1.0f : 0.0f, show ? 0.0f : 1.0f);
        ValueAnimator toolbarAnimator = ValueAnimator.ofPropertyValuesHolder(scaleProgress);
        toolbarAnimator.addUpdateListener(animator -> applyScaleFrame(scaleProgress, toolbarSet, animator));
        toolbarAnimator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // At the end the pager is disabled and removed from layout when the video views
                // are shown, and the cancel and save buttons are GONE again after hiding.
                if (modePager != null) {
                    modePager.setEnabled(!show);
                    modePager.setVisibility(show ? View.GONE : View.VISIBLE);
                }

                if (albumButton != null) albumButton.setEnabled(!show);

                if (stickerButton != null) stickerButton.setEnabled(!show);

                if (filterButton != null) filterButton.setEnabled(!show);

                if (randomButton != null) randomButton.setEnabled(!show);

                if (videoCancelButton != null) {
                    videoCancelButton.setEnabled(show);
                    if (!show) videoCancelButton.setVisibility(View.GONE);
                }

                if (videoSaveButton != null) {
                    videoSaveButton.setEnabled(show);
                    if (!show) videoSaveButton.setVisibility(View.GONE);
                }
            }
        });

        toolbarAnimator.setDuration(300L);
        toolbarAnimator.start();
    }

    /**
     * Only alpha is set: the main buttons and pager take the animated value and the three video
     * views its complement.
     */
    private void applyScaleFrame(PropertyValuesHolder pvhSxy, ConstraintSet set, ValueAnimator animation) {
        float scaleMainLeft = (float) animation.getAnimatedValue(pvhSxy.getPropertyName());
        set.clone(rootLayout);

        set.setAlpha(albumButton.getId(), scaleMainLeft);
        set.setAlpha(stickerButton.getId(), scaleMainLeft);
        set.setAlpha(filterButton.getId(), scaleMainLeft);
        set.setAlpha(randomButton.getId(), scaleMainLeft);
        set.setAlpha(modePager.getId(), scaleMainLeft);
        set.setAlpha(videoCancelButton.getId(), 1 - scaleMainLeft);
        set.setAlpha(videoSaveButton.getId(), 1 - scaleMainLeft);
        set.setAlpha(recordTimeLabel.getId(), 1 - scaleMainLeft);

        set.applyTo(rootLayout);
    }

    /**
     * Switches the capture controls between the normal and the settings layout.
     */
    private void animateSettingsMode(boolean show) {
        // The three settings buttons are made VISIBLE from GONE so they can fade in; the end
        // listener makes them GONE again after hiding.
        if (rootLayout != null) {
            if (blingButton != null && blingButton.getVisibility() == View.GONE) {
                blingButton.setVisibility(View.VISIBLE);
            }
            if (beautyButton != null && beautyButton.getVisibility() == View.GONE) {
                beautyButton.setVisibility(View.VISIBLE);
            }
            if (filterSettingButton != null && filterSettingButton.getVisibility() == View.GONE) {
                filterSettingButton.setVisibility(View.VISIBLE);
            }

            CameraLayoutHelper helper = CameraLayoutHelper.getInstance(getActivity());
            ConstraintSet set = new ConstraintSet();
            // Showing settings moves the capture buttons down 50 dp, shrinks them from 1 to 0.8
            // and runs pvh_a from 1 to 0, which fades the pager, album, sticker, filter and video
            // buttons out and the settings buttons in; hiding reverses all three.
            PropertyValuesHolder pvhTy = PropertyValuesHolder.ofFloat("pvh_ty", show ? 0f : helper.dpToPx(50f),
                    show ? helper.dpToPx(50f) : 0f);
            PropertyValuesHolder pvhSxy = PropertyValuesHolder.ofFloat("pvh_sxy", show ? 1f : 0.8f, !show ? 1f : 0.8f);
            PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat("pvh_a", show ? 1f : 0f, !show ? 1f : 0f);
            ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(pvhSxy, pvhTy, pvhA);
            animator.addUpdateListener(animation -> applyTransitionFrame(pvhTy, pvhSxy, pvhA, set, animation));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    isAnimating = false;
                    // The resting and pressed scales of each button are set to match the layout
                    // just reached: 0.8 and 0.7 in settings, 1 and 0.9 otherwise.
                    float defaultScale = show ? 0.8f : 1f;
                    float targetScale = show ? 0.7f : 0.9f;

                    if (modePager != null) {
                        modePager.setEnabled(!show);
                    }
                    if (shotButton != null) {
                        shotButton.setDefaultScale(defaultScale);
                        shotButton.setTargetScale(targetScale);
                    }
                    if (albumButton != null) {
                        albumButton.setDefaultScale(defaultScale);
                        albumButton.setTargetScale(targetScale);
                        // While recording or paused the album button keeps its enabled state.
                        if (recordState == RecordState.IDLE) {
                            albumButton.setEnabled(!show);
                        }
                    }
                    if (stickerButton != null) {
                        stickerButton.setDefaultScale(defaultScale);
                        stickerButton.setTargetScale(targetScale);
                        stickerButton.setEnabled(!show);
                    }
                    if (filterButton != null) {
                        filterButton.setDefaultScale(defaultScale);
                        filterButton.setTargetScale(targetScale);
                        filterButton.setEnabled(!show);
                    }
                    if (randomButton != null) {
                        randomButton.setDefaultScale(defaultScale);
                        randomButton.setTargetScale(targetScale);
                    }
                    if (beautyButton != null) {
                        beautyButton.setDefaultScale(defaultScale);
                        beautyButton.setTargetScale(targetScale);
                        // The settings buttons are the reverse of the capture buttons: enabled in
                        // settings, disabled and GONE otherwise.
                        beautyButton.setEnabled(show);
                        if (!show) {
                            beautyButton.setVisibility(View.GONE);
                        }
                    }
                    if (filterSettingButton != null) {
                        filterSettingButton.setDefaultScale(defaultScale);
                        filterSettingButton.setTargetScale(targetScale);
                        filterSettingButton.setEnabled(show);
                        if (!show) {
                            filterSettingButton.setVisibility(View.GONE);
                        }
                    }
                    if (blingButton != null) {
                        blingButton.setDefaultScale(defaultScale);
                        blingButton.setTargetScale(targetScale);
                        blingButton.setEnabled(show);
                        if (!show) {
                            blingButton.setVisibility(View.GONE);
                        }
                    }

                    if (show) {
                        // Show at most one first-time guide
                        if (!isGuideSuppressed) {
                            // At most one guide per run: the filter-setting guide first, then the
                            // beauty or cykik guide. Each guide's pref defaults to true and is
                            // cleared once shown, so each appears only once. anyGuideShown is never
                            // reset here, so only one guide shows per fragment instance.
                            if (getPref() != null && getPref().getBoolean("filter_setting_guide", true) && !anyGuideShown) {
                                anyGuideShown = true;
                                toggleFilterGuide(true);
                                getPref().edit().putBoolean("filter_setting_guide", false).apply();
                            } else if (isBeautyMode) {
                                if (getPref() != null && getPref().getBoolean("beauty_guide", true) && !anyGuideShown) {
                                    anyGuideShown = true;
                                    animateBeautyLabel(true);
                                    getPref().edit().putBoolean("beauty_guide", false).apply();
                                }
                            } else if (getPref() != null && getPref().getBoolean("cykik_guide", true) && !anyGuideShown) {
                                anyGuideShown = true;
                                animateCykikGuide(true);
                                getPref().edit().putBoolean("cykik_guide", false).apply();
                            }
                        }
                    } else {
                        // Leaving settings also closes any guide label still showing.
                        if (gridOn) {
                            animateCykikGuide(false);
                        }
                        if (blingOn) {
                            animateBeautyLabel(false);
                        }
                        if (filterOn) {
                            toggleFilterGuide(false);
                        }
                    }
                }
            });
            animator.setDuration(300);
            animator.start();
            // Set right after start; the end listener clears it about 300 ms later.
            isAnimating = true;
        } else {
            // Created but never thrown
            new Throwable("view is null");
        }
    }

    private void applyTransitionFrame(PropertyValuesHolder pvhTy, PropertyValuesHolder pvhSxy, PropertyValuesHolder pvhA, ConstraintSet set, ValueAnimator animation) {
        // pvh_sxy drives the scale, pvh_a the alpha of the capture-side views and 1 minus it for
        // the settings buttons, and pvh_ty the shared downward shift.
        float translationY = (float) animation.getAnimatedValue(pvhTy.getPropertyName());
        float scaleMainRight = (float) animation.getAnimatedValue(pvhSxy.getPropertyName());
        float scaleMainLeft = (float) animation.getAnimatedValue(pvhA.getPropertyName());
        set.clone(rootLayout);

        // === Scale (1 → 0.8) ===
        set.setScaleX(shotButton.getId(), scaleMainRight);
        set.setScaleY(shotButton.getId(), scaleMainRight);

        set.setScaleX(videoShutter.getId(), scaleMainRight);
        set.setScaleY(videoShutter.getId(), scaleMainRight);

        set.setScaleX(albumButton.getId(), scaleMainRight);
        set.setScaleY(albumButton.getId(), scaleMainRight);

        set.setScaleX(stickerButton.getId(), scaleMainRight);
        set.setScaleY(stickerButton.getId(), scaleMainRight);

        set.setScaleX(filterButton.getId(), scaleMainRight);
        set.setScaleY(filterButton.getId(), scaleMainRight);

        set.setScaleX(randomButton.getId(), scaleMainRight);
        set.setScaleY(randomButton.getId(), scaleMainRight);

        set.setScaleX(beautyButton.getId(), scaleMainRight);
        set.setScaleY(beautyButton.getId(), scaleMainRight);

        set.setScaleX(filterSettingButton.getId(), scaleMainRight);
        set.setScaleY(filterSettingButton.getId(), scaleMainRight);

        set.setScaleX(blingButton.getId(), scaleMainRight);
        set.setScaleY(blingButton.getId(), scaleMainRight);

        // The pager, both video buttons, the filter, album and sticker buttons take pvh_a; the
        // shutters and the random button only scale and move.
        set.setAlpha(modePager.getId(), scaleMainLeft);
        set.setAlpha(videoCancelButton.getId(), scaleMainLeft);
        set.setAlpha(videoSaveButton.getId(), scaleMainLeft);
        set.setAlpha(filterButton.getId(), scaleMainLeft);
        if (recordState != RecordState.IDLE) {
            // When not idle, only alpha values up to 0.5 are applied
            if (scaleMainLeft <= 0.5f) {
                set.setAlpha(albumButton.getId(), scaleMainLeft);
            }
        } else {
            set.setAlpha(albumButton.getId(), scaleMainLeft);
        }

        set.setAlpha(stickerButton.getId(), scaleMainLeft);

        // Settings buttons take the complementary alpha, so when the capture side is at 0.3 they
        // are at 0.7.
        float right = 1 - scaleMainLeft;
        set.setAlpha(beautyButton.getId(), right);
        set.setAlpha(filterSettingButton.getId(), right);
        set.setAlpha(blingButton.getId(), right);

        set.setTranslationY(shotButton.getId(), translationY);
        set.setTranslationY(videoShutter.getId(), translationY);
        set.setTranslationY(albumButton.getId(), translationY);
        set.setTranslationY(stickerButton.getId(), translationY);
        set.setTranslationY(filterButton.getId(), translationY);
        set.setTranslationY(randomButton.getId(), translationY);
        set.setTranslationY(beautyButton.getId(), translationY);
        set.setTranslationY(filterSettingButton.getId(), translationY);
        set.setTranslationY(blingButton.getId(), translationY);

        // The guide labels and their icons move by the same amount as the buttons.
        set.setTranslationY(cykikGuideLabel.getId(), translationY);
        set.setTranslationY(beautyLabel.getId(), translationY);
        set.setTranslationY(cykikLabel.getId(), translationY);

        set.setTranslationY(filterIcon.getId(), translationY);
        set.setTranslationY(beautyIcon.getId(), translationY);
        set.setTranslationY(cykikIcon.getId(), translationY);

        set.applyTo(rootLayout);
    }

    /**
     * Shows or hides the bottom panel
     */
    private void animateBottomPanel(boolean visible) {

        // Opening or closing the beauty panel first closes every other panel and guide label, so
        // at most one of them is open.
        if(effectPanelOpen){
            animateTopPanel(false);
        }

        if(filterListOpen){
            animateFilterList(false);
        }

        if(menuPanelOpen){
            animateBottomOverlay(false);
        }

        if (gridOn) {
            animateCykikGuide(false);
        }

        if (filterOn) {
            toggleFilterGuide(false);
        }
        if (blingOn) {
            animateBeautyLabel(false);
        }

        isAnimating = true;


        // The flag changes before the fade, so a click during it toggles from the new state.
        filterPanelOpen = visible;

        if (visible) {
            if (beautyPanel != null) {
                beautyPanel.setVisibility(View.VISIBLE);

                beautyPanel.clearAnimation();
                // Alpha is reset to the start value each time, so a call during a running fade
                // starts over instead of continuing from midway.
                beautyPanel.setAlpha(0f);
                beautyPanel.animate()
                        .alpha(1f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                isAnimating = false;
                            }
                        })
                        .start();

                // The filter seekbar is hidden while the beauty panel is open.
                if (exposurePanelOpen) {
                    animateZoomBar(false);
                }
            }

        } else {
            if (beautyPanel != null) {
                beautyPanel.clearAnimation();
                beautyPanel.setAlpha(1f);
                beautyPanel.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                if (beautyPanel != null) {
                                    beautyPanel.setVisibility(View.GONE);
                                }
                                isAnimating = false;
                            }
                        })
                        .start();

                // On close the filter seekbar comes back unless the filter has an effect;
                // animateZoomBar also does nothing unless a FilterFragment is attached.
                if (!hasFilterEffect) {
                    animateZoomBar(true);
                }


            }
        }
    }

    /**
     * Shows or hides the top panel
     */
    private void animateTopPanel(boolean visible) {

        // Ignored entirely while the cykik seekbar is being dragged.
        if(isTransitionLocked)
            return;

        if(filterPanelOpen){
            animateBottomPanel(false);
        }

        if(menuPanelOpen){
            animateBottomOverlay(false);
        }

        if(filterListOpen){
            animateFilterList(false);
        }

        if (gridOn) {
            animateCykikGuide(false);
        }

        if (filterOn) {
            toggleFilterGuide(false);
        }
        if (blingOn) {
            animateBeautyLabel(false);
        }

        isAnimating = true;

        effectPanelOpen = visible;

        if (visible) {

            if (gridOn) {
                animateCykikGuide(false);
            }
            if (filterOn) {
                toggleFilterGuide(false);
            }
            if (blingOn) {
                animateBeautyLabel(false);
            }

            if (cykikPanel != null) {
                cykikPanel.setVisibility(View.VISIBLE);

                cykikPanel.clearAnimation();
                cykikPanel.setAlpha(0f);
                cykikPanel.animate()
                        .alpha(1f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                isAnimating = false;
                            }
                        })
                        .start();

                // The filter seekbar is hidden while the cykik panel is open.
                if (exposurePanelOpen) {
                    animateZoomBar(false);
                }
            }

        } else {
            if (cykikPanel != null) {
                cykikPanel.clearAnimation();
                cykikPanel.setAlpha(1f);
                cykikPanel.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                if (cykikPanel != null) {
                                    cykikPanel.setVisibility(View.GONE);
                                }
                                isAnimating = false;
                            }
                        })
                        .start();

                // Show zoom bar again
                if (!hasFilterEffect) {
                    animateZoomBar(true);
                }


            }
        }
    }


    /**
     * Animates the zoom bar
     */
    private void animateZoomBar(boolean visible) {
        // Showing requires an attached FilterFragment.
        if(visible){
            if(getFilterFragment()== null){
                return;
            }
        }

        if (visible) {
                if (filterSeekbar != null) {
                    // A show request on a bar already VISIBLE does nothing, and so does a hide
                    // request on a bar already GONE; exposurePanelOpen changes only when a fade
                    // actually starts.
                    if (filterSeekbar.getVisibility() == View.VISIBLE) {
                        // Already visible, do nothing
                        return;
                    }
                    exposurePanelOpen = visible;
                    // Make it visible and start its fade-in animation:
                    filterSeekbar.setVisibility(View.VISIBLE);
                    filterSeekbar.clearAnimation();
                    filterSeekbar.setAlpha(0f);
                    // The view's property animator keeps its listener between animations, so
                    // setListener(null) drops the GONE listener of an earlier fade-out; otherwise
                    // that listener would hide the bar when this fade-in ends.
                    filterSeekbar.animate()
                            .alpha(1f)
                            .setDuration(300)
                            .setListener(null)
                            .start();
                }

        } else {

            if (filterSeekbar == null || filterSeekbar.getVisibility() == View.GONE) {
                // Already gone, do nothing
                return;
            }

            if (filterSeekbar != null) {
                exposurePanelOpen = visible;
                filterSeekbar.clearAnimation();
                filterSeekbar.setAlpha(1f);
                filterSeekbar.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                if (filterSeekbar != null) {
                                    filterSeekbar.setVisibility(View.GONE);
                                }
                            }
                        })
                        .start();
            }
        }
    }



    /**
     * Utility to show/hide the slider panel
     */
    private void showSliderDelayed(boolean visible) {

        // isAnimating is raised here and cleared by slideSliderPanel's end listener.
        isAnimating = true;

        isSliderShown = visible;

        if (sliderLayout != null) {

            // A GONE panel has no height; making it INVISIBLE lets the next layout pass measure it
            // before the posted slide reads getHeight.
            if (sliderLayout.getVisibility() == View.GONE) {
                sliderLayout.setVisibility(View.INVISIBLE);
            }

            // Waits until the layout is actually laid out before getting the height:
            sliderLayout.post(() -> slideSliderPanel(visible));
        }
    }

    private void slideSliderPanel(boolean visible) {

        // Slides from the current translation, so reversing mid-slide continues from where it is.
        // Example: a 240 px tall panel slides from 0 to -240 when shown and from -240 back to 0
        // when hidden.
        if (sliderLayout != null) {
            sliderLayout.setVisibility(View.VISIBLE); // Refresh visibility if needed

            ConstraintSet set = new ConstraintSet();

            // Get current and target Y positions:
            int startY = (int) sliderLayout.getTranslationY();
            // If visible, slide up by its height; if hidden, slide back to 0.
            int endY = visible ? -sliderLayout.getHeight() : 0;

            ValueAnimator animator = ValueAnimator.ofInt(startY, endY);
            animator.setDuration(300);

            animator.addUpdateListener(animation -> applySliderFrame(set, animation));

            animator.setInterpolator(new AccelerateDecelerateInterpolator());

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // When hiding, set visibility to GONE so it'll be out of view.
                    if (!visible && sliderLayout != null) {
                        sliderLayout.setVisibility(View.GONE);
                    }

                    // Both side buttons are clickable only while the slider is shown.
                    if (leftSideButton != null) {
                        leftSideButton.setEnabled(visible);
                    }
                    if (rightSideButton != null) {
                        rightSideButton.setEnabled(visible);
                    }

                    isAnimating = false;
                }
            });
            animator.start();
        }
    }

    /**
     * Skips frames after the views are gone; otherwise writes the animated offset as the panel's
     * translationY constraint.
     */
    private void applySliderFrame(ConstraintSet set, ValueAnimator animation) {
        if (rootLayout == null || sliderLayout == null) {
            return;
        }
        int translation = (int) animation.getAnimatedValue();
        set.clone(rootLayout);
        set.setTranslationY(sliderLayout.getId(), translation);
        set.applyTo(rootLayout);
    }

    // Fades the cykik guide and its icon in or out
    private void animateCykikGuide(boolean visible) {
        // gridOn records the request at once, before the posted fade starts.
        if(cykikGuideLabel == null || cykikIcon == null ){
            return;
        }
        gridOn = visible;
        if (cykikGuideLabel.getVisibility() == View.GONE) {
            cykikGuideLabel.setVisibility(View.INVISIBLE);
        }
        if (cykikIcon.getVisibility() == View.GONE) {
            cykikIcon.setVisibility(View.INVISIBLE);
        }
        cykikGuideLabel.post(new Runnable() {
            @Override
            public void run() {
                cykikGuideLabel.setVisibility(View.VISIBLE);
                cykikIcon.setVisibility(View.VISIBLE);

                // The fade starts from the label's current alpha, so reversing it midway continues
                // from that value instead of jumping.
                ConstraintSet set = new ConstraintSet();
                // Animate between current alpha and the target
                ValueAnimator animator = ValueAnimator.ofFloat(cykikGuideLabel.getAlpha(),  visible ? 1f : 0f);
                animator.setDuration(300);
                // On each frame, update both views atomically:
                animator.addUpdateListener(anim -> {
                    if(cykikGuideLabel == null || cykikIcon == null){
                        return;
                    }

                    float alphaValue = (float) anim.getAnimatedValue();
                    set.clone(rootLayout);
                    set.setAlpha(cykikGuideLabel.getId(), alphaValue);
                    set.setAlpha(cykikIcon.getId(), alphaValue);
                    set.applyTo(rootLayout);
                });

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Only a hide ends with GONE; a show leaves both views VISIBLE at alpha 1.
                        if (!visible) {
                            if (cykikGuideLabel != null) {
                                cykikGuideLabel.setVisibility(View.GONE);
                            }
                            if (cykikIcon != null) {
                                cykikIcon.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                animator.start();
            }
        });
    }

    // Fades the beauty label and its icon in or out
    private void animateBeautyLabel(boolean visible) {
        if(beautyLabel == null || beautyIcon == null){
            return;
        }

        // blingOn records the request at once; the fade works like animateCykikGuide's, on the
        // beauty label and its icon.
        blingOn = visible;
        if (beautyLabel.getVisibility() == View.GONE) {
            beautyLabel.setVisibility(View.INVISIBLE);
        }
        if (beautyIcon.getVisibility() == View.GONE) {
            beautyIcon.setVisibility(View.INVISIBLE);
        }
        beautyLabel.post(new Runnable() {
            @Override
            public void run() {

                beautyLabel.setVisibility(View.VISIBLE);
                beautyIcon.setVisibility(View.VISIBLE);

                ConstraintSet set = new ConstraintSet();
                // Animate between current alpha and the target
                ValueAnimator animator = ValueAnimator.ofFloat(beautyLabel.getAlpha(), visible ? 1f : 0f);
                animator.setDuration(300);
                // On each frame, update both views atomically:
                animator.addUpdateListener(anim -> {
                    if(beautyLabel == null || beautyIcon == null){
                        return;
                    }

                    float alphaValue = (float) anim.getAnimatedValue();
                    set.clone(rootLayout);
                    set.setAlpha(beautyLabel.getId(), alphaValue);
                    set.setAlpha(beautyIcon.getId(), alphaValue);
                    set.applyTo(rootLayout);
                });

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // When fully hidden, reset visibility to GONE.
                        if (!visible) {
                            if (beautyLabel != null) {
                                beautyLabel.setVisibility(View.GONE);
                            }
                            if (beautyIcon != null) {
                                beautyIcon.setVisibility(View.GONE);
                            }
                        }
                    }
                });

                animator.start();
            }
        });
    }


    private void toggleFilterGuide(boolean filterOn1) {
        if (filterGuideLabel == null || indicatorIcon == null) {
            return;
        }
        // Same fade as the other two guide labels, for the filter-setting guide; filterOn records
        // the request at once.
        filterOn = filterOn1;
        final boolean isAdd = filterOn1;
        if (filterGuideLabel.getVisibility() == View.GONE) {
            filterGuideLabel.setVisibility(View.INVISIBLE);
        }
        if (indicatorIcon.getVisibility() == View.GONE) {
            indicatorIcon.setVisibility(View.INVISIBLE);
        }

        filterGuideLabel.post(new Runnable() {
            @Override
            public void run() {
                filterGuideLabel.setVisibility(View.VISIBLE);
                indicatorIcon.setVisibility(View.VISIBLE);

                final ConstraintSet constraintSet = new ConstraintSet();
                ValueAnimator va = ValueAnimator.ofFloat(filterGuideLabel.getAlpha(), isAdd ? 1 : 0);
                va.setDuration(300);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (filterGuideLabel == null || indicatorIcon == null) {
                            return;
                        }
                        float value = (float) animation.getAnimatedValue();
                        constraintSet.clone(rootLayout);
                        constraintSet.setAlpha(filterGuideLabel.getId(), value);
                        constraintSet.setAlpha(indicatorIcon.getId(), value);
                        constraintSet.applyTo(rootLayout);
                    }
                });
                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!isAdd) {
                            if (filterGuideLabel != null) {
                                filterGuideLabel.setVisibility(View.GONE);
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

    private void setZoomBarVisible(boolean visible) {
        // Shows or hides exposureSeekbar and marks the brightness button with full alpha when
        // shown and 0.4 when hidden.
        if (visible) {
            this.isZoomVisible = true;
            if (brightnessButton != null) brightnessButton.setAlpha(1);
            if (exposureSeekbar != null) {
                exposureSeekbar.setVisibility(View.VISIBLE);
            }
        } else {
            this.isZoomVisible = false;
            if (brightnessButton != null) brightnessButton.setAlpha(0.4f);
            if (exposureSeekbar != null) exposureSeekbar.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for VIDEO with false as the second argument; used when a video-capture intent opens the
     * screen.
     */
    private void switchToVideo() {
        if (callback != null) {
            callback.changeCaptureMode(CaptureMode.VIDEO, false);
        } else {
            Throwable throwable = new Throwable("callback is null");
        }
    }

    /**
     * Asks the callback to switch camera; does nothing without it.
     */
    private void switchCamera() {
        if (callback != null) {
            callback.switchCamera();
        } else {
            Throwable throwable = new Throwable("callback is null");
        }
    }

    /**
     * Only the counter for the current mode is reset, and the new-media badge is hidden before the
     * gallery opens.
     */
    private void openGallery(boolean isBurst) {
        if (videoMode) {
            newVideoCount = 0;
        } else {
            newPhotoCount = 0;
        }
        // The badge is cleared even if the other mode's count is still above 0.
        updateAlbumIcon(false);
        if (callback != null) {
            callback.openGallery(isBurst);
        } else {
            Throwable throwable = new Throwable("callback is null");
        }
    }

    /**
     * Forwards to the callback; does nothing when it is null.
     */
    public void openSticker(boolean ready) {
        if (callback != null) {
            callback.openSticker(ready);
        }
    }

    /**
     * Calls openFilter(false), which adds the filter fragment unless one exists.
     */
    private void hideTopPanel() {
        openFilter(false);
    }

    /**
     * Closes the menu, top indicator and bling before adding the filter settings
     * fragment, so they do not overlap it.
     */
    private void showFilterSettings() {
        if (menuPanelOpen) animateBottomOverlay(false);
        if (filterOn) toggleFilterGuide(false);
        if (blingOn) animateBeautyLabel(false);
        // Added under the class's simple name, the tag findFilterSettingFragment looks up;
        // commitAllowingStateLoss lets the add go ahead even after the state is saved.
        getChildFragmentManager().beginTransaction()
                .add(R.id.frame_filter_setting,
                        FilterSettingFragment.Factory.create(filterController, new FilterSettingFragment.Callback() {
                            @Override
                            public void onFinished(boolean applied) {
                                // When the user leaves without applying, the previous filter is
                                // restored and a ModeMarker event is posted; the controller hides
                                // its setting in both cases.
                                if (!applied) {
                                    filterController.restoreFilter();
                                    RxBus.getInstance().post(new CameraStates.ModeMarker());
                                }
                                filterController.hideSetting();
                            }

                            @Override
                            public void onFilterApplied(Filter filter) {
                                // Each filter chosen inside the settings fragment is applied at
                                // once through the controller.
                                filterController.setFilter(filter);
                            }
                        }), FilterSettingFragment.class.getSimpleName()).commitAllowingStateLoss();
    }

    private void prepareCapture() {
        // No capture while a guide is showing or a multi-shot capture is still in progress.
        if (isGuideVisible()) return;
        if (isBusy) return;

        // Every open panel, the filter seekbar and the filter fragment are closed before the
        // shutter request is sent.
        if (filterPanelOpen) animateBottomPanel(false);
        if (exposurePanelOpen) animateZoomBar(false);

        if (getFilterFragment() != null) {
            animateSettingsMode(false);
            getFilterFragment().remove();
        }
        if (effectPanelOpen) animateTopPanel(false);
        if (menuPanelOpen) animateBottomOverlay(false);
        if (filterListOpen) animateFilterList(false);
        if (callback != null) {
            callback.onShutterRequest();
        } else {
            Throwable throwable = new Throwable("callback is null");
        }
    }

    private void onVideoShutterClick() {
        // "phone" is the telephony service name. A video cannot start while a call is ringing or
        // active, which any state other than CALL_STATE_IDLE means.
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService("phone");

        if (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            showToast(true, getString(R.string.cant_capture_video_during_call));
            return;
        }
        // Clicks during the shutter's own animation are ignored.
        if (videoShutter != null && videoShutter.isAnimating()) {
            return;
        }
        if (filterListOpen) animateFilterList(false);
        if (menuPanelOpen) animateBottomOverlay(false);
        if (effectPanelOpen) animateTopPanel(false);
        if (filterPanelOpen) animateBottomPanel(false);
        if (exposurePanelOpen) animateZoomBar(false);
        if (getFilterFragment() != null) {
            animateSettingsMode(false);
            getFilterFragment().remove();
        }
        if (videoShutter != null) {
            // The shutter's mode picks the call: NORMAL asks for a capture, RESUME calls
            // onVideoStop and PAUSE calls onVideoStart.
            VideoShutterView.ModeVideoShutter currentMode = videoShutter.getMode();
            switch (currentMode) {
                case NORMAL:
                    if (callback != null) {
                        callback.onCaptureRequest();
                    } else {
                        Throwable throwable = new Throwable("callback is null");
                    }
                    break;
                case RESUME:
                    if (callback != null) {
                        callback.onVideoStop();
                    } else {
                        Throwable throwable = new Throwable("callback is null");
                    }
                    break;
                case PAUSE:
                    if (callback != null) {
                        callback.onVideoStart();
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
        // Fades the ratio list and its close button. An open menu is closed first, and the fade's
        // end listener clears isAnimating.
        isAnimating = true;
        if (menuPanelOpen) {
            animateBottomOverlay(false);
        }
        if (ratioCloseButton == null || filterList == null || rootLayout == null) {
            Throwable throwable = new Throwable("view is null");
            return;
        }
        // The end listener reads this flag rather than isShow, so the latest request decides
        // whether the list is GONE after the fade.
        filterListOpen = isShow;
        if (ratioCloseButton.getVisibility() == View.GONE) {
            ratioCloseButton.setVisibility(View.INVISIBLE);
        }
        if (filterList.getVisibility() == View.GONE) {
            filterList.setVisibility(View.INVISIBLE);
        }
        filterList.post(new Runnable() {
            @Override
            public void run() {
                filterList.setVisibility(View.VISIBLE);
                ratioCloseButton.setVisibility(View.VISIBLE);

                final ConstraintSet constraintSet = new ConstraintSet();
                ValueAnimator va = ValueAnimator.ofFloat(isShow ? 0.0f : 1.0f, isShow ? 1.0f : 0.0f);
                va.setDuration(250L);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        constraintSet.clone(rootLayout);
                        constraintSet.setAlpha(filterList.getId(), value);
                        constraintSet.setAlpha(ratioCloseButton.getId(), value);
                        constraintSet.applyTo(rootLayout);
                    }
                });
                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!filterListOpen && filterList != null) {
                            filterList.setVisibility(View.GONE);
                            ratioCloseButton.setVisibility(View.GONE);
                        }
                        isAnimating = false;
                    }
                });
                va.start();
            }
        });
    }

    private void animateVideoShutter(final boolean isShow) {
        // Cross-fades the photo and video shutters: the value runs 0 to 1 when showing video,
        // giving the video shutter that alpha and shotButton its complement.
        isAnimating = true;
        if (shotButton == null || videoShutter == null || rootLayout == null) {
            Throwable throwable = new Throwable("view is null");
            return;
        }
        if (shotButton.getVisibility() == View.GONE) {
            shotButton.setVisibility(View.INVISIBLE);
        }
        if (videoShutter.getVisibility() == View.GONE) {
            videoShutter.setVisibility(View.INVISIBLE);
        }
        videoShutter.post(new Runnable() {
            @Override
            public void run() {
                shotButton.setVisibility(View.VISIBLE);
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
                        constraintSet.setAlpha(shotButton.getId(), 1.0f - value);
                        constraintSet.applyTo(rootLayout);
                    }
                });
                va.addListener(new AnimatorListenerAdapter() {
                    // Both shutters are disabled for the length of the fade, and the video shutter
                    // is put back to NORMAL.
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        if (videoShutter != null) {
                            videoShutter.setEnabled(false);
                            if (videoShutter.getMode() != VideoShutterView.ModeVideoShutter.NORMAL) {
                                videoShutter.setMode(VideoShutterView.ModeVideoShutter.NORMAL);
                            }
                        }
                        if (shotButton != null) {
                            shotButton.setEnabled(false);
                        }
                    }

                    // At the end only the shutter of the current mode is enabled; the video
                    // shutter leaves the layout when hidden, while shotButton stays in place at
                    // alpha 0.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (videoShutter != null) {
                            videoShutter.setEnabled(videoMode);
                            if (!isShow) {
                                videoShutter.setVisibility(View.GONE);
                            }
                        }
                        if (shotButton != null) {
                            shotButton.setEnabled(!isShow);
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
        // Every subscription goes into startedSubscriptions, so all of them can be disposed in one call.
        // The handlers are reached through the captured fragment reference.
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.FilterToggle.class, event -> fragment.onFilterToggle(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.ConfigPair.class, event -> fragment.onConfigPair(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.ShotCount.class, event -> fragment.onShotCount(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.ExposureIndex.class, event -> fragment.onExposureIndex(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.ModeListState.class, event -> fragment.onModeListState(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.BitmapHolder.class, event -> fragment.onBitmapHolder(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.ShownState.class, event -> fragment.onShownState(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.TimerAction.class, event -> fragment.onTimerSelected(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.TimerMarker.class, event -> fragment.onTimerMarker(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.ExposureValue.class, event -> fragment.onExposureValue(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.StageRequest.class, event -> fragment.onStageRequest(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.ModeResult.class, event -> fragment.onShotCaptured(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.ShareUris.class, event -> fragment.onCaptureFinished(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.EmptyMarker.class, event -> fragment.onFadeInIndicatorEvent(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.BurstAction.class, event -> fragment.onStartRecordingEvent(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.SceneMarker.class, event -> fragment.onFinishRecordingEvent(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.IsoState.class, event -> fragment.onTimerAction(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.MessageHolder.class, event -> fragment.onVideoStateChanged(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.BoolHolder.class, event -> fragment.onCaptureUiUpdate(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.HiddenAction.class, event -> fragment.onControlsReset(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.Placeholder.class, event -> fragment.onPanelsClose(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.MirrorState.class, event -> fragment.onGridStateChanged(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.LevelState.class, event -> fragment.onLevelChanged(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.FlashRequest.class, event -> fragment.onCaptureModeChanged(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.FlashToggle.class, event -> fragment.onPanelUpdate(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.SwitchState.class, event -> fragment.onControlsVisibility(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.ToggleFlag.class, event -> fragment.onSettingChanged(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.ToggleIndex.class, event -> fragment.onShutterEnabled(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.ModeRequest.class, event -> fragment.onRatioChanged(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.FocusAction.class, event -> fragment.onLayoutRefresh(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.TouchAction.class, event -> fragment.onCaptureCancelled(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.CaptureResult.class, event -> fragment.onActivityResultEvent(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.FrameSize.class, event -> fragment.onProgressChanged(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.ZoomState.class, event -> fragment.onMainControlsToggle(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.SceneAction.class, event -> fragment.onSettingsPanelOpen(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.ShotAction.class, event -> fragment.onSettingsPanelClose(event)));
        startedSubscriptions.add(RxBus.getInstance().register(PrepareStackNextEvent.class, event -> fragment.onPrepareStackNext(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.LabelState.class, event -> fragment.onToastRequest(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.FilterState.class, event -> fragment.onFilterSelected(event)));
        // ZoomInfo sets the zoom range. The front-flash pair raises the window brightness and
        // restores it; restoreScreenBrightness writes back the value raiseScreenBrightness saved,
        // so the two events are expected in that order.
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.ZoomInfo.class, event -> fragment.setZoomLimits(event)));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.FrontFlashOn.class, event -> fragment.raiseScreenBrightness()));
        startedSubscriptions.add(RxBus.getInstance().register(CameraStates.FrontFlashOff.class, event -> fragment.restoreScreenBrightness()));
    }

    /**
     * Switches the capture mode; the flag tells switchCaptureMode whether to delay the mode label.
     */
    private void onFilterToggle(CameraStates.FilterToggle filterToggle) throws Exception {
        switchCaptureMode(filterToggle.getFilter(), filterToggle.isEnabled());
    }

    /**
     * Applies a ratio together with its collage region.
     */
    private void onConfigPair(CameraStates.ConfigPair configPair) throws Exception {
        applyShotRatio(configPair.getConfig(), configPair.getEngineSetting());
    }

    /**
     * Shows the given count as the countdown text; countdownText must be bound.
     */
    private void onShotCount(CameraStates.ShotCount shotCount) throws Exception {
        updateCountdownText(shotCount.getCount());
    }

    /**
     * Moves the cykik seekbar to the reported index.
     */
    private void onExposureIndex(CameraStates.ExposureIndex exposureIndex) throws Exception {
        if (cykikSeekbar != null) cykikSeekbar.setValue(exposureIndex.getIndex());
    }

    /**
     * Shows the mode name and its optional subtitle at the same index of both lists; the index
     * must be valid for both.
     */
    private void onModeListState(CameraStates.ModeListState modeListState) throws Exception {
        showShotModeLabel(modeListState.getNames().get(modeListState.getIndex()),
                modeListState.getLabels().get(modeListState.getIndex()));
    }

    /**
     * Runs when the captured bitmap arrives: a pending timer countdown is shown again unless
     * preview pictures are on, and the progress arc moves to 60 under the conditions below.
     */
    private void onBitmapHolder(CameraStates.BitmapHolder bitmapHolder) throws Exception {
        if (!CameraConfig.showPreviewPicture) {
            int pendingCaptures = this.pendingCaptures;
            if (pendingCaptures > 0) updateCountdownText(pendingCaptures);
        }
        // Both preferences are read once and cached; getPref must be non-null the first time.
        if (is533User == null) is533User = getPref().getBoolean("is533User", false);
        if (isFastFlash == null) isFastFlash = getPref().getBoolean("pref_is_fast_flash", false);

        if (isFastFlash) {
            // Both clauses require showPreviewPicture to be off, so this branch runs exactly when it is
            // off, whatever is533User holds.
            if ((!is533User && !CameraConfig.showPreviewPicture) || !CameraConfig.showPreviewPicture) {
                countdownValue = 60;
                animateProgressToTarget();
            }
        } else {
            // Here the progress runs unless is533User and showPreviewPicture are both true.
            if (!is533User || !CameraConfig.showPreviewPicture) {
                countdownValue = 60;
                animateProgressToTarget();
            }
        }
    }

    /**
     * true fades the capture controls out, false fades them back in.
     */
    private void onShownState(CameraStates.ShownState shownState) throws Exception {
        fadeLayout(shownState.isShown());
    }

    /**
     * Pauses the recording timer and the shutter.
     */
    private void onTimerAction(CameraStates.IsoState timerAction) throws Exception {
        pauseRecording();
    }

    /**
     * Starts a new recording segment after a pause.
     */
    private void onTimerMarker(CameraStates.TimerMarker timerMarker) throws Exception {
        resumeRecordingTimer();
    }

    /**
     * Treats the event's value as a key code.
     */
    private void onExposureValue(CameraStates.ExposureValue key) throws Exception {
        handleKeyCode(key.getValue());
    }

    private void onStageRequest(CameraStates.StageRequest stageRequest) throws Exception {
        onPhotoSelected(stageRequest);
    }

    /**
     * Runs once a shot is taken: shows a thumbnail of the filtered bitmap inside the progress arc,
     * pops the arc in toward 20, and counts the new photos.
     */
    private void onShotCaptured(CameraStates.ModeResult event) throws Exception {
        if (is533User == null){
            is533User = getPref().getBoolean("is533User",false);
        }
        if (isFastFlash == null){
            isFastFlash = getPref().getBoolean("pref_is_fast_flash",false);
        }

        if (isFastFlash) {
            // This condition is true exactly when CameraConfig.showPreviewPicture is false. The is533User
            // value never changes the outcome in the fast-flash branch.
            if (!is533User && !CameraConfig.showPreviewPicture || !CameraConfig.showPreviewPicture) {

                // A null or recycled bitmap leaves the previous thumbnail; createScaledBitmap
                // cannot read a recycled one.
                if (event.getRequest().filteredBitmap != null && !event.getRequest().filteredBitmap.isRecycled()) {
                    // 43 dp converted to pixels, used for both sides of the thumbnail.
                    int iconSize = (int) CameraLayoutHelper.getInstance(getActivity()).dpToPx(43.0F);
                    Bitmap iconBitmap = Bitmap.createScaledBitmap(event.getRequest().filteredBitmap, iconSize, iconSize, false);
                    progressThumb.setImageBitmap(iconBitmap);
                }

                // The pop-in animation moves the arc to this value when it ends.
                countdownValue = 20;
                showProgressIndicator(true);
            }
        }else {
            // Unlike the fast-flash branch, this one skips the thumbnail only when the user is a
            // 533 user and showPreviewPicture is on.
            if (!is533User||!CameraConfig.showPreviewPicture) {

                if (event.getRequest().filteredBitmap != null && !event.getRequest().filteredBitmap.isRecycled()) {
                    int iconSize = (int) CameraLayoutHelper.getInstance(getActivity()).dpToPx(43.0F);
                    Bitmap iconBitmap = Bitmap.createScaledBitmap(event.getRequest().filteredBitmap, iconSize, iconSize, false);
                    progressThumb.setImageBitmap(iconBitmap);
                }

                countdownValue = 20;
                showProgressIndicator(true);
            }
        }
        // With saveOriginal set, one shot counts as two new photos. onCaptureCancelled and
        // onPermissionsResult subtract the same 2 or 1, so those paths must stay in step with this
        // one.
        if (CameraConfig.saveOriginal) {
            this.newPhotoCount++;
        }
        this.newPhotoCount++;
        updateAlbumIcon(true);
    }

    private void onCaptureFinished(CameraStates.ShareUris event) throws Exception {
        // The capture is done: the busy and countdown flags clear, and the arc fills to 100, after
        // which animateProgressToTarget shrinks it away.
        this.isBusy = false;
        this.bounceEnabled = false;

        if (is533User == null){
            is533User = getPref().getBoolean("is533User",false);
        }
        if (isFastFlash == null){
            isFastFlash = getPref().getBoolean("pref_is_fast_flash",false);
        }

        if (isFastFlash) {
            // Same conditions as in onShotCaptured: under fast flash this depends only on
            // showPreviewPicture.
            if (!is533User && !CameraConfig.showPreviewPicture || !CameraConfig.showPreviewPicture) {
                countdownValue =  100;
                animateProgressToTarget();
            }
        }else {
            if (!is533User||!CameraConfig.showPreviewPicture) {
                countdownValue =  100;
                animateProgressToTarget();
            }
        }
    }

    private void onFadeInIndicatorEvent(CameraStates.EmptyMarker event) throws Exception {
        fadeInIndicator();
    }

    /**
     * Recording start and finish arrive as events, as do pause, resume and stop.
     */
    private void onStartRecordingEvent(CameraStates.BurstAction event) throws Exception {
        startRecording();
    }

    private void onFinishRecordingEvent(CameraStates.SceneMarker event) throws Exception {
        finishRecording();
    }

    private void onTimerSelected(CameraStates.TimerAction event) throws Exception {
        startCountdown(event.getSeconds());
    }

    /**
     * what 4 puts the video shutter into PAUSE with its touch animation; what 112 drives the
     * countdown text.
     */
    private void onVideoStateChanged(CameraStates.MessageHolder event) throws Exception {
        setVideoShutterMode(event.getMessage().what);
        handleCameraMessage(event.getMessage());
    }

    /**
     * Not silent: the toast for the new show-result state is shown.
     */
    private void onCaptureUiUpdate(CameraStates.BoolHolder event) throws Exception {
        updateShowResultButton(false, event.isFlag());
    }

    /**
     * Brings the bottom capture buttons back; this is the only caller of animateRightControls.
     */
    private void onControlsReset(CameraStates.HiddenAction event) throws Exception {
        animateRightControls(true);
    }

    private void onPanelsClose(CameraStates.Placeholder event) throws Exception {
        restoreCaptureState();
    }

    private void onGridStateChanged(CameraStates.MirrorState event) throws Exception {
        setVignetteAlpha(event.isMirrored());
    }

    private void onLevelChanged(CameraStates.LevelState event) throws Exception {
        updateGridIcon(event.getLevel());
    }

    /**
     * The second value lets a TORCH mode show the front-flash notice.
     */
    private void onCaptureModeChanged(CameraStates.FlashRequest event) throws Exception {
        updateFlashIcon(event.getFlashMode(), event.isForced());
    }

    /**
     * Marks the flash as a static setting or not, then redraws its icon.
     */
    private void onPanelUpdate(CameraStates.FlashToggle event) throws Exception {
        setFlashMode(event.getFlashMode(), event.isEnabled(), event.isLocked());
    }

    private void onControlsVisibility(CameraStates.SwitchState event) throws Exception {
        setTouchShotAlpha(event.isOn());
    }

    private void onSettingChanged(CameraStates.ToggleFlag event) throws Exception {
        setZoomBarVisible(event.isEnabled());
    }

    /**
     * Turns the filter badge on or off.
     */
    private void onShutterEnabled(CameraStates.ToggleIndex event) throws Exception {
        updateFilterIcon(event.isEnabled());
    }

    private void onRatioChanged(CameraStates.ModeRequest event) throws Exception {
        // Leaving the front camera turns beauty mode off, and any other switch turns it on.
        isBeautyMode = !event.isFlipped();
        applyShotRatio(event.getConfig(), cameraConfig);
    }

    /**
     * Re-runs the ratio layout with the current ratio and collage, recomputing the preview height
     * against the current cap.
     */
    private void onLayoutRefresh(CameraStates.FocusAction event) throws Exception {
        applyShotRatio(shotRatio, cameraConfig);
    }

    private void onCaptureCancelled(CameraStates.TouchAction event) throws Exception {
        // Undoes the increment from onShotCaptured: 2 with saveOriginal on, 1 without. The album badge
        // then follows the counter of the current mode.
        newPhotoCount -= CameraConfig.saveOriginal ? 2 : 1;
        updateAlbumIcon(!videoMode ? newPhotoCount > 0 : newVideoCount > 0);
    }

    private void onActivityResultEvent(CameraStates.CaptureResult event) throws Exception {
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    /**
     * Stores the new cap for the preview height; it takes effect on the next applyShotRatio.
     */
    private void onProgressChanged(CameraStates.FrameSize event) throws Exception {
        maxPreviewHeight = event.getHeight();
    }

    /**
     * Moves the beauty seekbar to the reported level.
     */
    private void onMainControlsToggle(CameraStates.ZoomState event) throws Exception {
        setBeatProgress(event.getZoomLevel());
    }

    private void onSettingsPanelOpen(CameraStates.SceneAction event) throws Exception {
        animateSettingsMode(true);
    }

    private void onSettingsPanelClose(CameraStates.ShotAction event) throws Exception {
        animateSettingsMode(false);
    }

    /**
     * Runs one task from the shared stack.
     */
    private void onPrepareStackNext(PrepareStackNextEvent event) throws Exception {
        runPendingTasks(event.getStack());
    }

    private void onToastRequest(CameraStates.LabelState event) throws Exception {
        showToast(event.isSelected(), event.getLabel());
    }

    /**
     * hasEffect decides whether the filter seekbar is shown: a filter with an effect hides it. The
     * filter's value and show-result state are then applied.
     */
    private void onFilterSelected(CameraStates.FilterState event) throws Exception {
        hasFilterEffect = filterController.hasEffect(event.getFilter().getName());
        animateZoomBar(!hasFilterEffect);
        applyFilterState(event.getFilter());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Leaving the screen resets the cykik effect to 0. updateBlingIcon switches on shotRatio,
        // and a switch on a null enum throws, so the icon is only redrawn once a ratio is set.
        if (this.cykikSeekbar != null) {
            this.cykikSeekbar.setValue(0.0);
            isBlingOn = false;
            if (shotRatio != null) updateBlingIcon(false);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // clear disposes every onStart subscription but leaves the container usable for the next
        // onStart.
        this.startedSubscriptions.clear();
    }

    private void setVideoShutterMode(int position) {
        // Only what 4 changes the shutter; other values are handled by handleCameraMessage.
        if (position == 4 && this.videoShutter != null) {
            this.videoShutter.setTouchAnimation(true);
            this.videoShutter.setMode(VideoShutterView.ModeVideoShutter.PAUSE);
        }
    }

    private void onPermissionsResult(int requestCode, ArrayList<String> permissions,
                                     ArrayList<String> grantResults,
                                     boolean reminded) {
        // Only request code 11 is handled: it undoes one shot's photo count, as onCaptureCancelled
        // does, and brings the left buttons back.
        if (requestCode == 11) {
            boolean microphoneAccess = CameraConfig.audioPermissionGranted;
            this.newPhotoCount -= CameraConfig.saveOriginal ? 2 : 1;
            updateAlbumIcon(this.newPhotoCount > 0);
            animateLeftControls(true);
        }
    }
    private List<RatioButtonFragment> loadFilterItems() {
        // Builds one page per mode; each page's button reports to filterSelectListener.
        PhotoVideoModeProvider factory = new PhotoVideoModeProvider();
        return factory.buildModes(getActivity(), this.filterSelectListener);
    }

    private void runPendingTasks(Stack<Runnable> queue) {
        // Pops and runs only the top task, so each event advances the stack by one; an empty stack
        // is left alone.
        if (queue.size() > 0) {
            queue.pop().run();
        }
    }


    private void switchCaptureMode(CaptureMode mode, boolean tabChanged) {
        // Changing mode first closes the filter seekbar and the filter fragment.
        if (this.exposurePanelOpen) {
            animateZoomBar(false);
        }
        if (getFilterFragment() != null) {
            animateSettingsMode(false);
            getFilterFragment().remove();
        }
        this.videoMode = mode == CaptureMode.VIDEO;
        if (this.videoMode) {
            // Entering video drops any collage, which resets the ratio icon and brings the pager
            // back.
            if (this.cameraConfig != null) {
                setCollageData((RegionInfo) null);
            }
            updateAlbumIcon(this.newVideoCount > 0);
            // Video mode always forces showPreviewPicture off and disables the show-result button.
            // The button stays at 0.4 alpha until photo mode is selected again.
            CameraConfig.showPreviewPicture = false;
            if (this.showResultButton != null) {
                this.showResultButton.setButtonEnabled(false);
                this.showResultButton.setAlpha(0.4f);
            }
        } else {
            updateAlbumIcon(newPhotoCount > 0);
            // showPreviewPicture must be restored before the show-result button reads it below. It
            // defaults to true when the preference is absent.
            CameraConfig.showPreviewPicture = getPref().getBoolean("isPreviewPicture2", true);
            if (this.showResultButton != null) {
                if (CameraConfig.showPreviewPicture) {
                    this.showResultButton.setAlpha(1.0f);
                } else {
                    this.showResultButton.setAlpha(0.4f);
                }
                this.showResultButton.setButtonEnabled(true);
            }
        }
        // Keeps the pager on the page of the new mode: 1 for video, 0 for photo.
        modePager.setCurrentItem(this.videoMode ? 1 : 0);

        ConstraintSet c = new ConstraintSet();
        c.clone(this.rootLayout);

        // In ConstraintLayout a width of 0 means match constraints, so the ratio list spans its
        // constraints in photo mode and wraps its content in video mode, where collages are left
        // out.
        c.constrainWidth(filterList.getId(), this.videoMode ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
        c.applyTo(this.rootLayout);
        animateVideoShutter(this.videoMode);

        if (this.collageListener != null) {
            this.collageListener.setCollageMode(this.videoMode ? RatioAdapter.CollageMode.excludeCollage : RatioAdapter.CollageMode.includeCollage);
        }
        // When the tab changed, toggleRecordingUi runs through modeSwitchTimer with a 300 ms argument.
        // Otherwise the mode label is shown immediately.
        if (tabChanged) {
            modeSwitchTimer = Completable.timer(300L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(() -> toggleRecordingUi());
        } else {
            showModeLabel();
        }
    }


    /**
     * Both branches show the same mode label.
     */
    private void toggleRecordingUi() throws Exception {
        if (videoMode) {
            showModeLabel();
        } else {
            showModeLabel();
        }
    }

    private void applyShotRatio(PictureRatio ratio, RegionInfo cameraConfig) {
        PictureRatio previousRatio = this.shotRatio;
        this.shotRatio = ratio;
        // A null ratio changes nothing. Otherwise the ratio picks the icon theme, applies the
        // collage, resizes the preview and recolors every affected button.
        if (this.shotRatio != null) {
            // PictureRatio values not listed keep the previous isPic4x3 and darkTheme.
            switch (this.shotRatio) {
                case PIC_FULL:
                    this.isPic4x3 = true;
                    this.darkTheme = true;
                    break;
                case PIC_4X3:
                    this.isPic4x3 = true;
                    this.darkTheme = false;
                    break;
                case PIC_1X1:
                    this.isPic4x3 = false;
                    this.darkTheme = false;
                    break;
            }
            setCollageData(cameraConfig);
            ConstraintSet c = new ConstraintSet();
            c.clone(this.rootLayout);

            // Preview height follows the selected ratio, capped at the maximum preview height
            double previewWidth = ((double) CameraConfig.previewSize.x) * (this.shotRatio == PictureRatio.PIC_FULL ? 1.77777777777778 : this.shotRatio == PictureRatio.PIC_4X3 ? 1.33333333333333 : 1.0);

            // For 1x1 the height is widened by previewOffsetX. Example with a 1080 px wide
            // preview: PIC_4X3 gives 1080 × 1.33333333333333 = 1439.99…, cast to 1439; PIC_FULL
            // gives 1920; PIC_1X1 gives 1080 plus the offset. With a cap of 1800, PIC_FULL ends at
            // 1800.
            int widthInt = (int) previewWidth + (this.shotRatio == PictureRatio.PIC_1X1 ? (int) CameraConfig.previewOffsetX : 0);

            // The height is capped at maxPreviewHeight, the height the overlay was laid out with;
            // previewRatio keeps the preview's width and that height.
            CameraConfig.previewRatio = new Point(CameraConfig.previewSize.x, widthInt > this.maxPreviewHeight ? this.maxPreviewHeight : widthInt);
            // Only the preview's height constraint changes; its width follows the layout.
            c.constrainHeight(this.previewLayout.getId(), CameraConfig.previewRatio.y);
            c.applyTo(this.rootLayout);
            if (this.moreButton != null) {
                // Top buttons choose between _w and _b icons by isPic4x3 and the bottom buttons by
                // darkTheme, so PIC_4X3 gets _w icons on top and _b icons below.
                this.moreButton.setImageResource(this.isPic4x3 ? R.drawable.camera_btn_more_w : R.drawable.camera_btn_more_b);
            }
            if (this.homeButton != null) {
                this.homeButton.setImageResource(this.isPic4x3 ? R.drawable.camera_btn_main_w : R.drawable.camera_btn_main_b);
            }
            if (this.switchCameraButton != null) {
                this.switchCameraButton.setImageResource(this.isPic4x3 ? R.drawable.camera_btn_switch_w : R.drawable.camera_btn_switch_b);
            }
            if (this.albumButton != null) {
                if (this.albumHasNew) {
                    this.albumButton.setImageResource(this.darkTheme ? R.drawable.camera_btn_album_w_new : R.drawable.camera_btn_album_b_new);
                } else {
                    this.albumButton.setImageResource(this.darkTheme ? R.drawable.camera_btn_album_w : R.drawable.camera_btn_album_b);
                }
            }
            if (this.stickerButton != null) {
                this.stickerButton.setImageResource(this.darkTheme ? R.drawable.camera_btn_sticker_w : R.drawable.camera_btn_sticker_b);
            }
            if (this.filterButton != null) {
                this.filterButton.setImageResource(this.darkTheme ? R.drawable.camera_btn_filter_w : R.drawable.camera_btn_filter_b);
            }
            if (this.randomButton != null) {
                this.randomButton.setImageResource(this.darkTheme ? R.drawable.camera_btn_random_w : R.drawable.camera_btn_random_b);
            }
            if (this.beautyButton != null) {
                this.beautyButton.setImageResource(this.darkTheme ? R.drawable.camera_btn_beauty_w : R.drawable.camera_btn_beauty_b);
            }
            if (this.filterSettingButton != null) {
                this.filterSettingButton.setImageResource(this.darkTheme ? R.drawable.camera_btn_add_filter_w : R.drawable.camera_btn_add_filter_b);
            }
            if (this.blingButton != null) {
                // The bling-on icon is the same in both themes.
                this.blingButton.setImageResource(this.isBlingOn ? R.drawable.camera_btn_bling_on : this.darkTheme ? R.drawable.camera_btn_bling_off_w : R.drawable.camera_btn_bling_off_b);
            }
            if (this.cameraPresenter != null) {
                // Re-selecting the current page lets the pager adapter redraw its tabs for the new
                // theme.
                this.cameraPresenter.setSelection(this.cameraPresenter.getSelectedIndex(), this.darkTheme);
            }
            if (this.recordTimeLabel != null) {
                // -1 is the color int of opaque white. It is used in dark theme, or when the
                // screen is not tall and the ratio is not 1x1; otherwise the light theme color.
                this.recordTimeLabel.setTextColor(this.darkTheme || (!CameraConfig.tallScreen && this.shotRatio != PictureRatio.PIC_1X1) ? -1 : CameraConfig.themeColorLight);
            }
            if (this.videoCancelButton != null) {
                this.videoCancelButton.setTextColor(this.darkTheme ? -1 : CameraConfig.themeColorAccent);
            }
            if (this.videoSaveButton != null) {
                this.videoSaveButton.setTextColor(this.darkTheme ? -1 : CameraConfig.themeColorAccent);
            }
            if (this.zoomView != null) {
                this.zoomView.setIsSquare(this.shotRatio == PictureRatio.PIC_1X1);
            }
            // Redraws the filter badge with the new theme.
            updateFilterIcon(this.filterEnabled);
        }
    }

    private void startCountdown(int seconds) {
        // Needs a context; cancels any running tick animation and resets the countdown text before
        // showing the new timer value.
        if (getContext() == null) return;
        // bounceEnabled is cleared before the cancels below. Cancelling an AnimatorSet also
        // reports its end, and with the flag cleared the pop-in's end listener does not start a
        // fade-out.
        this.bounceEnabled = false;
        this.pendingCaptures = seconds;
        this.isAnimating2 = false;
        if (this.animatorSet != null) {
            if (this.animatorSet.isRunning() || this.animatorSet.isStarted()) {
                this.animatorSet.cancel();
            }
            // Listeners are removed as well, so nothing from the old tick runs after this.
            this.animatorSet.removeAllListeners();
            this.animatorSet = null;
        }
        if (this.delayedAnimSet != null) {
            if (this.delayedAnimSet.isRunning() || this.delayedAnimSet.isStarted()) {
                this.delayedAnimSet.cancel();
            }
            this.delayedAnimSet.removeAllListeners();
            this.delayedAnimSet = null;
        }

        if (this.countdownText != null) {
            this.countdownText.setAlpha(1.0f);
            this.countdownText.setScaleX(1.0f);
            this.countdownText.setScaleY(1.0f);
            // updateTimerIcon uses countdownText without a null check, so it is reached only after
            // the check above.
            updateTimerIcon(seconds);
        }
    }

    private void updateTimerIcon(int seconds) {
        if (getContext() == null) {
            return;
        }
        // Only 0, 3, 5, 10 and 15 are handled; any other value leaves the text and the timer icon
        // as they were. 0 hides the countdown text and dims the timer button to 0.4.
        switch (seconds) {
            case 0:
                this.countdownText.setVisibility(View.INVISIBLE);
                if (this.timerButton != null) {
                    this.timerButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer), null, null);
                    this.timerButton.setAlpha(0.4f);
                    break;
                }
                break;
            case 3:
                this.countdownText.setVisibility(View.VISIBLE);
                this.countdownText.setText(String.format("%d", 3));
                if (this.timerButton != null) {
                    this.timerButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_3s), null, null);
                    this.timerButton.setAlpha(1.0f);
                    break;
                }
                break;
            case 5:
                this.countdownText.setVisibility(View.VISIBLE);
                this.countdownText.setText(String.format("%d", 5));
                if (this.timerButton != null) {
                    this.timerButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_5s), null, null);
                    this.timerButton.setAlpha(1.0f);
                    break;
                }
                break;
            case 10:
                this.countdownText.setVisibility(View.VISIBLE);
                this.countdownText.setText(String.format("%d", 10));
                if (this.timerButton != null) {
                    this.timerButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_10s), null, null);
                    this.timerButton.setAlpha(1.0f);
                    break;
                }
                break;
            case 15:
                this.countdownText.setVisibility(View.VISIBLE);
                this.countdownText.setText(String.format("%d", 15));
                if (this.timerButton != null) {
                    this.timerButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_15s), null, null);
                    this.timerButton.setAlpha(1.0f);
                    break;
                }
                break;
        }
    }

    /**
     * Callers must ensure countdownText is non-null. A tick of 0 or below hides the text but still
     * writes the number.
     */
    private void updateCountdownText(int tick) {
        if (tick > 0) {
            this.countdownText.setVisibility(View.VISIBLE);
            this.countdownText.setText(String.valueOf(tick));
            this.countdownText.setAlpha(1.0f);
            return;
        }
        this.countdownText.setVisibility(View.INVISIBLE);
        this.countdownText.setText(String.valueOf(tick));
        this.countdownText.setAlpha(0.0f);
    }

    private void setVignetteAlpha(boolean useTextAlpha) {
        // Full alpha for true, 0.4 for false.
        if (vignetteButton != null) {
            if (useTextAlpha) {
                vignetteButton.setAlpha(1.0f);
            } else {
                vignetteButton.setAlpha(0.4f);
            }
        }
    }

    private void updateGridIcon(int shotType) {
        if (getContext() == null) return;
        Context context = getContext();
        // 0 and 1 pick the grid or circle icon at full alpha; -1 shows the grid icon dimmed to
        // 0.4; other values change nothing.
        switch (shotType) {
            case 0:
                if (gridButton != null) {
                    gridButton.setCompoundDrawablesWithIntrinsicBounds(null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_grid), null, null);
                    gridButton.setAlpha(1f);
                }
                break;
            case 1:
                if (gridButton != null) {
                    gridButton.setCompoundDrawablesWithIntrinsicBounds(null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_grid_circle), null, null);
                    gridButton.setAlpha(1f);
                }
                break;
            case -1:
                if (gridButton != null) {
                    gridButton.setCompoundDrawablesWithIntrinsicBounds(null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_grid), null, null);
                    gridButton.setAlpha(0.4f);
                }
                break;
        }
    }

    private void updateFlashIcon(FlashMode mode, boolean showNoti) {
        if (getContext() == null) return;
        Context context = getContext();
        if (flashButton == null) return;
        // Modes other than AUTO, OFF and TORCH leave the icon as it is. Only TORCH can show the
        // front-flash notice, and only when showNoti is true.
        switch (mode) {
            case AUTO:
                flashButton.setCompoundDrawablesWithIntrinsicBounds(null,
                        ContextCompat.getDrawable(context, R.drawable.camera_btn_flash_auto), null, null);
                flashButton.setAlpha(1f);
                break;
            case OFF:
                flashButton.setCompoundDrawablesWithIntrinsicBounds(null,
                        ContextCompat.getDrawable(context, R.drawable.camera_btn_flash), null, null);
                flashButton.setAlpha(0.4f);
                break;
            case TORCH:
                if (showNoti) showFrontFlashNoti();
                flashButton.setCompoundDrawablesWithIntrinsicBounds(null,
                        ContextCompat.getDrawable(context, R.drawable.camera_btn_flash_torch), null, null);
                flashButton.setAlpha(1f);
                break;
        }
    }

    private void showFrontFlashNoti() {
        // Needs Android 8.0 or later and the front_flash_noti preference, which defaults to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPref().getBoolean("front_flash_noti", true)) {
            FrontFlashNotiFragment fragment = FrontFlashNotiFragment.newInstance();
            // Its OK button removes the notice; back removes it too through getFrontFlashNoti.
            fragment.setOkListener(v -> onFrontFlashNotiClick(fragment, v));
            getChildFragmentManager().beginTransaction().add(R.id.frame_noti, fragment,
                    FrontFlashNotiFragment.class.getSimpleName()).commitAllowingStateLoss();
        }
    }

    /**
     * Removes the notice whose OK button was pressed.
     */
    private static void onFrontFlashNotiClick(FrontFlashNotiFragment fragment, View v) {
        fragment.remove();
    }

    /**
     * Finds the notice by the tag it was added under; null when none is shown.
     */
    private FrontFlashNotiFragment getFrontFlashNoti() {
        return (FrontFlashNotiFragment) getChildFragmentManager()
                .findFragmentByTag(FrontFlashNotiFragment.class.getSimpleName());
    }

    private void playRotateAnim() {
        // A new set is built per tick, but the six animators are created once on first use and
        // reused, all targeting countdownText.
        animatorSet = new AnimatorSet();
        if (alphaInAnim == null) {
            alphaInAnim = ObjectAnimator.ofFloat(countdownText, "alpha", 0f, 1f);
        }
        if (alphaOutAnim == null) {
            alphaOutAnim = ObjectAnimator.ofFloat(countdownText, "alpha", 1f, 0f);
        }
        if (scaleXAnim == null) {
            scaleXAnim = ObjectAnimator.ofFloat(countdownText, "scaleX", 0.8f, 1.1f, 1f);
        }
        if (animTimer == null) {
            animTimer = ObjectAnimator.ofFloat(countdownText, "scaleY", 0.8f, 1.1f, 1f);
        }
        if (animFlash == null) {
            animFlash = ObjectAnimator.ofFloat(countdownText, "scaleX", 1f, 1.1f);
        }
        if (animSwitch == null) {
            animSwitch = ObjectAnimator.ofFloat(countdownText, "scaleY", 1f, 1.1f);
        }
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // If the tick is still on screen, it fades out and grows to 1.1 over 350 ms after
                // a 300 ms pause.
                if (bounceEnabled) {
                    delayedAnimSet = new AnimatorSet();
                    delayedAnimSet.setDuration(350).playTogether(alphaOutAnim, animFlash, animSwitch);
                    delayedAnimSet.setStartDelay(300);
                    delayedAnimSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Pop-in: alpha 0 to 1 and scale 0.8 to 1.1 to 1 over 350 ms.
        animatorSet.setDuration(350).playTogether(alphaInAnim, scaleXAnim, animTimer);
        animatorSet.start();
    }

    /**
     * showResultButton must be bound. Full alpha when available, 0.4 otherwise; unless silent, a
     * toast names the new state.
     */
    private void updateShowResultButton(boolean silent, boolean availability) {
        if (availability) {
            showResultButton.setAlpha(1f);
        } else {
            showResultButton.setAlpha(0.4f);
        }
        if (!silent) {
            showToast(getString(availability ? R.string.camera_conshot_off : R.string.camera_conshot));
        }
    }

    private void setFlashMode(FlashMode flashMode, boolean staticSetting,
                              boolean forceShowOnFirstView) {
        // A non-null tag marks the flash as a static setting and a null tag clears it; the third
        // argument decides whether a TORCH mode shows the front-flash notice.
        if (staticSetting) {
            if (flashButton != null) {
                flashButton.setTag(new Object());
            }
        } else if (flashButton != null && getActivity() != null) {
            flashButton.setTag(null);
        }
        updateFlashIcon(flashMode, forceShowOnFirstView);
    }

    public void applyFilterState(Filter filter) {
        // A new filter closes both side panels and every guide label, moves the filter seekbar to
        // its value and updates the show-result button, with a toast unless the filter is silent.
        if (effectPanelOpen) animateTopPanel(false);
        if (filterPanelOpen) animateBottomPanel(false);
        if (filterOn) toggleFilterGuide(false);
        if (blingOn) animateBeautyLabel(false);
        if (gridOn) animateCykikGuide(false);
        if (filterSeekbar != null) filterSeekbar.setValue(filter.getValue());
        updateShowResultButton(filter.isSilent(), filter.isConshotEnabled());
    }

    private void setTouchShotAlpha(boolean enabled) {
        if (touchShotButton != null) {
            if (enabled) {
                touchShotButton.setAlpha(1f);
            } else {
                touchShotButton.setAlpha(0.4f);
            }
        }
    }

    private void setCollageData(@Nullable RegionInfo regionInfo) {
        // A collage draws its region on the ratio icon at 52 dp; without one the icon shows the
        // current ratio and the adapter selects its entry: full at 0, 4x3 at 1, 1x1 at 2.
        if (regionInfo != null) {
            int iconSize = (int) CameraLayoutHelper.getInstance(getActivity()).dpToPx(52.0f);
            collageIcon.setCollague(regionInfo, iconSize,0,0);
        } else {
            collageIcon.setCollague(null, 0, 0, 0);
                if (shotRatio == PictureRatio.PIC_1X1) {
                    collageIcon.setImageResource(R.drawable.camera_btn_ratio_1x1);
                    if (collageListener != null) collageListener.selectRatio(2);
                } else if (shotRatio == PictureRatio.PIC_4X3) {
                    collageIcon.setImageResource(R.drawable.camera_btn_ratio_3x4);
                    if (collageListener != null) collageListener.selectRatio(1);
                } else if (shotRatio == PictureRatio.PIC_FULL) {
                    collageIcon.setImageResource(R.drawable.camera_btn_ratio_full);
                    if (collageListener != null) collageListener.selectRatio(0);
                }
        }
        // updated compares by reference, so passing the same region again counts as no change.
        boolean updated = cameraConfig != regionInfo;
        cameraConfig = regionInfo;
        if (cameraConfig != null) {
            collageCount = cameraConfig.rects.size();
        } else {
            collageCount = 0;
        }
        if (updated && modePager != null) {
            modePager.setVisibility((!collagePaused && !isGuideSuppressed) && cameraConfig == null ? View.VISIBLE :
                    View.GONE);
        }

        CameraLayoutHelper helper = CameraLayoutHelper.getInstance(getActivity());
        // Without a collage the overlay is hidden; with one it is drawn at 54 dp and the pager is
        // hidden, unless a capture-intent flag already keeps the pager out.
        if (regionInfo == null) {
            collageView.setVisibility(View.GONE);
            if (!collagePaused && !isGuideSuppressed) {
                if (modePager != null) {
                    modePager.setVisibility(View.VISIBLE);
                }
            }
        } else {
            collageView.setCollague(regionInfo, (int) helper.dpToPx(54.0f));
            collageView.setVisible(true);
            collageView.setVisibility(View.VISIBLE);
            if (!collagePaused && !isGuideSuppressed) {
                if (modePager != null) {
                    modePager.setVisibility(View.GONE);
                }
            }
        }
    }
    private void onPhotoSelected(CameraStates.StageRequest event) {
        // Handles each stage of a multi-shot capture. A position inside the collage highlights
        // that cell.
        if (event.getPosition() < collageCount) {
            if (collageView != null) {
                collageView.setSelPosition(event.getPosition());
                collageView.invalidate();
            }
        }
        // RESET ends the sequence: not busy, left buttons back, and the current collage reapplied.
        if (event.getStage() == CaptureStage.RESET) {
            isBusy = false;
            animateLeftControls(true);
            setCollageData(cameraConfig);
        } else {
            if (CameraConfig.saveOriginal) {
                // With saveOriginal set, each capture adds two to the new photo count instead of
                // one.
                newPhotoCount += 2;
            } else {
                newPhotoCount += 1;
            }
            updateAlbumIcon(true);
            // LAST marks the capture busy and brings the left buttons back; FIRST hides them;
            // other stages only count the photo.
            if (event.getStage() == CaptureStage.LAST) {
                isBusy = true;
                animateLeftControls(true);
            } else if (event.getStage() == CaptureStage.FIRST) {
                animateLeftControls(false);
            }
        }
    }

    private void loadAlbumData() {
        // Skipped for capture-intent launches, when detached, or without both storage permissions.
        if (collagePaused || isGuideSuppressed || getContext() == null
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) return;
        // The count runs on an io thread and the badge is updated on the main thread; errors are
        // ignored and leave the counts as they were.
        Completable.create(this::queryAlbumCounts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onComplete() {
                        Logger.e("get album new data update ui newPhoto : " + newPhotoCount + " newVideo : " + newVideoCount);
                        // The badge turns on only for the current mode's count; a count of 0
                        // leaves it unchanged.
                        if (newPhotoCount > 0 && !videoMode) {
                            updateAlbumIcon(true);
                        } else if (newVideoCount > 0 && videoMode) {
                            updateAlbumIcon(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    // Counts photos and videos added since the last stored dates, seeding a default date on first use.
    private void queryAlbumCounts(CompletableEmitter emitter) throws Exception {
        // Without preferences the counts stay as they are, but the emitter still completes.
        if (getPref() != null) {
            boolean isMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
            Logger.e("get album new data start " + isMainThread);
            // -1 means no stored date. Both keys fall back to the shared defDate2, which is
            // written with the current time in seconds on first use, and that moment becomes the
            // lower bound passed to countSince.
            long lastImageDate = getPref().getLong("lastImageDate2", -1);
            long lastVideoDate = getPref().getLong("lastVideoDate2", -1);
            if (lastImageDate == -1) {
                lastImageDate = getPref().getLong("defDate2", -1);
                if (lastImageDate == -1) {
                    lastImageDate = System.currentTimeMillis() / 1000;
                    getPref().edit().putLong("defDate2", lastImageDate).apply();
                }
            }
            if (lastVideoDate == -1) {
                lastVideoDate = getPref().getLong("defDate2", -1);
                if (lastVideoDate == -1) {
                    lastVideoDate = System.currentTimeMillis() / 1000;
                    getPref().edit().putLong("defDate2", lastVideoDate).apply();
                }
            }
            newPhotoCount = GalleryLoader.countSince(getActivity(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lastImageDate);
            newVideoCount = GalleryLoader.countSince(getActivity(),
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, lastVideoDate);
        }
        emitter.onComplete();
    }

    private void showGreeting(boolean state) {
        // The greeting text depends on state. The animator is built once from the layout's current
        // alpha: it reaches 1 in the first quarter of its 1000 ms, holds it until three quarters,
        // then drops to 0, and later calls replay it; the layout is GONE at the end.
        if (greetingLayout == null) return;
        if (state){
            if(greetingText !=null) greetingText.setText("Hello, ");
        }else {
            if(greetingText !=null) greetingText.setText("Bye, ");
        }
        if (modeLabelLayout != null && modeLabelLayout.getAnimation() != null) {
            modeLabelLayout.clearAnimation();
        }

        if (animPhoto == null) {
            greetingLayout.setVisibility(View.VISIBLE);
            animPhoto = ObjectAnimator.ofFloat(greetingLayout, View.ALPHA, greetingLayout.getAlpha(),
                    1f, 1f, 1f, 0);
            animPhoto.setDuration(1000);
            animPhoto.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (greetingLayout != null)
                        greetingLayout.setVisibility(View.GONE);
                }
            });
            animPhoto.start();

        } else {
            greetingLayout.setVisibility(View.VISIBLE);
            animPhoto.start();
        }
    }
    private void showShotModeLabel(String shotMode, String camShotMode) {
        // The subtitle appears in parentheses and only when non-empty. The fade reaches 1 within
        // the first quarter of its 1000 ms, holds until three quarters, then drops to 0 and ends
        // GONE; a running fade is cancelled and restarted.
        modeLabelText.setText(shotMode);

        if (camShotMode != null && !camShotMode.isEmpty()) {
            subtitleText.setText("(" + camShotMode + ")");
            subtitleText.setVisibility(View.VISIBLE);
        } else {
            subtitleText.setVisibility(View.GONE);
        }
        if (subtitleAnim == null) {
            subtitleAnim = ObjectAnimator.ofFloat(modeLabelLayout, View.ALPHA, modeLabelLayout.getAlpha(),
                    1f, 1f, 1f, 0);
            subtitleAnim.setDuration(1000);
            subtitleAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (modeLabelLayout != null)
                        modeLabelLayout.setVisibility(View.GONE);
                }
            });
        } else {
            if (subtitleAnim.isRunning()) {
                subtitleAnim.cancel();
            }
        }

        modeLabelLayout.setVisibility(View.VISIBLE);
        subtitleAnim.start();
    }

    private void showModeLabel() {
        // Shows the photo or video label by videoMode, without a subtitle, at full alpha, then
        // restarts the fade.
        if (modeLabelLayout == null) return;
        if (modeLabelText != null) modeLabelText.setText(videoMode ? R.string.camera_shot_mode_video :
                R.string.camera_shot_mode_photo);
        if (subtitleText != null) {
            subtitleText.setVisibility(View.GONE);
        }
        modeLabelLayout.setAlpha(1);
        modeLabelLayout.setVisibility(View.VISIBLE);
        labelShowing = true;
        animation.cancel();
        modeLabelLayout.clearAnimation();
        modeLabelLayout.startAnimation(animation);
    }

    private void updateAlbumIcon(boolean updated) {
        // Remembers the badge so applyShotRatio can redraw it in a new theme.
        this.albumHasNew = updated;
        if (albumButton != null) {
            if (albumHasNew) {
                albumButton.setImageResource(darkTheme ? R.drawable.camera_btn_album_w_new :
                        R.drawable.camera_btn_album_b_new);
            } else {
                albumButton.setImageResource(darkTheme ? R.drawable.camera_btn_album_w :
                        R.drawable.camera_btn_album_b);
            }
        }
    }

    private void updateBlingIcon(boolean selected) {
        // Selected shows the same on icon in every theme; otherwise shotRatio picks _b for 1x1 and
        // 4x3 and _w for full, and must not be null.
        if (blingButton == null) return;
        if (selected) {
            blingButton.setImageResource(R.drawable.camera_btn_bling_on);
        } else {
            switch (shotRatio) {
                case PIC_1X1:
                case PIC_4X3:
                    blingButton.setImageResource(R.drawable.camera_btn_bling_off_b);
                    break;
                case PIC_FULL:
                    blingButton.setImageResource(R.drawable.camera_btn_bling_off_w);
                    break;
            }
        }
    }

    private void setZoomLimits(CameraStates.ZoomInfo event) {
        // A maximum of 0 is stored but enables nothing. Otherwise zoom restarts at step 0 with
        // targetZoom 1, and the zoom view gets the new range and the screen width.
        this.maxZoom = event.getMaxZoom();
        if (maxZoom == 0) return;
        zoomEnabled = true;
        targetZoom = 1;
        currentZoom = 0;
        if (zoomView != null) {
            zoomView.setMaxZoom(maxZoom);
            zoomView.setMaxRectSize(CameraConfig.screenSize.x);
            zoomView.setZoomLevel(currentZoom);
        }
    }

    private void updateFilterIcon(boolean selected) {
        // selected shows the _new variant in the current theme.
        this.filterEnabled = selected;
        if (filterButton != null) {
            if (selected) {
                filterButton.setImageResource(darkTheme ? R.drawable.camera_btn_filter_w_new :
                        R.drawable.camera_btn_filter_b_new);
            } else {
                filterButton.setImageResource(darkTheme ? R.drawable.camera_btn_filter_w :
                        R.drawable.camera_btn_filter_b);
            }
        }
    }

    private void openFilter(boolean on) {
        // Only one FilterFragment at a time, and analytics failures are ignored. Settings mode
        // animates in before the fragment is added under the tag getFilterFragment looks up; the
        // last argument tells the fragment whether the ratio is full.
        if (getFilterFragment() != null) return;
        try {
            AnalyticsManager.getInstance(getContext()).logEvent("filter_click", AnalyticsManager.EventType.ACTION, "click_source", "camera");
        } catch (Exception e) {
        }
        animateSettingsMode(true);
        getChildFragmentManager().beginTransaction()
                .add(R.id.frame_filter,
                        FilterFragment.Factory.createFragmentWithMode(filterController, new FilterFragment.Callback() {
                            @Override
                            public void onCancel() {
                                showToast(getString(R.string.filter_favor_explain_way));
                            }

                            @Override
                            public void onNoFilters() {
                                // With no filters available, a retry toast is shown and the
                                // fragment and the settings layout are removed.
                                showToast(true, getString(R.string.problem_retry));
                                if (getFilterFragment() != null) {
                                    animateSettingsMode(false);
                                    getFilterFragment().remove();
                                }
                            }

                            @Override
                            public void onEditRequested() {
                                showFilterSettings();
                            }
                        }, shotRatio == PictureRatio.PIC_FULL), "FilterFragment").commitAllowingStateLoss();
        animateZoomBar(true);
    }

    private FilterFragment getFilterFragment() {
        // Returns null when no fragment has that tag, or when the child fragment manager cannot be
        // reached.
        try {
            return (FilterFragment) getChildFragmentManager().findFragmentByTag("FilterFragment");
        } catch (Exception e) {
        }
        return null;
    }

    private FilterSettingFragment findFilterSettingFragment() {
        // Same lookup for the settings fragment, under its class name.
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
        // The window's current brightness is saved before targetBrightness replaces it. A failure
        // is only logged, and the overlay is shown either way.
        try {
            WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
            savedBrightness = layoutParams.screenBrightness;
            layoutParams.screenBrightness = targetBrightness;
            getActivity().getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        brightnessOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * 화면 밝기 원복하고 밝기용 배경 숨기기
     */
    private void restoreScreenBrightness() {
        // Writes back the value raiseScreenBrightness saved; a failure is only logged and the
        // overlay is hidden either way.
        try {
            WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
            layoutParams.screenBrightness = savedBrightness;
            getActivity().getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        brightnessOverlay.setVisibility(View.GONE);
    }

    private void fadeInIndicator() {
        // Fades indicatorView in to full alpha over 150 ms, making it visible at the start.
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
                        // Afterwards it fades out again when a collage with more cells than
                        // collageThreshold is active, or when indicatorAnimated is set.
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
        // Only a visible indicator fades out; it ends INVISIBLE.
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
     * With p true, the value goes from 1 to 0 and the shutter panel is hidden at the end. With p
     * false, it goes from 0 to 1 and the panel is shown at the start, so the views are shown before
     * they turn opaque.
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
                    if (p && bottomBar != null) bottomBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (!p && bottomBar != null) bottomBar.setVisibility(View.VISIBLE);
                }
            });
            animator.start();

        } else {
            new Throwable("view is null");
        }
    }

    private void alphaAnimation(ConstraintSet set, ValueAnimator valueAnimator) {
        float value = (Float) valueAnimator.getAnimatedValue();
        set.clone(rootLayout);

        // When idle the top buttons, album and pager follow the value. While recording or paused
        // only values below 0.4 reach the album button, so a fade-in leaves it at the last value
        // written below 0.4.
        if(recordState==RecordState.IDLE) {
            set.setAlpha(homeButton.getId(), value);
            set.setAlpha(moreButton.getId(), value);
            set.setAlpha(switchCameraButton.getId(), value);
            set.setAlpha(collageIcon.getId(), value);
            set.setAlpha(albumButton.getId(), value);
            set.setAlpha(modePager.getId(), value);
        }else{
            if(value<0.4f) {
                set.setAlpha(albumButton.getId(), value);
            }
        }
        // Video mode animates the video shutter and photo mode animates shotButton; the buttons
        // below follow the value in every state.
        if(videoMode){
            set.setAlpha(videoShutter.getId(), value);
        }else {
            set.setAlpha(shotButton.getId(), value);
        }

        set.setAlpha(stickerButton.getId(), value);
        set.setAlpha(filterButton.getId(), value);


        set.setAlpha(randomButton.getId(), value);


        set.applyTo(rootLayout);

    }

    /**
     * 비디오 촬영 시작 처리
     */
    private void startRecording() {
        // The state is set first, so the closing animations below already see RECORDING.
        recordState=RecordState.RECORDING;
        // The left buttons fade out, and every panel, the filter seekbar and the filter fragment
        // close before the video controls come in.
        animateLeftControls(false);
        if (menuPanelOpen) {
            animateBottomOverlay(false);
        }
        if (filterListOpen) {
            animateFilterList(false);
        }
        if (effectPanelOpen) animateTopPanel(false);

        if (filterPanelOpen) animateBottomPanel(false);

        if (exposurePanelOpen) animateZoomBar(false);

        if (getFilterFragment()!=null) {
            animateSettingsMode(false);
            getFilterFragment().remove();
        }
        // A zoom view in mode 10 is put into mode 11, and focus goes to state 300.
        if (this.zoomView!=null&&(this.zoomView.getZoomMode() == 10)) {
            this.zoomView.setZoomMode(11);
            this.zoomView.invalidate();
        }
        if (focusView != null) {
            focusView.setFocusState(300);
        }
        if (recordTimeLabel != null) {
            // The timer restarts at zero with no paused time carried over.
            recordTimeLabel.setText("00:00:00");
            recordStartTime = System.currentTimeMillis();
            pausedDuration = 0L;
            if (this.lastDate == null) {
                this.lastDate = new Date();
            }
            if (this.dateFormat == null) {
                this.dateFormat = new SimpleDateFormat("hh:mm:ss");
            }
            // The ticker starts only when recordTimeLabel exists. Its handle in recordTicker is what
            // pause, finish and stop act on.
            recordTicker = Observable.interval(1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Long>) this::updateTimerText);
        }
        // The shutter switches to PAUSE, and the main controls swap for the video controls.
        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.PAUSE);
        }

        animateModeSwitch(true);
    }

    private void resumeRecordingTimer() {
        // Starts a new segment: recordStartTime is reset while pausedDuration keeps the earlier
        // segments, and a new ticker replaces the disposed one. The sticker, filter and random
        // buttons fade out again and the album button drops from 0.5 to 0.
        recordState=RecordState.RECORDING;
        recordStartTime = System.currentTimeMillis();
        recordTicker = Observable.interval(1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe((Consumer<Long>) this::updateTimerText);
        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.PAUSE);
        }
        animateEffectButtons(false);
    }

    private void pauseRecording() {
        recordState=RecordState.PAUSED;
        // Adds the segment just ended. Example: started at t = 0 and paused at 12.4 s gives 12 400
        // ms; after resuming at 20 s, the label at 25 s shows 12 400 + 5 000 = 17 400 ms as
        // 00:00:17.
        pausedDuration += System.currentTimeMillis() - recordStartTime;
        if (recordTicker != null && !recordTicker.isDisposed()) {
            recordTicker.dispose();
        }
        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.RESUME);
        }
        // The sticker, filter and random buttons fade back in and the album button to half alpha.
        animateEffectButtons(true);
    }

    private void fadeOutAnimator() {
        // Runs a 250 ms value animation from 1 to 0; its listener removes every listener from it
        // when it ends or is cancelled.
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
        // Back to IDLE: the ticker stops, the shutter returns to NORMAL and the main controls
        // return. A set timer shows its countdown again.
        recordState=RecordState.IDLE;
        if (recordTicker != null && !recordTicker.isDisposed()) {
            recordTicker.dispose();
        }
        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.NORMAL);
        }
        animateModeSwitch(false);
        if (pendingCaptures > 0) {
            startCountdown(CameraConfig.countdownSeconds);
        }
    }

    private void stopVideoRecording(boolean z) {
        // Like finishRecording, but also resets the shutter's touch animation, fades the indicator
        // when indicatorAnimated is set, shows a toast and brings the left buttons back. z true
        // shows the save error, false the saved message.
        recordState=RecordState.IDLE;
        if (recordTicker != null && !recordTicker.isDisposed()) {
            recordTicker.dispose();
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

        // getString throws when the fragment is detached; the exception is caught so the UI reset
        // below still runs.
        try {
            if (z) {
                showToast(true, getString(R.string.error_camera_save));
            } else {
                showToast( getString(R.string.video_saved));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        animateModeSwitch(false);
        if (pendingCaptures > 0) {
            startCountdown(CameraConfig.countdownSeconds);
        }

        animateLeftControls(true);
    }

    private void handleKeyCode(int keyCode) {
        // Volume up, volume down and the camera key act as the shutter of the current mode, or as
        // back while a guide is attached.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
                // getGuideFragment only checks that a guide is attached, not that it is visible.
                if (getGuideFragment() != null) {
                    onBackPressed();
                    return;
                }
                if (videoMode) {
                    onVideoShutterClick();
                    break;
                }
                prepareCapture();
                break;
            case KeyEvent.KEYCODE_ZOOM_IN:
                if (zoomEnabled) {
                    // Each press moves two steps, clamped to maxZoom. Example: at 4 with a maximum
                    // of 5 the target is 5; at 5 the target equals the current step and nothing
                    // happens.
                    targetZoom = Math.min(currentZoom + 2, maxZoom);
                    try {
                        if (currentZoom < targetZoom) {
                            currentZoom = (int) targetZoom;
                            this.zoomView.setZoomMode(10);
                            this.zoomView.setZoomLevel(currentZoom);
                            zoomView.invalidate();
                            if (callback != null) callback.setZoom(currentZoom);
                            if (zoomEndTimer != null && !zoomEndTimer.isDisposed()) {
                                zoomEndTimer.dispose();
                            }
                            // The handle from an earlier press is checked first, and the new one
                            // replaces it in zoomEndTimer. endZoomIn follows after the 2-second
                            // delay and puts the view in mode 11.
                            zoomEndTimer = Completable.timer(2L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                                    .subscribe(() -> endZoomIn());
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            case KeyEvent.KEYCODE_ZOOM_OUT:
                if (zoomEnabled) {
                    // Zoom out mirrors zoom in, clamped at 0. Example: at 1 the target is 0.
                    targetZoom = Math.max(currentZoom  - 2, 0);
                    try {
                        if (currentZoom > targetZoom) {
                            currentZoom = (int) targetZoom;
                            this.zoomView.setZoomMode(10);
                            this.zoomView.setZoomLevel(currentZoom);
                            zoomView.invalidate();
                            if (callback != null) {
                                callback.setZoom(currentZoom);
                            }
                            if (zoomEndTimer != null && !zoomEndTimer.isDisposed()) {
                                zoomEndTimer.dispose();
                            }
                            zoomEndTimer = Completable.timer(2L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                                    .subscribe(() -> endZoomOut());
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both end callbacks put the zoom view back into mode 11.
     */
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
        // Needs the label and the lastDate created by startRecording.
        if (recordTimeLabel == null || lastDate == null) {
            return;
        }
        // Elapsed time is the earlier segments plus the running one. Example: 3 725 000 ms gives
        // hour 1, minute 62 % 60 = 2 and second 3 725 % 60 = 5, shown as 01:02:05.
        long elapsedRecording = System.currentTimeMillis() - recordStartTime;
        long elapsed = pausedDuration + elapsedRecording;
        lastDate.setTime(elapsed);
        long hour = elapsed / 3600000L;
        String text = String.format("%02d:%02d:%02d", hour, (elapsed / 60000L) % 60, (elapsed / 1000L) % 60);
        recordTimeLabel.setText(text);
    }

    private void restoreCaptureState() {
        if(cameraConfig!=null){
            if(collageView!=null){
                collageView.setSelPosition(0);
                collageView.setVisible(true);
            }
        }
        // Pending captures are shown again as a countdown.
        if(pendingCaptures> 0){
            updateCountdownText( pendingCaptures);
        }
        // The activity's collage reset posts the event that leads here, so it is not called back.
    }

    private void showProgressIndicator(boolean animate) {
        // Does nothing while captureLocked is set.
        if(captureLocked){
            return;
        }
        if (progressArc != null) {
            // A GONE arc is made INVISIBLE so it is laid out before the posted pop animation
            // scales it.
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
        // Showing scales the arc and thumbnail from 0 to 1 over 150 ms and then animates the
        // progress; hiding scales them to 0, then makes them GONE and resets progress to 0 so the
        // next capture starts empty.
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
        set.clone(rootLayout);
        set.setScaleX(progressArc.getId(), value);
        set.setScaleY(progressArc.getId(), value);
        set.setScaleX(progressThumb.getId(), value);
        set.setScaleY(progressThumb.getId(), value);
        set.applyTo(rootLayout);
    }

    private void animateProgressToTarget() {
        if(captureLocked){
            return;
        }
        if (progressArc != null) {
            // A still-running animator loses its listeners, so it no longer writes progress and
            // its end cannot hide the arc.
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.removeAllUpdateListeners();
                progressAnimator.removeAllListeners();
            }
            // Starts from the arc's current progress, so 20, 60 and 100 follow each other without
            // jumping back. Example: from 20, the next target 60 animates 20 to 60 over 200 ms.
            progressAnimator = ValueAnimator.ofInt(progressArc.getProgress(), countdownValue);
            progressAnimator.addUpdateListener(ca2 -> updateProgressValue(ca2));
            progressAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Only reaching 100 ends with the arc shrinking away.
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

    /**
     * Single-tap handler. The first open layer found is closed and the tap consumed; an open
     * filter seekbar is hidden without consuming it. A tap with nothing open requests focus at the
     * tap point.
     */
    protected boolean handleTouchEvent(MotionEvent event) {
        // guide actions have to be prioritized
        if (isGuideVisible()) {
            if (getGuideFragment().hideGuide())
                guideDismissed = false;
            return true;
        }
        if (menuPanelOpen) {
            animateBottomOverlay(false);
            return true;
        }
        if (filterListOpen) {
            animateFilterList(false);
            return true;
        }
        if(filterPanelOpen){
            animateBottomPanel(false);
            return true;
        }
        if(effectPanelOpen){
            animateTopPanel(false);
            return true;
        }
        if(exposurePanelOpen){
            animateZoomBar(false);
        }
        if(getFilterFragment()!=null){
            animateSettingsMode(false);
            getFilterFragment().remove();
            return true;
        }
        // focusView must be bound; it is set to state 301 at the tap position while the callback
        // focuses there.
        if (callback != null) {
            focusView.setFocusState(301, (int) event.getX(), (int) event.getY());
            callback.onAutoFocusRequest((int) event.getX(), (int) event.getY());
        }
        return true;
    }

    private void handleCameraMessage(Message message) {
        // what 112 drives the timer countdown: arg1 0 hides the text and clears bounceEnabled, any
        // other arg1 shows that number with the pop-in animation.
        if(message.what==112){
            if (message.arg1 == 0) {
                bounceEnabled = false;
                this.countdownText.setVisibility(View.INVISIBLE);
            } else {
                bounceEnabled = true;
                this.updateCountdownText(message.arg1);
                playRotateAnim();
            }
        }

    }

    private void showCameraGuide() {
        // Marks that a guide was shown and stores isCameraFirst.
        anyGuideShown = true;
        getPref().edit().putBoolean("isCameraFirst", true).apply();

        FragmentGuide fragGuide = FragmentGuide.newInstance();
        // The guide starts below the preview: the preview's top plus its height.
        fragGuide.setTopOffset(CameraConfig.previewRatio.y + CameraConfig.previewTop);
        FrameLayout frameGuide = root.findViewById(R.id.frame_guide);

        fragGuide.setOnGuideListener(result -> onGuideResult(fragGuide, frameGuide, result));

        // Without a preset step the first step is the filter swipe until that has been answered,
        // then show-filter.
        if (guideFragment == null) {
            fragGuide.setGuideType(showFilterSwitchHint ?
                    FragmentGuide.GuideStep.CAMERA_SWITCH_FILTER : FragmentGuide.GuideStep.CAMERA_SHOW_FILTER);
        } else {
            fragGuide.setGuideType(guideFragment);
        }

        // The guide is added only when the frame exists; its tag lets getGuideFragment find it.
        if (frameGuide != null) {
            frameGuide.setVisibility(View.VISIBLE);

            getChildFragmentManager().beginTransaction()
                    .add(R.id.frame_guide, fragGuide, FragmentGuide.TAG)
                    .commitAllowingStateLoss();

            guideDismissed = true;
        }

    }

    /**
     * Each step deactivates itself on a result. The filter-swipe step keeps the frame visible and
     * the other two hide it. A confirmed result runs that step's action; a declined show-filter
     * step runs NONE.
     */
    private void onGuideResult(FragmentGuide guide, FrameLayout frameGuide, boolean confirmed) {
        if (guide != null) {
            if (guide.getGuideType() == FragmentGuide.GuideStep.CAMERA_SWITCH_FILTER) {
                showFilterSwitchHint = false;
                guide.setActive(false);
                if (confirmed) {
                    handleGuideEvent(FragmentGuide.GuideStep.CAMERA_SWITCH_FILTER);
                }
            } else if (guide.getGuideType() == FragmentGuide.GuideStep.CAMERA_SHOW_FILTER) {
                guide.setActive(false);
                frameGuide.setVisibility(View.GONE);
                if (confirmed) {
                    handleGuideEvent(FragmentGuide.GuideStep.CAMERA_SHOW_FILTER);
                } else {
                    handleGuideEvent(FragmentGuide.GuideStep.NONE);
                }
            } else if (guide.getGuideType() == FragmentGuide.GuideStep.CAMERA_CHANGE_CAMERA) {
                guide.setActive(false);
                frameGuide.setVisibility(View.GONE);
                if (confirmed) {
                    handleGuideEvent(FragmentGuide.GuideStep.CAMERA_CHANGE_CAMERA);
                }
            }
        } else {
            frameGuide.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the action that belongs to a confirmed guide step.
     */
    private void handleGuideEvent(FragmentGuide.GuideStep step) {
        switch (step) {
            case NONE:
                break;

            case CAMERA_SWITCH_FILTER:
                // replay the swipe the guide asked for
                if (filterController != null && getGuideFragment() != null && getGuideFragment().getCurrentStep() != null) {
                    if (getGuideFragment().getCurrentStep().getSwipeDirection() == FragmentGuide.GuideStep.SWIPE_LEFT) {
                        filterController.nextFilter();
                    } else if (getGuideFragment().getCurrentStep().getSwipeDirection() == FragmentGuide.GuideStep.SWIPE_RIGHT) {
                        filterController.previousFilter();
                    }
                }
                break;

            case CAMERA_SHOW_FILTER:
                // Opens the filter fragment through hideTopPanel.
                filterShown = true;
                hideTopPanel();
                break;

            case CAMERA_CHANGE_CAMERA:
                if (callback != null) {
                    callback.switchCamera();
                }
                break;

            // Steps other than the four named ones land here.
            default:
                // firstFilterApplied makes applyFirstFilter fire at most once per fragment instance.
                if (!firstFilterApplied) {
                    firstFilterApplied = true;
                    if (callback != null) {
                        callback.applyFirstFilter();
                    }
                }
                break;
        }
    }

    /**
     * Every listed view must be bound; each rotates to the same absolute angle over 250 ms.
     */
    private void rotateControls(int angle) {
        rotateViews(250, angle, homeButton, moreButton, switchCameraButton, collageIcon, albumButton, filterButton, shotButton, stickerButton, randomButton, touchShotButton, showResultButton, vignetteButton, gridButton, flashButton, brightnessButton, timerButton, filterSettingButton2, settingButton, beautyButton, blingButton, countdownText, modeLabelLayout, greetingLayout);
    }

    private void rotateViews(int duration, int angle, View... v) {
        for (View v1 : v) {
            // rotation sets the target angle, not an increment, so repeated calls with the same
            // angle change nothing.
            v1.animate().setDuration(duration).rotation(angle);
        }
    }

    private boolean isGuideVisible() {
        // A guide counts as visible when attached and either visible or showing.
        return getGuideFragment() != null && (getGuideFragment().isVisible() || getGuideFragment().isShowing());
    }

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
        // Focus goes to state 300 before the guide check.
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

    /**
     * Reports to the callback that the preview started.
     */
    private void onPreviewStart() {
        if (callback != null) {
            callback.onPreviewStarted();
        }
    }

    private void setBeatProgress(int progress) {
        Logger.e("Alex sbBeat : " + progress);
        if (beautySeekbar != null) {
            beautySeekbar.setValue(progress);
        }
    }

    @Override
    public void onDestroy() {
        // clear disposes the init subscriptions, and the three timers are disposed too, so none
        // fires after destroy.
        disposables.clear();
        if (modeSwitchTimer != null) modeSwitchTimer.dispose();
        if (recordTicker != null) recordTicker.dispose();
        if (zoomEndTimer != null) zoomEndTimer.dispose();
        // Events still in flight find a null callback and are dropped.
        callback = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the child fragments (filter, filter settings, guide) that may wait for one.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            child.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Pinch zoom in steps of 2 between 0 and maxZoom, at most one step per onScale call.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        boolean scaling = false;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // onScaleBegin decides whether this gesture may zoom.
            if (!scaling) {
                return false;
            }
            // Returning false makes the detector keep measuring from the old span, so small
            // movements add up until they exceed 4 px and count as one step.
            if (Math.abs(detector.getPreviousSpan() - detector.getCurrentSpan()) < 4) {
                return false;
            }
            if (zoomEnabled) {
                if (detector.getScaleFactor() > 1) {
                    // Spreading fingers steps up and pinching steps down; at a limit the target
                    // equals the current step and nothing changes. Example: at 6 with a maximum of
                    // 7 the step goes to 7.
                    targetZoom = Math.min(currentZoom + 2, maxZoom);
                    try {
                        if (currentZoom < targetZoom) {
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
                } else if (detector.getScaleFactor() < 1) {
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
                // non-null, and is true once setZoomLimits has seen a zoom range.
                scaling = zoomEnabled;
                if (scaling) {
                    zoomView.setZoomMode(10);
                    zoomView.invalidate();
                }
            }
            // Returning false rejects the gesture, so no onScale calls follow.
            return scaling;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The zoom view returns to mode 11 200 ms after the pinch ends.
            zoomView.postDelayed(() -> resetZoomMode(), 200);
            super.onScaleEnd(detector);
        }

        private void resetZoomMode() {
            zoomView.setZoomMode(11);
            zoomView.invalidate();
        }
    }

    /**
     * Handles taps and flings on touchView. A fling counts when its main axis moves more than
     * swipeThreshold, 120 px.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        protected int swipeThreshold = 120;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return handleTouchEvent(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // No flings while the zoom view is in mode 10.
            if (zoomView != null && zoomView.getZoomMode() == 10) {
                return false;
            }

            try {
                // The larger of the horizontal and vertical distances picks the axis.
                if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                    // Right-to-left: while a guide is visible only the direction is recorded for
                    // it; while recording (not paused) nothing happens; otherwise open lists close
                    // and the next filter is applied. Left-to-right does the same with the
                    // previous filter.
                    if (e1.getX() - e2.getX() > swipeThreshold) {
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

                        if (recordState == RecordState.RECORDING) {
                            return false;
                        }
                        if (filterListOpen) {
                            animateFilterList(false);
                        }
                        if (menuPanelOpen) {
                            animateBottomOverlay(false);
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
                        if (filterListOpen) {
                            animateFilterList(false);
                        }
                        if (menuPanelOpen) {
                            animateBottomOverlay(false);
                        }
                        if (filterController != null) {
                            filterController.previousFilter();
                        }
                    }
                } else {
                    // An upward swipe opens the filter fragment when none is attached. A visible
                    // guide only records its progress, and a recording or a showing countdown tick
                    // blocks the swipe; an open list or menu is closed instead.
                    if (e1.getY() - e2.getY() > swipeThreshold) {
                        FilterFragment filterFragment = getFilterFragment();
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

                            if (filterListOpen) {
                                animateFilterList(false);
                                return true;
                            }

                            if (menuPanelOpen) {
                                animateBottomOverlay(false);
                                return true;
                            }

                            openFilter(false);
                        }
                    } else if (e2.getY() - e1.getY() > swipeThreshold) {
                        // swipes starting at the top edge are ignored
                        if (e1.getY() < 50) {
                            return false;
                        }
                        // A downward swipe first offers itself as a back press and switches the
                        // camera only if nothing consumed it. This runs before the guide check,
                        // so it also happens while the guide is visible.
                        if (!onBackPressed()) {
                            switchCamera();
                        }

                        // Afterwards a visible guide's change-camera step is marked completed.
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
            return false;
        }

    }
}
