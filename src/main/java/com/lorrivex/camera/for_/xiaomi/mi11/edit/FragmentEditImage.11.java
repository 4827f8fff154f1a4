package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import com.elvaren.android.engine.filter.EngineFilter;
import com.elvaren.android.engine.filter.FilterChain;
import com.elvaren.android.engine.view.RenderView;
import com.elvaren.android.sticker.base.StickerEventAdapter;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.TextDrawableFactory;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentAutoBeauty;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentBlur;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentDarkCircle;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentEye;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentFaceLift;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentNose;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentSmile;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.JPBeautyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentAbs;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentBreast;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentPelvis;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentSkintone;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentSpring;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentWaist;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.FragmentLogo;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoManager;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.sticker.FragmentStickerEdit;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.ui.FilterFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.FragmentAlbumDetail;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ImageSaver;

public class FragmentEditImage extends EditFragment implements ImageSaver.EditResultListener, StartPointSeekBar.OnSeekBarChangeListener {

    /**
     * Holds two ints; neither changes after construction.
     */
    public static class IntPair {
        private int first, second;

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

    /**
     * Label with a size; the constructor takes width before height. None of the fields change
     * after construction.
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

    public interface OnDismissListener {
        void onDismiss();
    }

    public interface AcceptDismissCallback {
        void onAccept();

        void onApply();
    }

    public interface OnToggleListener {
        void onToggle(boolean enabled);
    }

    public interface OnCompleteListener {
        void onComplete();
    }

    private boolean    isFilterShowing = false;

    private JPBeautyFragment    currentBeautyFragment;
    private ImageSaver              imageSaver;
    private FilterController        filterController;
    private String                  currentFilterName;

    private float rotation;
    private boolean autoApply = true;

    private boolean bottomPanelOpen;

    private int        logoIndex = -1; // 선택된 로고 위치

    // 스티커
    private FragmentStickerEdit stickerFragment = null;
    private boolean             isStickerShowing;   // 스티커탭이 나타나있는 여부
    private    ConstraintLayout    editMenuLayout;
    private    ConstraintLayout    layoutStickerView;

    private    View                overlayView;

    private FragmentAdjust    adjustFragment  = null;
    private    View                adjustLayout;
    private    boolean             isAdjustShowing = false;

    private RenderView glView;

    private float   logoScale       = 1f;   // 로고 크기
    private ImageView logoImage;            // 로고 이미지
    private float   logoPadding;
    private ImageView firstLogoHint;

    private boolean isLogoEditing = false;
    private FragmentLogo  logoFragment  = null;
    private TextDrawableFactory.TextDrawable logoDrawable;
    private boolean isLogoChanged;

    private ConstraintLayout containerLayout;
    private View rootView;

    private ConstraintLayout bottomBar;
    private ConstraintLayout bottomBar2;

    /**
     * finishOnResume decides, when the sticker tool closes, between closing the editor and only
     * releasing the GPU view.
     */
    private boolean exitPending, finishOnResume;

    private EngineFilter baseFilter;
    private EngineFilter overlayFilter;
    private FilterChain filterChain;
    private Bitmap previewBitmap;

    private ConstraintLayout beautyPanel;

    private CameraLayoutHelper layoutHelper;

    private SharedPreferences.Editor prefsEditor;
    private ProgressBar progressBar;

    private ScaleTextView titleText;
    private ScaleTextView applyText;
    private ScaleTextView cancelText;
    private ScaleTextView resetText;
    private StartPointSeekBar seekBar;
    private ScaleImageView backButton;
    private ScaleImageView saveButton;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private boolean firstFaceLift;

    /**
     * One listener is shared by every tool that takes toggles; each toggle goes to applyToggle
     * with the tool's enabled state.
     */
    private OnToggleListener toggleListener = new OnToggleListener() {
        @Override
        public void onToggle(boolean enabled) {
            FragmentEditImage.this.applyToggle(enabled);
        }
    };
    private EditCallback editCallback;


