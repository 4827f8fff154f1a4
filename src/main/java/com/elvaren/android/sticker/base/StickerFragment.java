package com.elvaren.android.sticker.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.ImageRequest;
import com.elvaren.android.sticker.manager.StickerManager;
import com.elvaren.android.sticker.model.StickerGroup;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.android.sticker.view.StickerView;
import com.elvaren.base.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base of a sticker panel. The panel (the subclass's layout: pack bar, sticker grid, opacity bar)
 * lives in the fragment; the stickers themselves lie on a {@link StickerView} layer that is put
 * into the host's container ({@link #setContainer}), or under the panel when there is none, so
 * they stay on the picture while the panel is hidden. The host draws them into its result with
 * {@link #drawTo}.
 *
 * <p>Subclasses inflate their layout, call {@link #init()} from onCreate and
 * {@link #initView(View)} from onCreateView, and override the hooks to drive their views. The
 * first pack tab lists the stickers used last ({@link #downloadedPacks}), kept in the library's
 * preferences.
 */
public class StickerFragment extends Fragment implements View.OnClickListener {

    /** Told by the subclass about the slide that closes its panel. */
    public interface PanelListener {
        void onCloseAnimationStart();

        void onCloseAnimationEnd();

        /** The panel closed without a slide to wait for. */
        void onClosed();
    }

    /** Most stickers on one picture. */
    public static final int MAX_STICKERS = 10;
    private static final int MAX_RECENT = 24;
    private static final String PREF_NAME = "sticker_prefs";
    private static final String KEY_RECENT = "recent_stickers";
    /** Saved theme of the panel; white under a cropped preview. */
    private static final String KEY_WHITE = "isWhite";
    private static final long TOAST_MS = 1500;
    private static final long CLICK_INTERVAL_MS = 300;
    private static final int DOWNLOAD_MAX_SIZE = 1024;

    protected SharedPreferences prefs;
    /** The stickers used last, newest first. */
    protected ArrayList<StickerItem> downloadedPacks = new ArrayList<>();
    /** The packs of {@link StickerManager}. */
    protected ArrayList<StickerGroup> stickerItems;
    /** Shown for a moment when no more stickers fit; its text comes from the layout. */
    protected TextView toastView;
    protected StickerView stickerView;
    /** The panel's root view. */
    protected View headerView;
    protected PanelListener panelListener;

    private ViewGroup container;
    private int viewWidth;
    private int viewHeight;
    private StickerCallback callback;
    private boolean cropMode = true;
    private boolean closing;
    private boolean closed;
    private boolean detached;
    private long lastClickTime;
    private int packageToShow = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable hideToast = new Runnable() {
        @Override
        public void run() {
            if (toastView != null) {
                toastView.animate().alpha(0).setDuration(200).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (toastView != null) {
                            toastView.setVisibility(View.GONE);
                        }
                    }
                }).start();
            }
        }
    };

    private final StickerManager.PackageObserver packageObserver = new StickerManager.PackageObserver() {
        @Override
        public void onPackagesChanged() {
            StickerFragment.this.onPackagesChanged();
        }
    };

    private final StickerView.OnStickerListener layerListener = new StickerView.OnStickerListener() {
        @Override
        public void onStickerSelected(StickerView.Sticker sticker) {
            if (sticker != null) {
                syncAlphaSeekbar();
            }
        }

        @Override
        public void onStickerTapped(StickerView.Sticker sticker) {
            if (isPanelShowing()) {
                toggleAlphaSeekbar();
            }
        }

        @Override
        public void onStickerDeleted(StickerView.Sticker sticker) {
            // With the panel put away and the last sticker gone, nothing of the panel is left.
            if (!hasSticker() && isHidden()) {
                closeImmediately();
            }
        }

        @Override
        public void onEmptyTouched() {
            if (isPanelShowing()) {
                dismissPopups();
            } else if (stickerView != null) {
                stickerView.deselect();
            }
        }
    };

    /** Sets up the preferences, the pack list, the recent stickers and the sticker layer. */
    protected void init() {
        Context context = requireContext();
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        stickerItems = StickerManager.getPackages();
        loadRecent();
        checkInstalledPacks(false);
        if (stickerView == null) {
            stickerView = new StickerView(context);
            stickerView.setOnStickerListener(layerListener);
        }
        panelListener = new PanelListener() {
            @Override
            public void onCloseAnimationStart() {
                closing = true;
                hideToastNow();
            }

            @Override
            public void onCloseAnimationEnd() {
                finishClose();
            }

            @Override
            public void onClosed() {
                finishClose();
            }
        };
        StickerManager.addObserver(packageObserver);
    }

    /** Keeps the panel's root and puts the sticker layer in place. */
    protected void initView(View rootView) {
        headerView = rootView;
        attachLayer(rootView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showPanel();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_WHITE, cropMode);
    }

    @Override
    public void onDestroyView() {
        removeLayer();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        StickerManager.removeObserver(packageObserver);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // region host API

    /** The view group the sticker layer goes into, e.g. the one over the camera preview. */
    public void setContainer(ViewGroup container) {
        this.container = container;
        if (getView() != null) {
            attachLayer(getView());
        }
    }

    /** Size of the sticker layer in pixels; stickers are placed and drawn by it. */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        if (stickerView != null && stickerView.getLayoutParams() != null) {
            stickerView.getLayoutParams().width = width;
            stickerView.getLayoutParams().height = height;
            stickerView.requestLayout();
        }
    }

    public void setCallback(StickerCallback callback) {
        this.callback = callback;
        callback.attach(this);
    }

    /** Whether the picture is cropped from the preview; such a panel takes the white theme. */
    public void setCropMode(boolean cropMode) {
        this.cropMode = cropMode;
    }

    public boolean hasSticker() {
        return stickerView != null && stickerView.getStickerCount() > 0;
    }

    public boolean hasSelectedSticker() {
        return stickerView != null && stickerView.getSelected() != null;
    }

    /**
     * Draws the stickers onto a canvas whose width stands for the layer's width, so that a canvas
     * of the screen's size gets them as they are seen.
     */
    public void drawTo(Canvas canvas) {
        if (stickerView != null) {
            stickerView.drawTo(canvas, layerWidth());
        }
    }

    /** Brings a hidden panel back to pick stickers. */
    public void showList() {
        showSelf();
        showPanel();
        scrollToPackage(packageToShow >= 0 ? packageToShow : Math.max(0, StickerManager.getSelectedIndex()));
    }

    /** Brings a hidden panel back to edit the stickers, the one touched last selected. */
    public void showEditing() {
        showSelf();
        showPanel();
        if (stickerView != null) {
            stickerView.selectLast();
        }
    }

    /**
     * Before a recording that draws the stickers into the video itself: the layer is hidden, so
     * they are not seen twice, and no sticker stays selected.
     */
    public void resetSticker() {
        if (stickerView != null) {
            stickerView.deselect();
            stickerView.setVisibility(View.INVISIBLE);
        }
    }

    /** After such a recording: the stickers are removed and the layer is shown again. */
    public void clearSticker() {
        if (stickerView != null) {
            stickerView.clear();
            stickerView.setVisibility(View.VISIBLE);
        }
    }

    /** Removes the panel from its fragment manager and its stickers from the picture. */
    public void detachFragment() {
        if (detached) {
            return;
        }
        detached = true;
        closed = true;
        StickerManager.removeObserver(packageObserver);
        if (stickerView != null) {
            stickerView.clear();
        }
        removeLayer();
        if (isAdded() && !isRemoving()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * Closes the panel; its stickers go with it. A subclass slides its panel out, reports the slide
     * to {@link #panelListener} and then calls this.
     */
    public void close() {
        closing = true;
        if (getView() == null) {
            finishClose();
        }
    }

    /** Closes the panel at once, without waiting for a slide. */
    public void closeImmediately() {
        closing = true;
        finishClose();
    }

    /**
     * One step back on a touch beside the stickers: a subclass first closes its own popups and
     * calls this when it has none open. Here a selected sticker is let go, then the panel is put
     * away while stickers remain, or closed when there are none.
     *
     * @return true when something was dismissed
     */
    public boolean dismissPopups() {
        if (hasSelectedSticker()) {
            stickerView.deselect();
            return true;
        }
        if (hasSticker()) {
            hideAll();
            if (callback != null) {
                callback.onHide();
            } else {
                hideSelf();
            }
        } else {
            close();
        }
        return true;
    }

    /** The back key: as {@link #dismissPopups()} while the panel shows. */
    public boolean onBackPressed() {
        return isPanelShowing() && dismissPopups();
    }

    // endregion

    // region hooks

    /** The panel comes into view. */
    protected void showPanel() {
        closing = false;
        closed = false;
        if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
        }
        if (stickerView != null) {
            stickerView.setVisibility(View.VISIBLE);
        }
    }

    /** The selected sticker was tapped again: the opacity bar opens at its opacity. */
    protected void toggleAlphaSeekbar() {
        syncAlphaSeekbar();
    }

    /** The opacity bar follows the selected sticker, which shows its handles meanwhile. */
    protected void syncAlphaSeekbar() {
        if (stickerView != null) {
            stickerView.showController();
        }
    }

    /** On resume: the recent stickers and the installed sticker-pack apps are read again. */
    protected void refresh() {
        checkInstalledPacks(true);
        if (loadRecent()) {
            onPackagesChanged();
        }
    }

    /** The pack list or the recent stickers changed; new packs get their lock state. */
    protected void onPackagesChanged() {
        checkInstalledPacks(false);
    }

    /** The pack at this index of {@link #stickerItems} was locked or unlocked. */
    protected void onPackageItemChanged(int idx) {
        if (idx >= 0 && idx < stickerItems.size() && !stickerItems.get(idx).isLocked()) {
            scrollToPackage(idx);
        }
    }

    /** The pack at this index of {@link #stickerItems} is brought into view. */
    protected void scrollToPackage(int idx) {
        packageToShow = idx;
    }

    /** Every popup of the panel closes. */
    protected void hideAll() {
        hideToastNow();
    }

    /** A panel control was clicked; the toast goes away. */
    protected void onClickView(View v) {
        hideToastNow();
    }

    /**
     * A sticker of the app was picked by name. Stickers of the assets, of files and of the
     * sticker server are added here; a drawable name is left to the subclass.
     *
     * @return true when nothing is left to do: the sticker was added (or is being downloaded), or
     * no more stickers fit
     */
    protected boolean onStickerClick(String name) {
        if (stickerView == null || name == null || name.isEmpty()) {
            return true;
        }
        if (isFull()) {
            return true;
        }
        switch (StickerItem.kindOf(name)) {
            case ASSET:
                addSticker(decodeAsset(name), name);
                return true;
            case FILE:
                addSticker(BitmapFactory.decodeFile(name), name);
                return true;
            case URL:
                downloadSticker(name);
                return true;
            default:
                return false;
        }
    }

    /**
     * A drawable of an installed sticker-pack app was picked.
     *
     * @return true when it was added, or no more stickers fit
     */
    protected boolean onStickerClick(String packageName, String resName) {
        if (stickerView == null || isFull()) {
            return true;
        }
        try {
            Resources res = requireContext().getPackageManager().getResourcesForApplication(packageName);
            Bitmap bitmap = BitmapFactory.decodeResource(res, res.getIdentifier(resName, "drawable", packageName));
            addSticker(bitmap, packageName, resName);
            return bitmap != null;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("sticker pack not installed: " + packageName);
            return false;
        }
    }

    /** Puts a sticker of the app on the picture, selected, and into the recent stickers. */
    protected void addSticker(Bitmap bitmap, String name) {
        place(bitmap, new StickerItem(name, null));
    }

    /** Puts a drawable of a sticker-pack app on the picture, as {@link #addSticker(Bitmap, String)}. */
    protected void addSticker(Bitmap bitmap, String packageName, String resName) {
        place(bitmap, new StickerItem(resName, packageName));
    }

    // endregion

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < CLICK_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onClickView(v);
    }

    protected static boolean isPackageInstalled(Context context, String packageName) {
        if (context == null || packageName == null || packageName.isEmpty()) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The id of the app's drawable with this name, 0 when there is none. */
    protected static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    void hideSelf() {
        if (isAdded() && !isHidden()) {
            getParentFragmentManager().beginTransaction().hide(this).commitAllowingStateLoss();
        }
    }

    private void showSelf() {
        if (isAdded() && isHidden()) {
            getParentFragmentManager().beginTransaction().show(this).commitAllowingStateLoss();
        }
    }

    private boolean isPanelShowing() {
        return isAdded() && !isHidden() && !closing && !closed && getView() != null;
    }

    private void finishClose() {
        if (closed) {
            return;
        }
        closed = true;
        closing = false;
        hideToastNow();
        if (stickerView != null) {
            stickerView.deselect();
        }
        if (callback != null) {
            callback.onClose();
        } else {
            detachFragment();
        }
    }

    private boolean isFull() {
        if (stickerView.getStickerCount() < MAX_STICKERS) {
            return false;
        }
        showToast();
        return true;
    }

    private void place(Bitmap bitmap, StickerItem item) {
        if (bitmap == null) {
            Logger.e("sticker picture not readable: " + item.getName());
            return;
        }
        if (stickerView == null || isFull()) {
            return;
        }
        stickerView.addSticker(bitmap, item.getName(), item.getPackageName(), layerWidth(), layerHeight());
        remember(item);
    }

    private void remember(StickerItem item) {
        downloadedPacks.remove(item);
        downloadedPacks.add(0, item);
        while (downloadedPacks.size() > MAX_RECENT) {
            downloadedPacks.remove(downloadedPacks.size() - 1);
        }
        if (prefs != null) {
            prefs.edit().putString(KEY_RECENT, StickerItem.encode(downloadedPacks)).apply();
        }
        onPackagesChanged();
    }

    /**
     * Reads the recent stickers, leaving out those whose pack app or file is gone.
     *
     * @return true when the list changed
     */
    private boolean loadRecent() {
        if (prefs == null) {
            return false;
        }
        ArrayList<StickerItem> items = StickerItem.decode(prefs.getString(KEY_RECENT, ""));
        Context context = getContext();
        for (Iterator<StickerItem> it = items.iterator(); it.hasNext(); ) {
            StickerItem item = it.next();
            boolean gone = item.isExternal()
                    ? !isPackageInstalled(context, item.getPackageName())
                    : StickerItem.kindOf(item.getName()) == StickerItem.Kind.FILE && !new File(item.getName()).exists();
            if (gone) {
                it.remove();
            }
        }
        if (items.equals(downloadedPacks)) {
            return false;
        }
        downloadedPacks.clear();
        downloadedPacks.addAll(items);
        return true;
    }

    /**
     * Gives every pack of a sticker-pack app the app's install state.
     *
     * @param notify whether each change is told to {@link #onPackageItemChanged(int)}
     */
    private void checkInstalledPacks(boolean notify) {
        Context context = getContext();
        if (stickerItems == null || context == null) {
            return;
        }
        for (int i = 0; i < stickerItems.size(); i++) {
            StickerGroup group = stickerItems.get(i);
            if (group.getSource() == StickerGroup.Source.PACKAGE
                    && group.setInstalled(isPackageInstalled(context, group.getPackageName())) && notify) {
                onPackageItemChanged(i);
            }
        }
    }

    private Bitmap decodeAsset(String path) {
        try (InputStream in = requireContext().getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Logger.e("sticker asset not readable: " + path);
            return null;
        }
    }

    /**
     * Fetches a sticker of the sticker server into the app's files, once, and adds it when it
     * arrives; offline the request fails quietly.
     */
    private void downloadSticker(String url) {
        final Context context = requireContext().getApplicationContext();
        String last = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        final File file = new File(new File(context.getFilesDir(), "sticker"),
                Integer.toHexString(url.hashCode()) + "_" + last);
        if (file.exists()) {
            addSticker(BitmapFactory.decodeFile(file.getAbsolutePath()), file.getAbsolutePath());
            return;
        }
        ImageRequest request = new ImageRequest(url,
                bitmap -> {
                    if (!save(bitmap, file)) {
                        return;
                    }
                    if (isAdded() && !closed) {
                        addSticker(bitmap, file.getAbsolutePath());
                    }
                },
                DOWNLOAD_MAX_SIZE, DOWNLOAD_MAX_SIZE, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
                error -> Logger.d("sticker not downloaded: " + url + " " + error));
        StickerManager.enqueue(context, request);
    }

    private static boolean save(Bitmap bitmap, File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Logger.e("sticker folder not made: " + dir);
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.e("sticker not saved: " + e.getMessage());
            return false;
        }
    }

    private void showToast() {
        if (toastView == null) {
            return;
        }
        handler.removeCallbacks(hideToast);
        toastView.animate().cancel();
        toastView.setVisibility(View.VISIBLE);
        toastView.setAlpha(0f);
        toastView.animate().alpha(1f).setDuration(200).start();
        handler.postDelayed(hideToast, TOAST_MS);
    }

    private void hideToastNow() {
        handler.removeCallbacks(hideToast);
        if (toastView != null && toastView.getVisibility() == View.VISIBLE) {
            toastView.animate().cancel();
            toastView.setVisibility(View.GONE);
        }
    }

    private int layerWidth() {
        if (viewWidth > 0) {
            return viewWidth;
        }
        View parent = container != null ? container : getView();
        return parent != null ? parent.getWidth() : 0;
    }

    private int layerHeight() {
        if (viewHeight > 0) {
            return viewHeight;
        }
        View parent = container != null ? container : getView();
        return parent != null ? parent.getHeight() : 0;
    }

    /** Puts the layer into the host's container, or under the panel in the fragment's own root. */
    private void attachLayer(View rootView) {
        if (stickerView == null) {
            return;
        }
        ViewGroup target = container != null ? container
                : rootView instanceof ViewGroup ? (ViewGroup) rootView : null;
        ViewParent parent = stickerView.getParent();
        if (target == null || parent == target) {
            return;
        }
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(stickerView);
        }
        int width = viewWidth > 0 ? viewWidth : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = viewHeight > 0 ? viewHeight : ViewGroup.LayoutParams.MATCH_PARENT;
        if (target == container) {
            target.addView(stickerView, width, height);
        } else {
            target.addView(stickerView, 0, new ViewGroup.LayoutParams(width, height));
        }
    }

    private void removeLayer() {
        if (stickerView != null && stickerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) stickerView.getParent()).removeView(stickerView);
        }
    }
}
