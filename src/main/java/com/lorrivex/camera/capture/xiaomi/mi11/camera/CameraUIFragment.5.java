package com.lorrivex.camera.capture.xiaomi.mi11.camera;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.TouchableViewPager;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.common.fragment.FragmentGuide;
import com.lorrivex.camera.for_.xiaomi.mi11.model.RegionInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.RotateTextView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.VideoShutterView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.ZoomView;
import com.lorrivex.camera.for_.xiaomi.mi11.util.PrepareStackNextEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/**
 * Camera screen overlay. It reacts to capture, mode, ratio and timer events by updating buttons,
 * counters, the thumbnail progress and the preview size.
 */
public class CameraUIFragment extends CandyFragment
        implements View.OnLongClickListener {
    public static String TAG = "CameraUIFragment";

    private Date lastDate;
    private SimpleDateFormat dateFormat;

    private enum RecordState {
        RECORDING,
        PAUSED,
        IDLE
    }

    private ConstraintLayout rootLayout;

    private FrameLayout previewContainer;

    private View overlayView;

    private ScaleImageView flashButton;

    private ScaleImageView filterButton;

    private ScaleImageView filterButton2;

    private ScaleImageView albumButton;

    private ScaleImageView beautyButton;

    private ScaleImageView flashButton2;

    private ScaleImageView blingButton;

    private ScaleImageView filterButton3;

    private ScaleImageView randomButton;

    private ScaleImageView addFilterButton;

    private TextView leftModeLabel;

    private ZoomView zoomView;

    private NumberSeekbar exposureSeekbar;

    private RoundedImageView progressThumb;

    private RotateTextView rotateText;

    private Boolean is533User;

    private Boolean isFastFlash;

    private ScaleTextView conshotButton;

    private ScaleTextView gridButton;

    private ScaleTextView labelPro;

    private ScaleTextView labelSlow;

    private ScaleTextView labelTimer;

    private TouchableViewPager modePager;

    private RecyclerView filterList;

    private VideoShutterView videoShutter;

    private FrameLayout bottomContainer;
    private int newPhotoCount;
    private int newVideoCount;
    private boolean bounceEnabled;
    private int pendingCaptures;
    private boolean isBusy;
    private io.reactivex.b.a_2 disposables2 = new io.reactivex.b.a_2();
    private PictureRatio shotRatio = null;
    private RecordState recordState = RecordState.IDLE;
    private boolean exposurePanelOpen = false;
    private boolean isPic4x3 = false;
    private boolean darkTheme = false;
    private boolean videoMode = false;
    private boolean albumHasNew = false;
    private boolean isBlingOn = false;
    private boolean isBeautyMode = false;
    private boolean hasFilterEffect = false;
    private FilterController filterController;
    private boolean filterEnabled;
    private RatioCallback collageListener;
    private ShotModePagerAdapter cameraPresenter;
    private RegionInfo cameraConfig;
    private ObjectAnimator animPhoto;
    private ValueAnimator progressAnimator;
    private io.reactivex.b.b disposableA;
    private io.reactivex.b.b disposableB;
    private io.reactivex.b.b disposableC;
    private AnimatorSet animatorSet;
    private AnimatorSet delayedAnimSet;
    private ObjectAnimator animTimer;
    private ObjectAnimator animFlash;
    private ObjectAnimator animSwitch;
    private ObjectAnimator alphaInAnim;
    private ObjectAnimator alphaOutAnim;
    private int countdownValue = 0;
    private int maxPreviewHeight = 0;
    private FragmentGuide.GuideListener guideFragment;
    private boolean isAnimating2;

    private void onShotCaptured(CameraStates.ModeResult event) throws Exception {
        // Both flags are read from preferences once and cached in these Boolean fields. Later
        // preference changes are not seen until the fragment is recreated.
        if (is533User == null){
            is533User = getPref().getBoolean("is533User",false);
        }
        if (isFastFlash == null){
            isFastFlash = getPref().getBoolean("pref_is_fast_flash",false);
        }

        if (isFastFlash) {
            // This condition is true exactly when CameraConfig.adsEnabled is false. The is533User
            // value never changes the outcome in the fast-flash branch.
            if (!is533User && !CameraConfig.adsEnabled || !CameraConfig.adsEnabled) {

                if (event.getRequest().bitmap != null && !event.getRequest().bitmap.isRecycled()) {
                    // The thumbnail is a 43 dp square. Non-square shots are stretched rather than
                    // cropped, and no filtering is applied.
                    int iconSize = (int) CameraLayoutHelper.getInstance(getActivity()).dpToPx(43.0F);
                    Bitmap iconBitmap = Bitmap.createScaledBitmap(event.getRequest().bitmap, iconSize, iconSize, false);
                    progressThumb.setImageBitmap(iconBitmap);
                }

                // Progress is seeded at 20 when the shot arrives. onCaptureFinished raises it to
                // 100 under the same conditions before animating.
                countdownValue = 20;
                showProgressIndicator(true);
            }
        }else {
            // Unlike the fast-flash branch, this one skips the thumbnail only when the user is a
            // 533 user and ads are enabled together.
            if (!is533User||!CameraConfig.adsEnabled) {

                if (event.getRequest().bitmap != null && !event.getRequest().bitmap.isRecycled()) {
                    int iconSize = (int) CameraLayoutHelper.getInstance(getActivity()).dpToPx(43.0F);
                    Bitmap iconBitmap = Bitmap.createScaledBitmap(event.getRequest().bitmap, iconSize, iconSize, false);
                    progressThumb.setImageBitmap(iconBitmap);
                }

                countdownValue = 20;
                showProgressIndicator(true);
            }
        }
        // With the grid enabled, one shot counts as two new photos. onCaptureCancelled and
        // onPermissionsResult subtract the same 2 or 1, so those paths must stay in step with this
        // one.
        if (CameraConfig.gridEnabled) {
            this.newPhotoCount++;
        }
        this.newPhotoCount++;
        updateAlbumIcon(true);
    }

    private void onCaptureFinished(CameraStates.ShareUris event) throws Exception {
        // Capture is complete, so both busy flags are cleared before the progress update.
        this.isBusy = false;
        this.bounceEnabled = false;

        if (is533User == null){
            is533User = getPref().getBoolean("is533User",false);
        }
        if (isFastFlash == null){
            isFastFlash = getPref().getBoolean("pref_is_fast_flash",false);
        }

        if (isFastFlash) {
            // These gates must match the ones in onShotCaptured, or the progress could run to 100
            // without ever being shown.
            if (!is533User && !CameraConfig.adsEnabled || !CameraConfig.adsEnabled) {
                countdownValue =  100;
                animateProgressToTarget();
            }
        }else {
            if (!is533User||!CameraConfig.adsEnabled) {
                countdownValue =  100;
                animateProgressToTarget();
            }
        }
    }

    private void onFadeInIndicatorEvent(CameraStates.EmptyMarker event) throws Exception {
        fadeInIndicator();
    }

    private void onStartRecordingEvent(CameraStates.BurstAction event) throws Exception {
        startRecording();
    }

    private void onFinishRecordingEvent(CameraStates.SceneMarker event) throws Exception {
        finishRecording();
    }

    private void onTimerSelected(CameraStates.TimerSelected event) throws Exception {
        startCountdown(event.getSeconds());
    }

    private void onVideoStateChanged(CameraStates.VideoStateChanged event) throws Exception {
        setVideoShutterMode(event.getState());
    }

    private void onCaptureUiUpdate(CameraStates.CaptureUiUpdate event) throws Exception {
        updateCaptureUi(false, event.getValue());
    }

    private void onControlsReset(CameraStates.ControlsReset event) throws Exception {
        resetControls();
    }

    private void onPanelsClose(CameraStates.PanelsClose event) throws Exception {
        closePanels();
    }

    private void onGridStateChanged(CameraStates.GridStateChanged event) throws Exception {
        setGridAlpha(event.isEnabled());
    }

    private void onLevelChanged(CameraStates.LevelChanged event) throws Exception {
        applyLevel(event.getLevel());
    }

    private void onCaptureModeChanged(CameraStates.CaptureModeChanged event) throws Exception {
        switchCaptureMode(event.getMode(), event.isAnimated());
    }

    private void onPanelUpdate(CameraStates.PanelUpdate event) throws Exception {
        updatePanel(event.getPanel(), event.getValue(), event.isAnimated());
    }

    private void onControlsVisibility(CameraStates.ControlsVisibility event) throws Exception {
        setControlsVisible(event.isVisible());
    }

    private void onSettingChanged(CameraStates.SettingChanged event) throws Exception {
        applySetting(event.getValue());
    }

    private void onShutterEnabled(CameraStates.ShutterEnabled event) throws Exception {
        setShutterEnabled(event.isEnabled());
    }

    private void onRatioChanged(CameraStates.RatioChanged event) throws Exception {
        // A silent ratio change leaves beauty mode off, and any other change turns it on.
        isBeautyMode = !event.isSilent();
        applyShotRatio(event.getRatio(), cameraConfig);
    }

    private void onLayoutRefresh(CameraStates.LayoutRefresh event) throws Exception {
        refreshLayout();
    }

    private void onCaptureCancelled(CameraStates.CaptureCancelled event) throws Exception {
        // Undoes the increment from onShotCaptured: 2 with the grid on, 1 without. The album badge
        // then follows the counter of the current mode.
        newPhotoCount -= CameraConfig.gridEnabled ? 2 : 1;
        updateAlbumIcon(!videoMode ? newPhotoCount > 0 : newVideoCount > 0);
    }

    private void onActivityResultEvent(CameraStates.ActivityResult event) throws Exception {
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    private void onProgressChanged(CameraStates.ProgressChanged event) throws Exception {
        updateProgress(event.getProgress());
    }

    private void onMainControlsToggle(CameraStates.MainControlsToggle event) throws Exception {
        animateMainControls(event.isShown());
    }

    private void onSettingsPanelOpen(CameraStates.SettingsPanelOpen event) throws Exception {
        openSettingsPanel();
    }

    private void onSettingsPanelClose(CameraStates.SettingsPanelClose event) throws Exception {
        closeSettingsPanel();
    }

    private void onPrepareStackNext(PrepareStackNextEvent event) throws Exception {
        runPendingTasks(event.getStack());
    }

    private void onToastRequest(CameraStates.ToastRequest event) throws Exception {
        showToast(event.getMessage(), event.getDuration());
    }

    private void onFilterSelected(CameraStates.FilterSelected event) throws Exception {
        // The effect flag must be computed before the zoom bar animates. The bar is shown only for
        // filters without an effect.
        hasFilterEffect = filterController.hasEffect(event.getFilter().getName());
        animateZoomBar(!hasFilterEffect);
        applyFilter(event.getFilter());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pausing always resets exposure to 0 and turns bling off, but only once the seekbar has
        // been created.
        if (this.exposureSeekbar != null) {
            this.exposureSeekbar.setValue(0.0);
            isBlingOn = false;
            updateBlingIcon(false);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.disposables2.c();
    }

    private void setVideoShutterMode(int position) {
        // Only state 4 switches the shutter to its pause look. All other states are ignored here.
        if (position == 4 && this.videoShutter != null) {
            this.videoShutter.setTouchAnimation(true);
            this.videoShutter.setMode(VideoShutterView.ModeVideoShutter.PAUSE);
        }
    }

    private void onPermissionsResult(int requestCode, ArrayList<String> permissions,
                                     ArrayList<String> grantResults,
                                     boolean reminded) {
        // Only request code 11 is handled. It rolls back the pending photo count the same way as a
        // cancelled capture, then shows the panel again.
        if (requestCode == 11) {
            boolean microphoneAccess = CameraConfig.audioPermissionGranted;
            this.newPhotoCount -= CameraConfig.gridEnabled ? 2 : 1;
            updateAlbumIcon(this.newPhotoCount > 0);
            setPanelVisible(true);
        }
    }
    private List<RatioButtonFragment> loadFilterItems() {
        PhotoVideoModeProvider factory = new PhotoVideoModeProvider();
        return factory.buildModes(getActivity(), this.filterSelectListener);
    }


    private RatioButtonFragment.OnIndexClickListener filterSelectListener = new RatioButtonFragment.OnIndexClickListener() {
        @Override
        public void onIndexClick(int newPosition) {
            // Scrolls the pager to the chosen mode with animation. This is ignored before the
            // pager exists.
            if (modePager != null) {
                modePager.setCurrentItem(newPosition, true);
            }
        }
    };

    /**
     * Runs at most one task per event, taking the most recently pushed one first. An empty stack
     * does nothing.
     */
    private void runPendingTasks(Stack<Runnable> queue) {
        if (queue.size() > 0) {
            queue.pop().run();
        }
    }


    private void switchCaptureMode(CaptureMode mode, boolean tabChanged) {
        if (this.exposurePanelOpen) {
            animateZoomBar(false);
        }
        // An open filter fragment is removed and the main controls are hidden before the mode
        // changes.
        if (getFilterFragment() != null) {
            animateMainControls(false);
            getFilterFragment().remove();
        }
        this.videoMode = mode == CaptureMode.VIDEO;
        if (this.videoMode) {
            // Leaving photo mode clears any region config so it is not applied to video.
            if (this.cameraConfig != null) {
                setCameraConfig((RegionInfo) null);
            }
            updateAlbumIcon(this.newVideoCount > 0);
            // Video mode always forces adsEnabled off and disables the consecutive-shot button.
            // The button stays at 0.4 alpha until photo mode is selected again.
            CameraConfig.adsEnabled = false;
            if (this.conshotButton != null) {
                this.conshotButton.setButtonEnabled(false);
                this.conshotButton.setAlpha(0.4f);
            }
        } else {
            updateAlbumIcon(newPhotoCount > 0);
            // adsEnabled must be restored before the consecutive-shot button reads it below. It
            // defaults to true when the preference is absent.
            CameraConfig.adsEnabled = getPref().getBoolean("isPreviewPicture2", true);
            if (this.conshotButton != null) {
                if (CameraConfig.adsEnabled) {
                    this.conshotButton.setAlpha(1.0f);
                } else {
                    this.conshotButton.setAlpha(0.4f);
                }
                this.conshotButton.setButtonEnabled(true);
            }
        }
        // Pager page 1 is video and page 0 is photo. This must match the order of the modes that
        // loadFilterItems builds.
        modePager.setCurrentItem(this.videoMode ? 1 : 0);

        androidx.constraintlayout.widget.a_2 c = new androidx.constraintlayout.widget.a_2();
        c.a(this.rootLayout);

        c.c(filterList.getId(), this.videoMode ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
        c.b(this.rootLayout);
        setVideoShutterAlpha(this.videoMode);

        if (this.collageListener != null) {
            this.collageListener.setCollageMode(this.videoMode ? RatioCallback.CollageMode.excludeCollage : RatioCallback.CollageMode.includeCollage);
        }
        // When the tab changed, toggleRecordingUi runs through disposableA with a 300 ms argument.
        // Otherwise the mode label is shown immediately.
        if (tabChanged) {
            disposableA = io.reactivex.a_2.a(300L, TimeUnit.MILLISECONDS, io.reactivex.a.b.a_2.a()).a(() -> toggleRecordingUi());
        } else {
            showModeLabel();
        }
    }


    private void toggleRecordingUi() throws Exception {
        if (videoMode) {
            showVideoControls();
        } else {
            showPhotoControls();
        }
    }

    /**
     * A null ratio is stored but skips every layout and icon update, so the previous look stays on
     * screen.
     */
    private void applyShotRatio(PictureRatio ratio, RegionInfo cameraConfig) {
        PictureRatio previousRatio = this.shotRatio;
        this.shotRatio = ratio;
        if (this.shotRatio != null) {
            switch (this.shotRatio) {
                // Full screen and 4:3 both use the light icon set for the top buttons. Only full
                // screen switches the remaining buttons to the dark theme.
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
            setCameraConfig(cameraConfig);
            androidx.constraintlayout.widget.a_2 c = new androidx.constraintlayout.widget.a_2();
            c.a(this.rootLayout);

            // Preview height follows the selected ratio, capped at the maximum preview height
            double previewWidth = ((double) CameraConfig.previewSize.x) * (this.shotRatio == PictureRatio.PIC_FULL ? 1.77777777777778 : this.shotRatio == PictureRatio.PIC_4X3 ? 1.33333333333333 : 1.0);

            // Example with previewSize.x = 1080: PIC_FULL gives 1080 * 1.7778 = 1920, PIC_4X3
            // gives 1439.99, which truncates to 1439, and PIC_1X1 gives 1080 plus the truncated
            // previewOffsetX.
            int widthInt = (int) previewWidth + (this.shotRatio == PictureRatio.PIC_1X1 ? (int) CameraConfig.previewOffsetX : 0);

            // The height is capped at maxPreviewHeight. While that field is still 0, every
            // positive result collapses to 0.
            c.b(this.previewContainer.getId(), widthInt > this.maxPreviewHeight ? this.maxPreviewHeight : widthInt);
            c.b(this.rootLayout);
            // The top three buttons follow isPic4x3, while the buttons further down follow
            // darkTheme.
            if (this.filterButton != null) {
                this.filterButton.setImageResource(this.isPic4x3 ? R.drawable.camera_btn_more_w : R.drawable.camera_btn_more_b);
            }
            if (this.flashButton != null) {
                this.flashButton.setImageResource(this.isPic4x3 ? R.drawable.camera_btn_main_w : R.drawable.camera_btn_main_b);
            }
            if (this.filterButton2 != null) {
                this.filterButton2.setImageResource(this.isPic4x3 ? R.drawable.camera_btn_switch_w : R.drawable.camera_btn_switch_b);
            }
            if (this.albumButton != null) {
                if (this.albumHasNew) {
                    this.albumButton.setImageResource(this.darkTheme ? R.drawable.camera_btn_album_w_new : R.drawable.camera_btn_album_b_new);
                } else {
                    this.albumButton.setImageResource(this.darkTheme ? R.drawable.camera_btn_album_w : R.drawable.camera_btn_album_b);
                }
            }
            if (this.flashButton2 != null) {
                this.flashButton2.setImageResource(this.darkTheme ? R.drawable.camera_btn_sticker_w : R.drawable.camera_btn_sticker_b);
            }
            if (this.filterButton3 != null) {
                this.filterButton3.setImageResource(this.darkTheme ? R.drawable.camera_btn_filter_w : R.drawable.camera_btn_filter_b);
            }
            if (this.randomButton != null) {
                this.randomButton.setImageResource(this.darkTheme ? R.drawable.camera_btn_random_w : R.drawable.camera_btn_random_b);
            }
            if (this.beautyButton != null) {
                this.beautyButton.setImageResource(this.darkTheme ? R.drawable.camera_btn_beauty_w : R.drawable.camera_btn_beauty_b);
            }
            if (this.addFilterButton != null) {
                this.addFilterButton.setImageResource(this.darkTheme ? R.drawable.camera_btn_add_filter_w : R.drawable.camera_btn_add_filter_b);
            }
            if (this.blingButton != null) {
                // The "on" icon is the same in both themes, so only the "off" state depends on
                // darkTheme.
                this.blingButton.setImageResource(this.isBlingOn ? R.drawable.camera_btn_bling_on : this.darkTheme ? R.drawable.camera_btn_bling_off_w : R.drawable.camera_btn_bling_off_b);
            }
            if (this.cameraPresenter != null) {
                this.cameraPresenter.setSelection(this.cameraPresenter.getSelectedIndex(), this.darkTheme);
            }
            if (this.leftModeLabel != null) {
                // -1 is opaque white as an ARGB colour int. The label is white on the dark theme,
                // and also on non-tall screens for any ratio except square.
                this.leftModeLabel.setTextColor(this.darkTheme || (!CameraConfig.tallScreen && this.shotRatio != PictureRatio.PIC_1X1) ? -1 : CameraConfig.themeColorLight);
            }
            if (this.labelTimer != null) {
                this.labelTimer.setTextColor(this.darkTheme ? -1 : CameraConfig.themeColorAccent);
            }
            if (this.labelSlow != null) {
                this.labelSlow.setTextColor(this.darkTheme ? -1 : CameraConfig.themeColorAccent);
            }
            if (this.zoomView != null) {
                this.zoomView.setIsSquare(this.shotRatio == PictureRatio.PIC_1X1);
            }
            // This reapplies the filter state after the icons and layout have changed.
            applyFilterEnabled(this.filterEnabled);
        }
    }

    private void startCountdown(int seconds) {
        if (getContext() == null) return;
        this.bounceEnabled = false;
        // Stores the selected seconds, which can be 0 when the timer is turned off.
        this.pendingCaptures = seconds;
        this.isAnimating2 = false;
        if (this.animatorSet != null) {
            // Cancel runs before the listeners are removed, so the listeners still receive the
            // cancel and end callbacks. Both sets are then dropped so the next countdown starts
            // from fresh ones.
            if (this.animatorSet.isRunning() || this.animatorSet.isStarted()) {
                this.animatorSet.cancel();
            }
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

        // Resets alpha and scale that an interrupted animation may have left partway through.
        if (this.rotateText != null) {
            this.rotateText.setAlpha(1.0f);
            this.rotateText.setScaleX(1.0f);
            this.rotateText.setScaleY(1.0f);
            // updateTimerIcon uses rotateText without a null check, so it is reached only after
            // the check above.
            updateTimerIcon(seconds);
        }
    }

    private void updateTimerIcon(int seconds) {
        if (getContext() == null) {
            return;
        }
        // Only 0, 3, 5, 10 and 15 are handled. Any other value leaves the text and icon unchanged.
        switch (seconds) {
            // Timer off hides the digit and dims the timer icon to the same 0.4 alpha used for
            // disabled buttons.
            case 0:
                this.rotateText.setVisibility(View.INVISIBLE);
                if (this.labelPro != null) {
                    this.labelPro.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer), null, null);
                    this.labelPro.setAlpha(0.4f);
                    break;
                }
                break;
            case 3:
                this.rotateText.setVisibility(View.VISIBLE);
                this.rotateText.setText(String.format("%d", 3));
                if (this.labelPro != null) {
                    this.labelPro.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_3s), null, null);
                    this.labelPro.setAlpha(1.0f);
                    break;
                }
                break;
            case 5:
                this.rotateText.setVisibility(View.VISIBLE);
                this.rotateText.setText(String.format("%d", 5));
                if (this.labelPro != null) {
                    this.labelPro.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_5s), null, null);
                    this.labelPro.setAlpha(1.0f);
                    break;
                }
                break;
            case 10:
                this.rotateText.setVisibility(View.VISIBLE);
                this.rotateText.setText(String.format("%d", 10));
                if (this.labelPro != null) {
                    this.labelPro.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_10s), null, null);
                    this.labelPro.setAlpha(1.0f);
                    break;
                }
                break;
            case 15:
                this.rotateText.setVisibility(View.VISIBLE);
                this.rotateText.setText(String.format("%d", 15));
                if (this.labelPro != null) {
                    this.labelPro.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_15s), null, null);
                    this.labelPro.setAlpha(1.0f);
                    break;
                }
                break;
        }
    }

    /**
     * Callers must ensure rotateText is non-null. A tick of 0 or below hides the text but still
     * writes the number.
     */
    private void updateCountdownText(int tick) {
        if (tick > 0) {
            this.rotateText.setVisibility(View.VISIBLE);
            this.rotateText.setText(String.valueOf(tick));
            this.rotateText.setAlpha(1.0f);
            return;
        }
        this.rotateText.setVisibility(View.INVISIBLE);
        this.rotateText.setText(String.valueOf(tick));
        this.rotateText.setAlpha(0.0f);
    }

    private void setGridAlpha(boolean useTextAlpha) {
        if (gridButton != null) {
            // Full alpha means enabled and 0.4 means off, matching the other toggle buttons.
            if (useTextAlpha) {
                gridButton.setAlpha(1.0f);
            } else {
                gridButton.setAlpha(0.4f);
            }
        }
    }
}
