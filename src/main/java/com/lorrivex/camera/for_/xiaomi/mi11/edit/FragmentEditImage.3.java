package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.elvaren.android.engine.filter.OutFocusFilter;
import com.elvaren.android.engine.filter.SmoothSkinFilter;
import com.elvaren.android.engine.filter.WhitenFilter;
import com.elvaren.android.engine.view.GLRenderView;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RippleConstraintLayout;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterEngine;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ImageSaver;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CustomHorizontalScrollView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.EditDrawView;
import com.lorrivex.camera.for_.xiaomi.mi11.util.MoveGestureDetector;
import java.util.ArrayList;

/**
 * Image edit screen covering filter, edit, beauty, body and sticker tools. It also listens for
 * edit-save results and seekbar changes.
 */
public class FragmentEditImage extends EditFragment
        implements ImageSaver.EditResultListener, StartPointSeekBar.OnSeekBarChangeListener {
    private View rootView;
    private ConstraintLayout layoutFilter;
    private GLRenderView glView;
    private View layoutCamera;
    private ConstraintLayout stickerView;
    private ConstraintLayout layoutEdit;
    private ConstraintLayout layoutEditBeauty;
    private ConstraintLayout layoutBottomTop;
    private View viewBackground;
    private View editBottomDummy;

    private ConstraintLayout layoutSmoothskinBottom;

    private ConstraintLayout layoutOutfocusingBottom;
    private ConstraintLayout layoutWhitenningBottom;

    private CustomHorizontalScrollView editScroll;
    private CustomHorizontalScrollView beautyScroll;
    private CustomHorizontalScrollView bodyScroll;
    private ConstraintLayout layoutBottomOx;
    private ConstraintLayout layoutBottom;
    private ScaleConstraintLayout layoutIconAdPresent;
    private ScaleConstraintLayout layoutIconAdPresentBeauty;

    private ScaleTextView btnEditFilter;
    private ScaleTextView btnEditEdit;
    private ScaleTextView btnEditBeauty;
    private ScaleTextView btnEditSticker;
    private ScaleTextView btnEditBody;
    private ConstraintLayout layoutFilterFavor;
    private TextView tvFilterFavor;
    private TextView tvFilterFavorSub;
    private TextView tvFilterLabelSub;
    private ConstraintLayout layoutFilterLabel;
    private TextView tvFilterLabel;
    private ImageView btnGuide;

    private ScaleTextView btnColorSetting;
    private ScaleTextView btnWhitenning;
    private ScaleTextView btnOutfocusing;
    private ScaleTextView btnFacelift;
    private ScaleTextView btnSpring;
    private ScaleTextView btnBulgeEye;
    private ScaleTextView btnBeautyAutomation;
    private ScaleTextView btnSmoothskin;
    private ScaleTextView btnDarkcircle;
    private ScaleTextView btnMosaic;
    private ScaleTextView btnRemoveMean;
    private ScaleTextView btnRotate;
    private ScaleTextView btnNoselift;
    private ScaleTextView btnCrop;
    private ScaleTextView btnSmile;
    private ScaleTextView btnWaist;
    private ScaleTextView btnPelvis;
    private ScaleTextView btnLiquify;
    private ScaleTextView btnSexy;
    private ScaleTextView btnFemaleAbs;
    private ScaleTextView btnMaleAbs;
    private ScaleTextView btnPecs;
    private ScaleTextView btnSkintone;
    private ScaleTextView btnLiquifyBody;
    private ScaleTextView btnFemaleBreast;
    private ScaleTextView btnWatermark;


    private ScaleTextView btnSave;

    private NumberSeekbar sbBeauty;

    private NumberSeekbar sbStrength;
    private ConstraintLayout layoutSb;

    private CameraLayoutHelper layoutHelper;
    private TextView tvBeauty;

    private FilterController filterController;

    private ConstraintLayout layoutLogoWrapper;

    private ImageView ivDate;

    private int swipeDistance = 120;

    private boolean shareEnabled = true;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private MoveGestureDetector moveGestureDetector;

    private TextView tvMove;
    private ScaleTextView btnEditTilt;
    private ScaleImageView btnEditCancel;
    private ScaleImageView btnEditOk;
    private ScaleImageView btnTitleBeauty;
    private ScaleImageView btnTitleRandom;
    private ScaleImageView btnShare;
    private ScaleImageView btnDelete;
    private ScaleImageView btnEdit;

    private boolean isEditMode;

    private StartPointSeekBar sbWhitenning;

    private StartPointSeekBar sbOutfocusing;

    private StartPointSeekBar sbSmoothskin;

    private int thumbDrawableRes;
    private int progressDrawableRes;

    private WhitenFilter whitenFilter;

    private OutFocusFilter outfocusFilter;

    private OutFocusFilter outfocusSubFilter;

    private SmoothSkinFilter smoothSkinFilter;

    private ArrayList<String> beautyMenuOrder = null;
    private ArrayList<String> bodyMenuOrder = null;


    private TextView tvBeautyTitle;
    private ConstraintLayout lyBeautyTitle;

    private ConstraintLayout lyGuide;
    private VideoView videoGuide;
    private TextView tvGuide;

    private EditDrawView editDrawView;
    private ProgressBar pbSave;
    private SharedPreferences prefs;

    private SharedPreferences.Editor prefsEditor;
    private ImageSaver imageSaver;

    /**
     * A name with two integers, set once in the constructor and read only through getters.
     */
    public static class NamedValue {
        private String name;
        private int firstValue;
        private int secondValue;

        public NamedValue(String name, int firstValue, int secondValue) {
            this.name = name;
            this.firstValue = firstValue;
            this.secondValue = secondValue;
        }

        public String getName() {
            return name;
        }

        public int getSecondValue() {
            return secondValue;
        }

        public int getFirstValue() {
            return firstValue;
        }
    }

    /**
     * Two integers, set once in the constructor and read only through getters.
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

    /**
     * Called with the new on or off state.
     */
    public interface ToggleListener {
        void onToggle(boolean enabled);
    }

    /**
     * A start callback paired with a completion callback.
     */
    public interface TaskListener {
        void onStart();

        void onComplete();
    }

    public interface CompleteListener {
        void onComplete();
    }

    public interface ActionListener {
        void onAction();
    }

    /**
     * Binds every view, wires the listeners and applies the seekbar, font and menu-order setup.
     * The fields set here are read by the touch and seek listeners, so this must run before those
     * listeners fire.
     */
    private void initViews(View rootView) {
        // Without an activity nothing is set up and every view field stays null. Code reached
        // after this must tolerate that.
        if (getActivity() == null) {
            Logger.e("start get acitivity is null");
            return;
        } else {
            Logger.e("start");

        }

        // Preferences are opened in MODE_PRIVATE under CameraConfig.PREF_NAME, and one shared
        // editor is kept for later writes.
        prefs = getActivity().getSharedPreferences(CameraConfig.PREF_NAME, getActivity().MODE_PRIVATE);
        prefsEditor = prefs.edit();
        imageSaver = new ImageSaver(getActivity(), messageHandler);
        this.rootView = rootView;

        layout_toast = (ConstraintLayout) rootView.findViewById(R.id.layout_toast);

        layoutFilterLabel = (ConstraintLayout) rootView.findViewById(R.id.layout_filter_label);
        layoutFilterFavor = (ConstraintLayout) rootView.findViewById(R.id.layout_filter_favor);

        tvFilterFavor = (TextView) rootView.findViewById(R.id.tv_filter_favor);
        tvFilterFavor.setTypeface(FontUtil.getTypeface(getContext()));
        tvFilterFavorSub = (TextView) rootView.findViewById(R.id.tv_filter_favor_sub);
        tvFilterFavorSub.setTypeface(FontUtil.getTypeface(getContext()));

        tvFilterLabel = (TextView) rootView.findViewById(R.id.tv_filter_label);
        tvFilterLabel.setTypeface(FontUtil.getTypeface(getContext()));
        tvFilterLabelSub = (TextView) rootView.findViewById(R.id.tv_filter_label_sub);
        tvFilterLabelSub.setTypeface(FontUtil.getTypeface(getContext()));

        pbSave = (ProgressBar) this.rootView.findViewById(R.id.pb_save);
        pbSave.setVisibility(View.GONE);
        layoutFilter = (ConstraintLayout) this.rootView.findViewById(R.id.layout_filter);


        layoutEditBeauty = (ConstraintLayout) this.rootView.findViewById(R.id.layout_edit_beauty);
        glView = (GLTextureBase) this.rootView.findViewById(R.id.surfaceView);
        //canvas rgbk 全部设置为1
        ((GLTextureBase) glView).setClearColor(1.0f, 1.0f, 1.0f);
        ((View) glView).setVisibility(View.VISIBLE);
        ((View) glView).setAlpha(0.0f);
        ((GLTextureBase) glView).setHandler(messageHandler);


        layoutCamera = this.rootView.findViewById(R.id.layout_camera);
        layoutCamera.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a save is in progress, touches are not consumed here and the gesture
                // detector never sees them.
                if (pbSave != null && pbSave.getVisibility() == View.VISIBLE) {
                    return false;
                }

                try {
                    // The gesture detector receives every event first. The checks below can only
                    // widen its result to true, never narrow it.
                    boolean output = gestureDetector.onTouchEvent(event);
                    Logger.e("reval " + output + " " + event.getAction());
                    // In edit mode the touch is kept when the whitening or smoothskin panel is
                    // visible, when the rotate fragment exists, or when the GL view is fully
                    // opaque and visible. Outside edit mode every touch is consumed.
                    if (isEditMode) {

                        if (layoutWhitenningBottom != null && layoutWhitenningBottom.getVisibility() == View.VISIBLE) {
                            output = true;
                        } else if (layoutSmoothskinBottom != null && layoutSmoothskinBottom.getVisibility() == View.VISIBLE) {
                            output = true;
                        }

                        if (getRotateFragment() != null) {
                            output = true;
                        }

                        // Since the GL view is left VISIBLE at alpha 0 during setup, alpha 1.0 is
                        // the real sign that it is on screen.
                        if (glView != null && ((View) glView).getAlpha() == 1.0f
                                && ((View) glView).getVisibility() == View.VISIBLE) {
                            output = true;
                        }

                        return output;
                    } else {
                        return true;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return false;
                }

            }
        });

        stickerView = this.rootView.findViewById(R.id.sticker_view);
        gestureDetector = new GestureDetector(getActivity(), new EditGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(getActivity(), new OutFocusScaleListener());

        moveGestureDetector = new MoveGestureDetector(getActivity(), new OutFocusMoveListener());

        // The field default of 120 is replaced by the dimension resource, so the swipe threshold
        // scales with screen density.
        swipeDistance = getResources().getDimensionPixelSize(R.dimen.dp_swipe_distance);


        layoutEdit = (ConstraintLayout) this.rootView.findViewById(R.id.layout_edit);


        layoutEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        layoutBottomTop = (ConstraintLayout) this.rootView.findViewById(R.id.layout_bottom_top);
        btnSave = (ScaleTextView) this.rootView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
        Drawable background = btnSave.getBackground();
        if (background != null) {
            // SRC_ATOP keeps the background's own shape and alpha and recolours only its drawn
            // pixels with main_color. A missing background is left alone.
            background.setColorFilter(getActivity().getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        }


        this.viewBackground = this.rootView.findViewById(R.id.view_background);


        editBottomDummy = this.rootView.findViewById(R.id.layout_edit_bottom_dummy);


        layoutBottomOx = (ConstraintLayout) this.rootView.findViewById(R.id.layout_bottom_ox);

        layoutBottom = (ConstraintLayout) this.rootView.findViewById(R.id.layout_bottom);

        layoutBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        btnEditCancel = (ScaleImageView) this.rootView.findViewById(R.id.btn_edit_cancel);
        btnEditCancel.setOnClickListener(this);
        btnEditOk = (ScaleImageView) this.rootView.findViewById(R.id.btn_edit_ok);
        btnEditOk.setOnClickListener(this);
        btnTitleBeauty = (ScaleImageView) this.rootView.findViewById(R.id.btn_title_beauty);
        btnTitleBeauty.setOnClickListener(this);
        btnTitleRandom = (ScaleImageView) this.rootView.findViewById(R.id.btn_title_random);
        btnTitleRandom.setOnClickListener(this);
        btnShare = (ScaleImageView) this.rootView.findViewById(R.id.btn_share);
        btnShare.setOnClickListener(this);

        btnDelete = (ScaleImageView) this.rootView.findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(this);
        btnEdit = (ScaleImageView) this.rootView.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(this);

        // Share stays visible unless shareEnabled has been cleared.
        if (!shareEnabled)
            btnShare.setVisibility(View.GONE);


        int guideOffset = CameraConfig.guideOffset;
        try {
            getResources().getDimension(R.dimen.btn_guide_margin_album);
        } catch (Exception e) {

        }


        editScroll = (CustomHorizontalScrollView) this.rootView.findViewById(R.id.layout_edit_scroll);
        // The three scroll rows are set up alike: no arrows, no fading edges, and bounce
        // over-scroll only when the content can scroll.
        editScroll.setShowArrow(false);
        editScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        editScroll.setFadingEdgeLength(0);
        editScroll.setHorizontalFadingEdgeEnabled(false);
        editScroll.setVerticalFadingEdgeEnabled(false);
        editScroll.setEnableBounceOverScroll(true);



        btnEditFilter = (ScaleTextView) layoutBottom.findViewById(R.id.btn_edit_filter);
        btnEditFilter.setOnClickListener(this);
        btnEditEdit = (ScaleTextView) layoutBottom.findViewById(R.id.btn_edit_edit);
        btnEditEdit.setOnClickListener(this);
        btnEditBeauty = (ScaleTextView) layoutBottom.findViewById(R.id.btn_edit_beauty);
        btnEditBeauty.setOnClickListener(this);
        btnEditBody = (ScaleTextView) layoutBottom.findViewById(R.id.btn_edit_body);
        btnEditBody.setOnClickListener(this);
        btnEditSticker = (ScaleTextView) layoutBottom.findViewById(R.id.btn_edit_sticker);
        btnEditSticker.setOnClickListener(this);

        layoutIconAdPresent = (ScaleConstraintLayout) this.rootView.findViewById(R.id.layout_iconAdPresent);
        layoutIconAdPresentBeauty = (ScaleConstraintLayout) this.rootView.findViewById(R.id.layout_iconAdPresent_beauty);


        // Both ad-present icons follow CameraConfig.soundEnabled together.
        layoutIconAdPresent.setVisibility(CameraConfig.soundEnabled ? View.VISIBLE : View.GONE);
        layoutIconAdPresentBeauty.setVisibility(CameraConfig.soundEnabled ? View.VISIBLE : View.GONE);

        btnColorSetting = (ScaleTextView) layoutEdit.findViewById(R.id.btn_color_setting);
        btnColorSetting.setOnClickListener(this);
        btnColorSetting.setTypeface(getMainFont());

        btnOutfocusing = (ScaleTextView) layoutEdit.findViewById(R.id.btn_outfocusing);
        btnOutfocusing.setOnClickListener(this);
        btnOutfocusing.setTypeface(getMainFont());

        btnRotate = (ScaleTextView) layoutEdit.findViewById(R.id.btn_rotate);
        btnRotate.setTypeface(getMainFont());
        btnRotate.setOnClickListener(this);
        btnCrop = (ScaleTextView) layoutEdit.findViewById(R.id.btn_crop);
        btnCrop.setTypeface(getMainFont());
        btnCrop.setOnClickListener(this);
        btnWatermark = (ScaleTextView) layoutEdit.findViewById(R.id.btn_watermark);
        btnWatermark.setTypeface(getMainFont());
        btnWatermark.setOnClickListener(this);
        btnMosaic = (ScaleTextView) layoutEdit.findViewById(R.id.btn_mosaic);
        btnMosaic.setTypeface(getMainFont());
        btnMosaic.setOnClickListener(this);

        btnEditTilt = (ScaleTextView) layoutEdit.findViewById(R.id.btn_edit_tilt);
        btnEditTilt.setTypeface(getMainFont());
        btnEditTilt.setOnClickListener(this);

        beautyScroll = (CustomHorizontalScrollView) layoutEditBeauty.findViewById(R.id.layout_beauty_scroll);
        beautyScroll.setShowArrow(false);
        beautyScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        beautyScroll.setFadingEdgeLength(0);
        beautyScroll.setHorizontalFadingEdgeEnabled(false);
        beautyScroll.setVerticalFadingEdgeEnabled(false);
        beautyScroll.setEnableBounceOverScroll(true);


        bodyScroll = (CustomHorizontalScrollView) layoutEditBeauty.findViewById(R.id.layout_body_scroll);
        bodyScroll.setShowArrow(false);
        bodyScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        bodyScroll.setFadingEdgeLength(0);
        bodyScroll.setHorizontalFadingEdgeEnabled(false);
        bodyScroll.setVerticalFadingEdgeEnabled(false);
        bodyScroll.setEnableBounceOverScroll(true);


        btnRemoveMean = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_remove_mean);
        // Each beauty and body button gets a string tag, which identifies the tool by name rather
        // than by view id.
        btnRemoveMean.setTag("remove_mean");
        btnRemoveMean.setTypeface(getMainFont());
        btnRemoveMean.setOnClickListener(this);
        btnWhitenning = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_whitenning);
        btnWhitenning.setTag("whitenning");
        btnWhitenning.setTypeface(getMainFont());
        btnWhitenning.setOnClickListener(this);

        btnSmoothskin = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_smoothskin);
        btnSmoothskin.setTag("smoothskin");
        btnSmoothskin.setTypeface(getMainFont());
        btnSmoothskin.setOnClickListener(this);
        btnFacelift = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_facelift);
        btnFacelift.setTag("facelift");
        btnFacelift.setTypeface(getMainFont());
        btnFacelift.setOnClickListener(this);


        btnSpring = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_spring);
        btnSpring.setTag("spring");
        btnSpring.setTypeface(getMainFont());
        btnSpring.setOnClickListener(this);
        btnBulgeEye = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_bulge_eye);
        btnBulgeEye.setTag("bulge_eye");
        btnBulgeEye.setTypeface(getMainFont());
        btnBulgeEye.setOnClickListener(this);
        btnBeautyAutomation = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_beauty_automation);
        btnBeautyAutomation.setTag("auto_beauty");
        btnBeautyAutomation.setTypeface(getMainFont());
        btnBeautyAutomation.setOnClickListener(this);

        btnDarkcircle = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_darkcircle);
        btnDarkcircle.setTag("darkcircle");
        btnDarkcircle.setTypeface(getMainFont());
        btnDarkcircle.setOnClickListener(this);
        btnNoselift = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_noselift);
        btnNoselift.setTag("noselift");
        btnNoselift.setTypeface(getMainFont());
        btnNoselift.setOnClickListener(this);
        btnSmile = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_smile);
        btnSmile.setTag("smile");
        btnSmile.setTypeface(getMainFont());
        btnSmile.setOnClickListener(this);

        btnWaist = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_waist);
        btnWaist.setTag("waist");
        btnWaist.setTypeface(getMainFont());
        btnWaist.setOnClickListener(this);

        btnPelvis = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_pelvis);
        btnPelvis.setTag("pelvis");
        btnPelvis.setTypeface(getMainFont());
        btnPelvis.setOnClickListener(this);
        btnLiquify = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_liquify);
        btnLiquify.setTag("liquify");
        btnLiquify.setTypeface(getMainFont());
        btnLiquify.setOnClickListener(this);

        btnSexy = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_sexy);
        btnSexy.setTag("sexy");
        btnSexy.setTypeface(getMainFont());
        btnSexy.setOnClickListener(this);
        btnFemaleAbs = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_female_abs);
        btnFemaleAbs.setTag("female_abs");
        btnFemaleAbs.setTypeface(getMainFont());
        btnFemaleAbs.setOnClickListener(this);
        btnMaleAbs = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_male_abs);
        btnMaleAbs.setTag("male_abs");
        btnMaleAbs.setTypeface(getMainFont());
        btnMaleAbs.setOnClickListener(this);
        btnPecs = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_pecs);
        btnPecs.setTag("pecs");
        btnPecs.setTypeface(getMainFont());
        btnPecs.setOnClickListener(this);
        btnSkintone = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_skintone);
        btnSkintone.setTag("skintone");
        btnSkintone.setTypeface(getMainFont());
        btnSkintone.setOnClickListener(this);

        btnLiquifyBody = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_liquify_body);
        btnLiquifyBody.setTag("liquify_body");
        btnLiquifyBody.setTypeface(getMainFont());
        btnLiquifyBody.setOnClickListener(this);

        btnFemaleBreast = (ScaleTextView) layoutEditBeauty.findViewById(R.id.btn_female_breast);
        btnFemaleBreast.setTag("female_abs");
        btnFemaleBreast.setTypeface(getMainFont());
        btnFemaleBreast.setOnClickListener(this);

        tvMove = (TextView) layoutFilter.findViewById(R.id.tv_move);
        if (tvMove != null) {
            tvMove.setText(getString(R.string.beauty_move_mode));
            layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_move_text_size,
                    new TextView[]{tvMove});
            tvMove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        tvBeautyTitle = (TextView) layoutFilter.findViewById(R.id.tv_beauty_title);
        lyBeautyTitle = (ConstraintLayout) layoutFilter.findViewById(R.id.ly_beauty_title);
        lyBeautyTitle.setOnClickListener(this);
        btnGuide = (ImageView) layoutFilter.findViewById(R.id.btn_guide);

        // move the listed menu items to the front, keeping the list's order
        if (beautyScroll != null && beautyMenuOrder != null && beautyMenuOrder.size() > 0) {
            ViewGroup beautyMenuScroll = (ViewGroup) beautyScroll.findViewById(R.id.layout_beauty_bottom_scroll_wrapper);
            for (int i = beautyMenuOrder.size() - 1; i >= 0; i--) {
                String category = beautyMenuOrder.get(i);
                for (int j = 0; j < beautyMenuScroll.getChildCount(); j++) {
                    View view = beautyMenuScroll.getChildAt(j);
                    if (view instanceof RippleConstraintLayout && view.getTag() != null &&
                            view.getTag().toString().equalsIgnoreCase(category)) {
                        beautyMenuScroll.removeView(view);
                        beautyMenuScroll.addView(view, 0);
                        break;
                    }
                }
            }
            beautyMenuScroll.requestLayout();
        }

        // Same reordering as the beauty menu. Walking backwards and inserting at index 0 leaves
        // the body items in the list's order at the front, and the other children keep their
        // relative order behind them. A null or empty list leaves the layout as inflated.
        if (bodyScroll != null && bodyMenuOrder != null && bodyMenuOrder.size() > 0) {
            ViewGroup bodyMenuScroll = (ViewGroup) bodyScroll.findViewById(R.id.layout_body_bottom_scroll_wrapper);
            for (int i = bodyMenuOrder.size() - 1; i >= 0; i--) {
                String category = bodyMenuOrder.get(i);
                for (int j = 0; j < bodyMenuScroll.getChildCount(); j++) {
                    View view = bodyMenuScroll.getChildAt(j);
                    if (view instanceof RippleConstraintLayout && view.getTag() != null &&
                            view.getTag().toString().equalsIgnoreCase(category)) {
                        bodyMenuScroll.removeView(view);
                        bodyMenuScroll.addView(view, 0);
                        break;
                    }
                }
            }
            bodyMenuScroll.requestLayout();
        }


        thumbDrawableRes = R.drawable.draw_thumb_zoom;
        progressDrawableRes = R.drawable.progress_horizon;
        layoutHelper.getDimension(R.dimen.seekbar_thumb_offset);
        int seekbar_thumb_offset_padding = (int) layoutHelper.getDimension(R.dimen.seekbar_thumb_offset_padding);
        int seekbar_margin_lr = (int) layoutHelper.getDimension(R.dimen.seekbar_margin_lr);

        // whitenning
        layoutWhitenningBottom = (ConstraintLayout) rootView.findViewById(R.id.layout_effect_whitenning_bottom);
        // An empty click listener makes the panel clickable, so taps on it are consumed instead of
        // reaching the views underneath. The empty listeners on layoutEdit, layoutBottom, tvMove
        // and the other panels rely on this too.
        layoutWhitenningBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // The panel height comes from CameraConfig.editPanelHeight. The same rule applies to the
        // outfocusing and smoothskin panels below.
        ConstraintLayout.LayoutParams lp_whitenning_bottom = (ConstraintLayout.LayoutParams) layoutWhitenningBottom.getLayoutParams();
        lp_whitenning_bottom.height = CameraConfig.editPanelHeight;

        TextView tv_whitenning_amount = (TextView) layoutFilter.findViewById(R.id.tv_whitenning_amount);
        layoutHelper.applyTextSize(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size,
                new TextView[]{tv_whitenning_amount});

        sbWhitenning = setupSeekBar(layoutWhitenningBottom, R.id.sb_effect_whitenning_one, seekbar_margin_lr, seekbar_thumb_offset_padding, 50);

        if (CameraConfig.previewSize != null) {
            // The seekbar takes 60% of the preview width and is centred by constraining both sides
            // to the parent. For a preview 1080 px wide it is 648 px. Without a preview size, the
            // width from setupSeekBar stays.
            ConstraintLayout.LayoutParams seekbarLayoutParams = (ConstraintLayout.LayoutParams) sbWhitenning.getLayoutParams();
            seekbarLayoutParams.width = (int) (CameraConfig.previewSize.x * 0.6f);
            seekbarLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            seekbarLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            sbWhitenning.setLayoutParams(seekbarLayoutParams);
        }

        sbWhitenning.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                if (whitenFilter != null) {
                    // Strength is progress / 100 plus a floor of 0.3, so 0 still gives 0.3 and 50
                    // gives 0.8.
                    whitenFilter.setStrength((float) value / 100.0f + 0.3f);
                    if (glView != null) {
                        glView.requestRender();
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
            }
        });

        // outfocusing
        layoutOutfocusingBottom = (ConstraintLayout) rootView.findViewById(R.id.layout_effect_outfocusing_bottom);
        layoutOutfocusingBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        ConstraintLayout.LayoutParams lp_outfocus_bottom = (ConstraintLayout.LayoutParams) layoutOutfocusingBottom.getLayoutParams();
        lp_outfocus_bottom.height = CameraConfig.editPanelHeight;

        TextView tv_outfocusing_amount = (TextView) layoutFilter.findViewById(R.id.tv_outfocusing_amount);
        layoutHelper.applyTextSize(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size,
                new TextView[]{tv_outfocusing_amount});

        sbOutfocusing = setupSeekBar(layoutOutfocusingBottom, R.id.sb_effect_outfocusing_one, seekbar_margin_lr, seekbar_thumb_offset_padding, 30);
        if (CameraConfig.previewSize != null) {
            ConstraintLayout.LayoutParams seekbarLayoutParams = (ConstraintLayout.LayoutParams) sbOutfocusing.getLayoutParams();
            seekbarLayoutParams.width = (int) (CameraConfig.previewSize.x * 0.6f);
            seekbarLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            seekbarLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            sbOutfocusing.setLayoutParams(seekbarLayoutParams);
        }
        sbOutfocusing.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

                // The fade guide is shown only while a drag is in progress and only if the draw
                // view is visible. onStopTrackingTouch hides it again.
                if (editDrawView != null && editDrawView.getVisibility() == View.VISIBLE) {
                    editDrawView.showFadeGuide();
                }
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                if (outfocusFilter != null) {
                    // The size grows by half a unit per 100 of progress and is capped at 0.5. For
                    // example, 30 gives 0.25 and a filter size of 0.35. From 80 upward the cap
                    // holds, so the filter size never passes 0.6. The guide radius uses the same
                    // capped value, without the extra 0.1.
                    float val = Math.min((float) value / 200.0f + 0.1f, 0.5f);
                    outfocusFilter.setSize(val + 0.1f);
                    outfocusSubFilter.setSize(val + 0.1f);
                    glView.requestRender();
                    if (editDrawView != null && editDrawView.getVisibility() == View.VISIBLE) {
                        // The guide circle is scaled to the shorter side of the view, so it fits
                        // in both directions. For a 1080 x 1920 view at val 0.25 the radius is 270
                        // px.
                        float maxVal = Math.min(editDrawView.getWidth(), editDrawView.getHeight());
                        int fadeRadius = (int) (maxVal * val);
                        editDrawView.setFadeRadius(fadeRadius);
                        editDrawView.invalidate();
                    }
                }

            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (editDrawView != null && editDrawView.getVisibility() == View.VISIBLE) {
                    editDrawView.hideFadeGuide();
                }
            }
        });

        // smoothskin
        layoutSmoothskinBottom = (ConstraintLayout) rootView.findViewById(R.id.layout_effect_smoothskin_bottom);
        layoutSmoothskinBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        ConstraintLayout.LayoutParams lp_smoothskin_bottom = (ConstraintLayout.LayoutParams) layoutSmoothskinBottom.getLayoutParams();
        lp_smoothskin_bottom.height = CameraConfig.editPanelHeight;

        sbSmoothskin = setupSeekBar(layoutSmoothskinBottom, R.id.sb_effect_smoothskin_one, seekbar_margin_lr, seekbar_thumb_offset_padding, 50);
        if (CameraConfig.previewSize != null) {
            ConstraintLayout.LayoutParams seekbarLayoutParams = (ConstraintLayout.LayoutParams) sbSmoothskin.getLayoutParams();
            seekbarLayoutParams.width = (int) (CameraConfig.previewSize.x * 0.6f);
            seekbarLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            seekbarLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            sbSmoothskin.setLayoutParams(seekbarLayoutParams);
        }

        TextView tv_smoothskin_amount = (TextView) layoutFilter.findViewById(R.id.tv_smoothskin_amount);
        layoutHelper.applyTextSize(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size,
                new TextView[]{tv_smoothskin_amount});
        sbSmoothskin.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double px) {
                if (smoothSkinFilter != null) {
                    int val = (int) px;
                    // Zero switches the filter off outright rather than running it at zero
                    // strength. Any other value re-enables it before the strength is set.
                    if (val == 0) {
                        smoothSkinFilter.setEnabled(false);
                    } else {
                        smoothSkinFilter.setEnabled(true);
                        float valf = interpolate(val, 0.0f, 1.0f);
                        smoothSkinFilter.setStrength(valf);
                    }
                    if (glView != null) {
                        glView.requestRender();
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
            }
        });

        layoutLogoWrapper = (ConstraintLayout) rootView.findViewById(R.id.layout_logo_wrapper);
        ivDate = (ImageView) layoutLogoWrapper.findViewById(R.id.iv_date);


        // The draw view starts INVISIBLE, so it receives no touches until it is shown.
        editDrawView = (EditDrawView) rootView.findViewById(R.id.mEditDrawView);
        editDrawView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        editDrawView.setVisibility(View.INVISIBLE);

        editDrawView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are refused while the save progress bar is on screen, so the effect
                // cannot change mid-save.
                if (pbSave.isShown()) {
                    return false;
                }

                try {
                    // The scale detector is fed every event before the panel check, so it keeps a
                    // consistent view of the gesture. Its result is still only used when the
                    // method returns true.
                    scaleGestureDetector.onTouchEvent(event);
                    if (layoutOutfocusingBottom != null && layoutOutfocusingBottom.getVisibility() == View.VISIBLE) {
                        // While the outfocus panel is up, both outfocus filters are turned off on
                        // finger down and back on at finger up. A drag therefore shows the image
                        // without the blur, and the two filters always change state together.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (outfocusFilter != null) {
                                outfocusFilter.setEnabled(false);
                                outfocusSubFilter.setEnabled(false);
                                glView.requestRender();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (outfocusFilter != null) {
                                outfocusFilter.setEnabled(true);
                                outfocusSubFilter.setEnabled(true);
                                glView.requestRender();
                            }
                        }
                        // The move detector only gets events while the outfocus panel is visible.
                        // Returning true keeps the rest of that gesture on this view.
                        moveGestureDetector.onTouchEvent(event);
                        return true;
                    } else {
                        return false;
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                    return false;
                }
            }
        });

        layoutSb = (ConstraintLayout) rootView.findViewById(R.id.layout_sb);
        sbStrength = (NumberSeekbar) rootView.findViewById(R.id.sb_strength);
        sbStrength.setTypeface(FontUtil.getTypeface(getContext()));
        sbStrength.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb_b));
        sbStrength.setFontSize(getResources().getDimension(R.dimen.filter_sb_font_size));
        sbStrength.setSuffix("%");
        sbStrength.setMagnetic(false);
        sbStrength.setRangeColor(0xff454545);
        sbStrength.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                FilterEngine filterEngine = FilterEngine.Holder.getInstance();
                if (filterEngine != null) {
                    // The bar's own value is set to the integer progress, and the intensity goes
                    // to the engine and the controller on every move. All of this is skipped when
                    // no FilterEngine instance exists.
                    sbStrength.setValue((int) progress, false);
                    filterEngine.setIntensity((int) progress);
                    if (filterController != null) {
                        filterController.setIntensity((int) progress);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                // Commit runs once, when the drag ends, not on each progress step.
                if (filterController != null) {
                    filterController.commit();
                }
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }
        });


        tvBeauty = (TextView) rootView.findViewById(R.id.tv_beauty);
        sbBeauty = (NumberSeekbar) rootView.findViewById(R.id.sb_beauty);
        sbBeauty.setTypeface(FontUtil.getTypeface(getContext()));
        sbBeauty.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                // Intensity is applied only while the bar is actually on screen (isShown), so
                // value changes made while it is hidden do not reach the filter.
                if (sbBeauty != null && sbBeauty.isShown()) {
                    applyFilterIntensity((int) progress);
                }
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
            }
        });
        // Zero is labelled "OFF", and magnetic mode is on, unlike sbStrength.
        sbBeauty.setZero("OFF");
        sbBeauty.setMagnetic(true);
        sbBeauty.setRangeColor(0xff454545);
        sbBeauty.setFontSize(getResources().getDimension(R.dimen.filter_sb_font_size));
        sbBeauty.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb_b));
        sbBeauty.setPeekDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_peek_b));

        lyGuide = (ConstraintLayout) rootView.findViewById(R.id.ly_guide);
        if (lyGuide != null) {
            lyGuide.setOnClickListener(this);
        }
        videoGuide = (VideoView) rootView.findViewById(R.id.video_guide);
        tvGuide = (TextView) rootView.findViewById(R.id.tv_guide);

        Logger.e("end");

    }

}
