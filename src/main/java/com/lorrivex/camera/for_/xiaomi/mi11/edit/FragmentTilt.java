/*
 * Tilt-correction editor screen with three modes: straighten, horizontal and vertical. The mode
 * buttons choose which adjustment a single centre-start seek bar drives. Each mode's value is
 * stored in TiltView and reloaded into the seek bar when its button is picked. A 3×3 guide grid
 * appears while the bar is dragged and fades out afterwards, and holding the original button shows
 * the unedited bitmap. apply() starts TiltView's save and uses the progress bar's visibility to
 * refuse a second save while one is running.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.JPBeautyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.GuideOverlayView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.TiltView;

import io.reactivex.Single;

public class FragmentTilt extends JPBeautyFragment {


    /**
     * Shared between the seek bar listener, the mode buttons, the original button and apply(). It
     * stores the progress for each mode.
     */
    private TiltView tiltView;
    private StartPointSeekBar seekBar;

    private ProgressBar progressBar2;
    private ImageView straightenButton;
    private ImageView horizontalButton;
    private ImageView verticalButton;
    private TextView straightenLabel;
    private TextView horizontalLabel;
    private TextView verticalLabel;
    private Animation fadeOutAnimation;
    private GuideOverlayView guideOverlay;

    /**
     * The mode is kept as a TiltView.Mode ordinal and compared by ordinal in dismissOnNoBitmap.
     */
    private int mode = TiltView.Mode.STRAIGHTEN.ordinal();

    public static FragmentTilt newInstance() {
        return new FragmentTilt();
    }

    @Override
    protected void applyLayout(View v) {

        tiltView = root.findViewById(R.id.layout_tilt_view);
        // On API 11 to 17 the tilt view is drawn in software. Below API 11 setLayerType is not
        // available, so it is skipped.
        if (Build.VERSION.SDK_INT < 18) {
            if (Build.VERSION.SDK_INT >= 11) {
                tiltView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        ConstraintLayout layout_bottom = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams param = layout_bottom.getLayoutParams();

        param.height = CameraConfig.bottomBarHeight;
        layout_bottom.setLayoutParams(param);
        layout_bottom.setBackgroundColor(Color.WHITE);

        // The fade-out hides the guide grid only when it finishes. A reset fade leaves the grid
        // visible.
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                guideOverlay.setVisibility(View.GONE);
            }
        });

        guideOverlay = root.findViewById(R.id.layout_guide);
        // Three guidelines per axis, each 1dp wide. The image size is given only when a bitmap is
        // present.
        guideOverlay.setGuidelines(3);
        if (bitmap != null) guideOverlay.setImageSize(bitmap.getWidth(), bitmap.getHeight());
        guideOverlay.setGuideLineWidth((int) CameraLayoutHelper.getInstance(getContext()).dpToPx(1f));

        // The grid is sized to the image area divided by 1.3 and centred in the parent. For
        // example, 1300×975 gives a 1000×750 grid.
        ConstraintLayout.LayoutParams param_guide = new ConstraintLayout.LayoutParams((int) (imageSize[0] / 1.3d), (int) (imageSize[1] / 1.3d));
        param_guide.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        param_guide.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        param_guide.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        param_guide.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        guideOverlay.setLayoutParams(param_guide);

        // Pressing the original button swaps in the unedited bitmap, handled by
        // originalTouchListener below.
        originalButton.setOnTouchListener(originalTouchListener);

        seekBar = root.findViewById(R.id.sb_value);
        seekBar.setTextInfo(FontUtil.getTypeface(getContext()), layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tilt_btn_value_font_size), Color.WHITE);
        // The value starts at 0. The thumb text and labels are set later when straighten mode is
        // selected.
        seekBar.setValue(0D);

        Drawable thumb = ResourcesCompat.getDrawable(getResources(), R.drawable.draw_thumb_zoom_effect, null);
        seekBar.setThumb(thumb);
        // When the preview size is known, the bar width becomes 60% of the preview width on the
        // bar's own layout params object. For example, 1080 gives 648.
        if (CameraConfig.previewSize != null) {
            param = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
            param.width = (int) (CameraConfig.previewSize.x * 0.6f);
        }
        // Every callback does nothing while the screen is exiting or touch is locked.
        seekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar bar, double progress) {
                if (exiting) return;

                if (touchLocked) return;

                // The bar's double value is truncated to int before it reaches the tilt view.
                tiltView.setProgress((int) progress);

                dismissOnNoBitmap();
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar bar) {
                if (exiting) return;

                if (touchLocked) return;

                // A new drag cancels a fade still running from the previous drag, so the grid
                // stays visible.
                if (!fadeOutAnimation.hasEnded()) {
                    fadeOutAnimation.reset();
                    guideOverlay.clearAnimation();
                }
                buttonsVisible = true;
                guideOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar bar) {
                if (exiting) return;

                if (touchLocked) return;

                // Releasing the bar starts the fade, and its end listener hides the grid.
                guideOverlay.startAnimation(fadeOutAnimation);
            }
        });

        progressBar2 = root.findViewById(R.id.pb_beauty);

        ConstraintLayout containerStraighten = root.findViewById(R.id.layout_straighten);
        ConstraintLayout containerHorizontal = root.findViewById(R.id.layout_horizontal);
        ConstraintLayout containerVertical = root.findViewById(R.id.layout_vertical);

        straightenButton = containerStraighten.findViewById(R.id.btn_straighten);
        straightenButton.setOnClickListener(this);
        horizontalButton = containerHorizontal.findViewById(R.id.btn_horizontal);
        horizontalButton.setOnClickListener(this);
        verticalButton = containerVertical.findViewById(R.id.btn_vertical);
        verticalButton.setOnClickListener(this);

        straightenLabel = containerStraighten.findViewById(R.id.tv_straighten);
        horizontalLabel = containerHorizontal.findViewById(R.id.tv_horizontal);
        verticalLabel = containerVertical.findViewById(R.id.tv_vertical);

        layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tilt_btn_value_font_size, new TextView[]{straightenLabel, verticalLabel, horizontalLabel});

        // The tilt view gets the bitmap, the display size, the progress bar and the starting mode.
        tiltView.setData(bitmap, imageSize, progressBar2, mode);

        if (moveButton != null) moveButton.setVisibility(View.GONE);

        // An empty click listener makes the root clickable, so taps on empty space are consumed
        // there.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nothing ..
            }
        });
        // Selects straighten mode through the normal click path, which also syncs the bar, the
        // labels and the button alpha. Like any click, it is skipped if touch is locked or the
        // screen is exiting.
        onClickView(straightenButton);

        layoutHelper.styleButton(originalButton);

        // Sets the inherited backHandled flag to true.
        backHandled = true;

        Logger.e("end");
    }

    @Override
    protected void onExitStateChanged(boolean start) {
        // Passes the exit state straight to the tilt view.
        if (tiltView != null) tiltView.setHideStatus(start);
    }

    /**
     * Returns null in two cases: a save is already running, or TiltView produced no Single.
     * Callers must check for null.
     */
    public Single<Bitmap> apply(Bitmap bitmap) {
        if (progressBar2 != null) {
            // A visible progress bar means a save is already running, so a second request is
            // refused.
            if (progressBar2.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar2.setVisibility(View.VISIBLE);
        }
        Single<Bitmap> b = tiltView.saveBitmap(bitmap);
        if (b != null) {
            return b;
        } else {
            // The progress bar is hidden again here only when no Single was produced.
            if (progressBar2 != null) progressBar2.setVisibility(View.GONE);
        }
        return null;
    }

    @Override
    protected void onClickView(View v) {
        if (touchLocked) {
            return;
        }

        if (exiting) {
            return;
        }

        super.onClickView(v);

        // Any mode switch while the grid is showing and no fade is running starts the fade.
        if (guideOverlay.getVisibility() == View.VISIBLE && fadeOutAnimation.hasEnded()) {
            guideOverlay.startAnimation(fadeOutAnimation);
        }

        switch (v.getId()) {
            // Each mode case selects the mode, loads that mode's stored value into the bar,
            // refreshes the labels and thumb, and shows the chosen button at full alpha with the
            // others at 0.4.
            case R.id.btn_straighten:
                mode = TiltView.Mode.STRAIGHTEN.ordinal();
                tiltView.setMode(mode);
                seekBar.setValue(tiltView.getStraightenProgress());
                dismissOnNoBitmap();

                horizontalButton.setAlpha(0.4f);
                verticalButton.setAlpha(0.4f);
                straightenButton.setAlpha(1f);
                break;
            case R.id.btn_horizontal:
                mode = TiltView.Mode.HORIZONTAL.ordinal();
                tiltView.setMode(mode);
                seekBar.setValue(tiltView.getHorizontalProgress());
                dismissOnNoBitmap();

                horizontalButton.setAlpha(1f);
                verticalButton.setAlpha(0.4f);
                straightenButton.setAlpha(0.4f);
                break;
            case R.id.btn_vertical:
                mode = TiltView.Mode.VERTICAL.ordinal();
                tiltView.setMode(mode);
                seekBar.setValue(tiltView.getVerticalProgress());
                dismissOnNoBitmap();

                horizontalButton.setAlpha(0.4f);
                verticalButton.setAlpha(1f);
                straightenButton.setAlpha(0.4f);
                break;
        }
    }

    /**
     * Builds the signed text for the current bar value: no prefix if it is negative, "+"
     * otherwise. It shows that text on the active mode's label and the thumb, and dims the other
     * two labels to 0.4.
     */
    private void dismissOnNoBitmap() {
        String progress;
        if ((double) seekBar.getProgress() < 0.0d) {
            progress = "" + seekBar.getProgress();
        } else {
            progress = "+" + seekBar.getProgress();
        }
        if (mode == TiltView.Mode.VERTICAL.ordinal()) {
            // The exact string "+0" clears the label. The thumb still shows "+0".
            if (progress.equals("+0")) {
                verticalLabel.setText("");
            } else {
                verticalLabel.setText(progress);
            }
            verticalLabel.setAlpha(1f);
            horizontalLabel.setAlpha(0.4f);
            straightenLabel.setAlpha(0.4f);
        } else if (mode == TiltView.Mode.HORIZONTAL.ordinal()) {
            if (progress.equals("+0")) {
                horizontalLabel.setText("");
            } else {
                horizontalLabel.setText(progress);
            }
            verticalLabel.setAlpha(0.4f);
            horizontalLabel.setAlpha(1f);
            straightenLabel.setAlpha(0.4f);
        } else {
            if (progress.equals("+0")) {
                straightenLabel.setText("");
            } else {
                straightenLabel.setText(progress);
            }
            verticalLabel.setAlpha(0.4f);
            horizontalLabel.setAlpha(0.4f);
            straightenLabel.setAlpha(1f);
        }
        seekBar.setThumbString(progress);
    }

    @Override
    protected void releaseResources() {
        if (root != null) {
            ViewUtil.release(root);
        }

        originalTouchListener = null;

        MemoryUtil.cleanUp();
    }

    /**
     * Acts only on the original button. It returns false while exiting and consumes every other
     * touch.
     */
    private View.OnTouchListener originalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) return false;
            if (v.getId() == R.id.btn_original) {
                // Masking with 255 gives the MotionEvent action without the pointer index bits: 0
                // is DOWN, 1 is UP and 3 is CANCEL.
                switch (event.getAction() & 255) {
                    // While the finger is down, the button shows its selected background and the
                    // tilt view shows the original bitmap.
                    case 0:
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                        tiltView.showOriginalBitmap(true);
                        break;
                    // Lifting the finger or a cancelled gesture restores the normal background and
                    // the edited view, so an interrupted touch does not leave the original on
                    // screen.
                    case 1:
                    case 3:
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        tiltView.showOriginalBitmap(false);
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    };

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_tilt;
    }

    @Override
    protected void init() {

    }
}
