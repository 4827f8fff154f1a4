/*
 * Mosaic-brush editing panel built on JPBeautyFragment. applyLayout finds the MosaicImageView,
 * restyles the shared seek bar, and gives the view the bitmap, image size, progress bar and a
 * callback that enables or disables the edit fragment's button. onSizeChanged links the seek bar
 * to brush size and attaches one touch listener to the undo, redo and original buttons. While the
 * original button is held, touchLocked blocks undo, redo, clicks and seek-bar input, and the
 * exiting flag stops them all. apply starts the view's save as a Single, using the progress bar's
 * visibility as a busy flag.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;

import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.JPBeautyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.MosaicImageView;

import io.reactivex.Single;

public class FragmentMosaic extends JPBeautyFragment {

    public static FragmentMosaic newInstance(){
        FragmentMosaic f = new FragmentMosaic();
        return f;
    }

    private MosaicImageView mosaicView;

    /**
     * One listener serves three buttons and tells them apart by view id; it returns true,
     * consuming the event even when touchLocked makes it skip the action.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (exiting) {
                return false;
            }

            switch (v.getId()) {
                case R.id.btn_redo:
                    if (touchLocked) {
                        break;
                    }
                    // Masking the action drops the pointer-index bits, so multi-touch events still
                    // match DOWN and UP.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // Pressing only swaps to the pressed icon when a redo is possible; the
                            // redo itself runs on release, and onShow then refreshes both icons
                            // from the view's history.
                            if (mosaicView.isCanRedo()) {
                                redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoIcon, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            mosaicView.redo();
                            onShow();
                            break;
                        default:
                            break;
                    }

                    break;
                case R.id.btn_undo:

                    if (touchLocked) {
                        break;
                    }

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            if (mosaicView.isCanUndo()) {
                                undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoIcon, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            mosaicView.undo();
                            onShow();
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.btn_original:
                    // Shows the original bitmap while the button is held down.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // Holding sets touchLocked, which the undo and redo branches,
                            // onClickView and the seek-bar callbacks all check; ACTION_CANCEL also
                            // unlocks, so an interrupted gesture does not leave the lock on.
                            touchLocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            mosaicView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            touchLocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            mosaicView.showOriginalBitmap(false);
                            break;
                        default:
                            break;
                    }
                    // Runs for every event on this button, moves included, with the lock state as
                    // it now stands.
                    updateEditImage(touchLocked);
                    break;
                default:
                    break;
            }

            return true;
        }
    };

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_mosaic;
    }

    @Override
    protected void applyLayout(View v) {
        super.applyLayout(v);

        // Looked up from root rather than from v.
        mosaicView = root.findViewById(R.id.layout_mosaic);

        // Brought to front so the mosaic view does not cover the undo and redo buttons.
        if (undoRedoLayout != null) {
            undoRedoLayout.bringToFront();
        }

        if (moveButton != null) {
            moveButton.setOnClickListener(this);
        }

        if (amountText != null) {
            amountText.setText(getString(R.string.mosaic));
        }

        // The fields are set first, because the two calls below load the drawables from them.
        thumbDrawable = R.drawable.draw_thumb_effect;
        progressDrawable = R.drawable.progress_effect_horizon;

        valueSeekBar.setThumb(ResourcesCompat.getDrawable(getResources(), thumbDrawable, null));
        valueSeekBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), progressDrawable, null));

        undoRedoEnabled = true;
        dismissOnNoBitmap();
        // Reset clears the mosaic, then onShow refreshes the undo and redo icons to match.
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if (mosaicView != null) {
                    mosaicView.reset();
                    onShow();
                }
            }
        });

        Logger.e("end");
    }

    @Override
    protected void init() {
    }

    private void dismissOnNoBitmap() {
        mosaicView.setData(
                bitmap, imageSize, progressBar, this, continuable -> updateShareButton(continuable));
    }

    private void updateShareButton(boolean continuable) {
        if (editImageFragment != null) {
            editImageFragment.setButtonEnabled(continuable);
        }
    }

    public Single<Bitmap> apply(Bitmap targetBitmap) {


        // A visible progress bar means a save is already running, so a second call returns null;
        // with no progress bar there is no such guard.
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        // When the view returns no Single, the bar is hidden again and null is returned, so
        // callers must handle a null result.
        Single<Bitmap> obs = mosaicView.saveBitmap(targetBitmap);
        if (obs != null) {
            return obs;
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            return null;
        }
    }

    @TargetApi(23)
    @Override
    public void onClickView(View v) {

        // Both checks come before super, so the base class's click handling is skipped too while
        // locked or exiting.
        if (touchLocked) {
            return;
        }
        if (exiting) {
            return;
        }

        super.onClickView(v);

        if (v.getId() == R.id.btn_move) {

            if (mosaicView == null) {
                return;
            }

            // toggleMoveMode flips moveMode, and the view is then given the new value.
            FragmentMosaic.this.toggleMoveMode();
            mosaicView.setMoving(moveMode);
        }

    }

    @Override
    public boolean onBackPressed() {

        // Back first leaves move mode and consumes the press; only when not moving does the base
        // class get it.
        if (moveMode) {
            toggleMoveMode();
            mosaicView.setMoving(false);
            return true;
        }

        if (super.onBackPressed()) {
            return true;
        }


        return false;
    }

    @Override
    public void onShow() {
        // The undo and redo icons show the "on" drawable only while the view reports that the step
        // is possible.
        buttonsVisible = true;

        showControls(true);

        if (mosaicView.isCanUndo()) {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }

        if (mosaicView.isCanRedo()) {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
    }

    @Override
    public void onSizeChanged(int visibility, int fillRate) {
        // Brush size is progress plus 10, so progress 0 gives 10 and progress 50 gives 60.
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }
                mosaicView.setBubbleSize(progress + 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }
                // The size circle is shown only while the thumb is being dragged.
                mosaicView.showCircle(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }
                mosaicView.showCircle(false);
            }
        });

        backHandled = true;



        undoButton.setOnTouchListener(touchListener);
        originalButton.setOnTouchListener(touchListener);

        redoButton.setOnTouchListener(touchListener);
    }

    @Override
    protected void onExitStateChanged(boolean exiting) {
        if (mosaicView != null) {
            // The view's hide status follows the exiting flag.
            mosaicView.setHideStatus(exiting);
        }
    }

    @Override
    protected void releaseResources() {
        if (mosaicView != null) {
            mosaicView.destory();
            ViewUtil.release((View) mosaicView);
        }

        // The field is cleared after the view is destroyed and released.
        touchListener = null;
    }

    @Override
    public void onLayoutChanged(int x, int y, int w, int h) {

    }

    @Override
    public void onReset() {

    }

}
