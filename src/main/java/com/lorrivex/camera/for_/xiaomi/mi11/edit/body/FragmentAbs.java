/*
 * Lets the user choose a body overlay (abs, chest or breast set, picked by bodyType) from a
 * horizontal list, position it on the photo with ControllerView, tune its opacity and saturation,
 * and render it into a new bitmap. applyLayout wires the views and fills the item list, so
 * setBodyType has to be called before the layout is applied. Adapter index 0 means no overlay, and
 * index i maps to items.get(i - 1). Two panels slide in and out through ValueAnimators that write
 * translation into a ConstraintSet each frame. Back presses close the download fragment, the
 * adjust panel, the edit panel and move mode, in that order, before reaching the base class.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.body;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.base.ui.ScaleImageView;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.AbsAdapter;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.AbsItem;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.JPBeautyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.DownloadWithAdFragment;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.ArrayList;

public class FragmentAbs extends JPBeautyFragment implements SeekBar.OnSeekBarChangeListener, AbsAdapter.BeautyListener {
    /**
     * Each constant picks one block of ten overlays in applyLayout. Its name() is also passed to
     * the adapter and is the prefix of the unlock preference key, so renaming a constant changes
     * the stored keys.
     */
    public enum BodyType {
        MALE, FEMALE, PECS, FEMALE_BREAST
    }

    private ConstraintLayout rootLayout;
    private RecyclerView listView;
    private AbsAdapter adapter;
    private ControllerView controller;
    private Space bottomSpace;

    private ConstraintLayout editLayout;
    private ConstraintLayout editMenuLayout;
    private ImageView closeButton;
    private ConstraintLayout editModeButton;
    private ImageView editModeIcon;
    private TextView editModeText;
    private ConstraintLayout adjustButton;
    private ConstraintLayout adjustLayout;
    private SeekBar opacitySeekBar;
    private SeekBar saturationSeekBar;
    private ScaleImageView directOpacityButton;

    private ConstraintLayout downloadLayout;
    /**
     * Holds the last hide animation so showEditPanel can cancel it. Without this, its end listener
     * could set the panel INVISIBLE just after a show had started.
     */
    private ValueAnimator editHideAnimator;
    /**
     * True while a real overlay (adapter index above 0) is selected. Read when leaving move mode
     * to decide whether the direct opacity button comes back.
     */
    private boolean styleApplied = false;

    /**
     * Loaded from the "is_enable_abs_guide" preference in applyLayout, defaulting to true. Chooses
     * between sending the guide resources and sending -1, -1.
     */
    private boolean guideEnabled = true;
    /**
     * Only read in applyLayout, so a change made after the layout is built does not rebuild the
     * list.
     */
    private BodyType bodyType = BodyType.MALE;
    /**
     * Appended to in applyLayout and indexed with an offset of one, because adapter position 0
     * stands for no overlay.
     */
    private ArrayList<AbsItem> items = new ArrayList<>();

    public static FragmentAbs newInstance() {
        return new FragmentAbs();
    }

    /**
     * Has an effect only before applyLayout, since the list and the adapter label are built there
     * from this value.
     */
    public void setBodyType(BodyType type) {
        this.bodyType = type;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_abs;
    }

    @Override
    protected void init() {
        undoRedoEnabled = true;
    }

    @Override
    protected void applyLayout(View rootView) {
        super.applyLayout(rootView);
        // A missing preference counts as enabled, so the guide is shown until the key is stored as
        // false.
        guideEnabled = getPref().getBoolean("is_enable_abs_guide", true);

        undoRedoLayout = null;
        resetButton = null;

        rootLayout = rootView.findViewById(R.id.root);
        listView = rootView.findViewById(R.id.list_abs);
        bottomSpace = rootView.findViewById(R.id.space_bottom);
        editMenuLayout = rootView.findViewById(R.id.layout_edit_menu);
        editLayout = rootView.findViewById(R.id.layout_edit);
        adjustLayout = rootView.findViewById(R.id.layout_adjust);
        // Setting a click listener makes the panel clickable, so taps on its background are
        // consumed instead of reaching the views behind it.
        adjustLayout.setOnClickListener(FragmentAbs::ignoreClick);

        closeButton = rootView.findViewById(R.id.btn_edit_close);
        closeButton.setOnClickListener(this::onCloseClick);
        editModeButton = rootView.findViewById(R.id.btn_edit_mode);
        editModeButton.setOnClickListener(this::onEditModeClick);
        adjustButton = rootView.findViewById(R.id.btn_edit_adjust);
        adjustButton.setOnClickListener(this::onAdjustClick);
        directOpacityButton = rootView.findViewById(R.id.btn_direct_opacity);
        directOpacityButton.setOnClickListener(this::onOpacityClick);

        editModeText = rootView.findViewById(R.id.tv_edit_mode);
        editModeIcon = rootView.findViewById(R.id.iv_edit_mode);
        opacitySeekBar = rootView.findViewById(R.id.sb_opacity);
        opacitySeekBar.setOnSeekBarChangeListener(this);
        saturationSeekBar = rootView.findViewById(R.id.sb_saturation);
        saturationSeekBar.setOnSeekBarChangeListener(this);

        // Sizes come from CameraConfig: the list gets listMargin, the bottom space gets
        // spaceMargin, and the edit layout gets previewBottom + spaceMargin. That is the travel
        // distance showEditPanel later uses as its height.
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.constrainHeight(listView.getId(), CameraConfig.listMargin);
        set.constrainHeight(bottomSpace.getId(), CameraConfig.spaceMargin);
        set.constrainHeight(editLayout.getId(), CameraConfig.previewBottom + CameraConfig.spaceMargin);
        set.applyTo(rootLayout);

        // init controller view
        controller = rootView.findViewById(R.id.controller);
        // Hands the working bitmap and image size to the controller and registers this fragment as
        // its callback.
        controller.setup(bitmap, imageSize, this);

        // Each case adds ten thumbnail/overlay pairs in display order. When the guide is enabled,
        // it also tags className with a body-specific suffix and sends the matching raw guide and
        // string.
        switch (bodyType) {
            case MALE: {
                items.add(new AbsItem(R.drawable.thumb_abs_male_01, R.drawable.abs_male_01));
                items.add(new AbsItem(R.drawable.thumb_abs_male_02, R.drawable.abs_male_02));
                items.add(new AbsItem(R.drawable.thumb_abs_male_03, R.drawable.abs_male_03));
                items.add(new AbsItem(R.drawable.thumb_abs_male_04, R.drawable.abs_male_04));
                items.add(new AbsItem(R.drawable.thumb_abs_male_05, R.drawable.abs_male_05));
                items.add(new AbsItem(R.drawable.thumb_abs_male_06, R.drawable.abs_male_06));
                items.add(new AbsItem(R.drawable.thumb_abs_male_07, R.drawable.abs_male_07));
                items.add(new AbsItem(R.drawable.thumb_abs_male_08, R.drawable.abs_male_08));
                items.add(new AbsItem(R.drawable.thumb_abs_male_09, R.drawable.abs_male_09));
                items.add(new AbsItem(R.drawable.thumb_abs_male_10, R.drawable.abs_male_10));

                if (guideEnabled) {
                    className = getClass().getSimpleName() + "male";
                    sendSizeEvent(R.raw.guide_abs_male, R.string.guide_abs);
                }
            } break;

            case FEMALE: {
                items.add(new AbsItem(R.drawable.thumb_abs_female_01, R.drawable.abs_female_01));
                items.add(new AbsItem(R.drawable.thumb_abs_female_02, R.drawable.abs_female_02));
                items.add(new AbsItem(R.drawable.thumb_abs_female_03, R.drawable.abs_female_03));
                items.add(new AbsItem(R.drawable.thumb_abs_female_04, R.drawable.abs_female_04));
                items.add(new AbsItem(R.drawable.thumb_abs_female_05, R.drawable.abs_female_05));
                items.add(new AbsItem(R.drawable.thumb_abs_female_06, R.drawable.abs_female_06));
                items.add(new AbsItem(R.drawable.thumb_abs_female_07, R.drawable.abs_female_07));
                items.add(new AbsItem(R.drawable.thumb_abs_female_08, R.drawable.abs_female_08));
                items.add(new AbsItem(R.drawable.thumb_abs_female_09, R.drawable.abs_female_09));
                items.add(new AbsItem(R.drawable.thumb_abs_female_10, R.drawable.abs_female_10));

                if (guideEnabled) {
                    className = getClass().getSimpleName() + "female";
                    sendSizeEvent(R.raw.guide_abs_female, R.string.guide_abs);
                }
            } break;

            case PECS: {
                items.add(new AbsItem(R.drawable.thumb_chest_01, R.drawable.chest_01));
                items.add(new AbsItem(R.drawable.thumb_chest_02, R.drawable.chest_02));
                items.add(new AbsItem(R.drawable.thumb_chest_03, R.drawable.chest_03));
                items.add(new AbsItem(R.drawable.thumb_chest_04, R.drawable.chest_04));
                items.add(new AbsItem(R.drawable.thumb_chest_05, R.drawable.chest_05));
                items.add(new AbsItem(R.drawable.thumb_chest_06, R.drawable.chest_06));
                items.add(new AbsItem(R.drawable.thumb_chest_07, R.drawable.chest_07));
                items.add(new AbsItem(R.drawable.thumb_chest_08, R.drawable.chest_08));
                items.add(new AbsItem(R.drawable.thumb_chest_09, R.drawable.chest_09));
                items.add(new AbsItem(R.drawable.thumb_chest_10, R.drawable.chest_10));

                if (guideEnabled) {
                    className = getClass().getSimpleName() + "chest";
                    sendSizeEvent(R.raw.guide_chest, R.string.guide_abs);
                }
            } break;

            case FEMALE_BREAST: {
                items.add(new AbsItem(R.drawable.thumb_breast_01, R.drawable.breast_01));
                items.add(new AbsItem(R.drawable.thumb_breast_02, R.drawable.breast_02));
                items.add(new AbsItem(R.drawable.thumb_breast_03, R.drawable.breast_03));
                items.add(new AbsItem(R.drawable.thumb_breast_04, R.drawable.breast_04));
                items.add(new AbsItem(R.drawable.thumb_breast_05, R.drawable.breast_05));
                items.add(new AbsItem(R.drawable.thumb_breast_06, R.drawable.breast_06));
                items.add(new AbsItem(R.drawable.thumb_breast_07, R.drawable.breast_07));
                items.add(new AbsItem(R.drawable.thumb_breast_08, R.drawable.breast_08));
                items.add(new AbsItem(R.drawable.thumb_breast_09, R.drawable.breast_09));
                items.add(new AbsItem(R.drawable.thumb_breast_10, R.drawable.breast_10));

                if (guideEnabled) {
                    className = getClass().getSimpleName() + "female_breast";
                    sendSizeEvent(R.raw.guide_female_breast, R.string.guide_female_breast);
                }
            } break;
        }

        downloadLayout = rootView.findViewById(R.id.ly_download);

        // With the guide off, sendSizeEvent is still called, with -1 for both arguments, so the
        // call happens on both paths.
        if (!guideEnabled) {
            sendSizeEvent(-1, -1);
        }

        // The adapter gets the body type name, which matches the prefix used for the unlock key in
        // onDownloadRequested.
        adapter = new AbsAdapter(getContext(), items, bodyType.name(), this);
        listView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        listView.setAdapter(adapter);

        // originalButton is driven by press and release through touchListener, not by clicks. That
        // lets the original image show only while the button is held down.
        originalButton.setOnTouchListener(touchListener);
        moveButton.setOnClickListener(this::onMoveToggleClick);

        // Set last so that onBackPressed only reaches its move-mode and base handling once the
        // views above exist.
        backHandled = true;
    }

    @Override
    protected void releaseResources() {
    }

    @Override
    protected void onExitStateChanged(boolean exiting) {
        // Stored for touchListener, which ignores the original button while the fragment is
        // exiting.
        this.exiting = exiting;
    }

    /**
     * Returning true consumes the press. Each check closes only the topmost layer, so repeated
     * presses unwind one layer at a time.
     */
    @Override
    public boolean onBackPressed() {
        DownloadWithAdFragment downloadFragment = getDownloadFragment();
        if (downloadFragment != null) {
            // While a download is running, back is swallowed. Otherwise the download fragment is
            // removed and nothing else closes on the same press.
            if (downloadFragment.isDownloading()) {
                return true;
            } else {
                // remove fragment
                downloadFragment.remove();
                return true;
            }
        }

        if (adjustLayout.getVisibility() == View.VISIBLE) {
            setAdjustPanelVisible(false);
            return true;
        }

        if (editLayout.getVisibility() == View.VISIBLE) {
            setEditPanelVisible(false);
            return true;
        }

        // While backHandled is false, back is consumed and does nothing.
        if (!backHandled) {
            return true;
        }

        if (moveMode) {
            toggleMoveMode();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * In move mode, selection is refused by returning false. Otherwise index 0 clears the overlay
     * by passing -1, and index i loads items.get(i - 1); for example, index 3 in MALE gives
     * abs_male_03.
     */
    @Override
    public boolean onItemChanged(int index) {
        if (moveMode) return false;

        styleApplied = index > 0;
        if (directOpacityButton != null) {
            directOpacityButton.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
        }

        if (controller != null) {
            controller.setResource(index > 0 ? items.get(index - 1).getImageRes() : -1);
        }
        return true;
    }

    @Override
    public void dismissOnNoBitmapAfterLayout() {
        // The edit panel is not opened while move mode is active.
        if (moveMode) return;

        setEditPanelVisible(true);
    }

    /**
     * The index is an adapter position, hence items.get(index - 1). The container is brought to
     * the front so the added fragment draws above the list and panels.
     */
    @Override
    public void onDownloadRequested(int index) {
        downloadLayout.bringToFront();
        DownloadWithAdFragment fragment = DownloadWithAdFragment.newFragment(items.get(index - 1).getDownloadKey());
        fragment.setDownloadCompleteListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (adapter != null) {
                    if (getContext() != null) {
                        // Stores the unlock as bodyType.name() + "lock" + index = false; for
                        // example, PECS at index 4 writes "PECSlock4". It then marks the item
                        // unlocked, redraws the list and selects the item.
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(bodyType.name() + "lock" + index, false).apply();
                    }
                    adapter.markUnlocked(index);
                    adapter.notifyDataSetChanged();
                    onItemChanged(index);
                }
            }
        });

        // The class simple name is the tag that getDownloadFragment searches for.
        // commitAllowingStateLoss avoids an exception when the request comes after the state has
        // been saved.
        getChildFragmentManager().beginTransaction()
                .add(R.id.ly_download, fragment, DownloadWithAdFragment.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    private DownloadWithAdFragment getDownloadFragment() {
        return (DownloadWithAdFragment) getChildFragmentManager().findFragmentByTag(DownloadWithAdFragment.class.getSimpleName());
    }

    /**
     * A GONE view is left out of layout and has no height. Switching it to INVISIBLE first, then
     * posting, lets showEditPanel read a measured height after the next layout pass.
     */
    private void setEditPanelVisible(boolean visible) {
        if (visible) {
            if (editLayout.getVisibility() == View.GONE) {
                editLayout.setVisibility(View.INVISIBLE);
            }
            rootLayout.bringChildToFront(editLayout);
            editLayout.post(this::showEditPanel);
        } else {
            editLayout.post(this::hideEditPanel);
        }
    }

    /**
     * Cancels a pending hide so its end listener cannot hide the panel during this show.
     */
    private void showEditPanel() {
        if (editHideAnimator != null) {
            editHideAnimator.cancel();
            editHideAnimator = null;
        }
        editLayout.setVisibility(View.VISIBLE);

        // Animates from the current offset up to minus the panel height. A 400 px panel ends at
        // -400, fully raised over the list.
        ValueAnimator animator = ValueAnimator.ofFloat(editLayout.getTranslationY(), -editLayout.getHeight());
        ConstraintSet set = new ConstraintSet();
        animator.addUpdateListener(animation -> onEditPanelSlideIn(set, animation));
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Re-clones the root's current constraints on every frame before setting the translation, so
     * changes made elsewhere are kept. The same set object is reused for the whole animation.
     */
    private void onEditPanelSlideIn(ConstraintSet set, ValueAnimator animation) {
        float translation = (float) animation.getAnimatedValue();
        set.clone(rootLayout);
        set.setTranslationY(editLayout.getId(), translation);
        set.applyTo(rootLayout);
    }

    /**
     * Slides back to offset 0, then marks the panel INVISIBLE when the animation ends. The null
     * check covers an animation that ends after the views have been released.
     */
    private void hideEditPanel() {
        ValueAnimator animator = ValueAnimator.ofFloat(editLayout.getTranslationY(), 0);
        editHideAnimator = animator;
        ConstraintSet set = new ConstraintSet();
        animator.addUpdateListener(animation -> onEditPanelSlideOut(set, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (editLayout != null) {
                    editLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    private void onEditPanelSlideOut(ConstraintSet set, ValueAnimator animation) {
        float translation = (float) animation.getAnimatedValue();
        set.clone(rootLayout);
        set.setTranslationY(editLayout.getId(), translation);
        set.applyTo(rootLayout);
    }

    /**
     * Cancels any touch in progress on the controller before the panel moves, whichever direction
     * is requested.
     */
    private void setAdjustPanelVisible(boolean visible) {
        if (controller != null) {
            controller.cancelTouch();
        }

        if (visible) {
            if (adjustLayout.getVisibility() == View.GONE) {
                adjustLayout.setVisibility(View.INVISIBLE);
            }
            adjustLayout.post(this::showAdjustPanel);
        } else {
            adjustLayout.post(this::hideAdjustPanel);
        }
    }

    /**
     * Places the panel one height below its resting place before showing it, then animates to 0. A
     * 300 px panel runs from 300 to 0.
     */
    private void showAdjustPanel() {
        adjustLayout.setTranslationY(adjustLayout.getHeight());
        adjustLayout.setVisibility(View.VISIBLE);

        ValueAnimator animator = ValueAnimator.ofFloat(adjustLayout.getTranslationY(), 0);
        ConstraintSet set = new ConstraintSet();
        animator.addUpdateListener(animation -> onAdjustPanelSlideIn(set, animation));
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * The adjust panel is laid out inside editMenuLayout, so its translation is written through
     * that layout's ConstraintSet rather than the root's.
     */
    private void onAdjustPanelSlideIn(ConstraintSet set, ValueAnimator animation) {
        float translation = (float) animation.getAnimatedValue();
        set.clone(editMenuLayout);
        set.setTranslationY(adjustLayout.getId(), translation);
        set.applyTo(editMenuLayout);
    }

    /**
     * Slides down by the panel's own height from wherever it is, then marks it INVISIBLE at the
     * end.
     */
    private void hideAdjustPanel() {
        ValueAnimator animator = ValueAnimator.ofFloat(adjustLayout.getTranslationY(), adjustLayout.getHeight());
        ConstraintSet set = new ConstraintSet();
        animator.addUpdateListener(animation -> onAdjustPanelSlideOut(set, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (adjustLayout != null) {
                    adjustLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    private void onAdjustPanelSlideOut(ConstraintSet set, ValueAnimator animation) {
        float translation = (float) animation.getAnimatedValue();
        set.clone(editMenuLayout);
        set.setTranslationY(adjustLayout.getId(), translation);
        set.applyTo(editMenuLayout);
    }

    /**
     * Does nothing on purpose; attached only so the adjust panel absorbs clicks.
     */
    private static void ignoreClick(View v) {
        // prevent click
    }

    /**
     * Closes the adjust panel if it is open, otherwise the edit panel, matching the order
     * onBackPressed uses.
     */
    private void onCloseClick(View v) {
        if (adjustLayout.getVisibility() == View.VISIBLE) {
            setAdjustPanelVisible(false);
        } else {
            setEditPanelVisible(false);
        }
    }

    private void onEditModeClick(View v) {
        // The controller is checked for null before its mode is toggled.
        if (controller == null) return;

        // toggleMode returns the new mode, which drives the label shown next to the button.
        ControllerView.EditMode mode = controller.toggleMode();
        updateEditModeLabel(mode);
    }

    private void onAdjustClick(View v) {
        setAdjustPanelVisible(true);
    }

    /**
     * Opens the edit panel if needed, then toggles the adjust panel based on its visibility before
     * this click.
     */
    private void onOpacityClick(View v) {
        if (editLayout.getVisibility() != View.VISIBLE) {
            setEditPanelVisible(true);
        }
        setAdjustPanelVisible(adjustLayout.getVisibility() != View.VISIBLE);
    }

    /**
     * Closes both panels before switching move mode, so no panel stays open over the moving
     * overlay.
     */
    private void onMoveToggleClick(View v) {
        if (adjustLayout.getVisibility() == View.VISIBLE) {
            setAdjustPanelVisible(false);
        }
        if (editLayout.getVisibility() == View.VISIBLE) {
            setEditPanelVisible(false);
        }

        if (controller != null) {
            toggleMoveMode();
            controller.setMoving(moveMode);

            if (directOpacityButton != null) {
                // The button is hidden while moving or when no overlay is selected, and shown only
                // when neither is true.
                directOpacityButton.setVisibility(moveMode || !styleApplied ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * In STRETCH mode the button shows the reshape icon and text; every other mode shows the
     * stretch icon and text.
     */
    private void updateEditModeLabel(ControllerView.EditMode mode) {
        editModeIcon.setImageResource(mode == ControllerView.EditMode.STRETCH ? R.drawable.edit_btn_reshape : R.drawable.edit_btn_stretch);
        editModeText.setText(getString(mode == ControllerView.EditMode.STRETCH ? R.string.abs_edit_reshape : R.string.abs_edit_stretch));
    }

    /**
     * The raw progress value goes straight to the controller. The two bars are told apart by view
     * id, and any other id is ignored.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sb_opacity: {
                if (controller != null) {
                    controller.setAbsAlpha(progress);
                }
            } break;

            case R.id.sb_saturation: {
                if (controller != null) {
                    controller.setAbsSatu(progress);
                }
            } break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Sets buttonsVisible before showControls(true), so the flag already matches what is on
     * screen.
     */
    @Override
    public void onReset() {
        buttonsVisible = true;
        showControls(true);
    }

    /**
     * Returns null, not a Single, while the original is being held or the progress bar is showing,
     * so callers must check for null. Otherwise applyEffect runs on the computation scheduler, and
     * a null or recycled result is reported as an error on the main thread.
     */
    public Single<Bitmap> apply(Bitmap bitmap) {
        if (touchLocked) return null;
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) return null;
        return Single.create((SingleEmitter<Bitmap> emitter) -> {
            Bitmap targetBitmap = controller.applyEffect(bitmap);
            if (targetBitmap == null || targetBitmap.isRecycled()) {
                emitter.onError(new Throwable("Bitmap is " + (targetBitmap == null ? "null" : "recycled")));
                return;
            }

            emitter.onSuccess(targetBitmap);
        }).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Shared with originalButton. It reacts only to that button's id, and it consumes every event
     * unless the fragment is exiting.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) return false;

            if (v.getId() == R.id.btn_original) {
                // ACTION_MASK removes the pointer index bits, so multi-touch down and up codes
                // still fall into these cases.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        // touchLocked stays true while the finger is down, which also makes apply
                        // return null until release.
                        touchLocked = true;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                        controller.showOriginal(true);
                    } break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // CANCEL is handled like UP so the original view and the lock are both
                        // cleared even when the gesture is taken away.
                        touchLocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        controller.showOriginal(false);
                    } break;
                }

                // Runs for every event on the button, including moves, with the current lock
                // state.
                updateEditImage(touchLocked);
            }

            return true;
        }
    };
}
