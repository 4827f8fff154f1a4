/*
 * Runs a body-edit screen that drives a PelvisView with two bars: valueSeekBar for the amount and
 * a StartPointSeekBar for the balance. Unlike a release-triggered edit, every progress change goes
 * straight to the view, and start/stop tracking bracket each drag with setProcessingFlag.
 * applyLayout sizes and pads the bars, gives the view its bitmap, runs onReset and registers the
 * reset action. onSizeChanged attaches the bar listeners and the original-button listener and
 * enables back handling. The inherited undo/redo layout is cleared, and apply returns the result
 * as an RxJava Single.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.body;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.JPBeautyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.PelvisView;

import io.reactivex.Single;

public class FragmentPelvis extends JPBeautyFragment {
    /**
     * Bound in applyLayout. Several methods call it without a null check, so they assume
     * applyLayout has run.
     */
    private PelvisView pelvisView;
    /**
     * Reports a double value, which the balance listener casts to int.
     */
    private StartPointSeekBar balanceSeekBar2;
    private TextView balanceText;
    private TextView amountText2;
    private TextView balanceLeftText;
    private TextView balanceRightText;

    public static FragmentPelvis newInstance() {
        return new FragmentPelvis();
    }

    @Override
    protected void init() {
    }

    @Override
    protected void applyLayout(View rootView) {
        super.applyLayout(rootView);

        pelvisView = root.findViewById(R.id.layout_pelvis);
        ConstraintLayout bottomLayout = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
        layoutParams.height = CameraConfig.bottomBarHeight;
        bottomLayout.setLayoutParams(layoutParams);
        bottomLayout.setBackgroundColor(Color.WHITE);

        moveButton.setOnClickListener(this);

        // Must run before the balance bar is sized, because that uses the value bar's measured
        // height.
        valueSeekBar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        balanceSeekBar2 = root.findViewById(R.id.sb_balance);
        ConstraintLayout.LayoutParams balanceParams = (ConstraintLayout.LayoutParams) balanceSeekBar2.getLayoutParams();
        // Gives the balance bar the same height as the value bar.
        balanceParams.height = valueSeekBar.getMeasuredHeight();

        balanceSeekBar2.setValue(0);

        balanceText = root.findViewById(R.id.tv_balance);
        amountText2 = root.findViewById(R.id.tv_amount);
        balanceLeftText = root.findViewById(R.id.tv_balance_left);
        balanceRightText = root.findViewById(R.id.tv_balance_right);

        if (balanceSeekBar2 != null) {
            balanceSeekBar2.setValue(0);
        }

        resetButton.setOnClickListener(this);

        // Applies the hint text size to the balance label and both side labels.
        layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_hint_text_size, new TextView[]{balanceText, balanceLeftText, balanceRightText});

        // The hint top-margin dimension becomes the top margin of both side labels. The seek bar
        // padding dimension pads each label's outer edge: left on the left label, right on the
        // right one.
        int paddingLt = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
        int paddingLr = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);

        balanceLeftText.setPadding(paddingLr, balanceLeftText.getPaddingTop(), balanceLeftText.getPaddingRight(), balanceLeftText.getPaddingBottom());
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) balanceLeftText.getLayoutParams();
        mp.topMargin = paddingLt;
        balanceLeftText.setLayoutParams(mp);

        balanceRightText.setPadding(balanceRightText.getPaddingLeft(), balanceRightText.getPaddingTop(), paddingLr, balanceRightText.getPaddingBottom());
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) balanceRightText.getLayoutParams();
        margin.topMargin = paddingLt;
        balanceRightText.setLayoutParams(margin);

        root.findViewById(R.id.layout_bottom).bringToFront();

        // Must follow the lookup of valueSeekBar, because it reads the bar's maximum.
        dismissOnNoBitmap();

        onReset();

        // Drops the inherited undo/redo layout reference. This screen attaches no undo or redo
        // listeners.
        undoRedoLayout = null;
        setResetAction(new Runnable() {
            @Override
            public void run() {
                // Both bars are zeroed before the view resets. The bitmap is then handed back to
                // the view, and onShow and invalidate redraw it at the starting state.
                if (pelvisView != null) {
                    if (valueSeekBar != null) valueSeekBar.setProgress(0);
                    if (balanceSeekBar2 != null) balanceSeekBar2.setValue(0);

                    pelvisView.reset();

                    undoRedoEnabled = true;

                    dismissOnNoBitmap();

                    hideControls(false);
                    pelvisView.setAreaMoved(false);

                    onShow();

                    pelvisView.invalidate();
                }
                // MemoryUtil cleans up even when there is no view to reset.
                MemoryUtil.cleanUp();
            }
        });

        sendSizeEvent(R.raw.guide_hips, R.string.guide_pelvis);
        Logger.e("end");
    }

    @Override
    protected void onExitStateChanged(boolean isExiting) {
        if (pelvisView != null) {
            pelvisView.setHideStatus(isExiting);
        }
    }

    private void dismissOnNoBitmap() {
        // Passes the value bar's maximum as the third argument, where the breast screen passes its
        // progress bar. It falls back to CameraConfig.thumbnailBitmap when the fragment's bitmap
        // is null.
        pelvisView.setActivity(getActivity());
        if (bitmap != null) {
            pelvisView.setData(bitmap, imageSize, valueSeekBar.getMax(), this);
        } else {
            pelvisView.setData(CameraConfig.thumbnailBitmap, imageSize, valueSeekBar.getMax(), this);
        }
    }

    @Override
    public void onLayoutChanged(int extraWidth, int extraHeight, int editBitmapWidth, int editBitmapHeight) {

    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onClickView(View v) {
        if (touchLocked)
            return;

        if (exiting)
            return;

        super.onClickView(v);

        switch (v.getId()) {
            case R.id.btn_move:
                if (pelvisView == null) return;

                toggleMoveMode();

                pelvisView.setAreaMoved(false);
                pelvisView.setMoving(moveMode);

                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        if (!backHandled) {
            return true;
        }
        if (moveMode) {
            toggleMoveMode();
            pelvisView.setMoving(false);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * Returns null if the progress bar is already visible, or if saveBitmap gives null, in which
     * case the progress bar is hidden again.
     */
    public Single<Bitmap> apply(Bitmap srcBitmap) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> ret = pelvisView.saveBitmap(srcBitmap);
        if (ret != null)
            return ret;

        if (progressBar != null) progressBar.setVisibility(View.GONE);

        return null;
    }

    @Override
    public void onShow() {
        // If progress was non-zero, SeekBar notifies its listener with fromUser false. Unless
        // input is gated, that sets extraHeight and the view's progress back to 0 as well.
        valueSeekBar.setProgress(0);
    }

    @Override
    public void onReset() {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        params.setMargins(layoutHelper.dpToPx(25), params.topMargin, layoutHelper.dpToPx(25), params.bottomMargin);

        params = (ConstraintLayout.LayoutParams) balanceSeekBar2.getLayoutParams();
        params.setMargins(layoutHelper.dpToPx(25), params.topMargin, layoutHelper.dpToPx(25), params.bottomMargin);
        valueSeekBar.setProgress(0);
        moveButton.setVisibility(View.VISIBLE);
        undoRedoEnabled = true;
    }

    @Override
    public void onSizeChanged(int editBitmapWidth, int editBitmapHeight) {
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exiting)
                    return;

                if (touchLocked)
                    return;

                // Keeps the latest amount so the balance listener can reapply it after changing
                // the balance.
                extraHeight = progress;
                pelvisView.setProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting)
                    return;

                if (touchLocked)
                    return;

                if (originalButton.getVisibility() == View.INVISIBLE)
                    showControls(true);

                buttonsVisible = true;
                // The processing flag is true only between start and stop of a drag on either bar.
                pelvisView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting)
                    return;

                if (touchLocked)
                    return;

                pelvisView.setProcessingFlag(false);
            }
        });
        balanceSeekBar2.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                if (exiting)
                    return;

                if (touchLocked)
                    return;

                // The cast truncates toward zero, so -2.7 becomes -2 and 2.7 becomes 2. The stored
                // amount is then reapplied so the new balance shows at the current amount.
                pelvisView.setBalance((int) value);
                pelvisView.setProgress(extraHeight);
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
                if (exiting)
                    return;

                if (touchLocked)
                    return;

                if (originalButton.getVisibility() == View.INVISIBLE)
                    showControls(true);

                pelvisView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (exiting)
                    return;

                if (touchLocked)
                    return;

                pelvisView.setProcessingFlag(false);
            }
        });

        backHandled = true;
        // Only the original button gets a touch listener on this screen.
        originalButton.setOnTouchListener(touchListener);
    }

    @Override
    protected void releaseResources() {
        if (pelvisView != null) {
            pelvisView.destory();
            ViewUtil.release(pelvisView);
        }
        touchListener = null;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_pelvis;
    }

    // Holding the original button shows the unedited image.
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            // Unlike the breast screen, there is no progress-bar check, so the original preview
            // works during processing.
            if (exiting)
                return false;

            switch (v.getId()) {
                case R.id.btn_original:
                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // touchLocked stays true while the original button is held and blocks
                            // both bars and clicks until ACTION_UP or ACTION_CANCEL.
                            touchLocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            pelvisView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            touchLocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            pelvisView.showOriginalBitmap(false);
                            break;
                    }
                    // Passes true while the button is held and false after release.
                    updateEditImage(touchLocked);
                    break;
            }
            // Claims the whole gesture so the button also receives its ACTION_UP or ACTION_CANCEL.
            return true;
        }
    };
}
