/*
 * Runs a body-edit screen that drives a BulgeBreastView with one seek bar. applyLayout sizes the
 * bottom bar, registers the reset action and gives the view the bitmap to edit. onSizeChanged then
 * attaches the seek bar and touch listeners. Releasing the bar shows the progress bar and calls
 * processBulgeBreast once. onLayoutChanged re-enables the bar, hides the progress bar and redraws
 * the undo/redo icons from the view's isUndo/isRedo. The inherited touchLocked and exiting flags
 * gate the input handlers, and apply returns the finished bitmap as an RxJava Single.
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
import androidx.core.content.res.ResourcesCompat;

import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.JPBeautyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.BulgeBreastView;

import io.reactivex.Single;

public class FragmentBreast extends JPBeautyFragment {
    /**
     * Bound in applyLayout. Some handlers null-check it, but onBackPressed, apply, onLayoutChanged
     * and onShow call it directly, so they assume applyLayout has already run.
     */
    private BulgeBreastView bulgeBreastView;

    public static FragmentBreast newInstance() {
        return new FragmentBreast();
    }

    @Override
    protected void init() {
    }

    @Override
    protected void applyLayout(View rootView) {
        super.applyLayout(rootView);

        bulgeBreastView = root.findViewById(R.id.layout_breast);
        ConstraintLayout bottomLayout = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
        // Gives the bottom bar the height kept in CameraConfig instead of the height set in the
        // layout file.
        layoutParams.height = CameraConfig.bottomBarHeight;
        bottomLayout.setLayoutParams(layoutParams);
        bottomLayout.setBackgroundColor(Color.WHITE);

        undoRedoEnabled = true;

        // Measures the seek bar up front so its measured size is known before the first layout
        // pass.
        valueSeekBar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        amountText = root.findViewById(R.id.tv_amount);

        // Moves the bottom bar to the top of its parent's drawing and touch order, so the image
        // view does not cover it.
        root.findViewById(R.id.layout_bottom).bringToFront();

        moveButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        // The amount label may be missing from the layout, so its text size is set only when it
        // was found.
        if (amountText != null) {
            layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{amountText});
        }

        // Must come after bulgeBreastView is bound above, because it calls into the view.
        dismissOnNoBitmap();

        setResetAction(() -> resetState());

        undoRedoLayout.bringToFront();

        sendSizeEvent(R.raw.guide_sexy, R.string.guide_sexy);
        Logger.e("end");
    }

    /**
     * Serves as the reset action registered in applyLayout. It allows undo/redo again, hides the
     * controls, clears the moved-area flag and zeroes the bar before the view's own reset.
     */
    private void resetState() {
        // The view is reset only if it exists, but MemoryUtil cleans up in every case.
        if (bulgeBreastView != null) {
            undoRedoEnabled = true;
            hideControls(false);
            bulgeBreastView.setAreaMoved(false);
            if (valueSeekBar != null) {
                valueSeekBar.setProgress(0);
            }
            bulgeBreastView.reset();
        }
        MemoryUtil.cleanUp();
    }

    @Override
    protected void onExitStateChanged(boolean isExiting) {
        if (bulgeBreastView != null) {
            bulgeBreastView.setHideStatus(isExiting);
        }
    }

    /**
     * Gives the view the activity, then the bitmap with imageSize, the progress bar and this
     * fragment. When the fragment's bitmap is null, it falls back to CameraConfig.thumbnailBitmap.
     */
    private void dismissOnNoBitmap() {
        bulgeBreastView.setActivity(getActivity());
        if (bitmap != null) {
            bulgeBreastView.setData(bitmap, imageSize, progressBar, this);
        } else {
            bulgeBreastView.setData(CameraConfig.thumbnailBitmap, imageSize, progressBar, this);
        }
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
                if (bulgeBreastView == null) return;

                toggleMoveMode();

                bulgeBreastView.setAreaMoved(false);
                bulgeBreastView.setMoving(moveMode);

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
            bulgeBreastView.setMoving(false);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * Returns null when the progress bar is already showing, because work is in progress, or when
     * saveBitmap returns null. In the second case the progress bar and seek bar are restored. On a
     * non-null Single, both stay in their busy state.
     */
    public Single<Bitmap> apply(Bitmap srcBitmap) {
        if (valueSeekBar != null) valueSeekBar.setEnabled(false);

        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> ret = bulgeBreastView.saveBitmap(srcBitmap);
        if (ret != null)
            return ret;

        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (valueSeekBar != null)
            valueSeekBar.setEnabled(true);

        return null;
    }

    @Override
    public void onSizeChanged(int editBitmapWidth, int editBitmapHeight) {
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Nothing happens while dragging. The effect is computed once, when the bar is
            // released.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting)
                    return;

                if (touchLocked)
                    return;

                // The first touch on the bar brings back the controls if the original button is
                // hidden.
                if (originalButton.getVisibility() == View.INVISIBLE)
                    showControls(true);

                buttonsVisible = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting)
                    return;

                if (touchLocked)
                    return;

                if (valueSeekBar == null || progressBar == null)
                    return;

                // Disables the bar and shows the progress bar before processing. While the
                // progress bar is visible, apply refuses to run and the touch listener ignores
                // events, until onLayoutChanged restores both.
                valueSeekBar.setEnabled(false);
                updateEditImage(true);

                progressBar.setVisibility(View.VISIBLE);

                // Stores the released value in the inherited extraHeight, for example 40 for a bar
                // released at 40, and passes it to the view.
                extraHeight = seekBar.getProgress();

                bulgeBreastView.processBulgeBreast(extraHeight);
            }
        });

        // From here on onBackPressed acts on presses instead of swallowing them.
        backHandled = true;
        originalButton.setOnTouchListener(touchListener);

        undoButton.setOnTouchListener(touchListener);
        redoButton.setOnTouchListener(touchListener);
    }

    @Override
    public void onLayoutChanged(int extraWidth, int extraHeight, int editBitmapWidth, int editBitmapHeight) {
        // Hides the progress bar with INVISIBLE, while apply's failure path uses GONE.
        if (valueSeekBar != null) valueSeekBar.setEnabled(true);

        if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);

        // Each icon gets its "_on" drawable when the view reports an undo or redo step is
        // available.
        if (bulgeBreastView.isUndo()) {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }
        if (bulgeBreastView.isRedo()) {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }

        updateEditImage(false);
    }

    @Override
    public void onShow() {
        if (valueSeekBar != null)
            valueSeekBar.setProgress(0);

        if (bulgeBreastView.isUndo()) {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }

        if (bulgeBreastView.isRedo()) {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
    }

    @Override
    protected void releaseResources() {
        if (bulgeBreastView != null) {
            bulgeBreastView.destory();
            ViewUtil.release(bulgeBreastView);
        }
        touchListener = null;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_bulge_breast;
    }

    // Holding the original button shows the unedited image; undo/redo act on release.
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            // Returns false, leaving the event unhandled, while exiting or while the progress bar
            // shows that processing is running.
            if (exiting)
                return false;

            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                return false;

            switch (v.getId()) {
                case R.id.btn_original:
                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // touchLocked stays true while the original button is held. It blocks
                            // clicks, seek bar touches, and undo and redo until ACTION_UP or ACTION_CANCEL.
                            touchLocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            bulgeBreastView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            touchLocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            bulgeBreastView.showOriginalBitmap(false);
                            break;
                    }
                    // Passes true while the button is held and false after release. Other actions,
                    // such as ACTION_MOVE, pass the current lock state.
                    updateEditImage(touchLocked);
                    break;
                case R.id.btn_redo:
                    // Undo and redo are ignored while the original button is held.
                    if (touchLocked) break;
                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            if (bulgeBreastView.isRedo()) {
                                // On press, shows the inherited pressed icon only when a redo step
                                // exists. The redo itself runs on ACTION_UP, and onShow then
                                // redraws both icons and zeroes the bar.
                                redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoIcon, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            bulgeBreastView.redo();
                            onShow();
                            break;
                    }
                    break;
                case R.id.btn_undo:
                    if (touchLocked) break;
                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // Works like redo: the pressed icon shows only when an undo step
                            // exists, and the undo runs on release.
                            if (bulgeBreastView.isUndo()) {
                                undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoIcon, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            bulgeBreastView.undo();
                            onShow();
                            break;
                    }
                    break;
            }
            // Returning true makes the button receive the rest of the gesture, including the
            // ACTION_UP that undo, redo and the original preview depend on.
            return true;
        }
    };
}
