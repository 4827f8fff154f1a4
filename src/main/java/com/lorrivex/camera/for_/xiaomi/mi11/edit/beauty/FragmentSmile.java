/*
 * Edits the smile area of a photo through a SmileView, using a strength slider and a signed
 * balance slider on shared JPBeautyFragment state. applyLayout styles the bottom bar and its four
 * labels, binds the view to the current bitmap or the camera thumbnail, registers a reset action
 * and leaves both sliders disabled; onSizeChanged later enables them, attaches their listeners and
 * the hold-to-compare listener, and sets backHandled. Strength changes are stored in extraHeight
 * and forwarded, while balance changes set the balance and then resend extraHeight. apply returns
 * the view's render as an RxJava Single, or null when busy or when nothing was produced.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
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
import com.lorrivex.camera.for_.xiaomi.mi11.ui.SmileView;

import io.reactivex.Single;

public class FragmentSmile extends JPBeautyFragment {
    /**
     * These labels are looked up in applyLayout and only styled there; their text is never set in
     * this class.
     */
    private TextView balanceText;
    private TextView balanceLeftText;
    private TextView balanceRightText;
    private SmileView smileView;
    private View.OnTouchListener touchListener;

    /**
     * The tv_amount label, given the comment text size and the same bottom margin as balanceText.
     */
    private TextView amountLabel;

    public FragmentSmile() {
        // Holding btn_original sets touchLocked and shows the unedited image through smileView,
        // and UP or CANCEL restores both. Outside exit the listener returns true, so it keeps
        // receiving the rest of the gesture.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (exiting) {
                    return false;
                }
                if (v.getId() == R.id.btn_original) {
                    // Masking removes the pointer-index bits; MOVE and other actions match no case
                    // and leave touchLocked as it is.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            touchLocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            smileView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            touchLocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            smileView.showOriginalBitmap(false);
                            break;
                    }

                    // Called for each event in this branch, passing true after DOWN and false
                    // after UP or CANCEL.
                    updateEditImage(touchLocked);
                }
                return true;
            }
        };
    }


    /**
     * Takes no arguments; the image comes from inherited state or CameraConfig.
     */
    public static FragmentSmile newInstance() {
        FragmentSmile fragment = new FragmentSmile();

        return fragment;
    }

    @Override
    protected void applyLayout(View root) {
        // The lines below use this.root and inherited widgets that this class never assigns, so
        // the base call comes first.
        super.applyLayout(root);
        smileView = this.root.findViewById(R.id.layout_smile);

        ConstraintLayout bl = this.root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams param = bl.getLayoutParams();
        param.height = CameraConfig.bottomBarHeight;
        bl.setLayoutParams(param);
        bl.setBackgroundColor(Color.WHITE);
        moveButton.setOnClickListener(this);
        //根据 valueSeekBar 的高度调整 balanceSeekBar的高度
        balanceSeekBar.setValue(0.0);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();

        // measure(0, 0) uses UNSPECIFIED specs, giving the slider's natural height before layout;
        // the progress is zeroed before any listener is attached.
        valueSeekBar.measure(0,0);
        valueSeekBar.setProgress(0);
        int height = valueSeekBar.getMeasuredHeight();

        // Changed in place, so the balance slider gets this height when it is laid out.
        lp.height = height;

        balanceText = this.root.findViewById(R.id.tv_balance);
        balanceLeftText = this.root.findViewById(R.id.tv_balance_left);
        balanceRightText = this.root.findViewById(R.id.tv_balance_right);
        amountLabel = this.root.findViewById(R.id.tv_amount);

        this.root.findViewById(R.id.layout_bottom).bringToFront();
        undoRedoEnabled = true;


        /**
         * 这里调节 底部文本的 字体大小，
         */


        layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{amountLabel, balanceText});

        layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_hint_text_size, new TextView[]{balanceLeftText, balanceRightText});

        // bMargin is the shared bottom margin for the two comment labels; topMargin and paddingLR
        // go to the two hint labels, each truncated to whole pixels.
        int bMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_comment_margin_bottom);
        int topMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
        int paddingLR = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_padding_lr);

        ViewGroup.MarginLayoutParams lpa = (ViewGroup.MarginLayoutParams) amountLabel.getLayoutParams();
        lpa.bottomMargin = bMargin;
        amountLabel.setLayoutParams(lpa);


        ViewGroup.MarginLayoutParams lpc = (ViewGroup.MarginLayoutParams) balanceText.getLayoutParams();
        lpc.bottomMargin = bMargin;
        balanceText.setLayoutParams(lpc);

        // Only the outer edge of each hint is padded, keeping its other sides from the layout.
        balanceLeftText.setPadding(paddingLR, balanceLeftText.getPaddingTop(), balanceLeftText.getPaddingRight(), balanceLeftText.getPaddingBottom());
        ViewGroup.MarginLayoutParams lpb = (ViewGroup.MarginLayoutParams) balanceLeftText.getLayoutParams();
        lpb.topMargin = topMargin;
        balanceLeftText.setLayoutParams(lpb);

        balanceRightText.setPadding(balanceRightText.getPaddingLeft(), balanceRightText.getPaddingTop(), paddingLR, balanceRightText.getPaddingBottom());
        ViewGroup.MarginLayoutParams lpd = (ViewGroup.MarginLayoutParams) balanceRightText.getLayoutParams();
        lpd.topMargin = topMargin;
        balanceRightText.setLayoutParams(lpd);

        resetButton.setOnClickListener(this);
        // Binds the view to an image; the reset action calls this again after
        // smileView.reset(true).
        dismissOnNoBitmap();
        undoRedoLayout = null;

        // Reset ends with the controls shown: hideControls(false) is followed by resetProgress,
        // which calls showControls(true). MemoryUtil.cleanUp runs even when smileView is null.
        setResetAction(new Runnable() {

            @Override
            public void run() {
                if (smileView != null) {
                    if (valueSeekBar != null) {
                        valueSeekBar.setProgress(0);
                    }
                    if (balanceSeekBar != null) {
                        balanceSeekBar.setValue(0.0);
                    }
                    // The view is reset before being rebound, so the rebind starts from a cleared
                    // state.
                    smileView.reset(true);
                    undoRedoEnabled = true;
                    dismissOnNoBitmap();
                    hideControls(false);
                    onShow();
                    smileView.setAreaMoved(false);
                    smileView.invalidate();
                }

                MemoryUtil.cleanUp();
            }
        });

        // Sliders stay disabled until onSizeChanged enables them together with their listeners.
        valueSeekBar.setEnabled(false);
        balanceSeekBar.setEnabled(false);
        // Passes this editor's guide resources to the shared size event.
        sendSizeEvent(R.raw.guide_smile, R.string.guide_smile);

        Logger.e("end");
    }

    @Override
    protected void onExitStateChanged(boolean isExiting) {
        if (smileView != null) {
            smileView.setHideStatus(isExiting);
        }
    }

    /**
     * Gives smileView the activity and an image: the fragment's bitmap when set, otherwise
     * CameraConfig.thumbnailBitmap, with imageSize, the value slider's maximum, the progress bar
     * and this fragment.
     */
    private void dismissOnNoBitmap() {
        smileView.setActivity(getActivity());

        if (bitmap != null) {
            smileView
                    .setData(bitmap, imageSize, valueSeekBar.getMax(), progressBar, this);
        } else {
            smileView
                    .setData(CameraConfig.thumbnailBitmap, imageSize, valueSeekBar.getMax(), progressBar, this);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View v) {

        // Clicks are dropped while the original is held or while exiting, before the base class
        // sees them.
        if (touchLocked) {
            return;
        }

        if (exiting) {
            return;
        }

        super.onClickView(v);

        // Only btn_move is handled here; setMoving reads moveMode after the toggle, and
        // setAreaMoved(false) clears any earlier move.
        if (v.getId() == R.id.btn_move) {
            if (smileView == null)
                return;

            toggleMoveMode();

            smileView.setAreaMoved(false);
            smileView.setMoving(moveMode);
        }

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_smile;
    }

    @Override
    public boolean onBackPressed() {
        // Back presses are consumed without effect until onSizeChanged sets backHandled.
        if (!backHandled) {
            return true;
        }

        // In move mode, back only leaves move mode; the next press reaches the base class.
        if (moveMode) {
            toggleMoveMode();

            smileView.setMoving(false);
            return true;
        }

        return super.onBackPressed();
    }

    public Single<Bitmap> apply(final Bitmap original) {

        Single<Bitmap> observable;

        // A visible progress bar marks a save in progress, so a second call returns null at once;
        // with no progress bar there is no busy check.
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }

            progressBar.setVisibility(View.VISIBLE);
        }

        // On a null Single the bar is hidden again and null is returned; on success the bar stays
        // visible here. Callers must check for null.
        observable = smileView.saveBitmap(original);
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
        // buttonsVisible is set before showControls, so a later balance drag sees the controls as
        // visible.
        buttonsVisible = true;
        showControls(true);
    }

    @Override
    public void onReset() {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        // Both sliders get 25dp side margins via dpToPx, keeping their top and bottom margins.
        lp.setMargins(layoutHelper.dpToPx(25), lp.topMargin, layoutHelper.dpToPx(25), lp.bottomMargin);
        ConstraintLayout.LayoutParams lb = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        lb.setMargins(layoutHelper.dpToPx(25), lb.topMargin, layoutHelper.dpToPx(25), lb.bottomMargin);
        valueSeekBar.setProgress(0);
        moveButton.setVisibility(View.VISIBLE);
        // Pushes the zero to smileView directly, because setProgress(0) only notifies a listener
        // when the value changes and one is attached.
        smileView.setProgress(valueSeekBar.getProgress());
        undoRedoEnabled = true;
    }

    @Override
    public void onLayoutChanged(int left, int top, int right, int bottom) {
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
                // Clears the processing flag set when the drag started.
                smileView.setProcessingFlag(false);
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

                smileView.setProcessingFlag(true);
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

                smileView.setProgress(extraHeight);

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
                // The double is truncated toward zero, e.g. 3.9 becomes 3, and the stored strength
                // is sent again so the view recomputes it with the new balance.
                smileView.setBalance((int) value);
                smileView.setProgress(extraHeight);
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar slider) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }
                // Controls reappear only when buttonsVisible is already true; balance drags set no
                // processing flag, and onStopTrackingTouch is empty to match.
                if (buttonsVisible && originalButton.getVisibility() == View.INVISIBLE) {
                    showControls(true);
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar slider) {
            }
        });

        // From now on back presses reach the move-mode and base handling.
        backHandled = true;

        // The compare button responds only once the sliders are live.
        originalButton.setOnTouchListener(touchListener);

    }

    @Override
    protected void releaseResources() {
        if (smileView != null) {
            // The view releases its own state first, then ViewUtil.release is applied to it.
            smileView.destory();

            ViewUtil.release((View) smileView);
        }

        touchListener = null;
    }
}
