/*
 * Drives the waist-reshaping edit screen by connecting its sliders and buttons to a WaistView that
 * holds and draws the image. applyLayout finds and styles the controls, gives the view the current
 * bitmap (or the camera thumbnail) and registers a reset action. onSizeChanged attaches the slider
 * listeners, sets backHandled and installs the original-button listener, so these stay inert until
 * the first size change. Every slider and click handler returns early while exiting or touchLocked
 * is set. touchLocked stays set while the original button is held. apply hands the output bitmap
 * to WaistView.saveBitmap and returns its Single.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.body;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.JPBeautyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.WaistView;

import io.reactivex.Single;

public class FragmentWaist extends JPBeautyFragment {

    private TextView leftLabel;
    private TextView rightLabel;
    private TextView balanceLabel;
    private TextView amountLabel;
    /**
     * Balance slider whose double value is cast to int for WaistView.setBalance; it is set to 0
     * here and again by the reset action.
     */
    private StartPointSeekBar balanceSeekBar3;
    /**
     * Receives the image, the amount and the balance; the null checks in the reset action,
     * onExitStateChanged and releaseResources cover calls made before applyLayout or after
     * release.
     */
    private WaistView waistView;

    public static FragmentWaist newInstance() {
        return new FragmentWaist();
    }

    @Override
    protected void applyLayout(View view) {
        super.applyLayout(view);

        waistView = root.findViewById(R.id.layout_waist);

        ConstraintLayout bottomLayout = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();

        params.height = CameraConfig.bottomBarHeight;
        bottomLayout.setLayoutParams(params);
        bottomLayout.setBackgroundColor(Color.WHITE);

        moveButton.setOnClickListener(this);

        // measure(0, 0) measures with UNSPECIFIED specs so getMeasuredHeight has a value before
        // any layout pass; the balance slider copies that height so both sliders match.
        valueSeekBar.measure(0, 0);

        balanceSeekBar3 = root.findViewById(R.id.sb_balance);
        ConstraintLayout.LayoutParams params3 = (ConstraintLayout.LayoutParams) balanceSeekBar3.getLayoutParams();
        params3.height = valueSeekBar.getMeasuredHeight();
        balanceSeekBar3.setValue(0);

        leftLabel = root.findViewById(R.id.tv_balance_left);
        rightLabel = root.findViewById(R.id.tv_balance_right);
        balanceLabel = root.findViewById(R.id.tv_balance);
        amountLabel = root.findViewById(R.id.tv_amount);

        if (balanceSeekBar3 != null) balanceSeekBar3.setValue(0);
        resetButton.setOnClickListener(this);

        // Amount and balance labels take the comment text size; the left and right hint labels
        // take the smaller hint size.
        layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_comment_text_size, amountLabel, balanceLabel);
        layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_hint_text_size, leftLabel, rightLabel);

        int textMarginTop = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
        int lrPadding = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);

        // Only the outer side of each hint label is padded: left padding on the left label, right
        // padding on the right one, both by the slider's side padding.
        leftLabel.setPadding(lrPadding, leftLabel.getPaddingTop(), leftLabel.getPaddingRight(), leftLabel.getPaddingBottom());
        ViewGroup.MarginLayoutParams params4 = (ViewGroup.MarginLayoutParams) leftLabel.getLayoutParams();
        params4.topMargin = textMarginTop;
        leftLabel.setLayoutParams(params4);

        rightLabel.setPadding(rightLabel.getPaddingLeft(), rightLabel.getPaddingTop(), lrPadding, rightLabel.getPaddingBottom());
        ViewGroup.MarginLayoutParams params5 = (ViewGroup.MarginLayoutParams) rightLabel.getLayoutParams();
        params5.topMargin = textMarginTop;
        rightLabel.setLayoutParams(params5);

        View bottom = root.findViewById(R.id.layout_bottom);
        bottom.bringToFront();

        // dismissOnNoBitmap needs waistView and onReset needs balanceSeekBar3, so both calls must
        // stay after those lookups.
        dismissOnNoBitmap();
        onReset();

        undoRedoLayout = null;

        // Zeroes both sliders before waistView.reset. It then hands the view its source bitmap
        // again through dismissOnNoBitmap, clears the moved-area flag and forces a redraw.
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if (waistView != null) {
                    if (valueSeekBar != null) {
                        valueSeekBar.setProgress(0);
                    }

                    if (balanceSeekBar3 != null) {
                        balanceSeekBar3.setValue(0);
                    }

                    waistView.reset();

                    undoRedoEnabled = true;

                    dismissOnNoBitmap();
                    hideControls(false);
                    onShow();

                    waistView.setAreaMoved(false);
                    waistView.invalidate();
                }

                MemoryUtil.cleanUp();
            }
        });

        int guideResId = R.raw.guide_waist;
        int guideStringId = R.string.guide_waist;
        sendSizeEvent(guideResId, guideStringId);

        Logger.e("end");
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_waist;
    }

    @Override
    protected void init() {
    }

    @Override
    protected void onExitStateChanged(boolean status) {
        if (waistView != null) waistView.setHideStatus(status);
    }

    /**
     * Passes the activity, then the fragment's bitmap, or CameraConfig.thumbnailBitmap when that
     * is null, together with imageSize and the amount slider's maximum.
     */
    private void dismissOnNoBitmap() {
        waistView.setActivity(getActivity());

        if (bitmap != null) {
            waistView.setData(bitmap, imageSize, valueSeekBar.getMax(), this);
        } else {
            waistView.setData(CameraConfig.thumbnailBitmap, imageSize, valueSeekBar.getMax(), this);
        }
    }

    @Override
    @TargetApi(23)
    public void onClickView(View v) {
        // Clicks are dropped while the original image is being shown or the screen is exiting.
        if (touchLocked) return;
        if (exiting) return;
        super.onClickView(v);
        int id = v.getId();
        // Each press flips moveMode, passes the new mode to the view and clears the view's
        // moved-area flag.
        if (id == R.id.btn_move) {
            if (waistView == null) return;
            toggleMoveMode();
            waistView.setAreaMoved(false);
            waistView.setMoving(moveMode);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Until onSizeChanged sets backHandled, back presses are consumed with no action.
        if (!this.backHandled) return true;
        // In move mode the first back press only leaves move mode; the screen stays open.
        if (moveMode) {
            toggleMoveMode();
            waistView.setMoving(false);
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * A visible progress bar acts as a busy flag: a second call while it shows returns null
     * without starting another save. If saveBitmap returns null, the bar is hidden and null is
     * returned; otherwise the bar is left visible.
     */
    public Single<Bitmap> apply(Bitmap bitmap) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) return null;
            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> observable = waistView.saveBitmap(bitmap);

        if (observable == null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            return observable;
        }

        return null;
    }

    @Override
    public void onShow() {
        valueSeekBar.setProgress(0);
    }

    @Override
    public void onReset() {
        // Gives both sliders 25dp side margins by editing their layout params in place, shows the
        // move button and enables undo and redo.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        params.setMargins(layoutHelper.dpToPx(25), params.topMargin, layoutHelper.dpToPx(25), params.bottomMargin);

        ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) balanceSeekBar3.getLayoutParams();
        params2.setMargins(layoutHelper.dpToPx(25), params2.topMargin, layoutHelper.dpToPx(25), params2.bottomMargin);

        valueSeekBar.setProgress(0);
        moveButton.setVisibility(View.VISIBLE);
        this.undoRedoEnabled = true;
    }

    @Override
    public void onLayoutChanged(int w, int h, int oldw, int oldh) {
    }

    @Override
    public void onSizeChanged(int viewWidth, int viewHeight) {
        // The processing flag is true while either slider is being dragged and false once it is
        // released.
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) return;
                if (touchLocked) return;
                waistView.setProcessingFlag(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                if (exiting) return;
                if (touchLocked) return;

                if (originalButton.getVisibility() == View.INVISIBLE) showControls(true);
                buttonsVisible = true;
                waistView.setProcessingFlag(true);
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int value, boolean arg2) {
                if (exiting) return;
                if (touchLocked) return;

                // The amount is kept in extraHeight so balance changes can apply it again. With
                // amount 30 and the balance moved to 12.7, the view gets setBalance(12) and then
                // setProgress(30).
                extraHeight = value;
                waistView.setProgress(value);
            }
        });

        balanceSeekBar3.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                if (exiting) return;
                if (touchLocked) return;

                waistView.setBalance((int) progress);
                waistView.setProgress(extraHeight);
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
                if (exiting) return;
                if (touchLocked) return;

                if (originalButton.getVisibility() == View.INVISIBLE) showControls(true);
                waistView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (exiting) return;
                if (touchLocked) return;
                waistView.setProcessingFlag(false);
            }
        });

        backHandled = true;
        originalButton.setOnTouchListener(originalTouchListener);
    }

    // Shows the unedited image while the original button is held down.
    private View.OnTouchListener originalTouchListener = new View.OnTouchListener() {
        // ACTION_DOWN sets touchLocked, which makes the slider and click handlers ignore input
        // while the unedited image shows; UP or CANCEL clears it. updateEditImage runs for every
        // action on this button, including moves. Returning true keeps the rest of the gesture
        // coming to this button.
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) return false;
            int id = v.getId();

            if (id == R.id.btn_original) {
                final int action = event.getAction();
                // Masking removes the pointer-index bits, so multi-touch variants of these actions
                // still match.
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        touchLocked = true;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);

                        waistView.showOriginalBitmap(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touchLocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);

                        waistView.showOriginalBitmap(false);
                        break;
                }
                updateEditImage(touchLocked);
            }
            return true;
        }
    };

    @Override
    protected void releaseResources() {
        if (waistView != null) {
            waistView.destory();
            ViewUtil.release(waistView);
        }
        originalTouchListener = null;
    }
}
