/*
 * Shows a panel of seven seek bars that start at zero and pass each change to an AdjustListener.
 * Each bar has its own button that sets it back to zero. One ValueAnimator drives the height of
 * adjustLayout between an expanded height, a collapsed height and a one-pixel height used by hide.
 * It reports every frame to the listener. onViewCreated finds the views, computes the heights,
 * creates the animator and starts the first opening, so it must run before toggleExpanded or hide.
 * When the hide animation ends, the listener gets onAdjustClosed and is dropped, and then remove()
 * is called.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;

public class FragmentAdjust extends CandyFragment implements StartPointSeekBar.OnSeekBarChangeListener {
    /**
     * onAnimationProgress receives the current animated height in pixels. onSeekBarChanged
     * receives the bar's value truncated to int, with fromUser always true. onAdjustClosed fires
     * after the hide animation ends.
     */
    public interface AdjustListener {
        void onAnimationProgress(float progress);

        void onSeekBarChanged(StartPointSeekBar seekBar, int progress, boolean fromUser);

        void onAdjustClosed();
    }

    private ConstraintLayout rootLayout;
    private ConstraintLayout seekbarLayout;
    private ConstraintLayout adjustLayout;
    private ScaleConstraintLayout closeButton;
    private ImageView closeIcon;
    /**
     * Starts true because onViewCreated opens the panel to expandedHeight.
     */
    private boolean expanded = true;
    /**
     * This and the three heights below are pixel values computed in onViewCreated.
     */
    private float expandedHeight;
    private float collapsedHeight;
    private float seekbarTotalHeight;
    private float closeButtonHeight;

    private AdjustListener listener;
    /**
     * A single animator serves every height change; animateHeight replaces its start and end
     * values each time.
     */
    private ValueAnimator heightAnimator;
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Without a registered listener, frames change nothing, so the panel keeps its height
            // until setAdjustListener is called.
            if (listener != null && adjustLayout != null) {
                float progress = (float) animation.getAnimatedValue();

                // The layout is made visible once it starts growing and is never hidden here.
                if (progress > 0 && adjustLayout.getVisibility() != View.VISIBLE) {
                    adjustLayout.setVisibility(View.VISIBLE);
                }

                listener.onAnimationProgress(progress);
                // The cast truncates, so a frame value of 312.7 sets a height of 312.
                CameraLayoutHelper.setHeight((int) progress, adjustLayout);
            }
        }
    };


    private StartPointSeekBar brightnessBar;
    private StartPointSeekBar contrastBar;
    private StartPointSeekBar vibranceBar;
    private StartPointSeekBar whiteBalanceBar;
    private StartPointSeekBar saturationBar;
    private StartPointSeekBar noiseBar;
    private StartPointSeekBar vinetBar;

    private ScaleImageView brightnessButton;
    private ScaleImageView contrastButton;
    private ScaleImageView vibranceButton;
    private ScaleImageView whiteBalanceButton;
    private ScaleImageView saturationButton;
    private ScaleImageView noiseButton;
    private ScaleImageView vinetButton;

    private TextView brightnessLabel;
    private TextView contrastLabel;
    private TextView vibranceLabel;
    private TextView whiteBalanceLabel;
    private TextView saturationLabel;
    private TextView noiseLabel;
    private TextView lomoLabel;

    private FragmentEditImage editFragment;

    @Override
    public void onProgressChanged(final StartPointSeekBar seekBar, final double progress) {
        if (listener != null) {
            // The cast truncates toward zero, so -12.9 becomes -12.
            listener.onSeekBarChanged(seekBar, (int) progress, true);
        }
    }

    @Override
    public void onStartTrackingTouch(StartPointSeekBar seekBar) {
        // Returns early while the fragment is not attached.
        if (getActivity() ==null|| getActivity().getSupportFragmentManager() ==null)
            return;

        if(editFragment==null)
        {
            // Looked up once, on the first touch. It stays null if the parent is some other
            // fragment type and is not looked up again after it is set.
            editFragment = getParentFragment() instanceof FragmentEditImage ? (FragmentEditImage) getParentFragment() : null;
        }
    }

    @Override
    public void onStopTrackingTouch(StartPointSeekBar seekBar) {

    }


    /**
     * Must be set for the height animation to take effect, because the update listener skips
     * frames while this is null.
     */
    public void setAdjustListener(AdjustListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_adjust;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void init() {

    }

    @Override
    protected void findViews(View view) {

    }

    @Override
    public void onDestroyView() {
        Logger.trace();

        // Only rootLayout is released and cleared; the other view fields keep their references.
        if (rootLayout != null) {
            ViewUtil.release(rootLayout);
            rootLayout = null;
        }

        super.onDestroyView();
    }

    public void hide() {
        // Uses heightAnimator, so it needs onViewCreated to have run first.
        heightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAdjustClosed();
                    // Clearing the listener makes onAdjustClosed fire once, and any later frames
                    // stop changing the height.
                    listener = null;
                }
                remove();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Replaces the 300 ms that later toggles use, so closing takes 500 ms.
        heightAnimator.setDuration(500);
        // animateHeight raises 0 to 1, so the panel shrinks to one pixel.
        animateHeight(0);
    }

    public void rotateCloseIcon(final boolean expand) {
        if (closeIcon != null) {
            // Collapsing from the expanded state turns the icon to 180. Expanding turns it to 360
            // and then sets it back to 0, which looks the same. The next collapse then turns 0 to
            // 180 in the same direction again instead of spinning backwards from 360.
            closeIcon.animate().rotation(expand ? 180 : 360).setDuration(200).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!expand && closeIcon != null) {
                        closeIcon.setRotation(0);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    public void rotateView(float degree, int animTime) {
        // True except at ±90 and ±270. At those angles btnScale is 0.8; for example, 90 gives 0.8
        // and 180 gives 1.0.
        boolean animation = (Math.abs(degree) != 90.0f && Math.abs(degree) != 270.0f);

        float btnScale = animation ? 1.0f : 0.8f;

        updateRotation(degree, animTime, btnScale);
    }

    protected void updateRotation(float degree, int animTime, float btnScale) {
        getView();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final CameraLayoutHelper layoutHelper = CameraLayoutHelper.getInstance(getContext());

        // The layout's root view must be a ConstraintLayout or this cast throws.
        rootLayout = (ConstraintLayout) view;
        adjustLayout = rootLayout.findViewById(R.id.layout_adjust);

        // The close button is inside adjustLayout, so it grows and shrinks with the panel.
        closeButton = adjustLayout.findViewById(R.id.btn_adjust_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpanded();
            }
        });
        closeIcon = closeButton.findViewById(R.id.iv_adjust_close);


        Logger.trace();

        seekbarLayout = rootLayout.findViewById(R.id.layout_sb);
        // Swallows clicks so they don't reach the views underneath
        seekbarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // findSeekBar sets each bar to zero and registers this fragment as its listener.
        brightnessBar = findSeekBar(R.id.sb_brightness);
        contrastBar = findSeekBar(R.id.sb_contrast);
        vibranceBar = findSeekBar(R.id.sb_vibrance);
        whiteBalanceBar = findSeekBar(R.id.sb_white_balance);
        saturationBar = findSeekBar(R.id.sb_saturation);

        noiseBar = findSeekBar(R.id.sb_noise);
        vinetBar = findSeekBar(R.id.sb_vinet);


        brightnessLabel = seekbarLayout.findViewById(R.id.tv_brightness);
        contrastLabel = seekbarLayout.findViewById(R.id.tv_contrast);
        vibranceLabel = seekbarLayout.findViewById(R.id.tv_vibrance);
        whiteBalanceLabel = seekbarLayout.findViewById(R.id.tv_white_balance);
        saturationLabel = seekbarLayout.findViewById(R.id.tv_saturation);
        noiseLabel = seekbarLayout.findViewById(R.id.tv_noise);
        lomoLabel = seekbarLayout.findViewById(R.id.tv_lomo);



        brightnessButton = findButton(R.id.btn_brightness);
        contrastButton = findButton(R.id.btn_contrast);
        vibranceButton = findButton(R.id.btn_vibrance);
        whiteBalanceButton = findButton(R.id.btn_white_balance);
        saturationButton = findButton(R.id.btn_saturation);
        noiseButton = findButton(R.id.btn_noise);
        vinetButton = findButton(R.id.btn_vinet);

        // Adjust layout

        layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()),
                R.dimen.fragment_edit_adjust_font_size,
                new TextView[]{brightnessLabel, contrastLabel, vibranceLabel, whiteBalanceLabel, saturationLabel, noiseLabel,lomoLabel});


        float seekbarHeight = layoutHelper.getDimension(R.dimen.fragment_edit_adjust_seekbar_height);
        float seekbarPaddingTb = layoutHelper.getDimension(R.dimen.fragment_edit_adjust_seekbar_padding_tb);
        closeButtonHeight = layoutHelper.getDimension(R.dimen.fragment_edit_adjust_btn_close_height);
        // Seven bars in all. With a close button of 40, bars of 30 and padding of 10, the expanded
        // height is 40 + 1 + 210 + 20 = 271.
        seekbarTotalHeight = 7 * seekbarHeight;
        expandedHeight = closeButtonHeight + 1 + seekbarTotalHeight + 2 * seekbarPaddingTb;
		// The collapsed height keeps the close button plus CameraConfig.collapsedOffset.
		collapsedHeight = closeButtonHeight + 1 + CameraConfig.collapsedOffset;

        // Widths, heights and paddings are set from dimensions only when resizing is needed;
        // otherwise the XML values stay. The heights above are computed from the dimensions either
        // way.
        if (layoutHelper.isResizeNeeded()) {


            CameraLayoutHelper.setWidth((int) layoutHelper.getDimension(R.dimen.fragment_edit_adjust_tv_width), brightnessLabel, contrastLabel, vibranceLabel, whiteBalanceLabel, saturationLabel, noiseLabel,lomoLabel);
            CameraLayoutHelper.setHeight((int) closeButtonHeight, closeButton);

            int iclose = (int) layoutHelper.getDimension(R.dimen.fragment_edit_adjust_btn_close_padding_tb);
            closeButton.setPadding(closeButton.getPaddingLeft(), iclose,
                    closeButton.getPaddingRight(), iclose);

            int sbPadding = (int) seekbarPaddingTb;
            seekbarLayout.setPadding(seekbarLayout.getPaddingLeft(), sbPadding,
                    seekbarLayout.getPaddingRight(), sbPadding);

            CameraLayoutHelper.setWidth((int) layoutHelper.getDimension(R.dimen.fragment_edit_adjust_btn_width),
                    brightnessButton, contrastButton, vibranceButton, whiteBalanceButton, saturationButton, noiseButton,vinetButton
            );
        }

        // The seek bar area keeps its full height, and only adjustLayout's height is animated, so
        // collapsing cuts the bars off rather than squeezing them.
        CameraLayoutHelper.setHeight((int) (expandedHeight - closeButtonHeight), seekbarLayout);

        heightAnimator = new ValueAnimator();
        // 500 ms is set before the first opening starts. Later toggles use the 300 ms set when
        // that opening ends, and hide sets 500 again.
        heightAnimator.setDuration(500);
        heightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        heightAnimator.addUpdateListener(animatorUpdateListener);
        // This listener removes itself inside its own callback, so the 300 ms duration is set only
        // once, when the first opening ends.
        heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                animation.setDuration(300);
            }
        });

        // The view has not been laid out yet, so getHeight() is 0 and the panel grows from 0 to
        // the expanded height.
        animateHeight(expandedHeight);
    }

    @Override
    protected void onClickView(View v) {
        // A click on any other id does nothing.
        int id = v.getId();

        switch (id) {

            case R.id.btn_brightness:
                // The second argument to setValue is true on every reset; findSeekBar's initial
                // setValue omits it.
                if (brightnessBar != null) brightnessBar.setValue(0.0, true);
                break;
            case R.id.btn_contrast:
                if (contrastBar != null) contrastBar.setValue(0.0, true);
                break;
            case R.id.btn_noise:
                if (noiseBar != null) noiseBar.setValue(0.0, true);
                break;
            case R.id.btn_saturation:
                if (saturationBar != null) saturationBar.setValue(0.0, true);
                break;
            case R.id.btn_vibrance:
                if (vibranceBar != null) vibranceBar.setValue(0.0, true);
                break;
            case R.id.btn_vinet:
                if (vinetBar != null) vinetBar.setValue(0.0, true);
                break;

            case R.id.btn_white_balance:
                if (whiteBalanceBar != null) whiteBalanceBar.setValue(0.0, true);
                break;
        }
    }

    private void animateHeight(float target) {
        if (heightAnimator == null || adjustLayout == null) return;
        // Example: hide passes 0, which becomes 1, so the layout ends one pixel tall and is never
        // set invisible.
        if (target <= 0) {
            target = 1;
        }

        // Starting from the current height lets a toggle in the middle of an animation continue
        // from where the panel is; start() restarts an animator that is already running.
        heightAnimator.setFloatValues(adjustLayout.getHeight(), target);
        heightAnimator.start();
    }

    public void toggleExpanded() {
        // Receives the state before it is flipped; see rotateCloseIcon for how each value is used.
        rotateCloseIcon(expanded);
        expanded = !expanded;
        animateHeight(expanded ? expandedHeight : collapsedHeight);
    }

    private StartPointSeekBar findSeekBar(int id) {
        StartPointSeekBar seekBar = rootLayout.findViewById(id);
        // Every bar starts at zero, which matches what the reset buttons restore.
        seekBar.setValue(0.0);
        seekBar.setOnSeekBarChangeListener(this);
        return seekBar;
    }

    private ScaleImageView findButton(int id) {
        ScaleImageView button = rootLayout.findViewById(id);
        // Every button's clicks go to this fragment as listener.
        button.setOnClickListener(this);
        return button;
    }


}
