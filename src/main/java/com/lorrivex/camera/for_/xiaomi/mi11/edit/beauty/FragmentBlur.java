/*
 * Runs a blur brush editing screen on top of a BlurImageView. applyLayout finds the view, sizes
 * the bottom bar, adjusts the seek bar, hands the bitmap and progress bar to the view and
 * registers a reset action. The seek bar listener and the undo, original and redo touch handlers
 * are attached only in onSizeChanged, which also sets backHandled; until then onBackPressed
 * consumes every back press. The exiting and touchLocked flags from the base fragment make the
 * touch, click and seek bar handlers return early. apply shows the progress bar and returns the
 * view's saved bitmap as a Single.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.BlurImageView;

import io.reactivex.Single;

public class FragmentBlur extends JPBeautyFragment {

  private BlurImageView blurView;

  /**
   * Shared by the undo, original and redo buttons. Returning true consumes the event, so ACTION_UP
   * still arrives after ACTION_DOWN; returning false while exiting declines the gesture.
   */
  private View.OnTouchListener touchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
      if (exiting) return false;

      switch (view.getId()) {
        case R.id.btn_undo:
          if (touchLocked) {
            break;
          }

          // Masking removes the pointer index bits, so multi-touch variants of down and up match
          // the plain cases.
          switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
              // On press, the pressed undo icon is shown only when the view has something to undo.
              if (blurView.isCanUndo()) {
                undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoIcon, null));
              }
              break;
            // Undo runs on release; onShow then recomputes both the undo and the redo icon from
            // the view's new state.
            case MotionEvent.ACTION_UP:
              blurView.undo();

              onShow();
              break;
          }
          break;
        case R.id.btn_original:
          switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
              // While original is held, touchLocked makes undo, redo, clicks and seek bar changes
              // no-ops. Only ACTION_UP or ACTION_CANCEL on this same button clears it.
              touchLocked = true;

              originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);

              blurView.showOriginalBitmap(true);
              break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
              touchLocked = false;

              originalButton.setBackgroundResource(R.drawable.edit_btn_original);

              blurView.showOriginalBitmap(false);
              break;
          }
          // This runs after every event on this button, including moves, which leave touchLocked
          // as it was.
          updateEditImage(touchLocked);
          break;
        case R.id.btn_redo:
          if (touchLocked) {
            break;
          }

          switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
              if (blurView.isCanRedo()) {
                redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoIcon, null));
              }
              break;
            case MotionEvent.ACTION_UP:
              blurView.redo();
              onShow();
              break;
          }
          break;
      }
      return true;
    }
  };

  public static FragmentBlur newInstance() {
    return new FragmentBlur();
  }

  @Override
  protected int getLayoutRes() {
    return R.layout.layout_blur;
  }

  @Override
  protected void applyLayout(View view) {
    super.applyLayout(view);

    blurView = root.findViewById(R.id.layout_blur);

    ConstraintLayout bottomLayout = root.findViewById(R.id.layout_bottom);
    ViewGroup.LayoutParams bottomParams = bottomLayout.getLayoutParams();
    // The bar height comes from CameraConfig, so every edit screen that uses that value gets the
    // same bar height.
    bottomParams.height = CameraConfig.bottomBarHeight;
    bottomLayout.setLayoutParams(bottomParams);
    bottomLayout.setBackgroundColor(Color.WHITE);

    moveButton.setOnClickListener(this);
    // bringToFront puts the bottom layout above its siblings in drawing and touch order.
    root.findViewById(R.id.layout_bottom).bringToFront();

    undoRedoEnabled = true;

    if (amountText != null) {
      amountText.setText(getString(R.string.blemishes));
    }

    // On large screens, padding, side margins and thumb offset all come from dimension resources.
    if (layoutHelper.isLargeScreen()) {
      int seekMargin =
          (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_blur_seekbar_margin_lr);
      int seekPadding =
          (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);

      valueSeekBar.setPadding(seekPadding, valueSeekBar.getPaddingTop(), seekPadding,
          valueSeekBar.getPaddingBottom());

      ViewGroup.MarginLayoutParams seekMarginLayoutParams =
          (ViewGroup.MarginLayoutParams) valueSeekBar.getLayoutParams();

      seekMarginLayoutParams.leftMargin = seekMargin;
      seekMarginLayoutParams.rightMargin = seekMargin;

      valueSeekBar.setLayoutParams(seekMarginLayoutParams);

      int seekThumbOffset =
          (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset);

      valueSeekBar.setThumbOffset(seekThumbOffset);
    }

    dismissOnNoBitmap();

    // Resets the view's edits when the view exists, then calls MemoryUtil.cleanUp.
    setResetAction(new Runnable() {
      @Override
      public void run() {
        if (blurView != null) {
          blurView.reset();
        }

        MemoryUtil.cleanUp();
      }
    });

    // Converts 25 dp to pixels, so a density of 3.0 gives 75 px. This replaces the large screen
    // side margins set above and zeroes the top and bottom margins. The params object is changed
    // in place without setLayoutParams.
    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
    int sideMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25,
        getResources().getDisplayMetrics());
    layoutParams.setMargins(sideMargin, 0, sideMargin,  0);

    sendSizeEvent(R.raw.guide_blemishes, R.string.guide_blemished);

    Logger.e("end");
  }

  @Override
  protected void init() {
  }

  @Override
  protected void onExitStateChanged(final boolean status) {
    if (blurView != null) {
      blurView.setHideStatus(status);
    }
  }

  @Override
  public void onReset() {
  }

  /**
   * Passes the bitmap, imageSize, progress bar and this fragment to the view. The processing
   * callback copies the view's busy state into editImageFragment.setExitRequested and is skipped
   * when there is no editImageFragment.
   */
  private void dismissOnNoBitmap() {
    blurView.setData(bitmap, imageSize, progressBar, this,
        new BlurImageView.OnProcessingListener() {
          @Override
          public void onProcessing(boolean isProcessing) {
            if (editImageFragment != null) {
              editImageFragment.setExitRequested(isProcessing);
            }
          }
        });
  }

  /**
   * Returns null without starting anything when the progress bar is already visible. Otherwise it
   * shows the bar and returns the view's Single. If the view returns null, the bar is hidden again
   * and null is returned.
   */
  public Single<Bitmap> apply(final Bitmap source) {
    if (progressBar != null) {
      if (progressBar.getVisibility() == View.VISIBLE) {
        return null;
      }
      progressBar.setVisibility(View.VISIBLE);
    }

    Single<Bitmap> result =
        blurView.saveBitmap(source);
    if (result == null) {
      if (progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }
      return null;
    }

    return result;
  }

  @Override
  @TargetApi(23)
  public void onClickView(View v) {
    // Both guards run before super, so the base class handling is skipped as well.
    if (exiting) return;
    if (touchLocked) return;
    super.onClickView(v);
    switch (v.getId()) {
      case R.id.btn_move:
        if (blurView == null) {
          return;
        }

        // The view gets whatever moveMode value toggleMoveMode leaves.
        toggleMoveMode();
        blurView.setMoving(moveMode);
        break;
    }
  }

  @Override
  public boolean onBackPressed() {
    // Until onSizeChanged sets backHandled, back is consumed and nothing else happens.
    if (!backHandled) {
      return true;
    }
    // While move mode is on, back turns move mode off instead of leaving the screen.
    if (moveMode) {
      toggleMoveMode();
      blurView.setMoving(false);
      return true;
    }
    return super.onBackPressed();
  }

  @Override
  protected void releaseResources() {
    // The touch listener is detached before destory and ViewUtil.release take down the view.
    if (blurView != null) {
      blurView.setOnTouchListener(null);
      blurView.destory();
      ViewUtil.release((View) blurView);
    }

    touchListener = null;
  }


  @Override
  public void onLayoutChanged(int width, int height, int x, int y) {

  }

  @Override
  public void onShow() {
    buttonsVisible = true;
    showControls(true);

    // The "_on" drawables mark an undo or redo that is available. The plain ones mark an empty
    // history.
    if (blurView.isCanUndo()) {
      undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
    } else {
      undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
    }

    if (blurView.isCanRedo()) {
      redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
    } else {
      redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
    }
  }

  @Override
  public void onSizeChanged(int max, int defaultValue) {
    // The listener is installed only here, so slider changes made before this call never reach the
    // view.
    valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        if (exiting) return;
        if (touchLocked) return;

        if (blurView != null) {
          // The size circle shows only while the thumb is being dragged. It is turned off when the
          // drag ends.
          blurView.setShowCircle(false);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        if (exiting) return;
        if (touchLocked) return;

        if (blurView != null) {
          blurView.setShowCircle(true);
        }
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (exiting) return;
        if (touchLocked) return;

        // The bubble size is the slider value plus 10, so progress 0 gives 10 and progress 40
        // gives 50.
        blurView.setBubbleSize(progress + 10);
      }
    });

    backHandled = true;

    undoButton.setOnTouchListener(touchListener);
    originalButton.setOnTouchListener(touchListener);
    redoButton.setOnTouchListener(touchListener);
  }
}
