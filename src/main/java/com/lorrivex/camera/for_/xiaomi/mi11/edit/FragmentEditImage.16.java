package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.elvaren.android.engine.core.CropHelper;
import com.elvaren.android.engine.view.GLView;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoManager;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.EditResultListener;
import com.lorrivex.camera.for_.xiaomi.mi11.util.MoveGestureDetector;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit screen fragment that opens its menus from a pending navigation tag or a numeric menu id. It
 * also manages the logo, the bottom bar layout and the one-time guide videos.
 */
public class FragmentEditImage extends EditFragment
        implements EditResultListener, StartPointSeekBar.OnSeekBarChangeListener
{
    private ConstraintLayout containerLayout;

    private ConstraintLayout adjustLayout;
    private ConstraintLayout bottomBar;
    private ConstraintLayout bottomBar3;

    private ConstraintLayout editMenuLayout;
    private ScaleTextView blurLabel;
    private ScaleTextView btnOutfocusing;
    private ScaleTextView bodyLabel;
    private ScaleTextView btnMosaic;
    private ScaleTextView adjustTab;
    private ScaleTextView btnRotate;
    private ScaleTextView alphaText;
    private ConstraintLayout beautyLayout;
    private ScaleTextView btnAutoBeauty;
    private ScaleTextView btnEditBeauty;
    private ScaleTextView btnEditBody;
    private ScaleTextView btnEditFilter;
    private ScaleTextView btnEditSticker;
    private ScaleTextView btnOutfocusPoint;
    private TextView titleText;
    private ScaleTextView rightLabel;
    private ScaleImageView bodyIcon;
    private ScaleImageView bodyIconFull;
    private ScaleImageView breastIcon;
    private ScaleImageView blemishIcon;
    private ScaleImageView btnEditCancel;
    private ScaleImageView bottomImage;

    private TextView hintView;
    private NumberSeekbar sbBeauty;
    private StartPointSeekBar startPointSeekBar;
    private int barHeight = 120;
    private ConstraintLayout layoutSb;

    private LogoManager logoManager;
    private boolean logoHidden = false;
    private boolean hasLogo = false;
    private CameraLayoutHelper layoutHelper;

    private ImageView logoImage;

    private boolean autoApply = true;
    private boolean adLoading = false;
    private boolean bitmapLoaded = false;
    private boolean isAnimating = false;
    private boolean isFragmentVisible = false;
    private View overlayView;
    private View rootView;
    private boolean navigating = false;
    private String cachedTag;

    private MoveGestureDetector moveDetector;
    private CropHelper cropHelper;
    private boolean smallImage;
    private boolean bottomPanelOpen;
    private Bitmap previewBitmap;
    private boolean liquifyMode;
    private boolean previewReady;
    private boolean effectApplied;
    private AcceptDismissCallback callback;
    private GLView glView;
    private boolean gpuReady = false;

    private ConstraintLayout guideLayer;
    private VideoView guideVideo;
    private TextView guideText;
    /**
     * -1 means no guide resource has been set yet; playGuideVideo refuses to start while either id
     * is -1.
     */
    private int guideX = -1;
    private int guideY = -1;

    public interface AcceptDismissCallback {
        void onAccept();
        void onApply();
    }

    public void setCallback(AcceptDismissCallback callback) {
        this.callback = callback;
    }

    /**
     * Value1 is "2" when the bottom panel is open and "Unknown" otherwise. Analytics failures are
     * only logged so that going back is never blocked.
     */
    private void sendBackEvent(String menuName) {
        try {
            AnalyticsManager.getInstance(getActivity()).sendEvent("Edit_Back", "Edit", "Back", menuName,
                    "Value1", bottomPanelOpen ? "2" : "Unknown");
        } catch (Exception e){
            Logger.e("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }
    }

    private void sendSaveEvent(String menuName) {
        try {
            AnalyticsManager.getInstance(getActivity()).sendEvent("Edit_Save", "Edit", "Save", menuName );
        } catch (Exception e){
            Logger.e("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }
    }

    /**
     * Holds a label and a size. The constructor takes the label first, then width, then height.
     */
    public static class EditItem {
        private int width;
        private int height;
        private String label;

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

    // Opens the menu named by the pending navigation tag once the editor is ready
    private void applyNavigation() {
        // Runs at most once: isFragmentVisible is set on the first pass that gets past the checks
        // and blocks every later call.
        if (isFragmentVisible) return;
        // Ready only when the thumbnail, the GL view, the GPU and the bitmap load are all in
        // place. Any other state either waits or falls through to the overlay branch.
        if (CameraConfig.thumbnailBitmap != null && glView != null && gpuReady && bitmapLoaded) {
            isFragmentVisible = true;
        } else if (autoApply) {
            // While an ad is loading, the overlay is turned white and navigation still goes ahead.
            // isFragmentVisible stays false here, so a later call can run the menu again.
            if (adLoading && overlayView != null) {
                overlayView.setBackgroundColor(Color.WHITE);
            } else {
                return;
            }
        } else {
            if (previewReady && effectApplied) {
                isFragmentVisible = true;
            } else {
                if (adLoading && overlayView != null) {
                    overlayView.setBackgroundColor(Color.WHITE);
                } else {
                    return;
                }
            }
        }


        if (cachedTag != null) {
            // Only the first space-separated word picks the menu, so "nav_filter extra" opens the
            // filter. An empty tag yields "" and matches no case.
            String[] tags = cachedTag.split(" ");
            if (editMenuLayout != null) editMenuLayout.setVisibility(View.VISIBLE);
            if (bottomBar3 != null) bottomBar3.setVisibility(View.VISIBLE);

            switch (tags[0]) {
                case "nav_face_edit":
                    showBeautyPanel(true, true);
                    onClickRipple(btnEditBeauty);
                    break;
                case "nav_body_edit":
                    showBeautyPanel(true, false);
                    onClickRipple(btnEditBody);
                    break;
                case "nav_filter":
                    onClickRipple(btnEditFilter);
                    break;
                case "nav_decoration":
                    onClickRipple(btnEditSticker);
                    break;
                case "nav_default_edit":
                    adjustLayout.setVisibility(View.VISIBLE);
                    showBottomPanel(true);
                    break;
                default:
                    break;
            }

            // Repeated after the switch so the toolbars end up visible whatever the chosen branch
            // did to them.
            if (editMenuLayout != null) editMenuLayout.setVisibility(View.VISIBLE);
            if (bottomBar3 != null) bottomBar3.setVisibility(View.VISIBLE);

            // An analytics failure is ignored so it cannot undo a navigation that has already
            // happened.
            try {
                AnalyticsManager.getInstance(getContext()).sendEvent("Share_edit", "Share", "edit", tags[0]);
            } catch (Exception e) {
            }
        }
    }

    // Opens the edit menu for a navigation id; most ids need the beauty layout to be shown first
    private void interface_(int menu) {
        // Once a sub-menu has been opened directly, every later id is ignored until navigating is
        // cleared elsewhere.
        if (this.navigating) {
            return;
        }

        switch(menu) {
            // The face tab has no precondition, so navigating is set straight away.
            case 100:
                this.navigating = true;
                onClickView(btnEditBeauty);

                showToolbars();
                break;
            case 101:
                // A sub-menu opens only while beautyLayout is showing. Otherwise the face or body
                // tab is opened first and navigating stays false, so repeating the same id then
                // reaches the sub-menu.
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    this.navigating = true;
                    openFaceLiftMenu();
                } else {
                    onClickView(btnEditBeauty);
                }

                showToolbars();
                break;
            case 102:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openBlemishMenu();
                } else {
                    onClickView(btnEditBeauty);
                }

                showToolbars();
                break;
            case 103:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openSpringMenu();
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;
            case 104:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openFemaleAbsMenu();
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;
            case 105:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openMaleAbsMenu();
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;
            case 106:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openWaistMenu();
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;
            case 107:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    Logger.e("NAVI_BEAUTY_SOFTENING enterSkinSmooth");
                    this.navigating = true;
                    openSkinSmoothMenu();
                } else {
                    Logger.e("NAVI_BEAUTY_SOFTENING onClickView");
                    onClickView(btnEditBeauty);
                }

                showToolbars();
                break;
            case 108:
                // Same target as 101, but liquifyMode is set before the face-lift menu opens.
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    this.liquifyMode = true;
                    openFaceLiftMenu();
                } else {
                    onClickView(btnEditBeauty);
                }

                showToolbars();
                break;
            case 109:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openPelvisMenu();
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;
            case 110:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openNoseMenu();
                } else {
                    onClickView(btnEditBeauty);
                }

                showToolbars();
                break;
            case 111:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openWhiteningMenu();
                } else {
                    onClickView(btnEditBeauty);
                }

                showToolbars();
                break;
            // The body tab has no precondition, so navigating is set straight away.
            case 112:
                this.navigating = true;
                onClickView(btnEditBody);

                showToolbars();
                break;
            case 113:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openFemaleBreastMenu();
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;
            case 114:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openPecsMenu();
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;
            // 115 and 116 open the same skin-tone menu under different fragment tags.
            case 115:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openSkinToneMenu("frag_skintone");
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;
            case 116:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openSkinToneMenu("frag_white_skintone");
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;

            // The filter menu needs no visible layout. An id with no case here does nothing and
            // leaves navigating false.
            case 200:
                this.navigating = true;
                openFilterMenu();

                showToolbars();
                break;
        }
    }

    public void showToolbars() {
        if (editMenuLayout != null) editMenuLayout.setVisibility(View.VISIBLE);
        if (bottomBar3 != null) bottomBar3.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding also hides the title and the beauty seekbar and resets its value to 0. Showing does
     * not bring the title or seekbar back.
     */
    public void showSbWithOptions(boolean show) {
        if (show) {
            if (layoutSb != null) layoutSb.setVisibility(View.VISIBLE);
            if (breastIcon != null) breastIcon.setVisibility(View.VISIBLE);
            if (bottomImage != null) bottomImage.setVisibility(View.VISIBLE);
        } else {
            if (layoutSb != null) layoutSb.setVisibility(View.GONE);
            if (breastIcon != null) breastIcon.setVisibility(View.GONE);
            if (bottomImage != null) bottomImage.setVisibility(View.GONE);
            setValueVisible(false);
            sbBeauty.setValue(0.0, false);
        }
    }

    public void setValueVisible(boolean show) {
        if (!show) {
            titleText.setVisibility(View.GONE);
            sbBeauty.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            sbBeauty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only stored through setExitOnlyRequested.
     */
    private boolean busy2;

    public void setExitOnlyRequested(boolean b) {
        busy2 = b;
    }

    public static class IntPair {
        private int first;
        private int second;
        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
        public int getSecond(){
            return this.second;
        }

        public int getFirst() {
            return first;
        }
    }

    /**
     * When isSmallImage is true but the smallImage field is false, the method returns before
     * touching the bar or the logo state.
     */
    private void updateBottomBar(boolean isSmallImage) {
        if (isSmallImage) {
            if (!this.smallImage)
                return;

            if (bodyLabel != null) bodyLabel.setVisibility(View.GONE);
            if (btnMosaic != null) btnMosaic.setVisibility(View.GONE);
            // Small images hide two items and spread the remaining five wider. On a 1080 px wide
            // screen the width given to each is 1080 / 4.25 ≈ 254.1. With all items shown it is
            // 1080 / 5.75 ≈ 187.8.
            if (layoutHelper != null) {
                CameraLayoutHelper.setWidth(
                        (int) (CameraConfig.screenSize.x / 4.25f),
                        new View[]{blurLabel, btnOutfocusing, adjustTab, btnRotate, alphaText}
                );
            }
        } else {
            if (bodyLabel != null) bodyLabel.setVisibility(View.VISIBLE);
            if (btnMosaic != null) btnMosaic.setVisibility(View.VISIBLE);
            if (layoutHelper != null) {
                CameraLayoutHelper.setWidth(
                        (int) (CameraConfig.screenSize.x / 5.75f),
                        new View[]{blurLabel, btnOutfocusing, adjustTab, btnRotate, alphaText}
                );
            }
        }

        // Once logoHidden is true it feeds back into this test, so the logo stays hidden on every
        // later call.
        if (hasLogo || isSmallImage || logoHidden) {
            applyLogoState(true);
        } else {
            applyLogoState(false);
        }
    }

    /**
     * The logo bitmap is cleared in both directions, so showing makes the view visible without
     * restoring an image.
     */
    private void applyLogoState(boolean hide) {
        if (logoImage != null) {
            logoImage.setImageBitmap(null);
            logoImage.setVisibility(View.INVISIBLE);
        }

        if (alphaText != null) alphaText.setAlpha(hide ? 0.3f : 1.0f);
        setLogoImageVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        // Save info is written only when hiding; showing leaves any earlier hidden flag in place.
        if (logoManager != null && hide) logoManager.getSaveInfo().setLogoHidden(true);

        logoHidden = hide;
    }

    public void setLogoImageVisibility(int visibility) {
        if (logoImage != null)
            logoImage.setVisibility(visibility);
    }

    /**
     * A missing or recycled thumbnail leaves smallImage and the bar unchanged.
     */
    private void checkSmallImage() {
        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled())
            return;

        // An image counts as small when either side is under 200 px, e.g. 180 x 1024.
        this.smallImage = CameraConfig.thumbnailBitmap.getWidth() < 200
                || CameraConfig.thumbnailBitmap.getHeight() < 200;
        updateBottomBar(this.smallImage);
    }

    /**
     * Menus come from built-in JSON, and list order follows array order. A parse error is printed,
     * and the lists keep whatever was read before it.
     */
    public void loadMenuConfig() {
        if (getContext() == null) {
            return;
        }

        try {
            parseBeautyMenu(new JSONObject("{\n\t\"version\": 1,\n\t\"beautyMenuMap\": [{\n\t\t\"name\": \"auto_beauty\"\n\t}, {\n\t\t\"name\": \"liquify\"\n\t}, {\n\t\t\"name\": \"remove_mean\"\n\t}, {\n\t\t\"name\": \"facelift\"\n\t}, {\n\t\t\"name\": \"bulge_eye\"\n\t}, {\n\t\t\"name\": \"darkcircle\"\n\t}, {\n\t\t\"name\": \"smile\"\n\t}, {\n\t\t\"name\": \"noselift\"\n\t}, {\n\t\t\"name\": \"smoothskin\"\n\t}, {\n\t\t\"name\": \"whitenning\"\n\t}]\n}"));
            parseBodyMenu(new JSONObject("{\n\t\"version\": 1,\n\t\"bodyMenuMap\": [{\n\t\t\"name\": \"sexy\"\n\t}, {\n\t\t\"name\": \"waist\"\n\t}, {\n\t\t\"name\": \"pelvis\"\n\t}, {\n\t\t\"name\": \"spring\"\n\t}, {\n\t\t\"name\": \"female_abs\"\n\t}, {\n\t\t\"name\": \"male_abs\"\n\t}, {\n\t\t\"name\": \"pecs\"\n\t}]\n}"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ArrayList<String> beautyMenuNames = null;
    private ArrayList<String> bodyMenuNames = null;
    /**
     * The list is created lazily and cleared before each parse. An entry without "name" throws and
     * stops the loop, keeping the names read so far.
     */
    private void parseBeautyMenu(JSONObject jsonObject) {
        if (beautyMenuNames == null) {
            beautyMenuNames = new ArrayList<>();
        }

        try {
            beautyMenuNames.clear();

            JSONArray menuArray = jsonObject.getJSONArray("beautyMenuMap");

            for (int i = 0; i < menuArray.length(); i++) {
                JSONObject item = menuArray.getJSONObject(i);

                beautyMenuNames.add(item.getString("name"));
            }
        } catch (JSONException e) {
            Logger.e("cache parsed 2 " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private void parseBodyMenu(JSONObject jsonObject) {
        if (bodyMenuNames == null) {
            bodyMenuNames = new ArrayList<>();
        }

        try {
            bodyMenuNames.clear();

            JSONArray menuArray = jsonObject.getJSONArray("bodyMenuMap");

            for (int i = 0; i < menuArray.length(); i++) {
                JSONObject item = menuArray.getJSONObject(i);

                bodyMenuNames.add(item.getString("name"));
            }
        } catch (JSONException e) {
            Logger.e("cache parsed 2 " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Visibility is set before the animation starts so the final state does not depend on the
     * animation finishing. Showing also raises the hint above its siblings.
     */
    public void animateHint(boolean isShow) {
        if (isShow) {
            if (hintView != null) {
                hintView.setVisibility(View.VISIBLE);
                hintView.bringToFront();
                hintView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));
            }
        } else {
            if (hintView != null) {
                hintView.setVisibility(View.INVISIBLE);
                hintView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_down));
            }
        }
    }

    public interface ToggleListener {
        void onToggle(boolean isShow);
    }

    public interface DoneListener {
        void onDone();
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Returns the isAnimating flag as it stands.
     */
    public boolean isEditReady() {
        return isAnimating;
    }

    /**
     * The resource ids are stored even when the guide has already been seen. The preference
     * defaults to true, so each type plays once.
     */
    protected void showGuideOnce(String type, int videoRes, int textRes) {
        this.guideX = videoRes;
        this.guideY = textRes;

        if (getPref().getBoolean("isGuide" + type, true)) {
            playGuideVideo(videoRes, textRes);
            // The seen flag is cleared even when playGuideVideo returns early for missing views,
            // so that guide is not offered again.
            getPref().edit().putBoolean("isGuide" + type, false).apply();
        }
    }

    private void playGuideVideo(int videoRes, int textRes) {
        if (videoRes == -1 || textRes == -1 || guideLayer == null || guideVideo == null || guideText == null)
            return;

        ConstraintLayout videoLayout = (ConstraintLayout) containerLayout.findViewById(R.id.ly_guide_video);
        if (videoLayout != null)
            videoLayout.setVisibility(View.VISIBLE);
        guideLayer.setVisibility(View.VISIBLE);
        guideLayer.bringToFront();

        // Points the player at the raw resource through the android.resource scheme, using the
        // package name and the resource id.
        Uri uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + videoRes);
        guideVideo.setVideoURI(uri);
        guideVideo.requestFocus();

        // setOnInfoListener exists only from API 17; older devices keep the placeholder image.
        if (Build.VERSION.SDK_INT >= 17) {
            guideVideo.setOnInfoListener((player, what, extra) -> onVideoInfo(player, what, extra));
        }

        // Looping is set once the player is prepared, so the guide repeats until it is dismissed.
        guideVideo.setOnPreparedListener(player -> setLoopingVideo(player));
        guideVideo.start();
        guideText.setText(textRes);
    }

    private boolean onVideoInfo(MediaPlayer player, int what, int extra) {
        // The placeholder is hidden only when the first video frame renders, so no blank frame
        // shows in between. Returning true marks the event as handled.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            View backgroundImage = containerLayout.findViewById(R.id.bg_video);
            if (backgroundImage != null)
                backgroundImage.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private static void setLoopingVideo(MediaPlayer player) {
        player.setLooping(true);
    }

    protected boolean isGuideVisible() {
        return guideLayer != null && guideLayer.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns false and closes the editor UI when the shared thumbnail is missing or recycled;
     * true means editing can go on.
     */
    private boolean ensureBitmapValid() {
        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
            showToast(true, getString(R.string.error_edit_bitmap_recycle));

            if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                CameraConfig.thumbnailBitmap.recycle();
            }
            // The shared static reference is cleared so later checks see null.
            CameraConfig.thumbnailBitmap = null;

            if (bottomBar != null) bottomBar.setVisibility(View.INVISIBLE);

            // At most one panel is closed, adjust before beauty. The result is false either way.
            if (adjustLayout != null && adjustLayout.getVisibility() == View.VISIBLE) {
                adjustLayout.setVisibility(View.GONE);
                return false;
            }

            if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                beautyLayout.setVisibility(View.GONE);
                return false;
            }

            return false;
        }
        return true;
    }
}
