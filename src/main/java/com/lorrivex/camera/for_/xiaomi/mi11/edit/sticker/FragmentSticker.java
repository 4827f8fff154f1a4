/*
 * Runs the sticker picker panel of the camera editor: a horizontal row of sticker packages, a
 * five-column grid that shows either a package's stickers or the downloaded ("recent") packs, an
 * opacity seekbar, and a lock overlay that offers to install packs that are missing. onCreate runs
 * init, which builds all three adapters before onCreateView binds the views and attaches them.
 * init also starts an asynchronous StickerManager load whose callback fills the package list and
 * runs restoreSelection. The grid, lock overlay and seekbar share visibility checks, and back or
 * dismiss requests close them one per call. The panel slides in and out by animating
 * stickerLayout's translationY between the two computed offsets.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.sticker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.android.sticker.base.StickerFragment;
import com.elvaren.android.sticker.manager.StickerManager;
import com.elvaren.android.sticker.model.StickerGroup;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;

import java.util.ArrayList;

/**
 * Extends the base sticker fragment and overrides its panel hooks (showPanel, hideAll, close,
 * onStickerClick and others) to drive the views declared here.
 */
public class FragmentSticker extends StickerFragment {
    public static final String TAG = "FragmentSticker";

    private RecyclerView packageListView, stickerListView;
    private PackageAdapter packageAdapter;
    private StickerAdapter stickerAdapter;
    private DownloadPackAdapter recentAdapter; //download 된 스티커 목록
    private NumberSeekbar alphaSeekbar;

    /**
     * True while the lock overlay is fading in or out; onPackageSelected ignores taps until the
     * fade's end listener clears it.
     */
    private boolean lockAnimating = false;

    private TextView lockText; //잠금 텍스트
    private ImageView lockIcon; //잠금 ImageView

    private View softkeyView;
    private View shadowView;
    private ConstraintLayout stickerLayout;
    private ConstraintLayout lockLayout;
    /**
     * Stays null until StickerManager's load callback assigns StickerManager.getPackages();
     * restoreSelection checks it for null and empty before indexing into it.
     */
    private ArrayList<StickerGroup> stickerList;

    /**
     * Translation distances in pixels used by showPanel (slide in from enterOffset) and
     * close/closeImmediately (slide out to exitOffset); both are computed in init from the screen
     * width and the preview top.
     */
    private int enterOffset;
    private int exitOffset;

    private CameraLayoutHelper screenHelper;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Set once the grid's first global layout has placed the switch-camera button, so later shows
     * skip adding another layout listener.
     */
    private boolean layoutAdjusted = false;
    private boolean adjustSoftkey = true;
    private boolean whiteTheme = true;

    private ScaleImageView switchCamButton;
    private SwitchCamListener switchCamListener;
    /**
     * Chooses restoreSelection's branch: true always opens the default sticker grid, false opens
     * the downloaded-pack list when any packs exist.
     */
    private boolean selectFirstItem = false;

