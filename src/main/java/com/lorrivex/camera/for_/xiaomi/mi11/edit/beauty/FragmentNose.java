/*
 * Edits the nose area of a photo through a NoseLiftView, using a strength slider (valueSeekBar)
 * and a signed balance slider (balanceSeekBar) on top of shared JPBeautyFragment state.
 * applyLayout sizes the bottom bar and hint labels, binds the view to the current bitmap or the
 * camera thumbnail, registers the reset action and leaves both sliders disabled. onSizeChanged
 * then enables the sliders, attaches their listeners and the hold-to-compare listener, and sets
 * backHandled, so input and back handling only work after it has run. The inherited exiting flag
 * stops the touch, click and slider handlers, and apply hands the final render back as an RxJava
 * Single.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.NoseLiftView;

import io.reactivex.Single;

public class FragmentNose extends JPBeautyFragment {
    /**
     * These three labels are looked up in applyLayout and only styled there (text size, padding,
     * margins); nothing in this class sets their text.
     */
    private TextView balanceText;
    private TextView balanceLeftText;
    private TextView balanceRightText;
    /**
     * Bound in applyLayout; the sliders, the move and compare buttons and the reset action all
     * forward into it, and releaseResources destroys it.
     */
    private NoseLiftView noseLiftView;

    /**
     * Built in the constructor, attached to originalButton only in onSizeChanged, and cleared in
     * releaseResources.
     */
    private View.OnTouchListener touchListener;

    public FragmentNose() {
        // Hold-to-compare on the original button. touchLocked stays true from ACTION_DOWN to
        // ACTION_UP or ACTION_CANCEL, and every slider and click handler returns early while it is set. Returning
        // true claims the whole gesture so the UP reaches this listener.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false while exiting declines the gesture, so the original image is not
                // toggled during exit.
                if (exiting) {
                    return false;
                }
                if (v.getId() == R.id.btn_original) {
                    // Masking removes the pointer-index bits; actions such as ACTION_MOVE match no
                    // case and leave touchLocked unchanged.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            touchLocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            noseLiftView.showOriginalBitmap(true);
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            touchLocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            noseLiftView.showOriginalBitmap(false);
                            break;
                    }

                    // Runs for every event that reaches this branch, MOVE included, passing the
                    // current lock state: true after DOWN, false after UP or CANCEL.
                    updateEditImage(touchLocked);
                }
                return true;
            }
        };
    }


    /**
     * Takes no arguments; the image comes from the inherited bitmap field or CameraConfig, not
     * from fragment arguments.
     */
    public static FragmentNose newInstance() {
        FragmentNose fragment = new FragmentNose();

        return fragment;
    }

    @Override
    protected void applyLayout(View root) {
        // Everything below reads this.root and inherited widgets that this class never assigns, so
        // the base call has to come first.
        super.applyLayout(root);
        noseLiftView = this.root.findViewById(R.id.layout_nose);

        ConstraintLayout bl = this.root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams param = bl.getLayoutParams();
        // Writing the height and calling setLayoutParams makes the bottom bar relayout at the
        // shared CameraConfig height.
        param.height = CameraConfig.bottomBarHeight;
        bl.setLayoutParams(param);
        bl.setBackgroundColor(Color.WHITE);

        moveButton.setOnClickListener(this);

        //根据 valueSeekBar 的高度调整 balanceSeekBar的高度
        valueSeekBar.measure(0, 0);
        int height = valueSeekBar.getMeasuredHeight();
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        // The params object is changed in place, so the balance slider picks up this height when
        // it is laid out.
        lp.height = height;

        Logger.e("Jordan sb_value : " + valueSeekBar.getWidth());

        balanceSeekBar.setValue(0.0);

        balanceLeftText = this.root.findViewById(R.id.tv_balance_left);
        balanceRightText = this.root.findViewById(R.id.tv_balance_right);
        balanceText = this.root.findViewById(R.id.tv_balance);

        if (balanceSeekBar != null) {
            balanceSeekBar.setValue(0.0);
        }

        resetButton.setOnClickListener(this);
        undoRedoLayout = null;


        if (amountText != null) {
            if (balanceText != null) {
                // Both labels get the comment text size and the app typeface; the block is skipped
                // if either view is missing.
                layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{amountText, balanceText});
            }
        }

        if (balanceLeftText != null && balanceRightText != null) {
            layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_hint_text_size, new TextView[]{balanceLeftText, balanceRightText});
        }

        // The int casts truncate the dimensions to whole pixels, e.g. 10.5 becomes 10.
        int topMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
        int paddingLR = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_padding_lr);

        // Only the outer edge is padded: left padding on the left hint and right padding on the
        // right hint, with the other sides kept from the layout.
        balanceLeftText.setPadding(paddingLR, balanceLeftText.getPaddingTop(), balanceLeftText.getPaddingRight(), balanceLeftText.getPaddingBottom());
        ViewGroup.MarginLayoutParams lpb = (ViewGroup.MarginLayoutParams) balanceLeftText.getLayoutParams();
        lpb.topMargin = topMargin;
        balanceLeftText.setLayoutParams(lpb);

        balanceRightText.setPadding(balanceRightText.getPaddingLeft(), balanceRightText.getPaddingTop(), paddingLR, balanceRightText.getPaddingBottom());
        ViewGroup.MarginLayoutParams lpc = (ViewGroup.MarginLayoutParams) balanceRightText.getLayoutParams();
        lpc.topMargin = topMargin;
        balanceRightText.setLayoutParams(lpc);

        // Raises the bottom bar above its siblings in drawing and touch order.
        this.root.findViewById(R.id.layout_bottom).bringToFront();
        // Binds the view to an image now; the reset action calls this again to rebind after
        // noseLiftView.reset().
        dismissOnNoBitmap();

        // Applies the slider margins, zero progress and the visible move button before the reset
        // action is registered.
        onReset();
        // Reset puts both sliders back to neutral (0 and 0.0), clears the view, reloads its source
        // image and clears the moved-area flag. MemoryUtil.cleanUp runs even when noseLiftView is
        // null, so the loading indicator is always closed.
        setResetAction(new Runnable() {

            @Override
            public void run() {
                if (noseLiftView != null) {
                    if (valueSeekBar != null) {
                        // Once listeners are attached and the progress actually changes, this also
                        // runs onProgressChanged, putting extraHeight back to 0 unless exiting or
                        // touchLocked.
                        valueSeekBar.setProgress(0);
                    }
                    if (balanceSeekBar != null) {
                        balanceSeekBar.setValue(0.0);
                    }
                    noseLiftView.reset();
                    undoRedoEnabled = true;
                    dismissOnNoBitmap();
                    hideControls(false);
                    noseLiftView.setAreaMoved(false);
                    noseLiftView.invalidate();
                }

                MemoryUtil.cleanUp();
            }
        });


        // Passes this editor's guide resources to the shared size event.
        sendSizeEvent(R.raw.guide_nose, R.string.guide_nose);

        // Both sliders stay disabled until onSizeChanged enables them along with their listeners.
        valueSeekBar.setEnabled(false);
        balanceSeekBar.setEnabled(false);

        Logger.e("end");
    }

    /**
     * Gives noseLiftView the activity and an image: the fragment's bitmap when set, otherwise
     * CameraConfig.thumbnailBitmap, along with imageSize, the value slider's maximum, the progress
     * bar and this fragment.
     */
    private void dismissOnNoBitmap() {
        noseLiftView.setActivity(getActivity());

        if (bitmap != null) {
            noseLiftView
                    .setData(bitmap, imageSize, valueSeekBar.getMax(), progressBar, this);
        } else {
            noseLiftView
                    .setData(CameraConfig.thumbnailBitmap, imageSize, valueSeekBar.getMax(), progressBar, this);
        }
    }

    @Override
    public void onLayoutChanged(int left, int top, int right, int bottom) {
    }

    @Override
    protected void onExitStateChanged(boolean isExiting) {
        if (noseLiftView != null) {
            noseLiftView.setHideStatus(isExiting);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View v) {
        // Clicks are dropped while exiting or while the original is held, before the base class
        // sees them.
        if (exiting) {
            return;
        }

        if (touchLocked) {
            return;
        }

        // Buttons other than btn_move, including reset, are left to the base implementation.
        super.onClickView(v);

        if (v.getId() == R.id.btn_move) {
            if (noseLiftView == null)
                return;

            // setMoving reads moveMode after the toggle, so the view follows the new state, and
            // setAreaMoved(false) clears any earlier move on both entry and exit.
            toggleMoveMode();

            noseLiftView.setAreaMoved(false);
            noseLiftView.setMoving(moveMode);
        }

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_noselift;
    }

    @Override
    public boolean onBackPressed() {
        // Until onSizeChanged sets backHandled, back presses are consumed and do nothing.
        if (!backHandled) {
            return true;
        }

        // In move mode, back only leaves move mode; the next press goes to the base class.
        if (moveMode) {
            toggleMoveMode();

            noseLiftView.setMoving(false);

            return true;
        }

        return super.onBackPressed();
    }

    public Single<Bitmap> apply(final Bitmap original) {

        Single<Bitmap> observable;

        // The progress bar doubles as a busy flag: while it is visible a second call returns null
        // at once. With no progress bar there is no busy check.
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }

            progressBar.setVisibility(View.VISIBLE);
        }

        // A null Single means nothing was produced, so the bar is hidden again and null returned;
        // on success the bar is left visible here. Callers must handle null.
        observable = noseLiftView.saveBitmap(original);
        if (observable != null) {
            return observable;
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            return null;
        }
    }

    @Override
    public void onShow() {
        // Each onShow restarts the strength slider at 0; with listeners attached and a changed
        // value this also resets extraHeight.
        valueSeekBar.setProgress(0);
    }

    @Override
    public void onReset() {
        // 25dp is converted with the display density, e.g. 25dp at density 3.0 gives 75px, the
        // cast dropping any fraction; top and bottom margins are kept.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        lp.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), lp.topMargin,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), lp.bottomMargin);
        ConstraintLayout.LayoutParams lpb = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        lpb.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), lpb.topMargin,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), lpb.bottomMargin);

        valueSeekBar.setProgress(0);
        moveButton.setVisibility(View.VISIBLE);
        undoRedoEnabled = true;
    }

    @Override
    protected void init() {

    }

    @Override
    public void onSizeChanged(int width, int height) {
        // Input is enabled only here; the SeekBar listener is replaced on each call rather than
        // added.
        valueSeekBar.setEnabled(true);
        balanceSeekBar.setEnabled(true);

        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }
                // Clears the processing flag set in onStartTrackingTouch, so each drag is
                // bracketed by true and false.
                noseLiftView.setProcessingFlag(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }
                // Brings hidden controls back and records them as visible.
                if (originalButton.getVisibility() == View.INVISIBLE) {
                    showControls(true);
                }

                buttonsVisible = true;

                noseLiftView.setProcessingFlag(true);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }
                // extraHeight keeps the latest strength so the balance listener can resend it.
                extraHeight = progress;
                noseLiftView.setProgress(progress);

            }
        });

        balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(StartPointSeekBar slider, double value) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }
                // The double is truncated toward zero, e.g. -2.7 becomes -2; the stored strength
                // is then sent again so the view recomputes it with the new balance.
                noseLiftView.setBalance((int) value);
                noseLiftView.setProgress(extraHeight);
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar slider) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }
                if (originalButton.getVisibility() == View.INVISIBLE) {
                    showControls(true);
                }

                noseLiftView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar slider) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }

                noseLiftView.setProcessingFlag(false);
            }
        });

        // From now on back presses reach the move-mode and base handling.
        backHandled = true;

        // The compare button responds only once the sliders are live.
        originalButton.setOnTouchListener(touchListener);
    }

    @Override
    protected void releaseResources() {
        if (noseLiftView != null) {
            // The view releases its own state first, then ViewUtil.release is applied to it.
            noseLiftView.destory();

            ViewUtil.release((View) noseLiftView);
        }

        touchListener = null;
    }
}
