/*
 * Eye-enlargement editing screen that connects a BulgeEyeView to two seek bars: one for effect
 * strength and one for left/right balance. applyLayout sizes the bottom bar and hands the bitmap
 * to the view. It also installs a reset action and leaves both bars disabled. onSizeChanged then
 * enables the bars and attaches their listeners. Releasing a bar disables both bars, shows the
 * progress bar and asks the view to reprocess; onLayoutChanged undoes that lock. The exiting and
 * touchLocked flags are shared by every input handler and make each one return early.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty;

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
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.BulgeEyeView;

import io.reactivex.Single;

public class FragmentEye extends JPBeautyFragment {

    private TextView tvBalance, tvAmount, tvBalanceLeft, tvBalanceRight;
    private BulgeEyeView bulgeEyeView;

    /**
     * Pressing the original button shows the unedited bitmap and sets touchLocked, which makes the
     * seek-bar and click handlers ignore input until release or cancel. Events are consumed except
     * while exiting.
     */
    private View.OnTouchListener originalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) {
                return false;
            }

            int resId = v.getId();

            // Touches on any other view are still consumed by the final return but change nothing.
            if (resId == R.id.btn_original) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        touchLocked = true;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                        bulgeEyeView.showOriginalBitmap(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        touchLocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        bulgeEyeView.showOriginalBitmap(false);
                        break;
                }

                // Runs for every action on the button, including moves, with the current lock
                // state.
                updateEditImage(touchLocked);
            }
            return true;
        }
    };

    public static FragmentEye newInstance(){
        return new FragmentEye();
    }

    @Override
    protected void init() {
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_bulge_eye;
    }

    @Override
    protected void applyLayout(final View view) {
        super.applyLayout(view);

        bulgeEyeView = root.findViewById(R.id.layout_eye);

        ConstraintLayout bottomLayout = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();
        params.height = CameraConfig.bottomBarHeight;
        bottomLayout.setLayoutParams(params);
        bottomLayout.setBackgroundColor(Color.WHITE);
        // A (0, 0) spec asks for the bar's unspecified natural height, which is then copied to the
        // balance bar so both bars have the same height.
        valueSeekBar.measure(0, 0);
        balanceSeekBar.setValue(0.0);
        ConstraintLayout.LayoutParams balanceParams = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        balanceParams.height = valueSeekBar.getMeasuredHeight();

        tvBalance = root.findViewById(R.id.tv_balance);
        tvAmount = root.findViewById(R.id.tv_amount);
        tvBalanceLeft = root.findViewById(R.id.tv_balance_left);
        tvBalanceRight = root.findViewById(R.id.tv_balance_right);

        if (balanceSeekBar != null){
            balanceSeekBar.setValue(0.0);
        }

        // ui setting
        final View layoutBottom = root.findViewById(R.id.layout_bottom);
        layoutBottom.bringToFront();

        moveButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        // set text size
        if (tvAmount != null && tvBalance != null) {
            layoutHelper.applyTextSize(com.elvaren.base.util.FontUtil.getTypeface(getContext()),
                    R.dimen.fragment_edit_beauty_tv_comment_text_size,
                    new TextView[]{tvAmount, tvBalance});
        }

        if (tvBalanceLeft != null && tvBalanceRight != null) {
            layoutHelper.applyTextSize(com.elvaren.base.util.FontUtil.getTypeface(getContext()),
                    R.dimen.fragment_edit_beauty_tv_hint_text_size,
                    new TextView[]{tvBalanceLeft, tvBalanceRight});
        }

        // The dimensions are cast to int, so fractional pixels are dropped.
        int marginTop = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
        int paddingLR = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_padding_lr);

        // Only the outer side of each hint label is changed: left padding on the left label, right
        // padding on the right label. The other sides keep their current padding.
        tvBalanceLeft.setPadding(paddingLR, tvBalanceLeft.getPaddingTop(),
                tvBalanceLeft.getPaddingRight(), tvBalanceLeft.getPaddingBottom());
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) tvBalanceLeft.getLayoutParams();
        mp.topMargin = marginTop;
        tvBalanceLeft.setLayoutParams(mp);

        tvBalanceRight.setPadding(tvBalanceRight.getPaddingLeft(), tvBalanceRight.getPaddingTop(),
                paddingLR, tvBalanceRight.getPaddingBottom());
        mp = (ViewGroup.MarginLayoutParams) tvBalanceRight.getLayoutParams();
        mp.topMargin = marginTop;
        tvBalanceRight.setLayoutParams(mp);

        dismissOnNoBitmap();
        // Reset returns both bars and extraHeight to zero and reprocesses at 0.0. This way a later
        // balance change does not reapply the old strength.
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if (bulgeEyeView != null) {
                    undoRedoEnabled = true;
                    hideControls(false);

                    bulgeEyeView.setAreaMoved(false);
                    if (valueSeekBar != null)
                        valueSeekBar.setProgress(0);
                    if (balanceSeekBar != null)
                        balanceSeekBar.setValue(0.0);
                    extraHeight = 0;
                    bulgeEyeView.processBulgeEye(0.0);
                }

                com.elvaren.base.util.MemoryUtil.cleanUp();
            }
        });
        undoRedoLayout = null;

        sendSizeEvent(R.raw.guide_bigger_eyes, R.string.guide_eye);

        // disable seekbars at start
        valueSeekBar.setEnabled(false);
        balanceSeekBar.setEnabled(false);

        Logger.e("end");
    }

    @Override
    protected void onExitStateChanged(boolean force) {
        // Forwards the force flag unchanged as the view's hide status.
        if (bulgeEyeView != null) {
            bulgeEyeView.setHideStatus(force);
        }
    }

    @Override
    public void onShow() {
        // Only the strength bar is zeroed here; balance keeps its value.
        valueSeekBar.setProgress(0);
    }

    @Override
    public void onReset() {
        // Applies 25dp left and right margins to both bars while keeping their top and bottom
        // margins.
        ConstraintLayout.LayoutParams valueParams = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        valueParams.setMargins(layoutHelper.dpToPx(25), valueParams.topMargin, layoutHelper.dpToPx(25), valueParams.bottomMargin);
        ConstraintLayout.LayoutParams balanceParams = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        balanceParams.setMargins(layoutHelper.dpToPx(25), balanceParams.topMargin, layoutHelper.dpToPx(25), balanceParams.bottomMargin);
        valueSeekBar.setProgress(0);

        moveButton.setVisibility(View.VISIBLE);
        // Progress was just set to 0, so this reprocesses the image at zero strength.
        bulgeEyeView.processBulgeEye(valueSeekBar.getProgress());
        undoRedoEnabled = true;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        valueSeekBar.setEnabled(true);
        balanceSeekBar.setEnabled(true);

        // Strength is applied only when the thumb is released, never on each progress change.
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }

                if (touchLocked) {
                    return;
                }

                // Controls are shown again only if the original button is currently invisible.
                if (originalButton.getVisibility() == View.INVISIBLE) {
                    showControls(true);
                }
                buttonsVisible = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }

                if (touchLocked) {
                    return;
                }

                // Both bars are disabled so no second request can start while one is processing;
                // onLayoutChanged re-enables them. The released progress is kept in extraHeight so
                // that balance changes reprocess at the same strength.
                if (balanceSeekBar != null && valueSeekBar != null && progressBar != null) {
                    valueSeekBar.setEnabled(false);
                    balanceSeekBar.setEnabled(false);
                    updateEditImage(true);

                    progressBar.setVisibility(View.VISIBLE);
                    extraHeight = seekBar.getProgress();
                    bulgeEyeView.processBulgeEye(extraHeight);
                }
            }
        });

        // balanceValue keeps the latest progress cast to int, which truncates toward zero (for
        // example -3.7 becomes -3). It is applied only on release.
        balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            int balanceValue;

            @Override
            public void onProgressChanged(StartPointSeekBar bar, double progress) {
                if (exiting) {
                    return;
                }

                if (touchLocked) {
                    return;
                }

                // Progress reported while the original button is held or while exiting is not
                // recorded, so release uses the last value accepted.
                balanceValue = (int) progress;
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar bar) {
                if (exiting) {
                    return;
                }

                if (touchLocked) {
                    return;
                }

                if (originalButton.getVisibility() == View.INVISIBLE) {
                    showControls(true);
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar bar) {
                if (exiting) {
                    return;
                }

                if (touchLocked) {
                    return;
                }

                if (balanceSeekBar != null && progressBar != null) {
                    valueSeekBar.setEnabled(false);
                    balanceSeekBar.setEnabled(false);
                    updateEditImage(true);

                    progressBar.setVisibility(View.VISIBLE);
                    // Balance is set before reprocessing so the new balance is applied with the
                    // stored strength.
                    bulgeEyeView.setBalance(balanceValue);
                    bulgeEyeView.processBulgeEye(extraHeight);
                }
            }
        });

        // Until this runs, onBackPressed returns true and does nothing else.
        backHandled = true;
        originalButton.setOnTouchListener(originalTouchListener);
    }

    @Override
    public void onLayoutChanged(int left, int top, int right, int bottom) {
        if (valueSeekBar != null) {
            valueSeekBar.setEnabled(true);
        }

        if (balanceSeekBar != null) {
            balanceSeekBar.setEnabled(true);
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        updateEditImage(false);
    }

    /**
     * Uses the fragment's bitmap when there is one, otherwise the thumbnail from CameraConfig. The
     * progress bar and this fragment are passed to the view along with the image size.
     */
    private void dismissOnNoBitmap() {
        bulgeEyeView.setActivity(getActivity());
        if (bitmap != null) {
            bulgeEyeView.setData(bitmap, imageSize, progressBar, this);
        } else {
            bulgeEyeView.setData(CameraConfig.thumbnailBitmap, imageSize, progressBar, this);
        }
    }

    @TargetApi(23)
    @Override
    public void onClickView(View view) {
        if (touchLocked) {
            return;
        }

        if (exiting) {
            return;
        }

        super.onClickView(view);
        int resId = view.getId();

        if (resId == R.id.btn_move) {
            if (bulgeEyeView == null)
                return;

            toggleMoveMode();

            bulgeEyeView.setAreaMoved(false);
            bulgeEyeView.setMoving(moveMode);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (!backHandled) {
            return true;
        } else {
            if (moveMode == true) {
                toggleMoveMode();
                bulgeEyeView.setMoving(false);
                return true;
            }
        }

        return super.onBackPressed();
    }

    /**
     * Returns null when the progress bar is already visible, treating that as work in progress so
     * a second save does not start. Otherwise it shows the progress bar and returns the view's
     * Single. If the view gives null, the progress bar is set to GONE and null is returned, so
     * callers must check for null.
     */
    public Single<Bitmap> apply(Bitmap bitmap) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }

            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> result = bulgeEyeView.saveBitmap(bitmap);
        if (result != null) {
            return result;
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            return null;
        }
    }

    @Override
    protected void releaseResources() {
        if (bulgeEyeView != null) {
            bulgeEyeView.destory();
            com.elvaren.base.util.ViewUtil.release((View) bulgeEyeView);
        }

        originalTouchListener = null;
    }
}