    /**
     * Only sets fields, so the theme and first-item flags take effect in later lifecycle calls;
     * whiteTheme is also saved under "isWhite" so a recreated fragment keeps it.
     */
    public static FragmentSticker newInstance(boolean isWhiteTheme, boolean isFirst) {
        FragmentSticker fragment = new FragmentSticker();
        fragment.setWhiteTheme(isWhiteTheme);
        fragment.setSelectFirstItem(isFirst);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation the bundled theme overrides the constructor value, defaulting to white if
        // the key is absent.
        if (savedInstanceState != null) {
            whiteTheme = savedInstanceState.getBoolean("isWhite", true);
            applyTheme(whiteTheme);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isWhite", whiteTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker, container, false);
        initView(view);
        return view;
    }

    @Override
    protected void init() {
        super.init();
        // prefs is supplied by the base init, so super.init() must run before this line.
        prefsEditor = prefs.edit();

        // stickerList is still null at this point because only the load callback assigns it; that
        // callback hands the real list over through setStickers.
        packageAdapter = new PackageAdapter(stickerList, downloadedPacks);
        packageAdapter.setClickListener(new PackageAdapter.PackageClickListener() {
            @Override
            public void onRecentSelected(int pos) {
                // Position 0 of the package row is the recent/downloaded entry; any other position
                // only moves the highlight here.
                if (pos == 0) {
                    showRecentList();
                }
                if (packageAdapter != null) {
                    packageAdapter.setSelectedIndex(pos);
                }
            }

            @Override
            public void onStickerItemClick(StickerGroup sticker, int pos) {
                showStickerItem(sticker);
                if (packageAdapter != null) {
                    packageAdapter.setSelectedIndex(pos);
                }
            }

            @Override
            public void onPackageClick(String packageName, int pos) {
                onPackageSelected(packageName);
                if (packageAdapter != null) {
                    packageAdapter.setSelectedIndex(pos);
                }
            }

        });

        stickerAdapter = new StickerAdapter();
        stickerAdapter.setClickListener(new StickerAdapter.StickerClickListener() {
            @Override
            public void onBuiltinSelected(String name) {
                onStickerClick(name);
            }

            @Override
            public void onExternalSelected(String name, String res) {
                onStickerClick(name, res);
            }
        });

        recentAdapter = new DownloadPackAdapter();
        recentAdapter.setClickListener(new DownloadPackAdapter.DownloadPackListener() {
            @Override
            public void onPackClick(String name) {
                onStickerClick(name);
            }

            @Override
            public void onPackClick(String pack, String res) {
                onStickerClick(pack, res);
            }
        });

        screenHelper = CameraLayoutHelper.getInstance(getActivity());
        // Worked example with a 1080 px wide screen and previewTop 100: enterOffset = (int)(648 +
        // 180.036) + 100 = 928, and exitOffset on the next line = (int)180.036 + 100 = 280.
        enterOffset = (int)(CameraConfig.screenSize.x * 0.6f + CameraConfig.screenSize.x * 0.1667f) + CameraConfig.previewTop;
        exitOffset = (int)(CameraConfig.screenSize.x * 0.1667f) + CameraConfig.previewTop;
        // The callback can arrive before or after onCreateView; restoreSelection's null checks on
        // stickerListView make it do nothing if the views are not bound yet.
        StickerManager.load(getContext(), new StickerManager.LoadListener() {
            @Override
            public void onLoaded() {
                Logger.error("morgan onDefaultComplete");
                stickerList = StickerManager.getPackages();
                restoreSelection();
                packageAdapter.setStickers(stickerList);
                packageAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String error) {
                Logger.error("morgan onDefaultError");
                Logger.error("morgan sticker error : " + error);
            }
        });
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);

        softkeyView = rootView.findViewById(R.id.dummy_softkey);

        // BIND VIEWS
        toastView = rootView.findViewById(R.id.tv_toast);
        // The toast strip is as tall as CameraConfig.previewOffsetX, truncated to whole pixels.
        toastView.getLayoutParams().height = (int)CameraConfig.previewOffsetX;
        toastView.setBackgroundColor(Color.parseColor("#ff4444"));


        stickerLayout = rootView.findViewById(R.id.ly_sticker);
        shadowView = stickerLayout.findViewById(R.id.view_shadow);

        packageListView = stickerLayout.findViewById(R.id.rv_package_list);
        packageListView.setLayoutManager(packageLayoutManager);
        packageListView.setAdapter(packageAdapter);

        // NOTE : StickerListView는 DefaultList일 수도, DownloadList일 수도 있다.
        stickerListView = stickerLayout.findViewById(R.id.rv_sticker_list);
        stickerListView.setLayoutManager(stickerLayoutManager);
        stickerListView.setAdapter(stickerAdapter);

        alphaSeekbar = stickerLayout.findViewById(R.id.sb_alpha);
        // The seekbar works in percent (0 to 100), and it starts at 100, full opacity.
        alphaSeekbar.setValue(100);
        alphaSeekbar.setTypeface(FontUtil.getTypeface(getContext()));
        alphaSeekbar.setFontSize(40);
        alphaSeekbar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb));
        alphaSeekbar.setFontSize(screenHelper.spToPx(11));
        alphaSeekbar.setSuffix("%");
        alphaSeekbar.setMagnetic(false);
        alphaSeekbar.setRangeColor(Color.WHITE);
        alphaSeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                if (stickerView != null) {
                    // Converts percent to an 8-bit alpha, e.g. 50 gives (int)(50 * 255 * 0.01) =
                    // (int)127.5 = 127.
                    stickerView.setAlphaImage((int)(value * 255 * 0.01f));
                }
            }


            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {

            }
        });

        lockLayout = stickerLayout.findViewById(R.id.ly_lock);
        lockText = lockLayout.findViewById(R.id.tv_lock);
        lockIcon = lockLayout.findViewById(R.id.iv_lock);

        switchCamButton = stickerLayout.findViewById(R.id.btn_switch_cam);
        switchCamButton.setVisibility(View.GONE);
        // The fragment itself is the click listener; the button is matched by id in onClickView.
        switchCamButton.setOnClickListener(this);

        int level = prefs.getInt("newBeautyLevel", 3);

    }

    private void adjustHeights() {
        if (softkeyView != null && adjustSoftkey) {
            // Called from onViewCreated, after initView has bound these views, so the null checks
            // only matter if binding failed.
            softkeyView.getLayoutParams().height = CameraConfig.previewTop;
        }

        if (lockText != null) {
            // Both heights scale with screen width, e.g. at 1080 px the text is (int)194.4 = 194
            // and the icon (int)642.6 = 642.
            lockText.getLayoutParams().height = (int)(CameraConfig.screenSize.x * 0.6f * 0.3f);
        }

        if (lockIcon != null) {
            lockIcon.getLayoutParams().height = (int)(CameraConfig.screenSize.x * 0.595f);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adjustHeights();
    }

    private void restoreSelection() {
        Logger.debug("morgan set first item : " + selectFirstItem);
        if (selectFirstItem) {
            // The default branch shows the sticker grid for the manager's selected package,
            // falling back to index 0 when the manager reports a negative index.
            if (stickerAdapter != null && stickerListView != null && stickerList != null && stickerList.size() > 0) {
                if (!isStickerListVisible()) {
                    setStickerListVisible(true);
                }

                if (stickerListView.getAdapter() != stickerAdapter) {
                    stickerListView.setAdapter(stickerAdapter);
                }

                // Example: with a header count of 1 and a selected index of 2, the highlighted
                // package cell is 1 + 2 = 3.
                int idx = StickerManager.getSelectedIndex();
                if (StickerManager.getSelectedIndex() < 0) {
                    idx = 0;
                }
                stickerAdapter.setSelectedSticker(stickerList.get(idx));
                stickerAdapter.notifyDataSetChanged();
                if (packageAdapter != null) {
                    // Package entries follow the adapter's leading cells.
                    packageAdapter.setSelectedIndex(packageAdapter.getHeaderCount() + idx);
                    packageAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // Without selectFirstItem, the downloaded packs take priority; the else branch below
            // repeats the default-grid logic when no packs are downloaded.
            if (downloadedPacks != null && downloadedPacks.size() > 0) {
                if (recentAdapter != null && stickerListView != null) {
                    if (!isStickerListVisible()) {
                        setStickerListVisible(true);
                    }
                    if (stickerListView.getAdapter() != recentAdapter) {
                        stickerListView.setAdapter(recentAdapter);
                    }
                    recentAdapter.setPacks(downloadedPacks);
                    recentAdapter.notifyDataSetChanged();

                    if (packageAdapter != null) {
                        // Index 0 highlights the recent entry, the same position that
                        // onRecentSelected treats as the recent list.
                        packageAdapter.setSelectedIndex(0);
                        packageAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                if (stickerAdapter != null && stickerListView != null && stickerList != null && stickerList.size() > 0) {
                    if (!isStickerListVisible()) {
                        setStickerListVisible(true);
                    }

                    if (stickerListView.getAdapter() != stickerAdapter) {
                        stickerListView.setAdapter(stickerAdapter);
                    }

                    int idx = StickerManager.getSelectedIndex();
                    if (StickerManager.getSelectedIndex() < 0) {
                        idx = 0;
                    }
                    stickerAdapter.setSelectedSticker(stickerList.get(idx));
                    stickerAdapter.notifyDataSetChanged();
                    if (packageAdapter != null) {
                        packageAdapter.setSelectedIndex(packageAdapter.getHeaderCount() + idx);
                        packageAdapter.notifyDataSetChanged();
                    }

                }
            }
        }
    }

    @Override
    protected void showPanel() {
        super.showPanel();
        if (stickerLayout != null) {
            applyTheme(whiteTheme);

            // Jumps to the off-screen offset first, then animates back to 0 over 300 ms, so the
            // panel always enters from below.
            stickerLayout.setTranslationY(enterOffset);
            stickerLayout.animate().translationY(0).setDuration(300).start();
        }
    }

    @Override
    protected void toggleAlphaSeekbar() {
        super.toggleAlphaSeekbar();
        if (alphaSeekbar != null) {
            // Hides the grid and lock overlay first, so the seekbar never shares the panel with
            // them; the seekbar itself flips between shown and hidden.
            if (isStickerListVisible()) {
                setStickerListVisible(false);
            }
            if (isLockVisible()) {
                setLockVisible(false);
            }
            boolean visible = !isSeekbarVisible();
            setSeekbarVisible(visible);
        }
    }

    @Override
    protected void syncAlphaSeekbar() {
        super.syncAlphaSeekbar();
        if (alphaSeekbar != null) {
            // Inverse of the seekbar listener's scaling, e.g. an alpha of 127 gives (int)(127 /
            // 255 * 100) = (int)49.8 = 49 percent.
            alphaSeekbar.setValue((int)(((float)stickerView.getCurAlpha()) / 255.0f * 100.0f));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean downloaded = false;
        // The three request codes match the three pack suffixes in showDownloadButton, and each
        // checks the pack app of that suffix.
        if (requestCode == 8773) {
            if (isPackageInstalled(getActivity(), "com.filters.motion.live.face.sticker.stickers1")) {
                downloaded = true;
            }
        } else if (requestCode == 8774) {
            if (isPackageInstalled(getActivity(), "com.filters.motion.live.face.sticker.stickers2")) {
                downloaded = true;
            }
        } else if (requestCode == 8775) {
            if (isPackageInstalled(getActivity(), "com.filters.motion.live.face.sticker.stickers3")) {
                downloaded = true;
            }
        }

        // Once the pack is installed, the lock overlay and the package highlight are cleared so
        // the user can pick the pack again.
        if (downloaded) {
            if (packageAdapter != null) {
                packageAdapter.setSelectedIndex(-1);
            }
            if (isLockVisible()) {
                setLockVisible(false);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Closes one layer per back press in the order lock, grid, seekbar, and only passes the
        // event to the base class when none is open.
        if (isLockVisible()) {
            setLockVisible(false);
            return true;
        } else if (isStickerListVisible()) {
            setStickerListVisible(false);
            return true;
        } else if (isSeekbarVisible()) {
            alphaSeekbar.setVisibility(View.GONE);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    private void showRecentList() {
        if (recentAdapter == null) {
            return;
        }
        if (stickerListView != null) {
            if (stickerListView.getAdapter() != recentAdapter) {
                stickerListView.setAdapter(recentAdapter);
            }
        }
        // Reloads downloadedPacks into the adapter each time, so packs installed since the last
        // show appear.
        recentAdapter.setPacks(downloadedPacks);
        recentAdapter.notifyDataSetChanged();

        if (!isStickerListVisible()) {
            setStickerListVisible(true);
        }
        if (isLockVisible()) {
            setLockVisible(false);
        }
    }

    private void showStickerItem(StickerGroup sticker) {
        if (stickerAdapter == null) {
            return;
        }
        if (isSeekbarVisible()) {
            setSeekbarVisible(false);
        }
        if (isLockVisible()) {
            setLockVisible(false);
        }
        if (stickerListView != null) {
            if (stickerListView.getAdapter() != stickerAdapter) {
                stickerListView.setAdapter(stickerAdapter);
            }
            // Resets the grid to its top, because the grid is shared between packages and would
            // otherwise keep the previous package's scroll position.
            stickerListView.scrollToPosition(0);
        }

        stickerAdapter.setSelectedSticker(sticker);
        stickerAdapter.notifyDataSetChanged();

        if (!isStickerListVisible()) {
            setStickerListVisible(true);
        }
    }

    private void onPackageSelected(String packageName) {
        // Null or empty names and taps during a lock fade are ignored, so the overlay isn't
        // restarted mid-animation.
        if (packageName == null || packageName.isEmpty() || lockAnimating) {
            return;
        }
        if (isStickerListVisible()) {
            setStickerListVisible(false);
        }

        // Installed packages only close the grid here; only a missing pack sets up the download
        // prompt and reveals the lock overlay.
        boolean downloaded = isPackageInstalled(getActivity(), packageName);
        if (!downloaded) {
            showDownloadButton(packageName);
            if (!isLockVisible()) {
                setLockVisible(true);
            }
        }

    }

    @Override
    protected boolean onStickerClick(String name) {
        boolean ret = super.onStickerClick(name);
        if (!ret) {
            // When the base handler returns false, the sticker is decoded from this app's own
            // drawables by name, added, and the grid is closed; a true from the base handler is
            // returned as false here.
            Bitmap b = BitmapFactory.decodeResource(getResources(), getDrawableId(getActivity(), name));
            addSticker(b, name);
            setStickerListVisible(false);
            return true;
        }
        return false;
    }

    @Override
    protected void refresh() {
        super.refresh();
    }

    @Override
    protected boolean onStickerClick(String name, String resPath) {
        boolean ret = super.onStickerClick(resPath);
        if (!ret) {
            try {
                // name is an installed application's package name: its Resources are fetched and
                // resPath is resolved as a drawable in that package. A missing package throws
                // NameNotFoundException, which is only logged.
                Resources res = getActivity().getPackageManager().getResourcesForApplication(name);
                int id = res.getIdentifier(resPath, "drawable", name);
                Bitmap b = BitmapFactory.decodeResource(res, id);
                addSticker(b, name, resPath);
                setStickerListVisible(false);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("morgan sticker click ex itme e : " + e);
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onPackagesChanged() {
        super.onPackagesChanged();
        if (packageAdapter != null) {
            packageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPackageItemChanged(int idx) {
        super.onPackageItemChanged(idx);
        if (packageAdapter != null) {
            // The changed pack's cell follows the adapter's leading cells.
            packageAdapter.notifyItemChanged(idx + packageAdapter.getHeaderCount());
        }
    }

    @Override
    protected void scrollToPackage(int idx) {
        super.scrollToPackage(idx);
        if (packageListView != null) {
            // Scrolls the package row to idx exactly as given.
            packageListView.smoothScrollToPosition(idx);
        }
    }

    @Override
    protected void hideAll() {
        super.hideAll();
        if (isSeekbarVisible()) {
            setSeekbarVisible(false);
        }
        if (isStickerListVisible()) {
            setStickerListVisible(false);
        }
        // Deselects only when the base class reports a selected sticker, then refreshes the
        // package row so its highlight matches the hidden grid.
        if (hasSelectedSticker() && stickerView != null) {
            stickerView.deselect();
        }
        if (isLockVisible()) {
            setLockVisible(false);
        }
        if (packageAdapter != null) {
            packageAdapter.notifyDataSetChanged();
        }
    }

    public void setStickerListVisible(boolean show) {
        if (stickerListView != null && shadowView != null) {
            // Stops any running fades first so a show issued during a hide doesn't keep fading.
            stickerListView.clearAnimation();
            shadowView.clearAnimation();

            if (show) {
                shadowView.setVisibility(View.VISIBLE);
                shadowView.animate().alpha(1).setDuration(400).setListener(null).start();
                stickerListView.setVisibility(View.VISIBLE);

                // The grid's height is only known after layout, so the switch-camera button is
                // positioned in the first global-layout callback. The listener removes itself and
                // sets layoutAdjusted so this runs once.
                if (!layoutAdjusted) {
                    stickerListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (switchCamButton != null) {
                                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)switchCamButton.getLayoutParams();
                                params.rightMargin = screenHelper.dpToPx(15);
                                // Places the button above the grid: its bottom margin is the grid
                                // height plus 12 dp, with 15 dp from the right edge.
                                params.bottomMargin = stickerListView.getHeight() + screenHelper.dpToPx(12);
                                switchCamButton.setLayoutParams(params);
                            }

                            layoutAdjusted = true;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                stickerListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                stickerListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
                }


                stickerListView.animate().alpha(1).setDuration(300).setListener(null).start();

                if (switchCamButton != null) {
                    switchCamButton.setVisibility(View.VISIBLE);

                    switchCamButton.animate().alpha(1).setDuration(300).setListener(null).start();
                }

            } else {
                // On hide, each view fades to alpha 0 and only becomes GONE in its end listener,
                // so isStickerListVisible stays true during the 300 ms fade.
                shadowView.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        shadowView.setVisibility(View.GONE);
                    }
                }).start();
                stickerListView.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        stickerListView.setVisibility(View.GONE);
                    }
                }).start();

                if (switchCamButton != null && switchCamButton.getVisibility() == View.VISIBLE) {
                    switchCamButton.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            switchCamButton.setVisibility(View.GONE);
                        }
                    }).start();
                }

                // Closing the grid always clears the package highlight.
                if (packageAdapter != null) {
                    packageAdapter.setSelectedIndex(-1);
                }
            }

        }
    }

    private void showDownloadButton(final String packageName) {
        String text = "";
        // The pack number comes from the last character of the package name and picks the preview
        // image. A name ending in anything other than 1, 2 or 3 leaves text empty and the icon
        // unchanged.
        if (packageName.endsWith("1")) {
            text = "1";
            if (lockIcon != null) {
                lockIcon.setImageResource(R.drawable.img_pack1_ex);
            }
        } else if (packageName.endsWith("2")) {
            text = "2";
            if (lockIcon != null) {
                lockIcon.setImageResource(R.drawable.img_pack2_ex);
            }
        } else if (packageName.endsWith("3")) {
            text = "3";
            if (lockIcon != null) {
                lockIcon.setImageResource(R.drawable.img_pack3_ex);
            }
        }
        if (lockText != null) {
            // The "?" placeholder in the localized string is replaced by the pack number, e.g. "2"
            // for a package ending in 2.
            String localRes = getActivity().getResources().getString(R.string.sticker_download).replace("?", text);
            lockText.setText(localRes);
            lockText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean downloaded = isPackageInstalled(getActivity(), packageName);
                    if (downloaded) {
                        if (isLockVisible()) {
                            setLockVisible(false);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Opens the package's market details page; each suffix uses its own
                        // request code, which onActivityResult maps back to the same pack.
                        intent.setData(Uri.parse("market://details?id=" + packageName));

                        if (packageName.endsWith("1")) {
                            startActivityForResult(intent, 8773);
                        } else if (packageName.endsWith("2")) {
                            startActivityForResult(intent, 8774);
                        } else if (packageName.endsWith("3")) {
                            startActivityForResult(intent, 8775);
                        }
                    }
                }
            });
        }
    }

    public void setLockVisible(boolean show) {
        if (show) {
            if (lockLayout != null) {
                // The overlay is made visible at alpha 0 before fading in, so isLockVisible is
                // already true while the fade runs.
                lockAnimating = true;
                lockLayout.setVisibility(View.VISIBLE);
                lockLayout.setAlpha(0);
                lockLayout.clearAnimation();
                lockLayout.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lockAnimating = false;
                    }
                }).start();
            }
        } else {
            if (lockLayout != null) {
                lockAnimating = true;
                // On hide, the overlay is forced visible at alpha 1 so the fade-out always plays
                // from full opacity; GONE is set only when the fade ends.
                lockLayout.setVisibility(View.VISIBLE);
                lockLayout.setAlpha(1);
                lockLayout.clearAnimation();
                lockLayout.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (lockLayout != null) {
                            lockLayout.setVisibility(View.GONE);
                        }
                        lockAnimating = false;
                    }
                }).start();
            }
            // Clears the package highlight even when lockLayout is null.
            if (packageAdapter != null) {
                packageAdapter.setSelectedIndex(-1);
            }


        }
    }

    @Override
    public boolean dismissPopups() {
        // Closes one layer per call in the order seekbar, lock, grid, which differs from
        // onBackPressed's order. It returns true when it closed something.
        if (isSeekbarVisible()) {
            setSeekbarVisible(false);
            return true;
        } else if (isLockVisible()) {
            setLockVisible(false);
            return true;
        } else if (isStickerListVisible()) {
            setStickerListVisible(false);
            return true;
        } else {
            return super.dismissPopups();
        }
    }

    private void setSeekbarVisible(boolean v) {
        if (v) {
            alphaSeekbar.setVisibility(View.VISIBLE);
        } else {
            alphaSeekbar.setVisibility(View.GONE);
        }
    }

    public boolean isStickerListVisible() {
        return stickerListView != null && stickerListView.getVisibility() == View.VISIBLE;
    }

    public boolean isLockVisible() {
        return lockLayout != null && lockLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isSeekbarVisible() {
        return alphaSeekbar != null && alphaSeekbar.getVisibility() == View.VISIBLE;
    }

    public boolean isHeaderVisible() {
        return headerView != null && headerView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void close() {
        if (stickerLayout != null) {
            // Slides the panel down to exitOffset. The release-focus and close-start callbacks run
            // when the slide begins, and onFinished runs when it ends or is cancelled.
            stickerLayout.animate().translationY(exitOffset).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (stickerView != null) {
                        stickerView.releaseFocus();
                    }
                    if (panelListener != null) {
                        panelListener.onCloseAnimationStart();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    onFinished(animation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    onFinished(animation);
                }

                // Shared by end and cancel so panelListener hears onCloseAnimationEnd when the
                // slide stops either way, then the animator's listeners are dropped.
                private void onFinished(Animator animation) {
                    if (panelListener != null) {
                        panelListener.onCloseAnimationEnd();
                    }
                    animation.removeAllListeners();
                }

            }).start();
        }
        // Runs right after the slide starts, without waiting for it to finish.
        super.close();
    }

    @Override
    public void closeImmediately() {
        if (stickerLayout != null) {
            // The slide still takes 300 ms, but panelListener.onClosed is called at once rather
            // than at the animation's end.
            stickerLayout.animate().translationY(exitOffset).setDuration(300).start();
            if (panelListener != null) {
                panelListener.onClosed();
            }
        }
        super.closeImmediately();
    }

    public void setWhiteTheme(boolean whiteTheme) {
        this.whiteTheme = whiteTheme;
    }

    private void setSelectFirstItem(boolean selectFirstItem) {
        this.selectFirstItem = selectFirstItem;
    }

    public void applyTheme(boolean whiteTheme) {
        // Integer.MIN_VALUE is 0x80000000 as an ARGB color, i.e. black at alpha 0x80;
        // blackTransparency is black at alpha 0x70.
        int black = Integer.MIN_VALUE;
        int blackTransparency = 0x70000000;
        if (whiteTheme) {
            // The seekbar uses the opposite tone of the panel: a white panel gets the dark grey
            // seekbar, and a dark panel gets the white one. Only package cell 0 is refreshed after
            // the theme change.
            applySeekbarTheme(false);
            if (packageAdapter != null) {
                packageAdapter.setWhiteTheme(true);
                packageAdapter.notifyItemChanged(0);
            }
            if (softkeyView != null) {
                softkeyView.setBackgroundColor(0x80ffffff);
            }
            if (packageListView != null) {
                packageListView.setBackgroundColor(0x80ffffff);
            }
            if (stickerListView != null) {
                stickerListView.setBackgroundColor(0x70dfdfdf);
            }
        } else {
            applySeekbarTheme(true);
            if (packageAdapter != null) {
                packageAdapter.setWhiteTheme(false);
                packageAdapter.notifyItemChanged(0);
            }
            if (softkeyView != null) {
                softkeyView.setBackgroundColor(black);
            }
            if (packageListView != null) {
                packageListView.setBackgroundColor(black);
            }
            if (stickerListView != null) {
                stickerListView.setBackgroundColor(blackTransparency);
            }
        }
    }

    private void applySeekbarTheme(boolean v) {
        if (alphaSeekbar != null) {
            // Tints the thumb and the range drawable in place: the dark style applies 0xff454545
            // with SRC_ATOP, and the light style clears those filters.
            Drawable thumb = alphaSeekbar.getThumb();
            Drawable rangeBG = alphaSeekbar.getPeekDrawable();

            int rangeColor;

            if (v) {
                alphaSeekbar.setBackgroundColor(0x77ffffff);
                alphaSeekbar.setRangeColor(Color.WHITE);
                if (thumb != null) {
                    thumb.clearColorFilter();
                }
                if (rangeBG != null) {
                    rangeBG.clearColorFilter();
                }
            } else {
                rangeColor = 0xff454545;
                alphaSeekbar.setBackgroundColor(0x4d454545);
                alphaSeekbar.setRangeColor(0xff454545);
                if (thumb != null) {
                    thumb.setColorFilter(rangeColor, PorterDuff.Mode.SRC_ATOP);
                }
                if (rangeBG != null) {
                    rangeBG.setColorFilter(rangeColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
            alphaSeekbar.invalidate();
        }
    }

    @Override
    protected void onClickView(View v) {
        super.onClickView(v);
        // Runs after the base click handling and forwards only the switch-camera button to
        // switchCamListener, if one is set.
        if (v.getId() == R.id.btn_switch_cam) {
            if (switchCamListener != null) {
                switchCamListener.onSwitchCam();
            }
        }
    }

    public interface SwitchCamListener {
        public void onSwitchCam();
    }

    public void showFragment() {
        try {
            // A nested fragment has to be shown through its parent's child manager, otherwise
            // through the activity's manager. commitNow applies the change at once, and any
            // exception is printed and ignored; hideFragment follows the same pattern.
            if (getParentFragment() != null) {
                getParentFragment().getChildFragmentManager().beginTransaction().show(getSelf()).commitNow();
            } else {
                getActivity().getSupportFragmentManager().beginTransaction().show(getSelf()).commitNow();
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    public void hideFragment() {
        try {
            if (getParentFragment() != null) {
                getParentFragment().getChildFragmentManager().beginTransaction().hide(getSelf()).commitNow();
            } else {
                getActivity().getSupportFragmentManager().beginTransaction().hide(getSelf()).commitNow();
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    private FragmentSticker getSelf() {
        return this;
    }

    /**
     * The package row scrolls horizontally and is not reversed; the sticker grid below has five
     * columns.
     */
    private RecyclerView.LayoutManager packageLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false) {};
    private RecyclerView.LayoutManager stickerLayoutManager = new GridLayoutManager(getActivity(), 5) {};

}
