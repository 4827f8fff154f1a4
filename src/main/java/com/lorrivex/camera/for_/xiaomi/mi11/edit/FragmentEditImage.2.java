package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.elvaren.android.engine.core.EngineFilter;
import com.elvaren.android.engine.core.EngineResources;
import com.elvaren.android.engine.view.EngineGLView;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.TextDrawableFactory.TextDrawable;
import com.elvaren.base.util.BaseMessageHandler;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.base.event.EditEventListener;
import com.lorrivex.camera.for_.xiaomi.mi11.camera.event.EngineReleaseEvent;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoManager;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CustomHorizontalScrollView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.EditDrawView;
import com.lorrivex.camera.for_.xiaomi.mi11.util.AppUtil;

/**
 * Edit screen for a captured or gallery image. It owns the GL preview, the adjust and draw menus,
 * and the logo overlay positioned over the fitted image. Refreshes requested while the view is not
 * laid out or is hidden are deferred through hasUpdate.
 */
public class FragmentEditImage extends EditFragment implements EditEventListener,
        StartPointSeekBar.OnSeekBarChangeListener {
    private View mRootView;
    private EngineGLView mGLView;

    private CustomHorizontalScrollView mSub_Menu;
    private ConstraintLayout mSub_Menu_Group_Adjust;
    private View mSub_Menu_Group_Magic;

    private ProgressBar mProgress;

    private FilterController filterController;

    private EditDrawView mDrawView;

    private EngineFilter mParam;
    private EngineFilter mParam2;

    private Bitmap mBitmap;

    private String tag;

    private ImageView logoImage;
    private float logoSize;
    private PointF logoPoint;
    private float logoScale = 1.f;
    private boolean logoIsHidden = false;
    private boolean isTagged = false;
    private int logoPosition = -1;
    private float logoDobunRation = 0;
    private boolean logoLoaded = false;

    private boolean showAD = true;
    private boolean isLoadAD = false;

    private LogoManager logoManager;
    private float baseScale = 0;

    private int subMenuHeight = 120;

    private SharedPreferences pref;

    private ImageView adIcon;
    private ImageView adIconBeauty;
    private ImageView firstLogoHint;

    private TextView mFilterInfo;
    private ScaleTextView mTextBody;
    private ScaleTextView mBtnLiquify;
    private ScaleTextView mMinus;

    private StartPointSeekBar seekbar;

    private StartPointSeekBar seekbarSat, seekbarVignet;

    private BaseMessageHandler mHandler;
    private UriListener mListener;
    private String mCurrentFilterName;

    private io.reactivex.b.a_2 mCompositeDisposable;

    private ScaleTextView drawOn, drawOff, drawClear;
    private boolean hasUpdate, hasAct, hasInited, hasEdited;
    private boolean isShow;

    private void onEngineRelease(EngineReleaseEvent event) throws Exception {
        EngineResources.release();
    }

    @Override
    public void onPause() {
        Logger.e("");

        mCompositeDisposable.c();

        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.e("");

        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.e("");
        if (filterController != null)
            filterController.release();

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.e("");
        stopLandingAnimations();

        if (mDrawView != null && mDrawView.getVisibility() == View.VISIBLE) {
            mDrawView.setVisibility(View.INVISIBLE);
        }

        // Recycling here and dropping the reference means later isRecycled checks never see a
        // bitmap from a destroyed view.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }

        // With the handler gone, hideProgressAndScheduleInit posts nothing after the view is
        // destroyed. mGLView is cleared so onHiddenChanged skips pauseRender.
        this.mHandler = null;
        this.mGLView = null;

        ViewUtil.release(mRootView);

        // Memory is cleared before super so the views released above can already be collected.
        MemoryUtil.cleanUp();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.e("");
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.e(hidden + " " + (CameraConfig.thumbnailBitmap != null) + " " + (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()));

        // When on the edit screen
        if (!hidden) {
            if (mRootView != null) {
                // The root stays invisible while the refresh below rebuilds the screen.
                mRootView.setVisibility(View.INVISIBLE);
            }

            // A pending update from refreshEditView runs here, because that method returns early
            // while the fragment is hidden.
            if (hasUpdate || isShow) {
                refreshEditView();

                hasUpdate = false;
            }

            // analytics log
            try {
                AnalyticsManager.getInstance(getActivity())
                        .sendEvent("AdBox_Imp", "AdBox", "Imp", isShow ? "Gallery_detail" : "Unknown", "Value1",
                                0 != 0 ? "Unknown" : null);
            } catch (Exception e) {
                Logger.e("sendFirebaseAnalytics error");
            }

        } else {
            // When leaving the edit screen outside the gallery, pause rendering
            if (!isShow && mGLView != null) {
                mGLView.pauseRender();
            }

            stopLandingAnimations();
        }
    }

    public void setEditListener(UriListener listener) {
        mListener = listener;
    }

    private void stopLandingAnimations() {
        try {
            if (adIcon != null) {
                // A background that is not an AnimationDrawable throws ClassCastException here,
                // which the outer catch logs, so hiding never fails.
                AnimationDrawable adIconAni = (AnimationDrawable) adIcon.getBackground();
                if (adIconAni != null) {
                    if (adIconAni.isRunning()) {
                        adIconAni.stop();
                    }
                }
            }

            if (adIconBeauty != null) {
                AnimationDrawable adIconAni = (AnimationDrawable) adIconBeauty.getBackground();
                if (adIconAni != null) {
                    if (adIconAni.isRunning()) {
                        adIconAni.stop();
                    }
                }
            }
        } catch (Exception e) {
            try {
                Logger.e("robin landing error : " + e.toString());
                e.printStackTrace();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    public void refreshEditView() {
        // Both early returns only set hasUpdate. The refresh is redone on the next show, and a
        // second request before then just sets the same flag again.
        if (!mIsLayoutComplete) {
            hasUpdate = true;
            return;
        }

        if (isHidden()) {
            hasUpdate = true;
            return;
        }

        applyThumbsAndLabels();
        resetFlags();

        // Only an image with a tag is reloaded or navigated. isLoadAD chooses between the two.
        if (isShow && tag != null) {
            if (!isLoadAD) {
                reloadImage();
            } else {
                applyNavigation();
            }
        }
        showUI();

        //logo
        if (getContext() != null) {
            logoManager = LogoManager.getInstance(getContext());
            logoManager.refreshLogos();

            // The logo overlay is handled only in the gallery or when ads are off. updateLogoState
            // applies the same rule.
            if (isShow || !showAD) {
                if (logoManager != null) {
                    logoManager.loadExifInfo(new LogoManager.OnLoadDoneListener() {
                        @Override
                        public void onLoadDone() {
                            if (!logoManager.isTagged()) {
                                isTagged = false;
                            } else {
                                isTagged = true;
                            }

                            updateLogoState();
                        }
                    });
                }
            }
        }
    }

    public void clearLogo() {
        if (logoImage != null) {
            logoImage.setImageBitmap(null);
            logoImage.setVisibility(View.INVISIBLE);
            logoPosition = -1;
        }

        if (logoManager != null) {
            logoManager.loadExifInfo(new LogoManager.OnLoadDoneListener() {
                @Override
                public void onLoadDone() {
                    if (logoManager != null) {
                        isTagged = logoManager.isTagged();

                        // The untagged case applies the hidden state at once, before
                        // updateLogoState runs. That method returns without changes if screenSize
                        // is still null.
                        if (!isTagged) {
                            applyLogoState(false);
                        }

                        updateLogoState();
                    }
                }
            });
        }
    }

    public void updateLogoState() {
        // Without a screen size the logo cannot be placed, so the state is left as it is.
        if (CameraConfig.screenSize == null) {
            return;
        }

        if (isShow || !showAD) {
            logoIsHidden = false;
            if (logoManager != null) {
                if (logoManager.isTagged()) {
                    applyLogoState(true);
                    if (firstLogoHint != null) {
                        firstLogoHint.setVisibility(View.GONE);
                    }

                } else {
                    applyLogoState(false);

                    // The first-logo hint shows until "isFirstLogo" is stored as false. A missing
                    // key counts as true.
                    if (pref != null && pref.getBoolean("isFirstLogo", true) && firstLogoHint != null) {
                        firstLogoHint.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private void restoreFilterState() {
        if (getContext() == null) {
            return;
        }

        // logoLoaded is set only by layoutLogo, so this restore runs at most once per successful
        // layout.
        if (!logoLoaded) {
            LogoManager m = LogoManager.getInstance(getContext());
            LogoManager.LogoInfo info = m.getSaveInfo();

            TextDrawable drawable = null;
            if (CameraConfig.activeFilterId > -1) {
                if (CameraConfig.burstMode && m != null) {
                    // activeFilterId indexes the logo list directly. The size check keeps an id
                    // past the list end from throwing.
                    if (m.getLogoList() != null && m.getLogoList().size() > CameraConfig.activeFilterId) {
                        drawable = (TextDrawable) m.getLogoList().get(CameraConfig.activeFilterId);
                        if (drawable != null)
                            info.setDate(drawable);
                    }
                }
            }

            if (drawable != null) {
                info.setTagged(true);
            }

            if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                // The ratio is negative and is computed only when the space below the preview is
                // shorter than the thumbnail. Otherwise the previous value, initially 0, is kept.
                // For example, screen height 2400, previewBottom 2000 and thumbnail height 800
                // give (400 - 800) / 800 = -0.5.
                if (CameraConfig.screenSize.y - CameraConfig.previewBottom < CameraConfig.thumbnailBitmap.getHeight()) {
                    logoDobunRation = (float) (CameraConfig.screenSize.y - (CameraConfig.previewBottom) - CameraConfig.thumbnailBitmap.getHeight()) / CameraConfig.thumbnailBitmap.getHeight();
                }
                layoutLogoForActivity(CameraConfig.thumbnailBitmap.getWidth(), CameraConfig.thumbnailBitmap.getHeight(), true, true);
            }
        }
    }

    /**
     * Fits the image into the screen minus the sub menu and places the logo at the fitted image's
     * bottom-left. In fullscreen, a ratio of -0.5 widens 1000 px to 1500 px.
     * CameraConfig.screenSize and mSub_Menu must be non-null.
     */
    public void layoutLogo(int width, int height, Context c, boolean resetPosition, boolean fullscreen) {
        // in fullscreen the width is widened by the overflow ratio of the thumbnail
        int bmpW = fullscreen ? (int) (width * (Math.abs(logoDobunRation) + 1.0F)) : width;

        if (c != null) {
            logoManager = LogoManager.getInstance(c);
        }

        if (logoPoint == null) {
            logoPoint = new PointF();
        }

        Point drawSize = AppUtil.adjustImageScaling(
                CameraConfig.screenSize.x, CameraConfig.screenSize.y - mSub_Menu.getHeight(),
                bmpW, height);
        Point originSize = AppUtil.adjustImageScaling(
                CameraConfig.screenSize.x, CameraConfig.screenSize.y - mSub_Menu.getHeight(),
                width, height);

        if (drawSize != null && originSize != null) {
            if (logoPoint != null) {
                // This is the screen area left over around the fitted image. With a 1080x2280 area
                // and a 1080x1440 image it is (0, 840).
                logoPoint.set(
                        CameraConfig.screenSize.x - originSize.x,
                        CameraConfig.screenSize.y - mSub_Menu.getHeight() - originSize.y
                );

                // The scale relates the image's shorter fitted side to the screen width, so a
                // full-width portrait image gives 1.0.
                if (originSize.x < originSize.y) {
                    logoScale = (float) originSize.x / CameraConfig.screenSize.x;
                } else {
                    logoScale = (float) originSize.y / CameraConfig.screenSize.x;
                }
            }
        }

        // Half the leftover is the margin on each side of a centred image. In the example, (0,
        // 420) lifts the logo by 420 px onto the image's bottom edge.
        float right = logoPoint != null ? logoPoint.x / 2.0F : 0.0F;
        float bot = logoPoint != null ? logoPoint.y / 2.0F : 0.0F;

        // Only a reset picks the logo from the active filter id. Otherwise the previous
        // logoPosition is kept, and -1 means no logo.
        if (resetPosition) {
            logoPosition = CameraConfig.activeFilterId;
        }

        if (logoManager != null) {
            logoManager.loadExifInfo(new LogoManager.OnLoadDoneListener() {
                @Override
                public void onLoadDone() {
                    updateLogoState();
                }
            });

            if (c != null) {
                // The margin is 10 dp scaled with the image. The bottom margin below is twice
                // that.
                logoSize = (CameraLayoutHelper.getInstance(c).dpToPx(10)) * logoScale;
            }

            if (logoImage != null) {
                // The size check keeps a stale logoPosition from indexing past the current logo
                // list.
                if (logoPosition > -1 && logoManager.getLogoList().size() > logoPosition) {
                    TextDrawable d = ((TextDrawable) logoManager.getLogoList().get(logoPosition));

                    if (d != null) {
                        // ignore filter
                        d.clearColorFilter();
                        // The drawable is drawn at its natural size. Scaling is done by the view,
                        // so the bounds never carry an earlier scale.
                        d.reset();
                        d.setBounds(new Rect(0, 0, (int) d.getLogoWidth(), (int) d.getLogoHeight()));
                        CameraLayoutHelper.setSize((int) d.getLogoWidth(), (int) d.getLogoHeight(), logoImage);
                        logoImage.setImageDrawable(d);
                        // The pivot at the bottom-left keeps that corner fixed while logoScale
                        // shrinks or grows the logo.
                        logoImage.setPivotX(0);
                        logoImage.setPivotY(d.getLogoHeight());
                        logoImage.setScaleX(logoScale);
                        logoImage.setScaleY(logoScale);
                    }
                }

                logoImage.setTranslationX(right);
                logoImage.setTranslationY(-bot);
                CameraLayoutHelper.setMargins((int) (logoSize), 0, 0, (int) (logoSize * 2), logoImage);
            }
            // This flag is set only when a manager exists, so a missing context leaves
            // restoreFilterState able to run again.
            logoLoaded = true;
        }
    }

    public void layoutLogoForActivity(int width, int height, boolean position, boolean firm) {
        if (getActivity() != null) {
            layoutLogo(width, height, getContext(), position, firm);
        }
    }

    private void applyThumbsAndLabels() {
        try {
            if (seekbar != null) {
                seekbar.setThumb(ContextCompat.getDrawable(getContext(),
                        com.lorrivex.camera.for_.xiaomi.mi11.R.drawable.thumb_zoom));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (seekbarSat != null) {
                seekbarSat.setThumb(ContextCompat.getDrawable(getContext(),
                        com.lorrivex.camera.for_.xiaomi.mi11.R.drawable.thumb_zoom));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mBtnLiquify != null) {
            mBtnLiquify.setVisibility(View.VISIBLE);
        }

        // hidden for very small images
        if (mTextBody != null && CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled() && (CameraConfig.thumbnailBitmap.getWidth() < 50 || CameraConfig.thumbnailBitmap.getHeight() < 50)) {
            mTextBody.setVisibility(View.GONE);
        }
    }

    private void resetFlags() {
        hasAct = false;
        hasEdited = false;
        hasInited = false;
        // Each refresh clears the per-image edit flags before the ad views are set up again.
        setupAdViews();
    }

    private void hideProgressAndScheduleInit() {
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
        // The 100 ms delay lets the progress bar hide before the GPU image is shown. Nothing is
        // posted once the handler is cleared in onDestroyView.
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGpuImage();
                }
            }, 100L);
        }
    }


    public static class EditItem {
        private String label;
        private int width;
        private int height;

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
        void onToggle(boolean checked);
    }

    public interface AcceptDismissCallback {
        void onAccept();

        void onApply();
    }

    public interface DoneListener {
        void onDone();
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    public void setBaseScale(float baseScale) {
        this.baseScale = baseScale;
    }
}
