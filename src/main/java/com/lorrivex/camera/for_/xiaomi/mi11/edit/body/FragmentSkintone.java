/*
 * Runs the skin-tone brush screen: a SkintoneView paints the photo, and a bottom bar picks whiten,
 * darken or eraser mode. A slide-up adjust panel, a strength slider and a press-and-hold compare
 * button sit around it. applyLayout looks up the views, sizes the bottom bar and spacer from
 * CameraConfig, hands the bitmap to the view and syncs the icons with the current mode. Mode
 * clicks pass through updateModeIcons into the view's whitening and eraser flags. The slider
 * listener and the compare touch listener are attached only once onSizeChanged is called. The
 * inherited exiting and touchLocked flags gate clicks, slider events and touches throughout.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.body;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Space;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.JPBeautyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.SkintoneView;

import io.reactivex.Single;

public class FragmentSkintone extends JPBeautyFragment {
    /**
     * Takes no arguments, so the fragment starts in DARKEN mode unless setMode is called before
     * its layout is applied.
     */
    public static FragmentSkintone newInstance() {
        FragmentSkintone frag = new FragmentSkintone();
        return frag;
    }

    private SkintoneView skintoneView;

    private ConstraintLayout adjustLayout;
    private ConstraintLayout whiteningButton;
    private ConstraintLayout darkenButton;
    private ConstraintLayout eraserButton;
    private ScaleImageView directOpacityButton;
    private ScaleImageView closeButton;
    private ImageView whiteningIcon;
    private ImageView darkenIcon;
    private ImageView eraserIcon;
    private Space bottomSpace;

    /**
     * Slider position restored in onReset; the view receives 30, because 15 is added to every
     * slider value before it reaches the view.
     */
    private int          defaultProgress = 15;

    /**
     * Only one mode is active at a time; updateModeIcons maps DARKEN to both view flags false,
     * WHITEN to whitening only and ERASER to eraser only.
     */
    public enum Mode {
        WHITEN,
        DARKEN,
        ERASER
    }

    /**
     * Also picks the guide animation in applyLayout: the white tanning guide for WHITEN, the
     * default tanning guide otherwise.
     */
    private Mode mode = Mode.DARKEN;

    /**
     * Only stores the value; icons and view flags are synced from it in applyLayout, so a call
     * made after that leaves them stale until a mode button is clicked.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    protected void applyLayout(View rootView) {
        super.applyLayout(rootView);

        skintoneView = root.findViewById(R.id.layout_skintone);

        ConstraintLayout bottomLayout = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams bottomLayoutParams = bottomLayout.getLayoutParams();
        // The bar height comes from CameraConfig rather than the layout file.
        bottomLayoutParams.height = CameraConfig.bottomBarHeight;
        bottomLayout.setLayoutParams(bottomLayoutParams);
        bottomLayout.setBackgroundColor(0xffffffff);

        adjustLayout = root.findViewById(R.id.layout_adjust);
        // Raised so the panel draws above its sibling views while it slides over them.
        adjustLayout.bringToFront();

        whiteningButton = root.findViewById(R.id.btn_whitening);
        whiteningButton.setOnClickListener(this);
        darkenButton = root.findViewById(R.id.btn_darken);
        darkenButton.setOnClickListener(this);
        eraserButton = root.findViewById(R.id.btn_eraser);
        eraserButton.setOnClickListener(this);
        closeButton = root.findViewById(R.id.btn_edit_close);
        closeButton.setOnClickListener(this);

        eraserIcon = root.findViewById(R.id.iv_eraser);
        whiteningIcon = root.findViewById(R.id.iv_whitening);
        darkenIcon = root.findViewById(R.id.iv_darken);

        directOpacityButton = rootView.findViewById(R.id.btn_direct_opacity);
        directOpacityButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);

        bottomSpace = root.findViewById(R.id.space_bottom);
        // Clones the root's current constraints, changes only the spacer height and re-applies
        // them, so every other constraint is kept.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone((ConstraintLayout) root);
        constraintSet.constrainHeight(bottomSpace.getId(), CameraConfig.spaceBottomHeight);
        constraintSet.applyTo((ConstraintLayout) root);

        undoRedoEnabled = true;
        // Slider padding, thumb offset and side margins are swapped for resized dimens only when
        // layoutHelper reports a resize; onReset later sets the side margins to 25dp.
        if (layoutHelper.isResizeNeeded()) {
            int padding = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
            valueSeekBar.setPadding(padding, valueSeekBar.getPaddingTop(), padding, valueSeekBar.getPaddingBottom());
            valueSeekBar.setThumbOffset((int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset));

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) valueSeekBar.getLayoutParams();
            layoutParams.leftMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_darkcircle_seekbar_margin_left);
            layoutParams.rightMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_darkcircle_seekbar_margin_right);
            valueSeekBar.setLayoutParams(layoutParams);
        }

        this.undoRedoLayout = null;

        // Needs skintoneView from the lookup above, since it calls setActivity and setData on it
        // right away.
        dismissOnNoBitmap();
        setResetAction(() -> resetView());
        sendSizeEvent(mode == Mode.WHITEN ? R.raw.guide_tanning_white : R.raw.guide_tanning, R.string.guide_skintone);
        // Applies the starting mode to the icons and to the view before the user can touch
        // anything.
        updateModeIcons();

        Logger.e("end");
    }

    /**
     * Resets the skintone view
     */
    private void resetView() {
        if (skintoneView != null) {
            skintoneView.reset();
        }
        // The memory the dropped strokes held is freed along with the reset.
        MemoryUtil.cleanUp();
    }

    private void animateAdjustPanel(boolean show) {
        Logger.e("Tobias : " + show + " / " + adjustLayout.getHeight());
        if (show) {
            // A GONE view is skipped in layout and reports height 0; INVISIBLE gets it laid out,
            // so the posted slide-in reads its real height.
            if (adjustLayout.getVisibility() == View.GONE) {
                adjustLayout.setVisibility(View.INVISIBLE);
            }

            // Posted so the slide runs after the pending layout pass has measured the panel.
            adjustLayout.post(() -> slideInPanel());
        } else {
            adjustLayout.post(() -> {
                slideOutPanel();
            });
        }
    }

    /**
     * Animates sliding in the bottom adjust panel
     */
    private void slideInPanel() {
        // Places the panel one full height below its resting spot before making it visible, so it
        // appears off the bottom; for a 400px panel the animation then runs 400 to 0 over 300 ms.
        adjustLayout.setTranslationY(adjustLayout.getHeight());
        adjustLayout.setVisibility(View.VISIBLE);
        ValueAnimator translation = ValueAnimator.ofFloat(adjustLayout.getTranslationY(), 0.0F);
        ConstraintSet set = new ConstraintSet();
        // One ConstraintSet serves every frame; each frame re-clones the root first, so layout
        // changes made meanwhile are kept and only the panel's translation is overwritten.
        translation.addUpdateListener(animation -> updateSlideInFrame(set, animation));
        translation.setDuration(300);
        translation.setInterpolator(new DecelerateInterpolator());
        translation.start();
    }

    /**
     * Updates the view state for the slide-in animation.
     *
     * @param set       ConstraintSet reused for each frame
     * @param animation ValueAnimator for this animation
     */
    private void updateSlideInFrame(ConstraintSet set, ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        // Cloning each frame instead of once keeps the set from applying a stale snapshot of the
        // other constraints.
        set.clone((ConstraintLayout) root);
        set.setTranslationY(adjustLayout.getId(), value);
        set.applyTo((ConstraintLayout) root);
    }

    /**
     * Animates sliding out the bottom adjust panel
     */
    private void slideOutPanel() {
        // Starts from the current translation, so a slide-out that interrupts a slide-in continues
        // from wherever the panel is, down to one full height.
        ValueAnimator translation = ValueAnimator
                .ofFloat(adjustLayout.getTranslationY(), adjustLayout.getHeight());
        ConstraintSet set = new ConstraintSet();
        translation.addUpdateListener(animation -> updateSlideOutFrame(set, animation));
        translation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (adjustLayout != null) {
                    // Left INVISIBLE rather than GONE, so the direct-opacity toggle and
                    // onBackPressed treat it as closed, and the next show skips the GONE branch.
                    adjustLayout.setVisibility(View.INVISIBLE);
                }
            }

        });
        translation.setDuration(300);
        translation.setInterpolator(new DecelerateInterpolator());
        translation.start();
    }

    /**
     * Updates the view state for the slide-out animation.
     *
     * @param set       ConstraintSet reused for each frame
     * @param animation ValueAnimator for this animation
     */
    private void updateSlideOutFrame(ConstraintSet set, ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        set.clone((ConstraintLayout) root);
        set.setTranslationY(adjustLayout.getId(), value);
        set.applyTo((ConstraintLayout) root);
    }


    /**
     * Hands the source bitmap to the skintone view, falling back to the shared thumbnail.
     */
    private void dismissOnNoBitmap() {
        skintoneView.setActivity(getActivity());
        if(bitmap != null) {
            // The fragment itself is passed as the view's callback target.
            skintoneView.setData(bitmap, imageSize, progressBar, this);
        } else {
            skintoneView.setData(CameraConfig.thumbnailBitmap, imageSize, progressBar, this);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_skintone;
    }

    @Override
    protected void init() {
    }

    /**
     * Returns null when a save is already running or the view yields no Single; on success the
     * spinner is left visible, since nothing here hides it.
     */
    public Single<Bitmap> apply(Bitmap bit) {
        if (progressBar != null) {
            // Spinner visibility serves as the busy flag, so a second apply during a save returns
            // null instead of starting another save.
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }
        Single<Bitmap> obs = skintoneView.saveBitmap(bit);
        if(obs != null){
            return obs;
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View v) {
        // touchLocked is set while the compare button is held, so no tool or mode change can
        // happen during the comparison.
        if (touchLocked) {
            return;
        }

        if (exiting) {
            return;
        }

        // The base class handles the click first; the switch below only adds this screen's
        // buttons.
        super.onClickView(v);

        switch (v.getId()) {
            case R.id.btn_edit_close: {
                animateAdjustPanel(false);
                break;
            }
            case R.id.btn_whitening: {
                mode = Mode.WHITEN;
                updateModeIcons();
                break;
            }
            case R.id.btn_eraser: {
                mode = Mode.ERASER;
                updateModeIcons();
                break;
            }
            case R.id.btn_darken: {
                mode = Mode.DARKEN;
                updateModeIcons();
                break;
            }
            case R.id.btn_direct_opacity: {
                // Toggles the panel: VISIBLE hides it, while INVISIBLE or GONE shows it.
                animateAdjustPanel(adjustLayout.getVisibility() != View.VISIBLE);
                break;
            }
            case R.id.btn_move: {
                // Returns before toggling, so moveMode never changes without the view being told.
                if (skintoneView == null) return;
                toggleMoveMode();
                skintoneView.setMoving(moveMode);
                break;
            }
        }
    }

    @Override
    public void onShow() {
        buttonsVisible = true;
        showControls(true);
    }

    @Override
    public void onReset() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        // Fixed 25dp side margins, replacing any resized margins set in applyLayout.
        layoutParams.setMargins(layoutHelper.dpToPx(25), layoutParams.topMargin, layoutHelper.dpToPx(25), layoutParams.bottomMargin);
        valueSeekBar.setLayoutParams(layoutParams);

        if (bottomLayout != null) {
            ConstraintLayout.LayoutParams bottomLayoutParams = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
            bottomLayoutParams.setMargins(0,0,0,0);
            bottomLayout.setLayoutParams(bottomLayoutParams);
        }

        // The slider starts at defaultProgress and the view gets it plus 15, as from the listener, before it
        // becomes visible.
        valueSeekBar.setProgress(defaultProgress);
        skintoneView.setProgress(valueSeekBar.getProgress() + 15);
        skintoneView.setVisibility(View.VISIBLE);
        setUndoRedoEnabled(true);
    }

    @Override
    public boolean onBackPressed() {
        // Each back press undoes one layer: first the open panel, then move mode, and only then
        // the base behaviour.
        if (adjustLayout != null && adjustLayout.getVisibility() == View.VISIBLE) {
            animateAdjustPanel(false);
            return true;
        }
        if (moveMode) {
            toggleMoveMode();
            // Passes false explicitly instead of moveMode, because this branch runs only when move
            // mode was on.
            skintoneView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onLayoutChanged(int undoLen, int redoLen, int curOper, int forceTransparent) {

    }

    @Override
    public void onSizeChanged(int maxstep, int progress) {
        // Slider events reach the view only after this listener is attached here; before then,
        // moving the slider does not change the brush.
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }
                // Offset by 15, so slider 0 gives the view 15 and slider 15 gives it 30.
                skintoneView.setProgress(progress + 15);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }
                if (skintoneView != null) {
                    // The size preview circle is shown only while the slider is being dragged and
                    // is hidden again on release.
                    skintoneView.showCircle(true);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }
                if (skintoneView != null) {
                    skintoneView.showCircle(false);
                }
            }
        });
        backHandled = true;
        // One listener is shared by three buttons, but its body only reacts to the view with id
        // btn_original.
        undoButton.setOnTouchListener(originalButtonTouchListener);
        originalButton.setOnTouchListener(originalButtonTouchListener);
        redoButton.setOnTouchListener(originalButtonTouchListener);
        // The spinner is hidden here, once the view has reported its size.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onExitStateChanged(boolean exit) {
        if (skintoneView != null) {
            skintoneView.setHideStatus(exit);
        }
    }

    @Override
    protected void releaseResources() {
        if (skintoneView != null) {
            // The touch listener is cleared and the view released before the view is
            // dropped, so no callback reaches a destroyed view.
            skintoneView.setOnTouchListener(null);
            skintoneView.destory();
            ViewUtil.release(skintoneView);
        }
        // Dropped after the view is released, so the buttons' references to it are the only ones
        // left.
        originalButtonTouchListener = null;
    }

    /**
     * Press-and-hold compare: a press locks input and shows the original bitmap; a release or
     * cancel unlocks input and restores the edited one.
     */
    private View.OnTouchListener originalButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returns false while exiting, so the touch is not consumed and other handlers still
            // get it.
            if (exiting) {
                return false;
            }
            if (view.getId() == R.id.btn_original) {
                // ACTION_MASK strips the pointer-index bits, so only the primary down, up and
                // cancel actions match; moves fall through without a state change.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        touchLocked = true;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                        skintoneView.showOriginalBitmap(true);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        touchLocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        skintoneView.showOriginalBitmap(false);
                        break;
                    }
                }
                // Runs on every event for this button, moves included, with whatever lock state
                // the switch left.
                updateEditImage(touchLocked);
            }
            return true;
        }
    };

    /**
     * Update mode icons.
     */
    private void updateModeIcons() {
        // The active mode gets its selected drawable and the other two get their normal one.
        whiteningIcon.setImageResource(mode == Mode.WHITEN
                ? R.drawable.edit_btn_whiten_sel
                : R.drawable.edit_btn_whiten);
        darkenIcon.setImageResource(mode == Mode.DARKEN
                ? R.drawable.edit_btn_darken_sel
                : R.drawable.edit_btn_darken);
        eraserIcon.setImageResource(mode == Mode.ERASER
                ? R.drawable.edit_btn_eraser_sel
                : R.drawable.edit_btn_eraser);
        // DARKEN clears both view flags, so darkening is whatever the view does when neither flag
        // is set.
        if (skintoneView != null) {
            skintoneView.setWhiteningMode(mode == Mode.WHITEN);
            skintoneView.setEraserMode(mode == Mode.ERASER);
        }
    }
}
