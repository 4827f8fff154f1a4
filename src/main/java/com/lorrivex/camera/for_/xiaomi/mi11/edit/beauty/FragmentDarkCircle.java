/*
 * Runs a dark circle brush editing screen on top of a DarkCircleView. The setup, the undo,
 * original and redo touch handling, the apply path and the release steps follow the same pattern
 * as the blur screen. This view gets the activity and, when bitmap is null, the CameraConfig
 * thumbnail instead. onReset restores the slider margins and the default value, and gives the view
 * a matching size. Back is not gated on backHandled here, and onSizeChanged hides the progress bar
 * once the listeners are attached.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.lorrivex.camera.for_.xiaomi.mi11.ui.DarkCircleView;

import io.reactivex.Single;

public class FragmentDarkCircle extends JPBeautyFragment {

  private DarkCircleView circleView;
  /**
   * This is the slider value that onReset restores. Through the +15 offset, it gives the view a
   * size of 30.
   */
  private int defaultProgress = 15;

  /**
   * One listener serves all three buttons. It returns true to keep receiving the gesture and false
   * while exiting.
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

          // Masking with ACTION_MASK lets pointer variants of down and up match these cases.
          switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
              // The pressed undo icon appears only when the view reports that an undo is possible.
              if (circleView.isCanUndo()) {
                undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoIcon, null));
              }
              break;
            // The undo is applied on release. onShow then refreshes both icons.
            case MotionEvent.ACTION_UP:
              circleView.undo();

              onShow();
              break;
          }
          break;
        case R.id.btn_original:
          switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
              // touchLocked is set while original is held and cleared on its ACTION_UP or ACTION_CANCEL. Undo,
              // redo, clicks and seek bar changes are ignored in between.
              touchLocked = true;

              originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);

              circleView.showOriginalBitmap(true);
              break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
              touchLocked = false;

              originalButton.setBackgroundResource(R.drawable.edit_btn_original);

              circleView.showOriginalBitmap(false);
              break;
          }
          // This runs for every event on original, and a move keeps the lock value set by the last
          // down.
          updateEditImage(touchLocked);
          break;
        case R.id.btn_redo:
          if (touchLocked) {
            break;
          }

          switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
              if (circleView.isCanRedo()) {
                redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoIcon, null));
              }
              break;
            case MotionEvent.ACTION_UP:
              circleView.redo();
              onShow();
              break;
          }
          break;
      }
      return true;
    }
  };

  public static FragmentDarkCircle newInstance() {
    return new FragmentDarkCircle();
  }

  @Override
  protected int getLayoutRes() {
    return R.layout.layout_darkcircle;
  }

  @Override
  protected void applyLayout(View view) {
    super.applyLayout(view);
    // Set layout.

    circleView = root.findViewById(R.id.layout_skintone);

    ConstraintLayout bottomLayout = root.findViewById(R.id.layout_bottom);
    ViewGroup.LayoutParams bottomParams = bottomLayout.getLayoutParams();
    // The bottom bar height comes from CameraConfig and the bar is painted white.
    bottomParams.height = CameraConfig.bottomBarHeight;
    bottomLayout.setLayoutParams(bottomParams);
    bottomLayout.setBackgroundColor(Color.WHITE);

    if (amountText != null) {
      amountText.setText(getString(R.string.darkcircle));
    }

    moveButton.setOnClickListener(this);
    // bringToFront raises the bottom layout above its siblings in drawing and touch order.
    root.findViewById(R.id.layout_bottom).bringToFront();

    undoRedoEnabled = true;

    // On large screens the left and right margins come from separate dimension resources. onReset
    // later overwrites both with 25 dp.
    if (layoutHelper.isLargeScreen()) {
      int seekPadding =
          (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
      valueSeekBar.setPadding(seekPadding, valueSeekBar.getPaddingTop(), seekPadding,
          valueSeekBar.getPaddingBottom());

      int seekThumbOffset =
          (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset);

      valueSeekBar.setThumbOffset(seekThumbOffset);

      ViewGroup.MarginLayoutParams seekLayoutParams =
          (ViewGroup.MarginLayoutParams) valueSeekBar.getLayoutParams();

      int marginLeft =
          (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_darkcircle_seekbar_margin_left);
      seekLayoutParams.leftMargin = marginLeft;
      int marginRight =
          (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_darkcircle_seekbar_margin_right);
      seekLayoutParams.rightMargin = marginRight;

      valueSeekBar.setLayoutParams(seekLayoutParams);
    }

    dismissOnNoBitmap();

    // Resets the view when it exists, then calls MemoryUtil.cleanUp.
    setResetAction(new Runnable() {
      @Override
      public void run() {
        if (circleView != null) {
          circleView.reset();
        }

        MemoryUtil.cleanUp();
      }
    });

    sendSizeEvent(R.raw.guide_darkcircle, R.string.guide_darkcircle);

    Logger.e("end");
  }

  @Override
  protected void onExitStateChanged(boolean ex) {
    if (circleView != null) {
      circleView.setHideStatus(ex);
    }
  }

  /**
   * setActivity runs before setData. No processing listener is passed here, so editImageFragment
   * is never told that the view is busy.
   */
  private void dismissOnNoBitmap() {
    circleView.setActivity(getActivity());
    if (bitmap != null) {
      circleView.setData(bitmap, imageSize, progressBar, this);
    } else {
      circleView.setData(CameraConfig.thumbnailBitmap, imageSize, progressBar,
          this);
    }
  }

  /**
   * A visible progress bar makes this return null at once. Otherwise it shows the bar and asks the
   * view for a Single. If the view gives null, the bar is hidden and null is returned.
   */
  public Single<Bitmap> apply(Bitmap source) {
    if (progressBar != null) {
      if (progressBar.getVisibility() == View.VISIBLE) {
        return null;
      }
      progressBar.setVisibility(View.VISIBLE);
    }

    Single<Bitmap> result =
        circleView.saveBitmap(source);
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
    // Either flag stops the click before super.onClickView runs.
    if (touchLocked) {
      return;
    }
    if (exiting) return;
    super.onClickView(v);
    switch (v.getId()) {
      case R.id.btn_move:
        if (circleView == null) {
          return;
        }

        // The view is told the moveMode value that toggleMoveMode leaves.
        toggleMoveMode();
        circleView.setMoving(moveMode);
        break;
    }
  }

  @Override
  public void onShow() {
    buttonsVisible = true;

    showControls(true);

    // Picks the "_on" drawable when the action is available and the plain one when it is not.
    if (circleView.isCanUndo()) {
      undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
    } else {
      undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
    }

    if (circleView.isCanRedo()) {
      redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
    } else {
      redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
    }
  }

  /**
   * Restores the slider side margins to 25 dp and keeps its top and bottom margins. Uses the
   * bottomLayout field, not the local in applyLayout, and skips it when the field is null.
   */
  @Override
  public void onReset() {

    ConstraintLayout.LayoutParams layoutParams =
        (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
    int sideMargin = layoutHelper.dpToPx(25);
    layoutParams.setMargins(sideMargin, layoutParams.topMargin, sideMargin, layoutParams.bottomMargin);
    valueSeekBar.setLayoutParams(layoutParams);

    if (bottomLayout != null) {
      ConstraintLayout.LayoutParams bottomParams =
          (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
      bottomParams.setMargins(0, 0, 0, 0);
      bottomLayout.setLayoutParams(bottomParams);
    }

    // SeekBar.setProgress can call onProgressChanged when the listener is set and the value
    // changes, which sets the view to progress + 15. The next line gives the view the same value
    // also when the value did not change.
    valueSeekBar.setProgress(defaultProgress);
    circleView.setProgress(valueSeekBar.getProgress() + 15);
    // Makes the view visible and turns undo and redo back on after the reset.
    circleView.setVisibility(View.VISIBLE);
    setUndoRedoEnabled(true);
  }

  @Override
  public boolean onBackPressed() {
    // Unlike the blur screen, there is no backHandled gate, so back works before onSizeChanged.
    if (moveMode) {
      toggleMoveMode();
      circleView.setMoving(false);
      return true;
    }
    return super.onBackPressed();
  }

  @Override
  public void onSizeChanged(int max, int defaultValue) {
    // Attaching the listener here means the view does not follow the slider until this call.
    valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        if (exiting) return;
        if (touchLocked) return;

        if (circleView != null) {
          // The size circle is shown only during a drag. It is hidden when the thumb is released.
          circleView.showCircle(false);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        if (exiting) return;
        if (touchLocked) return;

        if (circleView != null) {
          circleView.showCircle(true);
        }
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (exiting) return;
        if (touchLocked) return;

        // The view size is the slider value plus 15, so progress 0 gives 15 and progress 15 gives
        // 30.
        circleView.setProgress(progress + 15);
      }
    });

    // Lets onBackPressed in the base fragment act on back presses from here on.
    backHandled = true;

    undoButton.setOnTouchListener(touchListener);
    originalButton.setOnTouchListener(touchListener);
    redoButton.setOnTouchListener(touchListener);
    // Hides the progress bar once sizing has arrived and the handlers are in place.
    progressBar.setVisibility(View.GONE);
  }

  @Override
  protected void releaseResources() {
    // Detaches the touch listener, then calls destory and ViewUtil.release on the view.
    if (circleView != null) {
      circleView.setOnTouchListener(null);
      circleView.destory();
      ViewUtil.release((View) circleView);
    }

    touchListener = null;
  }

  @Override
  protected void init() {
  }

  @Override
  public void onLayoutChanged(int width, int height, int x, int y) {

  }
}
