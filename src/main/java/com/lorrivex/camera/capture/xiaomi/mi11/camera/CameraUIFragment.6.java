package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.TouchableViewPager;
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
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.GalleryLoader;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CollageView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CollagueIconView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.RotateTextView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.ZoomView;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {

    public static String TAG = "CameraUIFragment";
    private enum RecordState {
        RECORDING, PAUSED, IDLE;
    }
    private PictureRatio shotRatio = null;
    private boolean filterPanelOpen = false;
    private boolean effectPanelOpen = false;
    private boolean gridOn = false;
    private boolean blingOn = false;
    private boolean filterOn = false;
    private boolean darkTheme = false;
    private boolean videoMode = false;
    private Animation animation;
    private boolean collagePaused = false;
    private boolean isGuideSuppressed = false;
    private boolean albumHasNew = false;
    private ScaleImageView albumButton, filterButton3, blingButton, extraButton;
    private ConstraintLayout bottomLayout,extraLayout;
    private TextView recordTime, subtitleText, greetingText;
    private boolean labelShowing = false;
    private ZoomView zoomView;
    private int currentZoom = 0;
    private int newPhotoCount, newVideoCount;
    private float targetZoom = 1.0f;
    private int maxZoom;
    private boolean zoomEnabled;
    private boolean filterEnabled;
    private CollagueIconView collageIcon;
    private CollageView collageView;
    private RotateTextView rotateText;
    private int collageCount = 0;
    private FilterController filterController;
    private NumberSeekbar seekbar;
    private ScaleTextView infoText;

    private ScaleTextView conshotButton;
    private ScaleTextView gridButton2;
    private ScaleTextView flashButton3;
    private ObjectAnimator animPhoto,subtitleAnim;
    private TouchableViewPager modePager;

    private RatioCallback collageListener;
    private RegionInfo cameraConfig;
    private boolean bounceEnabled;
    private ObjectAnimator scaleXAnim;
    private ObjectAnimator animTimer;
    private ObjectAnimator animFlash;
    private ObjectAnimator animSwitch;
    private ObjectAnimator alphaInAnim;
    private ObjectAnimator alphaOutAnim;
    private AnimatorSet delayedAnimSet;
    private ValueAnimator progressAnimator;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private AnimatorSet animatorSet;
    private boolean isBusy;
    private Disposable disposableA;
    private FragmentGuide.GuideListener guideFragment;
    /**
     * 0 shows the grid icon, 1 the circle grid icon, and -1 the grid icon dimmed to 0.4 alpha. Any
     * other value leaves the button as it is.
     */
    private void updateGridIcon(int shotType) {
        if (getContext() == null) return;
        Context context = getContext();
        switch (shotType) {
            case 0:
                if (gridButton2 != null) {
                    gridButton2.setCompoundDrawablesWithIntrinsicBounds(null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_grid), null, null);
                    gridButton2.setAlpha(1f);
                }
                break;
            case 1:
                if (gridButton2 != null) {
                    gridButton2.setCompoundDrawablesWithIntrinsicBounds(null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_grid_circle), null, null);
                    gridButton2.setAlpha(1f);
                }
                break;
            case -1:
                if (gridButton2 != null) {
                    gridButton2.setCompoundDrawablesWithIntrinsicBounds(null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_grid), null, null);
                    gridButton2.setAlpha(0.4f);
                }
                break;
        }
    }

    private void updateFlashIcon(FlashMode mode, boolean showNoti) {
        if (getContext() == null) return;
        Context context = getContext();
        if (flashButton3 == null) return;
        // mode must be non-null for the same reason. Any mode not listed keeps the current icon.
        switch (mode) {
            case AUTO:
                flashButton3.setCompoundDrawablesWithIntrinsicBounds(null,
                        ContextCompat.getDrawable(context, R.drawable.camera_btn_flash_auto), null, null);
                flashButton3.setAlpha(1f);
                break;
            case OFF:
                flashButton3.setCompoundDrawablesWithIntrinsicBounds(null,
                        ContextCompat.getDrawable(context, R.drawable.camera_btn_flash), null, null);
                flashButton3.setAlpha(0.4f);
                break;
            case TORCH:
                // The front-flash notice can appear only for TORCH, and only when the caller asks
                // for it.
                if (showNoti) showFrontFlashNoti();
                flashButton3.setCompoundDrawablesWithIntrinsicBounds(null,
                        ContextCompat.getDrawable(context, R.drawable.camera_btn_flash_torch), null, null);
                flashButton3.setAlpha(1f);
                break;
        }
    }

    private void showFrontFlashNoti() {
        // Shown only on API 26 and above, and while the "front_flash_noti" preference is true,
        // which is the default when unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPref().getBoolean("front_flash_noti", true)) {
            FrontFlashNotiFragment fragment = FrontFlashNotiFragment.newInstance();
            fragment.setOnCloseListener(v -> onFrontFlashNotiClick(fragment, v));
            // The tag is the class's simple name, which getFrontFlashNoti uses for lookup.
            getChildFragmentManager().beginTransaction().a(R.id.frame_noti, fragment,
                    FrontFlashNotiFragment.class.getSimpleName()).c();
        }
    }

    private static void onFrontFlashNotiClick(FrontFlashNotiFragment fragment, View v) {
        fragment.remove();
    }

    private FrontFlashNotiFragment getFrontFlashNoti() {
        return (FrontFlashNotiFragment) getChildFragmentManager()
                .findFragmentByTag(FrontFlashNotiFragment.class.getSimpleName());
    }

    /**
     * The six animators are created once and reused. A fresh AnimatorSet is built on every call.
     * One run is a 350 ms fade and scale in, then, if bounceEnabled, a 300 ms pause and a 350 ms
     * fade out: 1000 ms in total.
     */
    private void playRotateAnim() {
        animatorSet = new AnimatorSet();
        if (alphaInAnim == null) {
            alphaInAnim = ObjectAnimator.ofFloat(rotateText, "alpha", 0f, 1f);
        }
        if (alphaOutAnim == null) {
            alphaOutAnim = ObjectAnimator.ofFloat(rotateText, "alpha", 1f, 0f);
        }
        if (scaleXAnim == null) {
            // Scale overshoots from 0.8 to 1.1 and settles at 1.0.
            scaleXAnim = ObjectAnimator.ofFloat(rotateText, "scaleX", 0.8f, 1.1f, 1f);
        }
        if (animTimer == null) {
            animTimer = ObjectAnimator.ofFloat(rotateText, "scaleY", 0.8f, 1.1f, 1f);
        }
        if (animFlash == null) {
            animFlash = ObjectAnimator.ofFloat(rotateText, "scaleX", 1f, 1.1f);
        }
        if (animSwitch == null) {
            animSwitch = ObjectAnimator.ofFloat(rotateText, "scaleY", 1f, 1.1f);
        }
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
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
        // The duration set on the AnimatorSet overrides each child's own duration.
        animatorSet.setDuration(350).playTogether(alphaInAnim, scaleXAnim, animTimer);
        animatorSet.start();
    }

    private void updateConshotButton(boolean silent, boolean availability) {
        if (availability) {
            conshotButton.setAlpha(1f);
        } else {
            conshotButton.setAlpha(0.4f);
        }
        // A silent update changes only the button's alpha and shows no toast.
        if (!silent) {
            showToast(getString(availability ? R.string.camera_conshot_off : R.string.camera_conshot));
        }
    }

    private void setFlashMode(FlashMode flashMode, boolean staticSetting,
                              boolean forceShowOnFirstView) {
        // A non-null tag on the flash button marks the mode as a static setting. Clearing it also
        // requires an attached activity.
        if (staticSetting) {
            if (flashButton3 != null) {
                flashButton3.setTag(new Object());
            }
        } else if (flashButton3 != null && getActivity() != null) {
            flashButton3.setTag(null);
        }
        updateFlashIcon(flashMode, forceShowOnFirstView);
    }

    /**
     * Closes every open panel and label before applying the filter's value and conshot state.
     */
    public void applyFilterState(Filter filter) {
        if (effectPanelOpen) animateTopPanel(false);
        if (filterPanelOpen) animateBottomPanel(false);
        if (filterOn) animateFilterLabel(false);
        if (blingOn) toggleTopIndicator(false);
        if (gridOn) animateBeautyLabel(false);
        if (seekbar != null) seekbar.setValue(filter.getValue());
        updateConshotButton(filter.isSilent(), filter.isConshotEnabled());
    }

    private void setInfoAlpha(boolean enabled) {
        if (infoText != null) {
            if (enabled) {
                infoText.setAlpha(1f);
            } else {
                infoText.setAlpha(0.4f);
            }
        }
    }

    private void setCollageData(@Nullable RegionInfo regionInfo) {
        if (regionInfo != null) {
            // The icon is drawn at 52 dp. The collage view below uses 54 dp.
            int iconSize = (int) CameraLayoutHelper.getInstance(getActivity()).dpToPx(52.0f);
            collageIcon.setCollague(regionInfo, iconSize,0,0);
        } else {
            collageIcon.setCollague(null, 0, 0, 0);
                // Ratio to selectRatio index: PIC_FULL is 0, PIC_4X3 is 1, PIC_1X1 is 2. A null
                // shotRatio sets no icon and calls no listener.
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
        // Reference comparison, so re-applying the same RegionInfo, as the RESET step does, counts
        // as unchanged and skips this first visibility update.
        boolean updated = cameraConfig != regionInfo;
        cameraConfig = regionInfo;
        if (cameraConfig != null) {
            // collageCount bounds which positions onPhotoSelected may select. It is 0 without a
            // collage, so no selection is made.
            collageCount = cameraConfig.rects.size();
        } else {
            collageCount = 0;
        }
        if (updated && modePager != null) {
            // The mode pager shows only when collage is not paused, the guide is not suppressed
            // and no collage layout is active.
            modePager.setVisibility((!collagePaused && !isGuideSuppressed) && cameraConfig == null ? View.VISIBLE :
                    View.GONE);
        }

        CameraLayoutHelper helper = CameraLayoutHelper.getInstance(getActivity());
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
    private void onPhotoSelected(CameraEvents.PhotoSelectEvent event) {
        // Positions at or beyond the number of collage cells are not selected, but the step below
        // is still processed.
        if (event.getPosition() < collageCount) {
            if (collageView != null) {
                collageView.setSelPosition(event.getPosition());
                collageView.invalidate();
            }
        }
        // RESET clears the busy flag and re-applies the current collage. Every other step marks
        // the album as having new items.
        if (event.getStep() == CollageStep.RESET) {
            isBusy = false;
            setTopPanelVisible(true);
            setCollageData(cameraConfig);
        } else {
            if (CameraConfig.gridEnabled) {
                // With the grid enabled, each capture adds two to the new photo count instead of
                // one.
                newPhotoCount += 2;
            } else {
                newPhotoCount += 1;
            }
            updateAlbumIcon(true);
            if (event.getStep() == CollageStep.LAST) {
                isBusy = true;
                setTopPanelVisible(true);
            } else if (event.getStep() == CollageStep.FIRST) {
                setTopPanelVisible(false);
            }
        }
    }

    private void loadAlbumData() {
        // Returns with no query while collage is paused, the guide is suppressed, or either
        // storage permission is missing.
        if (collagePaused || isGuideSuppressed || !checkPermissionOnly(new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        })) return;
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
                        // Marks the album only when the count for the current mode is positive. It
                        // never clears the marker.
                        if (newPhotoCount > 0 && !videoMode) {
                            updateAlbumIcon(true);
                        } else if (newVideoCount > 0 && videoMode) {
                            updateAlbumIcon(true);
                        }
                    }

                    // A failure in the query ends here and leaves the album icon as it was.
                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    // Counts photos and videos added since the last stored dates, seeding a default date on first use.
    private void queryAlbumCounts(CompletableEmitter emitter) throws Exception {
        if (getPref() != null) {
            // Runs on the io scheduler, so the counts below are written off the main thread and
            // read in onComplete on the main thread. Stored dates are in seconds: 12,345 ms
            // becomes 12 s.
            boolean isMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
            Logger.e("get album new data start " + isMainThread);
            long lastImageDate = getPref().getLong("lastImageDate2", -1);
            long lastVideoDate = getPref().getLong("lastVideoDate2", -1);
            // With no stored date, both image and video fall back to the shared "defDate2". The
            // first run seeds it with the current time, so only media added after that counts as
            // new.
            if (lastImageDate == -1) {
                lastImageDate = getPref().getLong("defDate2", -1);
                if (lastImageDate == -1) {
                    lastImageDate = System.currentTimeMillis() / 1000;
                    getPref().edit().putLong("defDate2", lastImageDate).apply();
                }
            }
            // If the image branch just seeded "defDate2", this read sees the same value, because
            // SharedPreferences.apply updates memory at once. Both counts then start from one
            // moment.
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
        // Completes even when getPref() is null, so onComplete still runs with whatever counts
        // were already held.
        emitter.onComplete();
    }

    private void showGreeting(boolean state) {
        if (extraLayout == null) return;
        if (state){
            if(greetingText !=null) greetingText.setText("Hello, ");
        }else {
            if(greetingText !=null) greetingText.setText("Bye, ");
        }
        // Stops any view animation on the mode label so it does not run alongside the greeting.
        if (bottomLayout != null && bottomLayout.getAnimation() != null) {
            bottomLayout.clearAnimation();
        }

        // The animator is built once, and its start alpha is the layout's alpha at that moment.
        // Later calls replay it with that same starting value. The five values split 1000 ms into
        // 250 ms steps: rise to 1 by 250 ms, hold until 750 ms, fade to 0 at 1000 ms.
        if (animPhoto == null) {
            extraLayout.setVisibility(View.VISIBLE);
            animPhoto = ObjectAnimator.ofFloat(extraLayout, View.ALPHA, extraLayout.getAlpha(),
                    1f, 1f, 1f, 0);
            animPhoto.setDuration(1000);
            animPhoto.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (extraLayout != null)
                        extraLayout.setVisibility(View.GONE);
                }
            });
            animPhoto.start();

        } else {
            extraLayout.setVisibility(View.VISIBLE);
            animPhoto.start();
        }
    }
    private void showShotModeLabel(String shotMode, String camShotMode) {
        recordTime.setText(shotMode);

        if (camShotMode != null && !camShotMode.isEmpty()) {
            subtitleText.setText("(" + camShotMode + ")");
            subtitleText.setVisibility(View.VISIBLE);
        } else {
            subtitleText.setVisibility(View.GONE);
        }
        // Same keyframes and timing as the greeting: full alpha from 250 to 750 ms, then fade out.
        // The listener hides the layout at the end.
        if (subtitleAnim == null) {
            subtitleAnim = ObjectAnimator.ofFloat(bottomLayout, View.ALPHA, bottomLayout.getAlpha(),
                    1f, 1f, 1f, 0);
            subtitleAnim.setDuration(1000);
            subtitleAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (bottomLayout != null)
                        bottomLayout.setVisibility(View.GONE);
                }
            });
        } else {
            // Cancelling a running label fires onAnimationEnd, which sets the layout to GONE. The
            // VISIBLE call below must therefore come after the cancel, or the label would stay
            // hidden.
            if (subtitleAnim.isRunning()) {
                subtitleAnim.cancel();
            }
        }

        bottomLayout.setVisibility(View.VISIBLE);
        subtitleAnim.start();
    }

    private void showModeLabel() {
        if (bottomLayout == null) return;
        if (recordTime != null) recordTime.setText(videoMode ? R.string.camera_shot_mode_video :
                R.string.camera_shot_mode_photo);
        if (subtitleText != null) {
            subtitleText.setVisibility(View.GONE);
        }
        // Alpha is reset because the subtitle animator may have left it at 0.
        bottomLayout.setAlpha(1);
        bottomLayout.setVisibility(View.VISIBLE);
        labelShowing = true;
        // Cancelling and clearing first makes the label animation restart from the beginning. The
        // animation field must already be set.
        animation.cancel();
        bottomLayout.clearAnimation();
        bottomLayout.startAnimation(animation);
    }

    private void updateAlbumIcon(boolean updated) {
        // The stored flag and darkTheme together choose between the white and black album
        // drawables.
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
        if (blingButton == null) return;
        if (selected) {
            blingButton.setImageResource(R.drawable.camera_btn_bling_on);
        } else {
            // shotRatio must be non-null here, since a Java switch on a null enum throws
            // NullPointerException. Ratios not listed leave the icon unchanged.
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

    private void setZoomLimits(CameraEvents.ZoomInfo event) {
        this.maxZoom = event.getMaxZoom();
        // A max zoom of 0 leaves zoomEnabled and the zoom levels as they were. Only maxZoom is
        // overwritten.
        if (maxZoom == 0) return;
        zoomEnabled = true;
        targetZoom = 1;
        // A new zoom range restarts at level 0 with a target factor of 1.0.
        currentZoom = 0;
        if (zoomView != null) {
            zoomView.setMaxZoom(maxZoom);
            zoomView.setMaxRectSize(CameraConfig.screenSize.x);
            zoomView.setZoomLevel(currentZoom);
        }
    }

    private void updateFilterIcon(boolean selected) {
        // The flag is stored even when the button is absent. darkTheme picks the drawable set.
        this.filterEnabled = selected;
        if (filterButton3 != null) {
            if (selected) {
                filterButton3.setImageResource(darkTheme ? R.drawable.camera_btn_filter_w_new :
                        R.drawable.camera_btn_filter_b_new);
            } else {
                filterButton3.setImageResource(darkTheme ? R.drawable.camera_btn_filter_w :
                        R.drawable.camera_btn_filter_b);
            }
        }
    }

    private void openFilter(boolean on) {
        // Returns if a FilterFragment is already attached, so repeated taps add only one. The tag
        // must match the one in getFilterFragment.
        if (getFilterFragment() != null) return;
        // Analytics failures are ignored so the filter still opens.
        try {
            AnalyticsManager.getInstance(getContext()).logEvent("filter_click", AnalyticsManager.EventType.ACTION, "click_source", "camera");
        } catch (Exception e) {
        }
        animateMainControls(true);
        getChildFragmentManager().beginTransaction()
                .a(R.id.frame_filter,
                        FilterFragment.Companion.newInstance(filterController, new FilterFragment.Callback() {
                            @Override
                            public void onCancel() {
                                showToast(getString(R.string.filter_favor_explain_way));
                            }

                            @Override
                            public void onNoFilters() {
                                showToast(true, getString(R.string.problem_retry));
                                // With no filters available, the main controls are restored and
                                // the fragment is removed.
                                if (getFilterFragment() != null) {
                                    animateMainControls(false);
                                    getFilterFragment().remove();
                                }
                            }

                            @Override
                            public void onEditRequested() {

                            }
                        }, shotRatio == PictureRatio.PIC_FULL), "FilterFragment").e();
        animateZoomBar(true);
    }

    /**
     * Returns null both when no fragment has the tag and when the lookup throws.
     */
    private FilterFragment getFilterFragment() {
        try {
            return (FilterFragment) getChildFragmentManager().findFragmentByTag("FilterFragment");
        } catch (Exception e) {
        }
        return null;
    }

}
