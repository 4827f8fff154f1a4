package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.GestureDetector;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandySnackbarFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.JPBeautyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.StorageUtil;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.EditResultListener;

public class FragmentEditImage extends EditFragment implements EditResultListener,
        StartPointSeekBar.OnSeekBarChangeListener {
    
    private boolean isWorking;

    private boolean fromCamera = false;
    private ScaleTextView brightLabel;
    private ConstraintLayout bottomBar;
    private JPBeautyFragment beautyFragment;
    private boolean finishOnResume;
    private boolean canSave;
    private EngineView engineView;

    private boolean isAnimating;

    
    /**
     * An immutable pair of ints with no setters.
     */
    public static class IntPair {

        private int first;
        private int second;

        public IntPair(int first, int second) {
            super();
            this.first = first;
            this.second = second;
        }

        public int getSecond() {
            return second;
        }

        public int getFirst() {
            return first;
        }
    }

    /**
     * An immutable label with a width and height.
     */
    public static class EditItem {
        private String label;
        private int width, height;

        public EditItem(String label, int width, int height) {
            super();
            this.label = label;
            this.width = width;
            this.height = height;
        }

        public String getLabel() {
            return label;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }


    }

    public interface OnToggleListener {
        void onToggle(boolean value);
    }

    private void fadeHint(boolean in) {
        if (brightLabel == null)
            return;
        // 叠加动画，需要先取消前一个
        if (in) {
            if (brightLabel.getVisibility() == View.VISIBLE) {
                return;
            }
        } else {
            if (brightLabel.getVisibility() != View.VISIBLE) {
                return;
            }
        }
        // Fade-out must start fully visible, so visibility and alpha are reset before either
        // animator runs. A fade-in overrides alpha 1 with its start value of 0.
        brightLabel.clearAnimation();
        brightLabel.setVisibility(View.VISIBLE);
        brightLabel.setAlpha(1f);
        ObjectAnimator animator;
        if (in) {
            animator = ObjectAnimator.ofFloat(brightLabel, View.ALPHA, 0f, 1f);
        } else {
            animator = ObjectAnimator.ofFloat(brightLabel, View.ALPHA, 1f, 0f);
        }
        animator.setDuration(250);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only a fade-out hides the label afterwards. GONE also frees its layout space.
                // Android calls onAnimationEnd after a cancel too, so a cancelled fade-out still
                // hides it.
                if (!in) {
                    brightLabel.setVisibility(View.GONE);
                }
            }
        });
        animator.start();
    }


    private void toggleBottomPanel(boolean canEdit) {
        toggleBottomPanel(canEdit, R.drawable.album_btn_ok);
    }

    private int barHeight = 120;

    private void toggleBottomPanel(final boolean enableEdit, int drawCenterButtonId) {
        int mOffset = CameraConfig.previewBottom;

        // When showing a bar that is at rest, it first jumps down by previewBottom so it can slide
        // back up. A hide request while the bar is already offset returns early, so it never
        // slides out twice.
        if (enableEdit && bottomBar != null && bottomBar.getTranslationY() == 0) {
            bottomBar.setTranslationY(mOffset);
        } else if (!enableEdit && bottomBar != null && bottomBar.getTranslationY() != 0) {
            return;
        }

        if (bottomBar != null && bottomBar.getVisibility() != View.VISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
        }

        ValueAnimator valueAnimator;
        if (enableEdit) {
            // With a previewBottom of 200, showing moves translationY from 200 to 0 over 250 ms,
            // and hiding moves it from 0 to 200.
            valueAnimator = ValueAnimator.ofFloat(mOffset, 0);
        } else {
            valueAnimator = ValueAnimator.ofFloat(0, mOffset);
        }
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                if (bottomBar != null) {
                    bottomBar.setTranslationY(val);
                }
            }
        });
        // Cancel and end both re-enable the buttons, so isAnimating cannot stay true after an
        // interrupted slide. Running restoreButtons twice is harmless.
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                restoreButtons();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                restoreButtons();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // 基本动画的时候不允许点击事件
                setButtonEnabled(false);
                isAnimating = true;
            }

            private void restoreButtons() {
                setButtonEnabled(true);
                isAnimating = false;
            }
        });
        valueAnimator.setDuration(250);
        valueAnimator.start();
    }

    private void showSaveDialog(boolean invisibleNavigation) {

        // No dialog is shown while beauty processing is busy or a save is in progress.
        if (beautyFragment != null && beautyFragment.isBusy()) {
            return;
        }

        if (isWorking) return;
        
        // This is true only for a non-empty last video path inside a non-empty secondary storage
        // path. The empty check matters because contains("") would match any path.
        boolean isBool = CameraConfig.lastVideoPath != null && !CameraConfig.lastVideoPath.isEmpty() && !StorageUtil.getSecondaryStoragePath(getActivity()).isEmpty() && CameraConfig.lastVideoPath.contains(StorageUtil.getSecondaryStoragePath(getActivity()));
        // Periods and commas are stripped from the title text.
        String moduleTitle = getString(R.string.edit_save_new_file).replace(".", "").replace(",", "");


        // Dialog suppression is set only while an activity snackbar fragment already exists.
        if (((CandyActivity) getActivity()).getCandySnackbarFragment() != null) {
            ((CandyActivity) getActivity()).setDialogSuppressed(invisibleNavigation);
        }
        
        CandySnackbarFragment fragment = CandySnackbarFragment.newInstance(false, moduleTitle, getString(R.string.edit_new_file), getString(R.string.edit_overwrite), new CandySnackbarFragment.SnackbarListener() {
            @Override
            public void onFirstButtonClick() {
                // The flag is set just before the check, so this button always calls
                // saveImageDefault.
                fromCamera = true;
                if (fromCamera) {
                    saveImageDefault();
                } else {
                    saveEditedBitmap();
                }
                finishOnResume = false;
                CameraConfig.showLevel = true;
                ((CandyActivity) getActivity()).getCandySnackbarFragment().onBackPressed();
            }

            @Override
            public void onSecondButtonClick() {
                // The flag is cleared just before the check, so this button always calls
                // saveEditedBitmap.
                fromCamera = false;
                if (fromCamera) {
                    saveImageDefault();
                } else {
                    saveEditedBitmap();
                }
                finishOnResume = false;
                CameraConfig.showLevel = true;
                fromCamera = false;
                ((CandyActivity) getActivity()).getCandySnackbarFragment().onBackPressed();
            }

            @Override
            public void onCancel() {

            }
        });

        // the file lies on secondary storage
        if (isBool) {
            // This disables overwriting, so the edit can only be saved as a new file.
            fragment.setSecondButtonEnabled(false);
        }

        getActivity().getSupportFragmentManager().a().a(R.id.frame_dialog, fragment, CandySnackbarFragment.TAG).c();
    }

    // standard save progress
    private void prepareSave() {

        // Both save buttons later reset finishOnResume to false.
        finishOnResume = true;
        canSave = false;

        CameraConfig.showLevel = false;

        setSaveState(SaveState.NEED_SAVE);

        setRippleListeners(true);
    }

    private ConstraintLayout editPanel;
    private View overlayView;
    private ConstraintLayout containerLayout;
    private GestureDetector gestureDetector;
    private ScaleImageView bottomImage;
    
    private ScaleTextView btnSmile;
    private ScaleTextView titleText;
    private ScaleTextView valueText;
    private ScaleTextView resetButton;

    public interface DoneListener {
        public void onDone();
    }
}
