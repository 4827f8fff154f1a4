package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.animation.ObjectAnimator;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.elvaren.android.engine.filter.ContrastFilter;
import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.event.EditResultListener;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.ActivityAlbum;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CustomHorizontalScrollView;
import com.lorrivex.camera.for_.xiaomi.mi11.util.MoveGestureDetector;

public class FragmentEditImage extends EditFragment implements EditResultListener,
        StartPointSeekBar.OnSeekBarChangeListener {
    private View rootView;
    /**
     * A new fragment starts as SAVED, meaning there is nothing to save yet.
     */
    private EditState editState = EditState.SAVED;
    private boolean busy;

    private boolean stateChanged = false;

    private boolean exitPending = false;
    private boolean finishOnResume = false;

    private TextView beautyTitleLabel;
    private ImageView beautyIcon;
    private ConstraintLayout beautyPanel;
    private ConstraintLayout bottomPanel;

    private ConstraintLayout whiteningPanel;
    private StartPointSeekBar startPointSeekBar;
    private ConstraintLayout softeningPanel;
    private StartPointSeekBar saturationSeekBar;

    private ConstraintLayout adjustLayout;
    private CustomHorizontalScrollView adjustScrollView;
    private CustomHorizontalScrollView beautyScrollView;
    private View bottomBar4;

    private boolean pendingDetach = false;
    private boolean bottomPanelOpen = false;

    private com.elvaren.android.engine.view.EngineView glView;

    private GestureDetector gestureDetector;
    private MoveGestureDetector moveDetector;
    private ConstraintLayout containerLayout;
    private View overlayView;

    private ConstraintLayout editMenuLayout;
    private ConstraintLayout bottomBar;
    private ScaleImageView btnDelete;
    private ScaleImageView btnEditCancel;
    private ScaleImageView btnCompare;
    private ScaleImageView btnReset;

    private ProgressBar progressBar;

    private ObjectAnimator animator;
    private ObjectAnimator fadeAnimatorA;
    private ContrastFilter contrastAdjuster;

    private ScaleTextView btnEditEdit, btnEditFilter, btnEditSticker, btnEditBeauty, btnEditBody;
    private ImageView bodyIconFull;
    private ScaleImageView bodyIcon;
    private ScaleTextView bodyLabel;
    private ScaleTextView leftLabel;
    private ScaleTextView topLabel;
    private ScaleTextView btnFemaleBreast, btnSpring, btnMaleAbs, btnWhitening;
    private ScaleTextView titleLabel, hintLabel;
    private ScaleImageView breastIcon;
    private ScaleImageView blemishIcon;

    private UriListener editListener;

    private void toggleEditPanel() {
        // While bottomBar4 is visible, every edit entry point ignores taps. This keeps a second
        // menu from opening over it.
        if (bottomBar4 != null && bottomBar4.getVisibility() == View.VISIBLE)
            return;
        try {
            // Analytics failures are swallowed so that a logging error never stops the menu from
            // opening. The same pattern is used in every menu method below.
            AnalyticsManager.getInstance(getContext()).logEvent("edit_click", AnalyticsManager.EventType.ACTION);
        } catch (Exception e) {
        }

        if (adjustLayout.isShown()) {
            showBottomPanel(false);
        } else {
            if (progressBar != null && progressBar.getVisibility() != View.VISIBLE)
                progressBar.setVisibility(View.VISIBLE);
            // A usable in-memory bitmap lets the panel open at once. Otherwise the image is
            // reloaded first and the panel opens only on confirm.
            if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                showGpuImage();
                showBottomPanel(true);
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                    progressBar.setVisibility(View.GONE);
            } else {
                // The working bitmap is gone. If edits were waiting to be saved, the user is told
                // before the image is reloaded, because those unsaved results cannot be applied to
                // the reloaded copy.
                if (editState == EditState.NEED_SAVE) {
                    showToast(true, getString(R.string.error_edit_bitmap_recycle));
                }

                // Both callbacks hide the progress bar shown above, so a failed or cancelled load
                // does not leave the spinner on screen.
                loadImage(new AnimationCallback() {
                    @Override
                    public void onConfirm() {
                        showBottomPanel(true);
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                            progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancel() {
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                            progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    // region menu show(sticker, filter, facelift, beauty, etc)
    private void openStickerMenu() {
        if (glView == null) {
            return;
        }
        if (bottomBar4 != null && bottomBar4.getVisibility() == View.VISIBLE)
            return;
        // The method acts only when the sticker menu is not already showing, so repeated taps do
        // not push the fragment twice.
        if (!isStickerMenuShowing()) {
            try {
                AnalyticsManager.getInstance(getActivity()).logEvent("sticker_click", AnalyticsManager.EventType.ACTION,
                        "click_source", "edit");
            } catch (Exception e) {
            }

            if (progressBar != null && progressBar.getVisibility() != View.VISIBLE)
                progressBar.setVisibility(View.VISIBLE);

            if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                showGpuImage();

                toggleBottomPanel(true);
                if (beautyPanel != null) {
                    beautyTitleLabel.setText(R.string.sticker);
                    beautyIcon.setVisibility(View.GONE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                showFragment("frag_sticker", false);

                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                    progressBar.setVisibility(View.GONE);
            } else {
                // The reload path does not set the shared title panel to "sticker", unlike the
                // branch above. Only the bottom panel and the fragment are opened once the image
                // is ready.
                loadImage(new AnimationCallback() {
                    @Override
                    public void onConfirm() {
                        toggleBottomPanel(true);
                        showFragment("frag_sticker", false);
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                            progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancel() {
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                            progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    private void openFilterMenu() {
        if (glView == null) {
            return;
        }
        if (bottomBar4 != null && bottomBar4.getVisibility() == View.VISIBLE)
            return;
        try {
            AnalyticsManager.getInstance(getContext()).logEvent("filter_click", AnalyticsManager.EventType.ACTION,
                    "click_source", "edit");
        } catch (Exception e) {
        }

        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE)
            progressBar.setVisibility(View.VISIBLE);

        // Unlike the sticker menu, the filter menu never calls toggleBottomPanel.
        if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
            showGpuImage();
            if (beautyPanel != null) {
                beautyTitleLabel.setText(R.string.filter);
                beautyIcon.setVisibility(View.GONE);
                beautyPanel.setVisibility(View.VISIBLE);
            }
            showFragment("frag_filter", false);

            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                progressBar.setVisibility(View.GONE);
        } else {
            loadImage(new AnimationCallback() {
                @Override
                public void onConfirm() {
                    showFragment("frag_filter", false);
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                        progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onCancel() {
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                        progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Chooses between the liquify and face lift variants of "frag_facelift". It is reset to false
     * only when no usable bitmap exists.
     */
    private boolean liquifyMode;

    private void openFaceLiftMenu() {
        // A missing or recycled bitmap resets liquifyMode, so the next entry with a valid bitmap
        // starts as face lift.
        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
            liquifyMode = false;
        } else {
            // The fragment is opened only when none is attached yet, so repeated taps neither
            // stack fragments nor log the start event twice. Spring, waist, pelvis, nose and
            // blemish follow the same rule.
            if (getFaceLiftFragment() == null) {
                // The same fragment tag serves both modes. liquifyMode only chooses the logged
                // sub_category and the title.
                if (liquifyMode) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION, "sub_category", "liquify");
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION, "sub_category", "facelift");
                    } catch (Exception e) {
                    }
                }
                if (beautyPanel != null) {
                    beautyTitleLabel.setText(liquifyMode ? R.string.liquify : R.string.face_lift);
                    beautyIcon.setVisibility(View.VISIBLE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                showFragment("frag_facelift", false);
            }
        }
    }

    private void openSpringMenu() {
        if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
            if (getSpringFragment() == null) {
                try {
                    AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "spring");
                } catch (Exception e) {
                }
                if (beautyPanel != null) {
                    beautyTitleLabel.setText(R.string.spring);
                    beautyIcon.setVisibility(View.VISIBLE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                showFragment("frag_spring", false);
            }
        }
    }

    private void openWaistMenu() {
        if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
            if (getWaistFragment() == null) {
                try {
                    AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "waist");
                } catch (Exception e) {
                }
                if (beautyPanel != null) {
                    beautyTitleLabel.setText(R.string.waist);
                    beautyIcon.setVisibility(View.VISIBLE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                showFragment("frag_waist", false);
            }
        }
    }

    private void openPelvisMenu() {
        if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
            if (getPelvisFragment() == null) {
                try {
                    AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "pelvis");
                } catch (Exception e) {
                }

                if (beautyPanel != null) {
                    beautyTitleLabel.setText(R.string.pelvis);
                    beautyIcon.setVisibility(View.VISIBLE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                showFragment("frag_pelvis", false);
            }
        }
    }

    private void openNoseMenu() {
        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
        } else {
            if (getNoseFragment() == null) {
                if (beautyPanel != null) {
                    beautyTitleLabel.setText(R.string.nose_lift);
                    beautyIcon.setVisibility(View.VISIBLE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                showFragment("frag_nose", false);
                try {
                    AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION, "sub_category", "nose");
                } catch (Exception e) {
                }
            }
        }
    }

    private void openWhiteningMenu() {
        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
        } else {
            if (glView == null) {
                return;
            }
            // The panel is set up only when it is hidden, so tapping again does not reset the
            // slider while it is in use.
            if (whiteningPanel != null && whiteningPanel.getVisibility() != View.VISIBLE) {

                // Ripple listeners are switched off before the whitening panel slides in.
                setRippleListeners(false);
                if (beautyPanel != null) {
                    beautyTitleLabel.setText(R.string.whitenning);
                    beautyIcon.setVisibility(View.VISIBLE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                animateGuideView(true, whiteningPanel);
                setWhiteningFilter();
                // The slider is zeroed after the filter is installed, so the new filter starts at
                // neutral strength.
                startPointSeekBar.setValue(0.0);
                try {
                    AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION,
                            "sub_category", "whitening");
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Unlike the face menus, this method has no bitmap or glView check, and it opens the fragment
     * even if one is already shown.
     */
    private void openFemaleAbsMenu() {
        try {
            AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "fabs");
        } catch (Exception e) {
        }
        if (beautyPanel != null) {
            beautyTitleLabel.setText(R.string.edit_female_abs);
            // The guide icon shows unless the "is_enable_abs_guide" preference was stored as
            // false. A missing key counts as true. Male abs, female breast and pecs read the same
            // key.
            beautyIcon.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyPanel.setVisibility(View.VISIBLE);
        }
        showFragment("frag_female_abs", false);
    }

    private void openMaleAbsMenu() {
        try {
            AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "mabs");
        } catch (Exception e) {
        }
        if (beautyPanel != null) {
            beautyTitleLabel.setText(R.string.edit_male_abs);
            beautyIcon.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyPanel.setVisibility(View.VISIBLE);
        }
        showFragment("frag_male_abs", false);
    }

    private void openFemaleBreastMenu() {
        try {
            AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "female_breast");
        } catch (Exception e) {
        }
        if (beautyPanel != null) {
            beautyTitleLabel.setText(R.string.edit_female_breast);
            beautyIcon.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyPanel.setVisibility(View.VISIBLE);
        }
        showFragment("frag_female_breast", false);
    }

    /**
     * cls is the fragment tag passed through unchanged. Unlike the other body menus, the caller
     * picks which fragment opens.
     */
    private void openSkinToneMenu(String cls) {
        try {
            AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "skintone");
        } catch (Exception e) {
        }
        if (beautyPanel != null) {
            beautyTitleLabel.setText(R.string.abs_edit_skintone);
            beautyIcon.setVisibility(View.VISIBLE);
            beautyPanel.setVisibility(View.VISIBLE);
        }
        showFragment(cls, false);
    }

    private void openPecsMenu() {
        try {
            AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "pecs");
        } catch (Exception e) {
        }
        if (beautyPanel != null) {
            beautyTitleLabel.setText(R.string.edit_pecs);
            beautyIcon.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyPanel.setVisibility(View.VISIBLE);
        }
        showFragment("frag_chest", false);
    }

    private void openSexyMenu() {
        try {
            AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "sexy");
        } catch (Exception e) {
        }
        if (beautyPanel != null) {
            beautyTitleLabel.setText(R.string.edit_sexy);
            beautyIcon.setVisibility(View.VISIBLE);
            beautyPanel.setVisibility(View.VISIBLE);
        }
        showFragment("frag_breast", false);
    }

    private void openBlemishMenu() {
        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
        } else {
            if (getBlurFragment() == null) {
                if (beautyPanel != null) {
                    beautyTitleLabel.setText(R.string.blemishes);
                    beautyIcon.setVisibility(View.VISIBLE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                showFragment("frag_blur", false);

                try {
                    AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION, "sub_category", "blemish");
                } catch (Exception e) {
                }
            }
        }
    }

    private void openSkinSmoothMenu() {
        Logger.e("NAVI_BEAUTY_SOFTENING enterSkinSmooth()");

        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
        } else {
            if (glView == null) {
                return;
            }

            if (softeningPanel != null && softeningPanel.getVisibility() != View.VISIBLE) {
                try {
                    AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION,
                            "sub_category", "softening");
                } catch (Exception e) {
                }

                setRippleListeners(false);
                if (beautyPanel != null) {
                    beautyTitleLabel.setText(R.string.face_smoothing);
                    beautyIcon.setVisibility(View.VISIBLE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                animateGuideView(true, softeningPanel);
                setSkinSmoothFilter();
                // The slider is reset after setSkinSmoothFilter, so the filter begins at zero. The
                // null check lets the panel open without a slider.
                if (saturationSeekBar != null)
                    saturationSeekBar.setValue(0.0);
            }
        }
    }

    /**
     * Every caller in this class hides the progress bar in both onConfirm and onCancel.
     */
    public interface AnimationCallback {
        void onConfirm();

        void onCancel();
    }

    private void openMiscMenu() {
        // With a usable bitmap, this entry only confirms the current edit.
        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
        } else {
            confirmCurrentEdit();
        }
    }

    private void trackEditEntry() {
        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
        } else {
            // While busy is set, the save entry is ignored, so no second save dialog opens.
            if (busy) {
                return;
            }

            // The save source tag sent to analytics depends on the capture context. An open edit
            // panel gives "edit". A front camera gives "noah" with HDR, otherwise "aimera" when
            // mirrored, otherwise "etc". A back camera gives "shot". Every path then opens the
            // same dialog.
            if (bottomPanelOpen) {
                sendSaveEvent("edit");
                showSaveDialog(false);
            } else {
                if (CameraConfig.frontCamera) {
                    if (CameraConfig.hdrEnabled) {
                        sendSaveEvent("noah");
                    } else {
                        if (CameraConfig.mirrorFront) {
                            sendSaveEvent("aimera");
                        } else {
                            sendSaveEvent("etc");
                        }
                    }
                    showSaveDialog(false);
                } else {
                    sendSaveEvent("shot");
                    showSaveDialog(false);
                }
            }
        }
    }

    // endregion

    @Override
    protected void onFragmentShown() {
        super.onFragmentShown();
        if (getActivity() == null) return;

        // Album hosts refresh storage state and the save path each time this fragment appears.
        if (getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum) getActivity()).refreshStorageState();
            ((ActivityAlbum) getActivity()).checkSavePath();
        }

        // pendingDetach is only ever set here, and only while the bottom panel is closed. Showing
        // the fragment with the panel open leaves it unchanged.
        if (!bottomPanelOpen)
            pendingDetach = true;
        ((JPActivity) getActivity()).onChildFragmentShown();
    }

    @Override
    protected void onFragmentHidden() {
        super.onFragmentHidden();
        // On finish, the temp URI is cleared before saveOrFinish, so nothing is shared. Otherwise
        // the listener receives CameraConfig.tempUri, which may be null.
        if (finishOnResume) {
            CameraConfig.tempUri = null;
            exitPending = true;
            saveOrFinish();
        } else {
            if (editListener != null) {
                editListener.onImageShared(CameraConfig.tempUri);
            }
        }
    }

    @Override
    public void setEditState(EditState state) {
        if (state == null) return;

        // Panel and hint changes are applied only once the layout is complete. The state field
        // below is updated either way, so a state set early is stored but not drawn.
        if (mIsLayoutComplete) {
            switch (state) {
                case SAVED: {
                    toggleBottomPanel(false);
                    fadeHint(false);
                    stateChanged = false;
                }
                break;
                case NEED_SAVE: {
                    toggleBottomPanel(false);
                    fadeHint(true);
                    stateChanged = false;
                }
                break;
                case EDIT: {
                    toggleBottomPanel(true);
                    fadeHint(false);
                    stateChanged = true;
                }
                break;
            }
        }

        // EDIT never replaces NEED_SAVE. Once unsaved changes are recorded, entering edit mode
        // again keeps that mark, and only SAVED or NEED_SAVE can change it. The UI switch above
        // still runs for EDIT, so the panel can show edit mode while this field stays NEED_SAVE.
        if (!(state == EditState.EDIT && editState == EditState.NEED_SAVE)) {
            editState = state;
        }
    }

    public interface AcceptDismissCallback {
        void onAccept();

        void onApply();
    }

    /**
     * Holds an immutable label with a width and height, fixed at construction.
     */
    public static class EditItem {
        private String label;
        private int height;
        private int width;

        public EditItem(String label, int width, int height) {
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

    /**
     * Holds an immutable pair of ints, set once in the constructor.
     */
    public static class IntPair {
        private int first;
        private int second;

        public IntPair(int first, int second) {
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

    public interface ToggleListener {
        void onToggle(boolean enabled);
    }
}
