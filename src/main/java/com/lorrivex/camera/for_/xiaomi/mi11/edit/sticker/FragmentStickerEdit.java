/*
 * A sticker-editing panel built on a base sticker fragment. It shows sticker packs in a horizontal
 * row and, in one four-column grid, either the stickers of the chosen pack or the downloaded
 * packs; the grid swaps between two adapters on the same RecyclerView. init builds the adapters
 * and starts the pack load before any view exists, initView attaches them, and onViewCreated
 * chooses which one the grid opens on. Tapping a pack app that is not installed hides the grid and
 * fades in a lock prompt that opens its store page, and onActivityResult hides that prompt once
 * the app is present. Whether the grid, the alpha bar or the lock is shown is read from the views'
 * own visibility, and the animating flag blocks pack checks while the lock fades.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.sticker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;

public class FragmentStickerEdit extends StickerFragment {

    /**
     * Offset that puts the whole panel below view: 0.6 of the screen width plus the package row
     * height and margin. With width 1080, panelHeight 200 and margin 20 it is 648 + 200 + 20 =
     * 868. showPanel starts from it, and close ends on it when the grid is shown.
     */
    private int hiddenTranslationY;
    /**
     * Offset that hides only the package row and its margin, 220 in the example above; close uses
     * it when the grid is not shown.
     */
    private int collapsedTranslationY;

    private ConstraintLayout panelLayout;
    private View dummySoftkey;

    private RecyclerView packageList;
    private PackageAdapter packageAdapter;
    private RecyclerView stickerList;
    private StickerAdapter stickerAdapter;
    private DownloadPackAdapter downloadPackAdapter;
    private ConstraintLayout lockLayout;
    private TextView lockText;
    private ImageView ivLock;
    private NumberSeekbar alphaSeekbar;
    private View shadowView;
    /**
     * True while the lock layout fades in or out; setLockVisible sets it and its end listeners
     * clear it, and checkPackage returns early while it is set.
     */
    private boolean animating = false;

    private CameraLayoutHelper sizeHelper;

    /**
     * Package row: scrolls horizontally only.
     */
    private RecyclerView.LayoutManager packageLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {
        @Override
        public boolean canScrollVertically() {
            return false;
        }

        @Override
        public boolean canScrollHorizontally() {
            return true;
        }
    };

    /**
     * Sticker grid: four columns, scrolls vertically only.
     */
    private RecyclerView.LayoutManager stickerLayoutManager = new GridLayoutManager(getActivity(), 4) {
        @Override
        public boolean canScrollVertically() {
            return true;
        }

        @Override
        public boolean canScrollHorizontally() {
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the adapters exist when initView attaches them to the
        // lists.
        init();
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

        // The load result only refreshes the three adapters and, when the grid is not yet shown,
        // opens the default pack; failures are logged and nothing else changes.
        StickerManager.load(getContext(), new StickerManager.LoadListener() {
            @Override
            public void onLoaded() {

                packageAdapter.notifyDataSetChanged();
                stickerAdapter.notifyDataSetChanged();

                downloadPackAdapter.notifyDataSetChanged();
                // The packs arrive after the panel is made: its grid opens on the default (or
                // first) pack, as onViewCreated does when they are already there.
                if (stickerList != null && stickerList.getAdapter() == stickerAdapter && !isStickerListVisible()
                        && !stickerItems.isEmpty()) {
                    // A negative selected index falls back to the first pack: with -1, index is 0
                    // and the row highlights position headerCount + 0.
                    int index = Math.max(StickerManager.getSelectedIndex(), 0);
                    showSticker(stickerItems.get(index));
                    packageAdapter.setSelectedIndex(packageAdapter.getHeaderCount() + index);
                }
            }

            @Override
            public void onError(String error) {
                Logger.e("morgan sticker error : " + error);
            }
        });

        // stickerItems and downloadedPacks are inherited fields; both are handed to the package
        // adapter, which also shows a download entry.
        stickerItems = StickerManager.getPackages();

        packageAdapter = new PackageAdapter(stickerItems, downloadedPacks);
        packageAdapter.setShowDownload(true);
        packageAdapter.setClickListener(new PackageAdapter.PackageClickListener() {
            // The download entry switches the grid to the downloaded packs instead of a pack's
            // stickers.
            @Override
            public void onRecentSelected(int index) {
                showDownloadList();
                if (packageAdapter != null) {
                    packageAdapter.setSelectedIndex(index);
                }
            }

            @Override
            public void onStickerItemClick(StickerGroup item, int index) {
                showSticker(item);
                if (packageAdapter != null) {
                    packageAdapter.setSelectedIndex(index);
                }
            }

            // A pack from another app goes through checkPackage, which may show the lock prompt
            // instead of stickers.
            @Override
            public void onPackageClick(String packageName, int index) {
                checkPackage(packageName);
                if (packageAdapter != null) {
                    packageAdapter.setSelectedIndex(index);
                }
            }
        });

        // Built-in stickers are picked by resource name, external ones by package and drawable
        // name; each goes to the matching onStickerClick overload.
        stickerAdapter = new StickerAdapter();
        stickerAdapter.setClickListener(new StickerAdapter.StickerClickListener() {
            @Override
            public void onBuiltinSelected(String resourceName) {
                onStickerClick(resourceName);
            }

            @Override
            public void onExternalSelected(String packageName, String drawableName) {
                onStickerClick(packageName, drawableName);
            }
        });

        // A downloaded pack reports a file path, which goes through the same single-argument
        // onStickerClick as a built-in resource name.
        downloadPackAdapter = new DownloadPackAdapter();
        downloadPackAdapter.setClickListener(new DownloadPackAdapter.DownloadPackListener() {
            @Override
            public void onPackClick(String filePath) {
                onStickerClick(filePath);
            }

            @Override
            public void onPackClick(String packageName, String drawableName) {
                onStickerClick(packageName, drawableName);
            }
        });

        sizeHelper = CameraLayoutHelper.getInstance(getActivity());
        // Offsets are truncated to int; the screen width and panel sizes come from CameraConfig,
        // so they must be set before init runs.
        hiddenTranslationY = (int) (CameraConfig.screenSize.x * 0.6f
                + CameraConfig.panelHeight + CameraConfig.panelMargin);
        collapsedTranslationY = CameraConfig.panelHeight + CameraConfig.panelMargin;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);

        dummySoftkey = view.findViewById(R.id.dummy_softkey);
        toastView = view.findViewById(R.id.tv_toast);
        // The toast is made as tall as the preview's horizontal offset, truncated to whole pixels.
        toastView.getLayoutParams().height = (int) CameraConfig.previewOffsetX;

        panelLayout = view.findViewById(R.id.ly_sticker);
        shadowView = panelLayout.findViewById(R.id.view_shadow);

        packageList = panelLayout.findViewById(R.id.rv_package_list);
        packageList.setLayoutManager(packageLayoutManager);
        packageList.setAdapter(packageAdapter);

        stickerList = panelLayout.findViewById(R.id.rv_sticker_list);
        stickerList.setLayoutManager(stickerLayoutManager);
        stickerList.setAdapter(stickerAdapter);

        alphaSeekbar = panelLayout.findViewById(R.id.sb_alpha);
        // Starts at 100, full opacity, matching a freshly added sticker.
        alphaSeekbar.setValue(100.0);
        alphaSeekbar.setTypeface(FontUtil.getTypeface(getContext()));
        alphaSeekbar.setFontSize(40.0f);
        alphaSeekbar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb));
        alphaSeekbar.setFontSize(sizeHelper.scaleFontSize(11.0f));
        alphaSeekbar.setSuffix("%");
        alphaSeekbar.setMagnetic(false);
        alphaSeekbar.setRangeColor(Color.WHITE);
        alphaSeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar startPointSeekBar) {

            }

            @Override
            public void onProgressChanged(StartPointSeekBar startPointSeekBar, double value) {
                // seekbar works in percent, the sticker alpha in 0..255
                if (stickerView != null) {
                    // Example: 50 gives 255 * 50 * 0.01 = 127.5, truncated to 127.
                    stickerView.setAlphaImage((int) (255 * value * 0.01f));
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar startPointSeekBar) {

            }
        });

        lockLayout = panelLayout.findViewById(R.id.ly_lock);
        lockText = lockLayout.findViewById(R.id.tv_lock);
        ivLock = lockLayout.findViewById(R.id.iv_lock);
    }

    /**
     * Applies the sizes from CameraConfig after inflation; onViewCreated calls it, and each view
     * is checked for null so a layout without it still works.
     */
    private void applyLayoutSizes() {
        if (dummySoftkey != null) {
            ViewGroup.LayoutParams params = dummySoftkey.getLayoutParams();
            params.height = 0;
        }

        if (packageList != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) packageList.getLayoutParams();
            // Clearing the ratio lets the fixed height below rule instead of one derived from the
            // width.
            layoutParams.dimensionRatio = null;
            layoutParams.height = CameraConfig.panelHeight;
            layoutParams.bottomMargin = CameraConfig.panelMargin;
            // The same margin is kept when the view the row is constrained to is gone, so the row
            // does not shift.
            layoutParams.goneBottomMargin = CameraConfig.panelMargin;
            packageList.setLayoutParams(layoutParams);
            packageList.setBackgroundColor(Color.WHITE);
        }

        if (stickerList != null) {
            // Translucent light grey (alpha 0x70), so the photo stays partly visible behind the
            // grid.
            stickerList.setBackgroundColor(0x70DFDFDF);
        }

        if (lockText != null) {
            // Example: width 1080 gives 1080 * 0.6 * 0.3 = 194.4, so 194 pixels.
            lockText.getLayoutParams().height = (int) ((CameraConfig.screenSize.x * 0.6f) * 0.3f);
        }

        if (ivLock != null) {
            // Example: width 1080 gives 642.6, so 642 pixels.
            ivLock.getLayoutParams().height = (int) ((CameraConfig.screenSize.x * 0.595f));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        applyLayoutSizes();

        // Downloaded packs take precedence: if there are any, the grid opens on them and the row
        // highlights position 0.
        if (downloadedPacks != null && downloadedPacks.size() > 0) {
            if (downloadPackAdapter != null && stickerList != null) {
                if (!isStickerListVisible()) {
                    setStickerListVisible(true);
                }
                RecyclerView.Adapter adapter = stickerList.getAdapter();
                if (adapter != downloadPackAdapter) {
                    stickerList.setAdapter(downloadPackAdapter);
                }
                downloadPackAdapter.setPacks(downloadedPacks);
                downloadPackAdapter.notifyDataSetChanged();
                if (packageAdapter != null) {
                    packageAdapter.setSelectedIndex(0);
                    packageAdapter.notifyDataSetChanged();
                }
            }
        } else if (stickerAdapter != null && stickerList != null) {
            if (stickerItems == null || stickerItems.size() <= 0) {
                // With no packs at all this returns before the header slide-in below, so the
                // header keeps its place.
                return;
            }

            if (!isStickerListVisible()) {
                setStickerListVisible(true);
            }
            RecyclerView.Adapter adapter = stickerList.getAdapter();
            if (adapter != stickerAdapter) {
                stickerList.setAdapter(stickerAdapter);
            }
            int index = StickerManager.getSelectedIndex();
            if (StickerManager.getSelectedIndex() < 0) {
                index = 0;
            }
            stickerAdapter.setSelectedSticker(stickerItems.get(index));
            stickerAdapter.notifyDataSetChanged();
            if (packageAdapter != null) {
                // package entries follow the adapter's leading items
                packageAdapter.setSelectedIndex(packageAdapter.getHeaderCount() + index);
                packageAdapter.notifyDataSetChanged();
            }
        }

        if (headerView != null) {
            // The header starts one screen height down and slides to its place in 200 ms.
            headerView.setTranslationY(CameraConfig.screenSize.y);
            headerView.animate()
                    .translationY(0)
                    .setDuration(200L)
                    .start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean change = false;
        // Each request code checks the pack app of its suffix. When it is installed, the selection
        // is cleared and the lock prompt is hidden.
        if (requestCode == 8773) {
            change = isPackageInstalled(getActivity(), "com.filters.motion.live.face.sticker.stickers1");
        } else if (requestCode == 8774) {
            change = isPackageInstalled(getActivity(), "com.filters.motion.live.face.sticker.stickers2");
        } else if (requestCode == 8775) {
            change = isPackageInstalled(getActivity(), "com.filters.motion.live.face.sticker.stickers3");
        }

        // Index -1 clears the row highlight.
        if (change) {
            if (packageAdapter != null) {
                packageAdapter.setSelectedIndex(-1);
            }
            if (isLockVisible()) {
                setLockVisible(false);
            }
        }
    }

    /**
     * Always ends with the alpha bar shown; the grid and lock are hidden first so only one overlay
     * is up.
     */
    @Override
    protected void toggleAlphaSeekbar() {
        super.toggleAlphaSeekbar();
        if (alphaSeekbar != null) {
            if (isStickerListVisible()) {
                setStickerListVisible(false);
            }
            if (isLockVisible()) {
                setLockVisible(false);
            }
            setAlphaBarVisible(true);
        }
    }

    @Override
    protected void syncAlphaSeekbar() {
        super.syncAlphaSeekbar();
        if (alphaSeekbar != null) {
            // Converts 0..255 back to percent: alpha 128 gives 128 / 255 * 100 = 50.2, shown as
            // 50.
            alphaSeekbar.setValue((int) (stickerView.getCurAlpha() / 255.0f * 100.0f));
        }
    }

    /**
     * Each press closes one layer, in order lock, grid, alpha bar, then the whole panel; false
     * only when none of these is shown and the fragment is not visible.
     */
    @Override
    public boolean onBackPressed() {
        if (isLockVisible()) {
            setLockVisible(false);
            return true;
        }
        if (isStickerListVisible()) {
            setStickerListVisible(false);
            return true;
        } else if (isAlphaBarVisible()) {
            alphaSeekbar.setVisibility(View.GONE);
            return true;
        } else if (isVisible()) {
            close();
            return true;
        }

        return false;
    }

    /**
     * Points the grid at the downloaded packs; the adapter is swapped only when another one is
     * attached, but its data is always reset and refreshed.
     */
    private void showDownloadList() {
        if (downloadPackAdapter == null) {
            return;
        }

        if (stickerList != null) {
            RecyclerView.Adapter adapter = stickerList.getAdapter();
            if (adapter != downloadPackAdapter) {
                stickerList.setAdapter(downloadPackAdapter);
            }
        }
        downloadPackAdapter.setPacks(downloadedPacks);
        downloadPackAdapter.notifyDataSetChanged();
        if (!isStickerListVisible()) {
            setStickerListVisible(true);
        }
        if (isLockVisible()) {
            setLockVisible(false);
        }
    }

    /**
     * Opens the grid on one pack's stickers, hiding the alpha bar and the lock first so they do
     * not cover it.
     */
    private void showSticker(StickerGroup item) {
        if (stickerAdapter == null) {
            return;
        }

        if (isAlphaBarVisible()) {
            setAlphaBarVisible(false);
        }

        if (isLockVisible()) {
            setLockVisible(false);
        }
        if (stickerList != null) {
            RecyclerView.Adapter adapter = stickerList.getAdapter();
            if (adapter != stickerAdapter) {
                stickerList.setAdapter(stickerAdapter);
            }
        }
        stickerAdapter.setSelectedSticker(item);
        stickerAdapter.notifyDataSetChanged();
        if (!isStickerListVisible()) {
            setStickerListVisible(true);
        }
    }

    /**
     * Null or empty names are ignored, as are taps during a lock fade, so a new fade cannot start
     * on top of one running. The grid is always hidden; the lock appears only when the app is
     * missing, and an installed pack shows nothing more here.
     */
    private void checkPackage(final String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return;
        }

        if (animating) {
            return;
        }

        if (isStickerListVisible()) {
            setStickerListVisible(false);
        }

        if (!isPackageInstalled(getActivity(), packageName)) {
            showLockPrompt(packageName);
            if (!isLockVisible()) {
                setLockVisible(true);
            }
        }
    }

    /**
     * When the base class handles the name it returns true and this returns false without
     * decoding. Otherwise the drawable is looked up by name, decoded, added, and the grid closes;
     * true only then.
     */
    @Override
    protected boolean onStickerClick(String resourceName) {
        if (super.onStickerClick(resourceName)) {
            return false;
        }

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                getDrawableId(getActivity(), resourceName));
        addSticker(bitmap, resourceName);
        setStickerListVisible(false);
        return true;
    }

    @Override
    protected boolean onStickerClick(String packageName, String drawableName) {
        // Only the drawable name is passed to the base check.
        if (super.onStickerClick(drawableName)) {
            return false;
        }
        try {
            // Loads the other app's resources and finds the drawable id by name within that
            // package.
            Resources res = getActivity().getPackageManager().getResourcesForApplication(packageName);
            Bitmap bitmap = BitmapFactory.decodeResource(res, res.getIdentifier(drawableName, "drawable", packageName));
            addSticker(bitmap, packageName, drawableName);
            setStickerListVisible(false);
        } catch (PackageManager.NameNotFoundException e) {
            // On a missing package the error is logged and the grid stays open; this overload
            // returns false whether or not the sticker was added.
            Logger.e("morgan sticker click ex itme e : " + e);
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void showPanel() {
        super.showPanel();
        if (panelLayout != null) {
            // Slides the panel up from fully hidden in 300 ms. setListener(null) drops the
            // listener close left on the view's shared animator, which would otherwise fire the
            // close callbacks again.
            panelLayout.setTranslationY(hiddenTranslationY);
            panelLayout.animate()
                    .translationY(0)
                    .setDuration(300L)
                    .setListener(null)
                    .start();
        }
    }

    @Override
    protected void onPackagesChanged() {
        super.onPackagesChanged();
        if (packageAdapter != null) {
            packageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPackageItemChanged(int index) {
        super.onPackageItemChanged(index);
        if (packageAdapter != null) {
            // Pack indexes are shifted by the header count: with one header, pack 2 is row
            // position 3.
            packageAdapter.notifyItemChanged(index + packageAdapter.getHeaderCount());
        }
    }

    @Override
    protected void scrollToPackage(int index) {
        super.scrollToPackage(index);
        if (packageList != null) {
            // Smoothly scrolls the row to the given position.
            packageList.smoothScrollToPosition(index);
        }
    }

    /**
     * Closes every overlay and deselects the current sticker; the row is redrawn because hiding
     * the grid or lock clears its selection.
     */
    @Override
    protected void hideAll() {
        super.hideAll();

        if (isAlphaBarVisible()) {
            setAlphaBarVisible(false);
        }

        if (isStickerListVisible()) {
            setStickerListVisible(false);
        }

        if (hasSelectedSticker()) {
            if (stickerView != null) {
                stickerView.deselect();
            }
        }

        if (isLockVisible()) {
            setLockVisible(false);
        }

        if (packageAdapter != null) {
            packageAdapter.notifyDataSetChanged();
        }
    }

    private void setStickerListVisible(boolean isVisible) {
        // Does nothing until both views exist. clearAnimation stops any running view animation
        // before the new fade.
        if (stickerList != null && shadowView != null) {
            stickerList.clearAnimation();
            shadowView.clearAnimation();
            if (isVisible) {
                // When showing, the views become visible before fading to 1, and setListener(null)
                // removes the GONE listener a previous hide may have left, so it cannot hide them
                // when this fade ends.
                shadowView.setVisibility(View.VISIBLE);
                shadowView.animate()
                        .alpha(1)
                        .setDuration(200L)
                        .setListener(null)
                        .start();

                stickerList.setVisibility(View.VISIBLE);
                stickerList.animate()
                        .alpha(1)
                        .setDuration(200L)
                        .setListener(null)
                        .start();
            } else {
                // When hiding, the views stay VISIBLE during the 200 ms fade and become GONE only
                // at its end, so isStickerListVisible still returns true meanwhile.
                shadowView.animate()
                        .alpha(0)
                        .setDuration(200L)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                shadowView.setVisibility(View.GONE);
                            }
                        })
                        .start();

                stickerList.animate()
                        .alpha(0)
                        .setDuration(200L)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                stickerList.setVisibility(View.GONE);
                            }
                        })
                        .start();

                if (packageAdapter != null) {
                    // Hiding the grid also clears the row highlight.
                    packageAdapter.setSelectedIndex(-1);
                }
            }
        }
    }

    /**
     * Picks the preview image and pack number from the last character of the name; any other
     * ending leaves the image as it was and the number empty.
     */
    private void showLockPrompt(final String packageName) {
        String packName = "";

        if (packageName.endsWith("1")) {
            packName = "1";
            if (ivLock != null) {
                ivLock.setImageResource(R.drawable.img_pack1_ex);
            }
        } else if (packageName.endsWith("2")) {
            packName = "2";
            if (ivLock != null) {
                ivLock.setImageResource(R.drawable.img_pack2_ex);
            }
        } else if (packageName.endsWith("3")) {
            packName = "3";
            if (ivLock != null) {
                ivLock.setImageResource(R.drawable.img_pack3_ex);
            }
        }

        if (lockText != null) {
            String lockString = getActivity().getResources().getString(R.string.sticker_download)
                    .replace("?", packName);
            lockText.setText(lockString);

            lockText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again on tap, since the app may have been installed meanwhile; if
                    // present the lock just fades out.
                    if (!isPackageInstalled(getActivity(), packageName)) {
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                        // Opens the store page for the package; the request code matches the
                        // suffix so onActivityResult knows which app to check. A name with another
                        // ending starts nothing.
                        goToMarket.setData(Uri.parse("market://details?id=" + packageName));

                        if (packageName.endsWith("1")) {
                            startActivityForResult(goToMarket, 8773);
                        } else if (packageName.endsWith("2")) {
                            startActivityForResult(goToMarket, 8774);
                        } else if (packageName.endsWith("3")) {
                            startActivityForResult(goToMarket, 8775);
                        }
                    } else {
                        if (isLockVisible()) {
                            setLockVisible(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * True only when a sticker view exists and it is being edited.
     */
    private boolean hasActiveEffect() {
        if (stickerView != null) {
            return stickerView.isEditing();
        }
        return false;
    }

    private void clearEffect() {
        if (stickerView != null) {
            stickerView.releaseFocus();
        }
    }

    /**
     * Always returns true. Unlike onBackPressed, an edited sticker loses focus first, then the
     * alpha bar, lock and grid are closed in that order, and only then the panel.
     */
    @Override
    public boolean dismissPopups() {
        if (hasActiveEffect()) {
            clearEffect();
            return true;
        } else if (isAlphaBarVisible()) {
            setAlphaBarVisible(false);
            return true;
        } else if (isLockVisible()) {
            setLockVisible(false);
            return true;
        } else if (isStickerListVisible()) {
            setStickerListVisible(false);
            return true;
        } else {
            close();
            return true;
        }
    }

    /**
     * No null check. Callers test alphaSeekbar or isAlphaBarVisible() first, so initView must
     * have run.
     */
    private void setAlphaBarVisible(boolean isVisible) {
        if (isVisible) {
            alphaSeekbar.setVisibility(View.VISIBLE);
        } else {
            alphaSeekbar.setVisibility(View.GONE);
        }
    }

    /**
     * Both branches set the start alpha before fading, so the fade starts from a known value even
     * if one was cut short. animating stays true for the 300 ms.
     */
    private void setLockVisible(boolean isVisible) {
        if (isVisible) {
            if (lockLayout != null) {
                animating = true;

                lockLayout.setVisibility(View.VISIBLE);
                lockLayout.setAlpha(0f);
                lockLayout.clearAnimation();
                lockLayout.animate()
                        .alpha(1)
                        .setDuration(300L)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animating = false;
                            }
                        })
                        .start();
            }
        } else {
            // Callers check isLockVisible first, since this branch makes the layout visible at
            // full opacity before fading it out.
            if (lockLayout != null) {
                animating = true;

                lockLayout.setVisibility(View.VISIBLE);
                lockLayout.setAlpha(1f);
                lockLayout.clearAnimation();
                lockLayout.animate()
                        .alpha(0)
                        .setDuration(300L)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (lockLayout != null) {
                                    lockLayout.setVisibility(View.GONE);
                                }
                                animating = false;
                            }
                        })
                        .start();
            }

            // Hiding the lock also clears the row highlight.
            if (packageAdapter != null) {
                packageAdapter.setSelectedIndex(-1);
            }
        }
    }

    /**
     * Reads the view's own flag, so it is true during a hide fade and false before initView runs.
     */
    public boolean isStickerListVisible() {
        return ((stickerList != null) && stickerList.getVisibility() == View.VISIBLE);
    }

    public boolean isAlphaBarVisible() {
        return ((alphaSeekbar != null) && alphaSeekbar.getVisibility() == View.VISIBLE);
    }

    public boolean isLockVisible() {
        return ((lockLayout != null) && lockLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Slides the panel away in 300 ms. With the grid shown it goes to the fully hidden offset (868
     * in the example), otherwise only to the collapsed one (220). super.close() is called at once,
     * not after the slide.
     */
    @Override
    public void close() {
        if (panelLayout != null) {
            panelLayout.animate()
                    .translationY((isStickerListVisible() ? hiddenTranslationY : collapsedTranslationY))
                    .setDuration(300L)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            onAnimationDone(animation);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            onAnimationDone(animation);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Focus is released and listeners are told when the slide begins,
                            // before the panel has moved.
                            super.onAnimationStart(animation);
                            if (stickerView != null) {
                                stickerView.releaseFocus();
                            }
                            if (panelListener != null) {
                                panelListener.onCloseAnimationStart();
                            }
                        }

                        // Runs for both cancel and end. Removing all listeners afterwards makes
                        // onCloseAnimationEnd fire only once, since a cancelled animator also reports an
                        // end.
                        private void onAnimationDone(Animator animation) {
                            if (panelListener != null) {
                                panelListener.onCloseAnimationEnd();
                            }
                            animation.removeAllListeners();
                        }
                    })
                    .start();
        }
        super.close();
    }
}