    // Shows the edit tool fragment registered under the given tag.
    private void showFragment(String str, boolean atTop) {
        // Nothing is touched when the bitmap check fails: the edit mode stays as it was and no
        // transaction is begun.
        if (!ensureBitmapValid()) {
            return;
        }

        FragmentTransaction    trans = getChildFragmentManager().beginTransaction();
        // The mode switches to EDIT before the tag is looked at, so an unknown tag that falls to
        // default still leaves the fragment in EDIT mode.
        setEditMode(EditFragment.EditMode.EDIT);
        // This is never reassigned, so the logo branch passes true to setDisabled unless burst
        // mode is on with an active filter id above -1.
        boolean canUse = true;

        switch (str) {
            case "frag_skintone":
            case "frag_white_skintone":
                Logger.e("robin skintone "+ str);
                FragmentSkintone ptf    = FragmentSkintone.newInstance();
                // Only the exact tag "frag_skintone" darkens; "frag_white_skintone" whitens.
                ptf.setMode(str.equals("frag_skintone") ? FragmentSkintone.Mode.DARKEN : FragmentSkintone.Mode.WHITEN);
                ptf.setImage(CameraConfig.thumbnailBitmap, false, null);
                ptf.setEditCallback(editCallback);

                // The skintone, abs and breast tools do not assign currentBeautyFragment, so it
                // keeps its earlier value while they are open.
                trans.a(R.id.ly_abs_fragment, ptf, str).c();
                break;

            case "frag_autobeauty":
                FragmentAutoBeauty    atbf    = FragmentAutoBeauty.newInstance();
                atbf.setImage(CameraConfig.thumbnailBitmap, false, null);
                atbf.setEditCallback(editCallback);
                trans.a(R.id.ly_beauty_fragment, atbf, str);
                trans.c();

                // Rotation is passed after the transaction calls, so the tool starts with the
                // image's current orientation.
                atbf.applyRotation(rotation, 0);
                currentBeautyFragment = atbf;
                break;

            case "frag_waist":
                FragmentWaist w    = FragmentWaist.newInstance();
                w.setImage(CameraConfig.thumbnailBitmap, false, null);
                w.setOnToggleListener(toggleListener);
                w.setEditCallback(editCallback);
                trans.a(R.id.ly_beauty_fragment, w, str);
                trans.c();

                w.applyRotation(rotation, 0);

                currentBeautyFragment = w;
                break;

            case "frag_pelvis":
                FragmentPelvis pf    = FragmentPelvis.newInstance();
                pf.setImage(CameraConfig.thumbnailBitmap, false, null);
                pf.setOnToggleListener(toggleListener);
                pf.setEditCallback(editCallback);
                trans.a(R.id.ly_beauty_fragment, pf, str);
                trans.c();

                pf.applyRotation(rotation, 0);

                currentBeautyFragment = pf;
                break;

            case "frag_male_abs":
            case "frag_female_abs":
            case "frag_chest":
            case "frag_female_breast":
                FragmentAbs    f    = FragmentAbs.newInstance();
                // Tag to body type: male abs gives MALE, female abs gives FEMALE, chest gives
                // PECS, and female breast (the only tag left) gives FEMALE_BREAST.
                f.setBodyType(str.equals("frag_male_abs") ?
                        FragmentAbs.BodyType.MALE :
                        (str.equals("frag_female_abs") ? FragmentAbs.BodyType.FEMALE : (str.equals("frag_chest") ? FragmentAbs.BodyType.PECS : FragmentAbs.BodyType.FEMALE_BREAST)));
                f.setImage(CameraConfig.thumbnailBitmap, false, null);
                f.setEditCallback(editCallback);

                trans.a(R.id.ly_abs_fragment, f, str).c();

                break;

            case "frag_spring":
                FragmentSpring    mf    = FragmentSpring.newInstance();
                mf.setImage(CameraConfig.thumbnailBitmap, false, null);
                mf.setEditCallback(editCallback);
                trans.a(R.id.ly_beauty_fragment, mf, str);
                trans.c();

                mf.applyRotation(rotation, 0);
                currentBeautyFragment = mf;
                break;

            case "frag_breast":
                FragmentBreast    fbf    = FragmentBreast.newInstance();
                fbf.setImage(CameraConfig.thumbnailBitmap, false, null);
                fbf.setEditCallback(editCallback);

                trans.a(R.id.ly_beauty_fragment, fbf, str).c();

                break;

            case "frag_eye":
                FragmentEye    f2    = FragmentEye.newInstance();
                f2.setImage(CameraConfig.thumbnailBitmap, false, null);
                f2.setOnToggleListener(toggleListener);
                f2.setEditCallback(editCallback);
                trans.a(R.id.ly_beauty_fragment, f2, str);
                trans.c();

                f2.applyRotation(rotation, 0);
                currentBeautyFragment = f2;
                break;

            case "frag_nose":
                FragmentNose    nf    = FragmentNose.newInstance();
                nf.setImage(CameraConfig.thumbnailBitmap, false, null);
                nf.setOnToggleListener(toggleListener);
                nf.setEditCallback(editCallback);
                trans.a(R.id.ly_beauty_fragment, nf, str);
                trans.c();

                nf.applyRotation(rotation, 0);
                currentBeautyFragment = nf;
                break;

            case "frag_blur":
                FragmentBlur    zf    = FragmentBlur.newInstance();
                zf.setImage(CameraConfig.thumbnailBitmap, false, null);
                zf.setOnToggleListener(toggleListener);
                zf.setEditCallback(editCallback);
                trans.a(R.id.ly_beauty_fragment, zf, str);
                trans.c();

                zf.applyRotation(rotation, 0);

                currentBeautyFragment = zf;
                break;

            case "frag_facelift":
                FragmentFaceLift    scf    = FragmentFaceLift.newInstance();
                // firstFaceLift is passed through and then cleared, so only the first face-lift
                // opened by this instance gets true.
                scf.setImage(CameraConfig.thumbnailBitmap, false, firstFaceLift, null);
                scf.setOnToggleListener(toggleListener);
                scf.setEditCallback(editCallback);
                trans.a(R.id.ly_beauty_fragment, scf, str);
                trans.c();

                scf.applyRotation(rotation, 0);
                currentBeautyFragment = scf;
                firstFaceLift = false;
                break;

            case "frag_darkcircle":
                FragmentDarkCircle    dcf    = FragmentDarkCircle.newInstance();
                dcf.setImage(CameraConfig.thumbnailBitmap, false, null);
                dcf.setOnToggleListener(toggleListener);
                dcf.setEditCallback(editCallback);
                trans.a(R.id.ly_beauty_fragment, dcf, str);
                trans.c();

                dcf.applyRotation(rotation, 0);
                currentBeautyFragment = dcf;
                break;

            case "frag_smile":
                FragmentSmile    smf    = FragmentSmile.newInstance();
                smf.setImage(CameraConfig.thumbnailBitmap, false, null);
                smf.setOnToggleListener(toggleListener);
                smf.setEditCallback(editCallback);
                trans.a(R.id.ly_beauty_fragment, smf, str);
                trans.c();

                smf.applyRotation(rotation, 0);
                currentBeautyFragment = smf;
                break;

            case "frag_tilt":
                currentBeautyFragment    = null;
                FragmentTilt    tf    = FragmentTilt.newInstance();
                tf.setImage(CameraConfig.thumbnailBitmap, false);

                tf.setEditCallback(editCallback);
                trans.a(R.id.ly_beauty_fragment, tf, str);
                trans.c();

                tf.applyRotation(rotation, 0);
                break;

            case "frag_crop":
                currentBeautyFragment    = null;
                // Crop receives the thumbnail both at construction and through setImage.
                FragmentCrop    cf    = FragmentCrop.newInstance(CameraConfig.thumbnailBitmap);
                cf.setImage(CameraConfig.thumbnailBitmap, false);

                cf.setEditCallback(editCallback);
                trans.a(R.id.ly_beauty_fragment, cf, str);
                trans.c();

                cf.applyRotation(rotation, 0);
                break;
            case "frag_rotate":
                currentBeautyFragment    = null;
                FragmentRotate    rf    = FragmentRotate.newInstance();
                // Unlike the other tools, rotate works on the GL view and the image saver rather
                // than on the thumbnail bitmap.
                rf.setup(glView, imageSaver);

                rf.setEditCallback(editCallback);
                trans.a(R.id.ly_beauty_fragment, rf, str);
                trans.c();

                rf.applyRotation(rotation, 0);
                break;

            case "frag_mosaic":
                FragmentMosaic    bf    = FragmentMosaic.newInstance();
                bf.setImage(CameraConfig.thumbnailBitmap, false);
                bf.setOnToggleListener(toggleListener);
                bf.setEditCallback(editCallback);
                trans.a(R.id.ly_beauty_fragment, bf, str);
                trans.c();

                bf.applyRotation(rotation, 0);
                currentBeautyFragment = bf;
                break;

            case "frag_filter":
                stopLandingAnimations();
                isFilterShowing = true;

                // Filters are loaded on first use and only refreshed afterwards, so the controller
                // is created once per fragment.
                if (filterController == null) {
                    loadFilters(-1);
                } else {
                    filterController.refresh();
                }

                currentBeautyFragment    = null;
                trans.a(R.id.ly_edit_filter_fragment, FilterFragment.Companion.newInstance(filterController, new FilterFragment.Callback() {
                    @Override
                    public void onCancel() {
                        FragmentEditImage.this.showToast(FragmentEditImage.this.getString(R.string.filter_favor_explain_way));
                    }

                    @Override
                    public void onNoFilters() {
                        // With no filters to show, a retry message appears and the filter
                        // fragment, if one is attached, is detached.
                        FragmentEditImage.this.showToast(true, FragmentEditImage.this.getString(R.string.problem_retry));
                        if (FragmentEditImage.this.getFilterFragment() != null) {
                            FragmentEditImage.this.getFilterFragment().detachFragment();
                        }
                    }

                    @Override
                    public void onEditRequested() {

                    }
                }), str).c();

                // The filter screen shows the slider panel and hides the beauty panel, so the two
                // never appear together.
                setSliderPanelVisible(true);

                if (beautyPanel != null) {
                    beautyPanel.setVisibility(View.GONE);
                }
                break;

            case "frag_sticker":
                currentBeautyFragment = null;
                stickerFragment = new FragmentStickerEdit();
                // The canvas is the screen height minus the navigation bar. For example, 1080x2400
                // with a 126 px bar gives 1080x2274.
                stickerFragment.setCanvasSize(CameraConfig.screenSize.x, CameraConfig.screenSize.y - CameraConfig.navigationBarHeight);
                stickerFragment.setStickerLayout(layoutStickerView);
                stickerFragment.setStickerListener(new StickerEventAdapter() {
                    @Override
                    public void onStickerEdit() {
                        super.onStickerEdit();
                        FragmentEditImage.this.toggleBottomPanel(false);
                    }

                    @Override
                    public void onClose() {
                        super.onClose();
                        // Closing the sticker tool clears its state; with finishOnResume set, the
                        // whole editor closes instead of just releasing the GPU view.
                        isStickerShowing = false;
                        if (stickerFragment != null) {
                            stickerFragment = null;
                        }
                        FragmentEditImage.this.toggleBottomPanel(false);
                        if (!finishOnResume) {
                            FragmentEditImage.this.releaseGpuView();
                        } else {
                            FragmentEditImage.this.closeEditor(true);
                        }
                    }
                });
                trans.a(R.id.ly_effect_fragment, stickerFragment, str);
                trans.c();

                if (beautyPanel != null) {
                    beautyPanel.setVisibility(View.GONE);
                }
                isStickerShowing = true;
                break;

            case "frag_adjust":
                currentBeautyFragment = null;
                // The showing flag drops to false while any earlier adjust fragment reference is
                // replaced, and is set true again just before the new one is shown.
                isAdjustShowing = false;
                if (adjustFragment != null) {
                    adjustFragment = null;
                }
                adjustFragment = new FragmentAdjust();
                adjustFragment.setAdjustListener(new FragmentAdjust.AdjustListener() {
                    @Override
                    public void onClose() {
                        // Closing adjust brings the edit menu back and hides the adjust layout
                        // with INVISIBLE, which keeps its space in the layout. It then redraws the
                        // preview and clears the cache.
                        FragmentEditImage.this.resetEditPanel();
                        if (editMenuLayout != null) {
                            editMenuLayout.setVisibility(View.VISIBLE);
                        }
                        if (adjustLayout != null) {
                            adjustLayout.setVisibility(View.INVISIBLE);
                        }
                        adjustFragment = null;
                        isAdjustShowing = false;
                        FragmentEditImage.this.showEditMenu(true);
                        FragmentEditImage.this.refreshPreview();
                        MemoryUtil.cleanUp();
                    }

                    @Override
                    public void onProgressChanged(StartPointSeekBar bar, int progress, boolean fromUser) {
                        FragmentEditImage.this.onProgressChanged(bar, progress);
                    }

                    @Override
                    public void onValueChanged(float value) {

                    }
                });
                isAdjustShowing = true;
                if (adjustLayout != null) {
                    adjustLayout.setVisibility(View.VISIBLE);
                }
                trans.a(R.id.ly_adjust_fragment, adjustFragment, str);
                trans.c();
                break;

            case "frag_logo":
                // A new logo fragment is built only when the menu is not already showing, so a
                // second request does not stack another one.
                if (!isLogoMenuShowing()) {
                    logoFragment = new FragmentLogo();
                    logoFragment.setAnchorView(overlayView);
                    logoFragment.setSelectListener(new FragmentLogo.LogoSelectListener() {
                        @Override
                        public void onLogoSelected(Drawable selected) {

                            if (selected == null) {
                                if (logoImage != null) {
                                    logoImage.setImageDrawable(null);
                                }
                            } else {
                                if (logoImage != null && getContext() != null) {
                                    // First sized to the selected drawable's bounds; if a tag
                                    // drawable exists, the size is replaced by the tag's own width
                                    // and height below.
                                    CameraLayoutHelper.setSize(selected.getBounds().width(), selected.getBounds().height(), logoImage);

                                    // When the selection is not a TagDrawable, logoDrawable keeps
                                    // whatever an earlier selection built, and that earlier
                                    // drawable is what gets sized and shown.
                                    if (selected instanceof TextDrawableFactory.TextDrawable) {
                                        logoDrawable = new TextDrawableFactory(getContext()).create(((TextDrawableFactory.TextDrawable) selected).getSource(), TextDrawableFactory.Type.DATE, 0.3f);
                                    }
                                    if (logoDrawable != null) {
                                        CameraLayoutHelper.setSize((int) logoDrawable.getLogoWidth(), (int) logoDrawable.getLogoHeight(), logoImage);

                                        logoImage.setVisibility(View.VISIBLE);
                                        logoImage.setImageDrawable(logoDrawable);
                                    }

                                    logoImage.setAlpha(0.74f);
                                    ViewTreeObserver vto = logoImage.getViewTreeObserver();
                                    // The height is known only after layout, so the pivot and
                                    // scale are set in a layout callback rather than here.
                                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            if (logoImage != null){
                                                // Pivot at the bottom-left corner, so scaling by
                                                // logoScale grows the logo up and to the right while
                                                // that corner stays put.
                                                logoImage.setPivotX(0);
                                                logoImage.setPivotY(logoImage.getHeight());
                                                logoImage.setScaleX(logoScale);
                                                logoImage.setScaleY(logoScale);


                                                // The listener removes itself after its first run,
                                                // so the scale is applied once per selection.
                                                // removeOnGlobalLayoutListener exists only from API
                                                // 16, so older versions use the older method name.
                                                if (logoImage.getViewTreeObserver().isAlive()) {
                                                    if (Build.VERSION.SDK_INT >= 16) {
                                                        logoImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                    } else {
                                                        logoImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                                // Left margin is logoPadding and bottom margin is twice that, each
                                // truncated by the int cast. For example, padding 12.6 gives left
                                // 12 and bottom 25.
                                CameraLayoutHelper.setMargins((int) logoPadding, 0, 0, (int) (logoPadding * 2), logoImage);

                                if (logoFragment != null) {
                                    // The flag is only ever raised here, never cleared, so once
                                    // the selection has differed from logoIndex it stays true for
                                    // this fragment.
                                    if (logoIndex != logoFragment.getSelectedIndex()) {
                                        isLogoChanged = true;
                                    }
                                }
                            }
                        }
                    });

                    logoFragment.setAnimationStartListener(new FragmentLogo.StartAnimationListener() {
                        @Override
                        public void onStartAnimation() {
                            layoutHelper.setScale(2.0F);

                            int y = 0;
                            if (CameraConfig.screenSize != null && bottomBar != null) {
                                // The offset moves the preview so its top meets the logo panel.
                                // For example, topY 1500, top menu 150, status bar 80 and bottom
                                // bar 200 give y = 1070. It stays 0 when the screen size or bottom
                                // bar is missing.
                                y = (int)(logoFragment.getTopY() - CameraConfig.topMenuHeight - CameraConfig.statusBarHeight - bottomBar.getHeight());
                            }


                            if (getActivity()!= null){
                                FragmentAlbumDetail f  = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                if (f != null){
                                    if (f.getPreviewView() != null) {
                                        // The album preview, the GL view and bottomBar2 all move
                                        // to the same y over the same 250 ms, so they stay
                                        // aligned.
                                        f.getPreviewView().animate().y(y).setDuration(250l).start();
                                    }
                                }
                            }
                            View gl = (View) glView;
                            if (gl != null) {
                                gl.animate().y(y).setDuration(250l).start();
                            }
                            if (bottomBar2 != null) {
                                bottomBar2.animate().y(y).setDuration(250l).start();
                            }
                            if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                                layoutLogoForActivity(CameraConfig.thumbnailBitmap.getWidth(), CameraConfig.thumbnailBitmap.getHeight(), false, false);
                            }

                            // 로고의 ATTACH나 DETACH 여부를 판단해서 버튼표시 여부를 설정한다.
                            if (logoManager != null && logoManager.getSaveInfo() != null) {
                                LogoManager.LogoSaveInfo saveInfo  = logoManager.getSaveInfo();
                                if (logoFragment != null && saveInfo != null) {
                                    // Attach state is synced only in the case where setDisabled
                                    // below is skipped: the bottom panel is open or auto-apply is
                                    // off.
                                    if (bottomPanelOpen || !autoApply) {
                                        logoFragment.setAttached(saveInfo.isTagged());

                                        if (saveInfo.isTagged() && logoImage != null) {
                                            logoImage.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }

                                if (logoFragment != null && saveInfo != null && getContext() != null) {
                                    // && binds tighter than ||, so this reads (burstMode &&
                                    // logoIndex != -1 && !tagged) || logoIndex >= 0. For example,
                                    // logoIndex 2 sets the flag whatever the burst state, while
                                    // logoIndex -1 never does.
                                    if (CameraConfig.burstMode && logoIndex != -1 && !saveInfo.isTagged() || logoIndex >= 0) {
                                        isLogoChanged = true;
                                    }
                                    boolean changed = isLogoChanged;
                                }
                            }



                            if (firstLogoHint != null) {
                                firstLogoHint.setVisibility(View.GONE);
                            }

                            if (prefsEditor != null) {
                                // The first-logo hint is hidden and its flag stored once editing
                                // starts, so the hint is not shown again. apply() writes the
                                // preference in the background.
                                prefsEditor.putBoolean("isFirstLogo", false).apply();
                            }
                            isLogoEditing = true;

                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });

                    // setDisabled is called only when the bottom panel is closed and auto-apply is
                    // on.
                    if (!bottomPanelOpen && autoApply) {
                        logoFragment.setDisabled((CameraConfig.burstMode && CameraConfig.activeFilterId > -1) ? false : canUse);
                    }

                    logoFragment.setSelectedIndex(logoIndex);
                    // The logo name comes from the temp image path when there is one, otherwise
                    // from the last video path.
                    String lp = CameraConfig.tempUri != null ? CameraConfig.tempUri.getPath() : CameraConfig.lastVideoPath;
                    logoFragment.setLogoName(lp);
                    logoFragment.setDismissListener(new FragmentLogo.DismissListener() {
                        @Override
                        public void onDismiss() {
                            // Dismissing only clears the editing flag; the logo image and its
                            // selection are left as they are.
                            isLogoEditing = false;
                        }
                    });
                    trans.a(R.id.ly_beauty_fragment, logoFragment, str);
                    trans.c();
                }
                break;

            default:
                break;
        }
    }

    private LogoManager logoManager;
}
