/*
 * Shows the bottom bar for a video item: delete, share, save-as-GIF, a volume toggle with seek
 * bar, and an animated ad icon. onCreateView inflates the layout once and keeps it in rootView. It
 * then wires the views in initViews, sizes them from CameraConfig values in adjustLayoutSizes, and
 * grows the bar with startEntryAnimation; the last two read fields that initViews sets, so the
 * order matters. Seek-bar progress goes to whatever VolumeChangeListener was set from outside.
 * Clicks are matched by id in onClickView, and GIF saving, storage checks and moves are passed to
 * the host activity only when it is an ActivityAlbum.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.ActivityAlbum;

public class FragmentEditVideo extends EditFragment {

    private ConstraintLayout layoutBottom;
    private ConstraintLayout layoutBottomTop;
    private StartPointSeekBar seekBarVolume;
    private ScaleImageView btnVolume;
    private ScaleConstraintLayout layoutIconAdPresent;
    private ImageView ivIconAdPresent;
    private ScaleImageView btnSaveGif;
    /**
     * Set through setVolumeChangeListener; while it is null, volume changes from the seek bar are
     * dropped.
     */
    private VolumeChangeListener volumeChangeListener;
    private View rootView;
    private float offset;

    /**
     * Receives the seek-bar value truncated to an int.
     */
    public interface VolumeChangeListener {
        void onVolumeChange(int volume);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupState();
    }

    public void setVolumeChangeListener(VolumeChangeListener listener) {
        this.volumeChangeListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept across view recreations, so later calls rerun initViews and
        // adjustLayoutSizes on the same view tree instead of inflating again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_edit_video, container, false);
        }

        // initViews must run first, because adjustLayoutSizes and startEntryAnimation read the
        // view fields it assigns.
        initViews(rootView);

        adjustLayoutSizes();

        startEntryAnimation();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ad icon's frame animation is chosen by CameraConfig.isKorea and set as the
        // background, which the code below starts as an AnimationDrawable.
        if (ivIconAdPresent != null) {
            if(CameraConfig.isKorea){
                ivIconAdPresent.setBackgroundResource(R.drawable.ad1_animation_kr);
            }else {
                ivIconAdPresent.setBackgroundResource(R.drawable.ad1_animation_eng);
            }
        }
        if (rootView != null) {
            rootView.clearAnimation();
            // Any running animation is cleared, then the whole view fades from fully transparent
            // to opaque over 300 ms.
            rootView.setAlpha(0);
            rootView.animate().alpha(1f).setDuration(300).start();
        }

        // The cast sits inside try because a background that is not an AnimationDrawable throws
        // ClassCastException; it is caught and printed, and the view still shows.
        try {
            if (ivIconAdPresent != null && ivIconAdPresent.getBackground() != null) {
                AnimationDrawable animation = (AnimationDrawable) ivIconAdPresent.getBackground();
                if (animation != null && !animation.isRunning()) {
                    animation.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews(View view) {
        if (view == null) {
            return;
        }
        layoutBottom = view.findViewById(R.id.layout_bottom);
        layoutBottomTop = view.findViewById(R.id.layout_bottom_top);

        // Giving this area a click listener makes it clickable, so taps on it are consumed here
        // rather than reaching views behind it.
        layoutBottomTop.setOnClickListener(FragmentEditVideo::onBottomTopClick);

        seekBarVolume = view.findViewById(R.id.sb_volume);
        btnVolume = view.findViewById(R.id.btn_volume);
        layoutIconAdPresent = view.findViewById(R.id.layout_iconAdPresent);
        ivIconAdPresent = view.findViewById(R.id.iv_iconAdPresent);
        btnDelete = view.findViewById(R.id.btn_delete);
        btnShare = view.findViewById(R.id.btn_share);
        btnSaveGif = view.findViewById(R.id.btn_save_gif);

        // The fragment itself is the click listener for these five views; their ids are matched in
        // onClickView.
        btnVolume.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnSaveGif.setOnClickListener(this);
        layoutIconAdPresent.setOnClickListener(this);

        seekBarVolume.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double v) {

                if (volumeChangeListener != null) {
                    // The double progress is cast to int, which truncates toward zero: 14.7
                    // becomes 14.
                    volumeChangeListener.onVolumeChange((int) v);
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {

            }
        });
    }

    private static void onBottomTopClick(View view) {
        // Swallows clicks on the top area of the bottom bar.
    }

    /**
     * Must run after initViews, since it reads the button fields and fixes their heights to
     * CameraConfig.bottomBarHeight.
     */
    private void adjustLayoutSizes() {

        // layoutHelper supplies the dimension values and the large-screen check used below.
        CameraLayoutHelper layoutHelper = CameraLayoutHelper.getInstance(getActivity());

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int adMarginBottom = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_bottom);

        if (layoutBottom != null) {
            layoutBottom.getLayoutParams().height = CameraConfig.bottomBarHeight;
        }
        try {
            // Padding is half of previewOffsetX minus half of the delete icon's intrinsic height,
            // with integer division on the height: previewOffsetX 200 and height 61 give 100 - 30
            // = 70 on every side. The same value is used for all five buttons.
            int btnPadding = (int) (CameraConfig.previewOffsetX / 2.0f)
                    - (ContextCompat.getDrawable(getActivity(), R.drawable.edit_btn_delete).getIntrinsicHeight() / 2);
            btnDelete.setPadding(btnPadding, btnPadding, btnPadding, btnPadding);
            btnShare.setPadding(btnPadding, btnPadding, btnPadding, btnPadding);
            btnSaveGif.setPadding(btnPadding, btnPadding, btnPadding, btnPadding);
            btnVolume.setPadding(btnPadding, btnPadding, btnPadding, btnPadding);
            layoutIconAdPresent.setPadding(btnPadding, btnPadding, btnPadding, btnPadding);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each button's height is forced to bottomBarHeight and its width is left as it was.
        if (btnShare != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) btnShare.getLayoutParams();
            layoutParams.height = CameraConfig.bottomBarHeight;
            btnShare.setLayoutParams(layoutParams);
        }

        if (btnDelete != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) btnDelete.getLayoutParams();
            layoutParams.height = CameraConfig.bottomBarHeight;
            btnDelete.setLayoutParams(layoutParams);
        }


        if (btnSaveGif != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) btnSaveGif.getLayoutParams();
            layoutParams.height = CameraConfig.bottomBarHeight;
            btnSaveGif.setLayoutParams(layoutParams);
        }
        if (btnVolume != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) btnVolume.getLayoutParams();
            layoutParams.height = CameraConfig.bottomBarHeight;
            btnVolume.setLayoutParams(layoutParams);
        }

        if (layoutIconAdPresent != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) layoutIconAdPresent.getLayoutParams();
            layoutParams.height = CameraConfig.bottomBarHeight;
            layoutIconAdPresent.setLayoutParams(layoutParams);
        }

        // Only on large screens is the ad icon resized to a square of fragment_edit_ad_size and
        // given adMarginBottom as its bottom margin; adMarginBottom is used nowhere else.
        if (layoutHelper.isLargeScreen()) {
            int fragmentEditAdSize = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_size);
            CameraLayoutHelper.setSize(fragmentEditAdSize,fragmentEditAdSize, ivIconAdPresent);
            if (ivIconAdPresent != null)
                ((ConstraintLayout.LayoutParams) ivIconAdPresent.getLayoutParams()).bottomMargin = adMarginBottom;
        }
    }

    private void setupState() {

    }

    @Override
    public boolean onBackPressed() {
        // When the base class handles back, nothing more happens; otherwise this fragment detaches
        // itself and still returns false.
        if (super.onBackPressed()) {
            return true;
        }

        detachFragment();
        return false;
    }

    @Override
    protected void onClickView(View v) {
        super.onClickView(v);

        switch (v.getId()) {
            case R.id.btn_delete:
                deleteItem(false);
                break;
            case R.id.btn_save_gif:
                if (getActivity() != null && getActivity() instanceof ActivityAlbum) {
                    ((ActivityAlbum) getActivity()).saveGif();
                }
                break;
            case R.id.btn_share:
                shareItem();
                break;
            case R.id.btn_volume:
                // The volume button toggles on the seek-bar position: any nonzero value goes to 0
                // with the sound-off icon, and 0 goes to 15 with the sound-on icon.
                if (seekBarVolume.getProgress() != 0) {
                    seekBarVolume.setValue(0, true);
                    btnVolume.setImageResource(R.drawable.sound_off_b);
                } else {
                    seekBarVolume.setValue(15, true);
                    btnVolume.setImageResource(R.drawable.sound_on_b);
                }

                break;
            case R.id.layout_iconAdPresent:
                if (getActivity() == null) {
                    return;
                }
                try {
                    AnalyticsManager.getInstance(getActivity())
                            .sendEvent("AdBox_Click", "AdBox", "Click", "Gallery_detail", "Video", 0 != 0 ? "Unknown" : null);
                } catch (Exception e) {
                    // An analytics failure is only logged, so the click still finishes normally.
                    Logger.e("sendFirebaseAnalytics error");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each button is animated to the absolute angle given, not rotated by it, over duration ms;
     * the ad icon is not rotated.
     */
    public void rotateButtons(float rotation, int duration) {
        if (btnShare != null)
            btnShare.animate().setDuration(duration).rotation(rotation);
        if (btnDelete != null)
            btnDelete.animate().setDuration(duration).rotation(rotation);
        if (btnSaveGif != null)
            btnSaveGif.animate().setDuration(duration).rotation(rotation);
        if (btnDelete != null)
            btnDelete.animate().setDuration(duration).rotation(rotation);
        if (btnVolume != null)
            btnVolume.animate().setDuration(duration).rotation(rotation);
    }

    @Override
    protected void onEditShown() {
        super.onEditShown();
        // Showing the editor asks an ActivityAlbum host for a storage check; onEditHidden below
        // asks it to move to external storage.
        if (getActivity() != null && getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum) getActivity()).requestStorageCheck();
        }
    }

    @Override
    protected void onEditHidden() {
        super.onEditHidden();
        if (getActivity() != null && getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum) getActivity()).requestMoveToExternal();
        }
    }


    @Override
    public void onDetach() {
        // Stops the ad icon's frame animation before detaching; the cast is wrapped for the same
        // reason as in onViewCreated.
        try {
            if (ivIconAdPresent != null && ivIconAdPresent.getBackground() != null) {
                AnimationDrawable animation = (AnimationDrawable) ivIconAdPresent.getBackground();
                if (animation != null && animation.isRunning()) {
                    animation.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    /**
     * isAnimating is set on entry and cleared in endEntryAnimation, so a startEntryAnimation call
     * while one is running returns at once.
     */
    private boolean isAnimating;
    private boolean isLocked;

    private void startEntryAnimation() {
        if (isAnimating) {
            return;
        }

        isAnimating = true;

        if (layoutBottom != null) {

            layoutBottom.clearAnimation();

            // Over 250 ms, alpha goes from 0.5 to 1 and height from bottomBarHeight / 2 to
            // bottomBarHeight. bottomBarHeight is an int, so 301 starts at 150.
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(layoutBottom, View.ALPHA, 0.5f, 1f);
            // Grows the bottom bar from half its height to the expanded height.
            ValueAnimator sizeAnimator = ValueAnimator.ofFloat(CameraConfig.bottomBarHeight / 2, CameraConfig.bottomBarHeight);
            // Each animation frame writes the current height into the bar's layout params.
            sizeAnimator.addUpdateListener(this::updateLayoutHeight);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(250);
            animatorSet.playTogether(alphaAnimator, sizeAnimator);

            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Listeners on the finished set are removed so it cannot call
                    // endEntryAnimation again.
                    animation.removeAllListeners();
                    endEntryAnimation();
                }
            });

            animatorSet.start();
        }
    }

    /**
     * The animated float is truncated to an int height: 225.6 becomes 225.
     */
    private void updateLayoutHeight(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        if (layoutBottom != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) layoutBottom.getLayoutParams();
            layoutParams.height = (int) value;
            layoutBottom.setLayoutParams(layoutParams);
        }
    }

    /**
     * Clearing the flags lets the next onCreateView run the entry animation again.
     */
    private void endEntryAnimation() {

        if (layoutBottom != null) {
            layoutBottom.clearAnimation();
        }

        isAnimating = false;
        isLocked = false;
    }
}
