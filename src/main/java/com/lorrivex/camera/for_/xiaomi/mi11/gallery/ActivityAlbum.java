/*
 * Runs the in-app gallery screen. GalleryLoader loads photos or videos from MediaStore into the
 * shared items list, with AlbumHeaderItem sections, and a grid fragment shows them. A detail
 * pager, image and video editors, a folder bottom sheet, a guide, and save and share panels can be
 * layered over the grid. Each load fills items, then onLoadDone binds listeners, hands the list to
 * the grid and may open the detail view at once. Selection is the grid's isLoadingMore state
 * together with each MediaItem's isChecked; delete and share act on the checked rows or on the
 * item shown in the detail view. handleBackPressed closes the topmost layer first, using the
 * *Shown flags and the fragment fields as the record of what is open. DeleteMediaTask removes
 * MediaStore rows and patches items and the section headers in place.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.gallery;

import android.animation.ValueAnimator;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.bottomsheet.BottomSheetLayout;
import com.elvaren.base.ui.bottomsheet.OnSheetDismissedListener;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AdapterItem;
import android.media.MediaPlayer;
import com.elvaren.base.util.BaseAsyncTask;
import com.elvaren.base.util.BaseMessageHandler;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.RxBus;
import com.elvaren.base.util.gif.GifEncoder;
import com.elvaren.base.util.log.Logger;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.common.fragment.FragmentGuide;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.FragmentEditImage;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.FragmentEditVideo;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.SaveFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.ShareFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.UriListener;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoManager;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.GalleryLoader;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.LineMode;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ImageSaver;
import com.lorrivex.camera.for_.xiaomi.mi11.model.ImageItem;
import com.lorrivex.camera.for_.xiaomi.mi11.model.ItemInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.model.UriInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.ProgressWheel;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.SwitchButton;
import com.lorrivex.camera.for_.xiaomi.mi11.util.GlideApp;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click, long-press and item-callback listener for the grid rows, so every grid tap
 * passes through onItemClick, onItemLongClick or onItemPreview below.
 */
public class ActivityAlbum extends CandyActivity implements MediaItem.ItemClickListener,
        FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener {

    protected BottomSheetLayout bottomSheet;
    /**
     * Shared list of grid rows: media items, section headers and ads. The loader fills it, the
     * grid and the detail pager read it, and DeleteMediaTask removes entries from it. finishAlbum
     * releases every entry and sets the field to null, so code that can run later must check for
     * null.
     */
    public ArrayList<AdapterItem> items;
    /**
     * Bucket list for the folder sheet. clickFolder refills it, and DeleteMediaTask drops the
     * entry whose title equals currentFolder once that folder has no rows left.
     */
    public ArrayList<ItemInfo> folders;
    /**
     * Bucket name being shown. When it equals GalleryLoader.ALL_PHOTOS, the all-media load path is
     * used instead of a bucket load, so this must never be null when a reload is asked for.
     */
    public String currentFolder;
    private FragmentGridAlbum gridFragment;
    /**
     * True only while onItemPreview runs, so that showFragment opens the detail pager without
     * chaining an editor over it.
     */
    private boolean mediaClicked;

    protected FragmentEditImage editImageFragment = null;
    /**
     * Each *Shown flag is set when its fragment is committed and cleared when it is closed. The
     * is...Showing checks accept either the flag or isVisible(), so a layer counts as open before
     * its commit has made it visible.
     */
    private boolean editImageShown = false;

    private FragmentGuide guideFragment;
    private boolean guideShowing = false;

    protected FragmentEditVideo editVideoFragment = null;

    protected AlbumFolderFragment folderFragment = null;

    private boolean folderShown = false;
    private boolean folderDismissListenerAdded = false;
    protected FragmentAlbumDetail detailFragment = null;
    private boolean detailShown = false;
    private boolean editVideoShown = false;
    /**
     * Mark the delete or share button as armed, so that the next press acts on the selection. In
     * the detail view each one disarms itself after 3000 ms through uiHandler.
     */
    private boolean deleteMode = false;
    private boolean shareMode = false;
    /**
     * Intent extra asking for the newest item to be opened in the detail view after the first
     * load. onLoadDone clears it once used, so later reloads do not open it again.
     */
    private boolean showFirstOne;

    private ConstraintLayout menuLayout, videoDetailLayout;
    private TextView emptyText;
    private ScaleImageView deleteButton, shareButton;
    private ProgressWheel progressWheel;
    private FrameLayout progressLayout;
    private ScaleConstraintLayout adPresentLayout;
    private ImageView adIconView;
    private ImageView folderBackground;
    private Animation fadeInAnim, fadeOutAnim;

    /**
     * Read from the intent: fromVideo picks videos over images, and isImageGetIntent turns the
     * screen into a picker that returns a content URI and disables delete, share and the mode
     * switch.
     */
    private boolean fromVideo, isFromCamera, isImageGetIntent;
    private boolean isFirstUse = false;
    /**
     * Set when the intent carries a navigation index other than -1. It makes loaded items
     * unselectable and disables delete, share and the mode switch until an editor opens.
     */
    private boolean navigationMode;
    private int navigationIndex;
    /**
     * When not -1, the grid and menu start hidden and onLoadDone opens the row whose selectedIndex
     * matches it. Backing out of the image editor then finishes the activity.
     */
    private int pendingIndex = -1;
    /**
     * Index in the folder list of the last bucket chosen, recorded by onFolderChosen.
     */
    private int folderIndex = -1;
    /**
     * When false, every load asks for videos even if fromVideo is false; the header switch
     * listener toggles it.
     */
    private boolean showImages = true;
    /**
     * Set from outside through markDetailBackPending and markGridBackPending, and both are cleared
     * when the pager selects an image page. They change what the next back press does while the
     * image editor is open.
     */
    private boolean detailBackPending = false;
    private boolean gridBackPending = false;

    /**
     * Cleared in onPause; clear() disposes what it holds and leaves the container usable for later
     * additions.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Section headers in list order. A MediaItem's position is its header's 1-based number, so
     * header n sits at sections.get(n - 1).
     */
    private ArrayList<AlbumHeaderItem> sections;
    /**
     * Next section number to hand out. It restarts at 1 whenever DeleteMediaTask rebuilds the
     * headers.
     */
    private int sectionCounter = 1;
    /**
     * Maps a section title to its number while the headers are rebuilt, so rows with the same
     * title share one header.
     */
    private Map<String, Integer> sectionIds = new HashMap<>();

    private int textColor = 0xFF77CDC9, shareIconRes, deleteIconRes;

    private ProgressBar progressBar;

    private ScaleConstraintLayout titleHeader;
    private TextView titleText;
    private GalleryLoader loader;
    private ScaleImageView finishButton;
    private View bottomShadow;
    private SwitchButton modeSwitch;

    private int currentPosition;
    /**
     * Collects the positions reported by the ad provider's click callback in the all-media load.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * Listener with no overrides. finishAlbum only removes it from ImageSaver.
     */
    private ImageSaver.Listener loaderCallback = new ImageSaver.Listener() {
    };

    /**
     * Deletes the checked media rows from MediaStore while showing progress on the wheel, then
     * patches items and the section headers so the grid can be redrawn without a reload. The
     * constructor shows the progress overlay, and while it is up clicks, long presses and a second
     * delete are ignored until onDeleteDone hides it.
     */
    private class DeleteMediaTask extends BaseAsyncTask {

        public DeleteMediaTask() {
            if (progressLayout != null) { progressLayout.setVisibility(View.VISIBLE); progressWheel.setProgress(0); }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast expects execute to be given a Void array, as deleteSelected does.
            return deleteItems((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDeleteResult((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onDeleteProgress((Integer[]) values);
        }

        protected Boolean deleteItems(Void... vs) {
            // Gathers the checked rows first, so removing entries from items further down does not
            // disturb this pass.
            List<MediaItem> selectedImageItems = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                AdapterItem item = items.get(i);
                if (item instanceof MediaItem && ((MediaItem) item).isChecked) {
                    selectedImageItems.add((MediaItem) item);
                }
            }
            // Spreads the wheel's 360 degrees over the selection. With 4 items the step is 90, and
            // item i reports i × 90, so the wheel shows 0, 90, 180 and 270. An empty selection
            // gives an infinite step, but the loop below then does no work.
            float step = 360 / (float) selectedImageItems.size();
            boolean hasHeader = false;
            for (int i = 0; i < selectedImageItems.size(); i++) {
                MediaItem item = selectedImageItems.get(i);
                // These two selectedIndex values have no MediaStore row to delete, so such rows
                // are passed over and stay in items.
                if (item.selectedIndex == -99 || item.selectedIndex == -999) {
                    continue;
                }
                try {
                    // selectedIndex is used as the row id under the external Files collection, so
                    // the same URI form covers both images and videos.
                    Uri uri = ContentUris.withAppendedId(
                            MediaStore.Files.getContentUri("external"), item.selectedIndex);
                    int result = getContentResolver().delete(uri, null, null);
                    getContentResolver().notifyChange(uri, null);
                    // A count of zero means the row was not removed. The task then stops and
                    // reports false, and rows deleted before it stay deleted.
                    if (result != 0) {

                        try {
                            publishProgress(new Integer[]{(int) (i * step)});
                        } catch (Exception e) {
                            Logger.e("content remove progress update error : " + e.getLocalizedMessage());
                        }

                    } else {
                        return false;
                    }

                    // A deleted row that owned a header forces the full section rebuild after the
                    // loop.
                    if (item.header != null) {
                        hasHeader = true;
                    }

                    // Scans forward from the row after the deleted one for as long as rows are
                    // MediaItemInfo, looking for a section-start row of the same section or of
                    // position 0.
                    int index2 = items.indexOf(item);
                    int sectionIndex = item.getPosition();

                    for (int j = ++index2; j < items.size(); j++) {
                        AdapterItem item2 = items.get(j);
                        if (!(item2 instanceof MediaItemInfo)) {
                            break;
                        }

                        MediaItemInfo itemInfo2 = (MediaItemInfo) item2;
                        // Rows that are not section starts, or that belong to a section other than
                        // this one and 0, are passed over.
                        if (itemInfo2.getPosition() != sectionIndex
                                && itemInfo2.getPosition() != 0
                                || !itemInfo2.isSectionStart()) {
                            continue;
                        }

                        // If the next row is in the same section, the two rows are swapped and the
                        // scan jumps past the pair.
                        if (items.size() > j + 1 && items.get(j + 1) instanceof MediaItemInfo
                                && ((MediaItemInfo) items.get(j + 1)).getPosition() == sectionIndex) {
                            Collections.swap(items, j, j + 1);
                            j++;
                            continue;
                        }

                        // Otherwise the section-start row found is removed and the scan stops.
                        // From index 2 onward this happens only when its position differs from
                        // sectionIndex; below index 2 it always happens.
                        if (j - 2 >= 0) {
                            if (j - 2 >= 0
                                    && ((MediaItemInfo) items.get(j)).getPosition() != sectionIndex) {
                                items.remove(itemInfo2);
                                break;
                            }
                        } else {
                            items.remove(itemInfo2);
                            break;
                        }
                    }

                    // The deleted row leaves the list only after the scan, because the scan starts
                    // from that row's index.
                    items.remove(item);

                } catch (Exception e) {
                    Logger.e("content remove error : " + e.getLocalizedMessage());
                    return false;
                }
            }

            // An empty list after the deletes means the current folder has no media left, so its
            // entry is dropped from folders.
            if (items.size() == 0 && folders != null) {
                for (int i = 0; i < folders.size(); i++) {
                    if (folders.get(i).getTitle().equals(currentFolder)) {
                        folders.remove(i);
                    }
                }
            }

            // Full rebuild. Header links on media rows are cleared, and every row that is neither
            // a MediaItem nor a NativeAdItem is removed. The walk goes backward so that removals
            // do not shift indices not yet visited.
            if (hasHeader) {
                for (int i = items.size() - 1; i >= 0; i--) {
                    AdapterItem item = items.get(i);
                    if (item instanceof MediaItem) {
                        if (((MediaItem) item).header != null) {
                            ((MediaItem) item).header = null;
                        }
                    } else if (!(item instanceof NativeAdItem)) {
                        items.remove(i);
                    }

                }

                // Without both section containers the rows are left without headers.
                if (sections == null || sectionIds == null) {
                    return true;
                }

                // Renumbers sections from 1 in list order. The first row with a new title gets a
                // new header and owns it, and later rows with that title reuse its number.
                // Example: titles A, A, B give headers 1 and 2 and positions 1, 1, 2.
                sectionIds.clear();
                sections.clear();
                sectionCounter = 1;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) instanceof MediaItemInfo) {
                        MediaItemInfo item = ((MediaItemInfo) items.get(i));
                        String title = item.getTitle();
                        if (!sectionIds.containsKey(title)) {
                            AlbumHeaderItem header = new AlbumHeaderItem(sectionCounter, ActivityAlbum.this);
                            // Every rebuilt header gets the gallery_today string as its custom
                            // title and the row's title as its title, and uses the shared
                            // select-all listener.
                            header.setCustomTitle(getResources().getString(R.string.gallery_today));
                            header.setTitle(title);

                            header.setSelectAllListener(sectionListener);

                            sections.add(header);
                            item.setPosition(sectionCounter);

                            item.setHeader(header);

                            sectionIds.put(title, sectionCounter);
                            sectionCounter++;
                        } else {
                            item.setPosition(sectionIds.get(title));
                        }
                    }
                }
            }

            return true;
        }

        protected void onDeleteProgress(Integer... values) {
            // values[0] is the wheel angle worked out from step in deleteItems.
            progressWheel.setProgress(values[0]);
        }

        protected void onDeleteResult(Boolean result) {
            // A null result counts as success.
            if (result == null) {
                result = true;
            }

            // onDeleteDone changes views, so it is posted to the UI thread unless the task is
            // already on it.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {

                final boolean finalResult = result;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDeleteDone(finalResult);
                    }
                });

            } else {
                onDeleteDone(result);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the intent before any view setup, because initImageLoader below starts the first
        // load and creates the grid, and both need navigationIndex and navigationMode already in
        // place.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        Intent i = getIntent();
        if (i != null) {
            fromVideo = i.getBooleanExtra("fromVideo", false);
            isFromCamera = i.getBooleanExtra("isFromCamera", false);
            isImageGetIntent = i.getBooleanExtra("isImageGetIntent", false);
            showFirstOne = i.getBooleanExtra("showFirstOne", false);
            // -1 means no navigation target; any other value turns on navigationMode.
            navigationIndex = i.getIntExtra("navigation", -1);
            if (navigationIndex != -1) {
                navigationMode = true;
            }
        }

        textColor = getResources().getColor(R.color.text_color_with_icon_mint);

        shareIconRes = R.drawable.album_btn_share_sel;

        deleteIconRes = R.drawable.album_btn_delete_sel;

        bottomSheet = findViewById(R.id.bottomsheet);
        bottomSheet.setInterceptContentTouch(true);
        // The sheet peeks a third of the screen height, for example 2400 px gives 800 px.
        // clickFolder lowers this to a fifth when there are fewer than 3 folders.
        bottomSheet.setPeekSheetTranslation(CameraConfig.screenSize.y / 3);

        if (fromVideo) {
            // ALL_PHOTOS is a static shared with GalleryLoader that holds the all-media label for
            // the current media kind; currentFolder starts at it.
            GalleryLoader.ALL_PHOTOS = getString(R.string.video_album_all);
        } else {
            GalleryLoader.ALL_PHOTOS = getString(R.string.album_all);
        }
        currentFolder = GalleryLoader.ALL_PHOTOS;

        progressLayout = findViewById(R.id.ly_progress);

        // The click listener has an empty body, so taps on the overlay are consumed while it is
        // shown instead of reaching the grid.
        progressLayout.setOnClickListener(ActivityAlbum::onPlaceholderClick);

        progressWheel = findViewById(R.id.pb_progress);

        menuLayout = findViewById(R.id.layout_menu);
        videoDetailLayout = findViewById(R.id.ly_video_album_detail);
        modeSwitch = findViewById(R.id.btn_mode_switch);
        // The switch is on for image mode (isFromCamera) and off for video mode.
        if (isFromCamera) {
            modeSwitch.setChecked(true);
        } else {
            modeSwitch.setChecked(false);
        }
        if (!isImageGetIntent) {
            // Flipping the switch swaps between images and videos and reloads the all-media view.
            // In picker mode the switch is hidden and gets no listener.
            modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {

                        switchMode(true);
                    } else {
                        switchMode(false);
                    }


                }
            });
        } else {
            modeSwitch.setVisibility(View.GONE);
        }

        folderBackground = findViewById(R.id.iv_folder_background);
        emptyText = findViewById(R.id.tv_empty_content);
        CameraLayoutHelper
                .getInstance(this)
                .applyTextSize(getAppFont(), R.dimen.di_12, new TextView[]{emptyText});
        emptyText.setVisibility(View.INVISIBLE);
        if (fromVideo) {
            emptyText.setText(R.string.album_empty_video);
        }

        fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        titleHeader = findViewById(R.id.btn_title_header);
        // A tap on the title goes through onClickView and opens or closes the folder sheet.
        titleHeader.setOnClickListener(this);

        titleText = titleHeader.findViewById(R.id.tv_title_header);

        CameraLayoutHelper layoutHelper = CameraLayoutHelper.getInstance(this);
        layoutHelper.scaleText(titleText, R.dimen.album_grid_header_font_size);
        CameraLayoutHelper.setHeight((int) layoutHelper.getDimension(R.dimen.album_grid_header_height), titleText);
        int padding = (int) layoutHelper.getDimension(R.dimen.album_grid_header_drawable_padding);
        titleText.setCompoundDrawablePadding(padding);
        layoutHelper.applyTextSize(getAppFont(),
                R.dimen.album_grid_header_font_size,
                new TextView[]{titleText});

        finishButton = findViewById(R.id.btn_album_finish);
        finishButton.setOnClickListener(this);

        bottomShadow = findViewById(R.id.v_bottom_menu_shadow);

        // initImageLoader creates the grid and starts the first load. initBottomButtons has to run
        // before setNavigationMode and the picker block, because both use the delete and share
        // buttons it looks up.
        initImageLoader();
        initBottomButtons();


        setNavigationMode(navigationMode);


        // Picker mode gets the same look as navigation mode: delete and share disabled and dimmed
        // to 0.2 alpha.
        if (isImageGetIntent) {
            modeSwitch.setVisibility(View.GONE);
            deleteButton.setEnabled(false);
            deleteButton.setAlpha(0.2f);
            shareButton.setEnabled(false);
            shareButton.setAlpha(0.2f);
        }

    }

    /**
     * true selects images and false selects videos. fromVideo is always the opposite of
     * isFromCamera, ALL_PHOTOS gets the matching label, and the all-media view reloads, so any
     * chosen bucket is left.
     */
    private void switchMode(boolean b) {
        if (b) {
            isFromCamera = true;
            fromVideo = false;
            GalleryLoader.ALL_PHOTOS = getString(R.string.album_all);
        } else {
            isFromCamera = false;
            fromVideo = true;
            GalleryLoader.ALL_PHOTOS = getString(R.string.video_album_all);
        }
        currentFolder = GalleryLoader.ALL_PHOTOS;
        reloadAlbum(true);
    }


    /**
     * Looks up the menu buttons, sets up the ad box, sizes the menu and places the detail
     * container above it.
     */
    private void initBottomButtons() {
        menuLayout = findViewById(R.id.layout_menu);
        // With a pending index the menu starts hidden, because the load will open the detail view
        // directly.
        if (pendingIndex != -1) {
            menuLayout.setVisibility(View.INVISIBLE);
        }
        shareButton = findViewById(R.id.btn_go_share);
        shareButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.btn_go_del);
        deleteButton.setOnClickListener(this);

        adPresentLayout = findViewById(R.id.layout_iconAdPresent);
        // The ad box is shown only when ads are enabled, and a click on it only sends an analytics
        // event.
        adPresentLayout.setVisibility(CameraConfig.adsEnabled ? View.VISIBLE : View.GONE);
        adPresentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AnalyticsManager.getInstance(ActivityAlbum.this).sendEvent("AdBox_Click", "AdBox", "Click", "Gallery");
                } catch (Exception e) {
                    Logger.e("sendFirebaseAnalytics error");
                }
            }
        });
        adIconView = findViewById(R.id.iv_iconAdPresent);
        // The icon background is a frame animation picked by CameraConfig.isKorea. It is started
        // here and stopped again when an image page is selected or the album finishes.
        if (CameraConfig.isKorea) {
            adIconView.setBackgroundResource(R.drawable.ad1_animation_kr); //아이콘 애니메이션 넣기
        } else {
            adIconView.setBackgroundResource(R.drawable.ad1_animation_eng); //아이콘 애니메이션 넣기
        }
        adIconView.setVisibility(View.VISIBLE);
        try {
            if (adIconView != null) {
                AnimationDrawable anim = (AnimationDrawable) adIconView.getBackground();
                if (anim != null) {
                    if (!anim.isRunning()) {
                        anim.start();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("sam landing error : " + e.toString());
            e.printStackTrace();
        }
        CameraLayoutHelper layoutHelper = CameraLayoutHelper.getInstance(this);
        // The menu is half the bottom bar height, or 65 scaled units when the bar height is 0.
        // Example: a 240 px bar gives a 120 px menu.
        CameraLayoutHelper.setHeight(CameraConfig.bottomBarHeight != 0
                ? CameraConfig.bottomBarHeight / 2 : layoutHelper.scale(65), menuLayout);

        // The detail margin is bar plus navigation bar divided by 1.5. Example: (240 + 120) / 1.5
        // = 240, so the detail container sits 240 px above the bottom.
        CameraConfig.detailBottomMargin = (int) ((CameraConfig.bottomBarHeight + CameraConfig.navigationBarHeight) / 1.5f);
        ConstraintLayout.LayoutParams lp3 = (ConstraintLayout.LayoutParams) videoDetailLayout.getLayoutParams();
        lp3.bottomMargin = CameraConfig.detailBottomMargin;
        videoDetailLayout.setLayoutParams(lp3);

        if (layoutHelper.isTallScreen()) {
            layoutHelper.getDimension(R.dimen.bottom_btn_margin_tb);
            layoutHelper.getDimension(R.dimen.bottom_btn_ad_size);
        }
    }


    private void setNavigationMode(boolean navi) {
        // Navigation mode makes delete, share and the mode switch unusable. Leaving it restores
        // all three, even in picker mode, and sets navigationIndex back to -1; opening either
        // editor calls this with false.
        this.navigationMode = navi;

        if (navi) {
            modeSwitch.setVisibility(View.GONE);
            deleteButton.setEnabled(false);
            deleteButton.setAlpha(0.2f);
            shareButton.setEnabled(false);
            shareButton.setAlpha(0.2f);

        } else {
            navigationIndex = -1;
            modeSwitch.setVisibility(View.VISIBLE);
            deleteButton.setEnabled(true);
            deleteButton.setAlpha(1.0f);
            shareButton.setEnabled(true);
            shareButton.setAlpha(1.0f);

        }
    }


    /**
     * Sets up the image loader singleton, makes sure the list containers exist, starts the first
     * all-media load and adds the grid fragment. The load starts before the grid exists, which is
     * why the load callbacks check gridFragment for null.
     */
    private void initImageLoader() {
        try {
            // Low thread priority and a weak-reference memory cache; any failure during setup is
            // ignored.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .memoryCache(new WeakMemoryCache())
                    .build();
            // Initialize ImageLoader with configuration.
            ImageLoader.getInstance().init(config);
        } catch (Exception e) {
        }

        if (items == null) {
            items = new ArrayList<>();
        }

        if (sections == null) {
            sections = new ArrayList<>();
        }

        progressBar = findViewById(R.id.loading);
        reloadAlbum(true);


        gridFragment = FragmentGridAlbum.newInstance(navigationIndex);

        // With a pending index the grid starts fully transparent, since the detail view opens over
        // it straight away.
        if (pendingIndex != -1) {
            gridFragment.setAlphaValue(0.0f);
        }
        gridFragment.setSpanViewType(R.layout.layout_ad);
        getSupportFragmentManager().beginTransaction().add(R.id.ly_grid_album, gridFragment, "frag_grid_album").commit();
        // When scrolling settles (state 0, RecyclerView's idle state), Glide's memory cache is
        // cleared and trimmed. Other code calls this listener with state -1, which this listener
        // takes no action on.
        gridFragment.setScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == 0) {
                    GlideApp.get(ActivityAlbum.this).clearMemory();
                    GlideApp.get(ActivityAlbum.this).trimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
                    MemoryUtil.cleanUp();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

    }

    /**
     * Arms or disarms delete. It swaps the button icon, scales the button to 1.1 while armed, and
     * in the detail view schedules an automatic disarm after 3000 ms. Disarming also ends grid
     * selection and clears every check.
     */
    private void setDeleteMode(boolean b) {
        deleteMode = b;

        if (deleteButton != null) {
            // Uses the armed icon only while arming and when a resource id is set; otherwise the
            // plain delete icon is shown.
            if (b && deleteIconRes > 0) {
                deleteButton.setImageDrawable(ContextCompat.getDrawable(this, deleteIconRes));
            } else {
                deleteButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.album_btn_delete));
            }

            deleteButton.animate()
                    .scaleX(b ? 1.1f : 1.0f)
                    .scaleY(b ? 1.1f : 1.0f)
                    .setDuration(150)
                    .start();
        }



        // Disarming cancels any pending automatic disarm still queued.
        if (uiHandler != null) {
            if (b) {
                if (isDetailShowing()) {
                    uiHandler.sendEmptyMessageDelayed(MSG_DELETE_DISMISS, 3000);
                }
            } else {
                uiHandler.removeMessages(MSG_DELETE_DISMISS);
            }
        }


        // The flags are cleared before leaving selection and redrawing, so the redrawn rows show
        // as unchecked.
        if (!b && gridFragment != null && gridFragment.isLoadingMore()) {
            clearSelectionFlags();

            gridFragment.setLoadingMore(false);
            gridFragment.refreshAll();

            if (gridFragment.getScrollListener() != null) {
                gridFragment.getScrollListener().onScrollStateChanged(null, -1);
            }
        }
    }

    /**
     * Does for the share button what setDeleteMode does for delete: icon swap, 1.1 scale while
     * armed, a 3000 ms MSG_SHARE_DISMISS timer in the detail view, and selection cleared when
     * disarmed.
     */
    private void setShareMode(boolean b) {
        shareMode = b;

        if (shareButton != null) {
            int iconRes = R.drawable.album_btn_share;
            // The armed icon is used only when a resource id is set; 0 keeps the plain share icon.
            if (b && shareIconRes != 0) {
                iconRes = shareIconRes;
            }
            shareButton.setImageDrawable(ContextCompat.getDrawable(this, iconRes));

            shareButton.animate()
                    .scaleX(b ? 1.1f : 1.0f)
                    .scaleY(b ? 1.1f : 1.0f)
                    .setDuration(150)
                    .start();
        }



        if (uiHandler != null) {
            if (b) {
                if (isDetailShowing()) {
                    uiHandler.sendEmptyMessageDelayed(MSG_SHARE_DISMISS, 3000);
                }
            } else {
                uiHandler.removeMessages(MSG_SHARE_DISMISS);
            }
        }


        if (!b && gridFragment != null && gridFragment.isLoadingMore()) {
            clearSelectionFlags();

            gridFragment.setLoadingMore(false);
            gridFragment.refreshAll();

            if (gridFragment.getScrollListener() != null) {
                gridFragment.getScrollListener().onScrollStateChanged(null, -1);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the inherited clickInterval to 1200 on every resume.
        clickInterval = 1200;

        RxBus.getInstance();
    }

    @Override
    protected void onPause() {
        // Clears the disposables before the base class pauses.
        disposables.clear();
        super.onPause();
    }

    /**
     * Stores the dateModified of the first usable media row in the all-media view under
     * lastImageDate2 or lastVideoDate2. loadAlbumWithCallback reads the value back as the date
     * limit for the next load. Bucket views store nothing.
     */
    private void saveLastImageDate() {
        if (currentFolder == null || currentFolder.equals(GalleryLoader.ALL_PHOTOS)) {
            if (items != null && items.size() > 0) {

                for (int i = 0; i < items.size(); i++) {
                    AdapterItem item = items.get(i);
                    if (item != null && item instanceof MediaItem) {
                        MediaItem mi = (MediaItem) item;
                        // Rows with selectedIndex -1 are skipped. A duration of -1 marks an image
                        // and any non-negative duration a video. dateModified has to parse as a
                        // long, or parseLong throws.
                        if (mi.getSelectedIndex() != -1) {
                            if (mi.duration == -1) {
                                if (prefsEditor != null) {
                                    prefsEditor.putLong("lastImageDate2", Long.parseLong(mi.dateModified)).apply();
                                }
                                break;
                            } else if (mi.duration > -1) {
                                if (prefsEditor != null) {
                                    prefsEditor.putLong("lastVideoDate2", Long.parseLong(mi.dateModified)).apply();
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Reloads the current folder, taking the all-media path when currentFolder equals ALL_PHOTOS,
     * and calls albumLoadCallback on that path; currentFolder must not be null.
     */
    public void loadAlbum(AlbumLoadCallback albumLoadCallback) {
        loadAlbumWithCallback(currentFolder.equals(GalleryLoader.ALL_PHOTOS), albumLoadCallback);
    }

    /**
     * Clears items in place, because the grid holds the same list, blocks touches, cancels any
     * running load and starts a new GalleryLoader that fills items and sections. onLoadComplete
     * calls onLoadDone, which turns touch back on 500 ms later.
     */
    public void loadAlbumWithCallback(boolean isAllPhotos, AlbumLoadCallback mCallback) {

        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }

        if (sections == null) {
            sections = new ArrayList<>();
        }

        setTouchEnabled(false);

        // The spinner appears only outside image mode. onLoadDone and MSG_UPDATE_ALBUM hide it.
        if (!isFromCamera && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (loader != null) {
            loader.cancel();
        }

        // The limit is the stored date for this media kind, then defDate2, then Long.MAX_VALUE.
        // Example: a missing lastVideoDate2 reads as -1, and with no defDate2 either the limit
        // becomes Long.MAX_VALUE.
        long defDate;
        if (prefs != null) {
            if (fromVideo) {
                defDate = prefs.getLong("lastVideoDate2", -1);
            } else {
                defDate = prefs.getLong("lastImageDate2", -1);
            }

            if (defDate == -1) {
                defDate = prefs.getLong("defDate2", Long.MAX_VALUE);
            }
        } else {
            defDate = Long.MAX_VALUE;
        }

        // The all-media branch turns line mode off, records ad clicks and calls mCallback after
        // onLoadDone. The bucket branch filters by currentFolder, turns line mode on only when ads
        // are enabled, has no ad provider and does not call mCallback.
        if (isAllPhotos) {

            loader = new GalleryLoader(ActivityAlbum.this);

            loader.setItemClass(MediaItem.class)
                    .setLineMode(false, LineMode.fromOrdinal(CameraConfig.headerInsertMode))
                    .setDataList(items)
                    .setSelectable(!navigationMode)
                    .setAdProvider(new NativeAdItem.AdClickListener() {
                        @Override
                        public void onAdClick(int pos) {
                            if (selectedPositions != null) {
                                selectedPositions.add(pos);
                            }
                        }
                    })
                    .setHeaderList(sections)
                    .setDateLimit(defDate)
                    .setMediaType(fromVideo || !showImages ? GalleryLoader.MediaType.VIDEOS : GalleryLoader.MediaType.IMAGES)
                    .setSectionStyle(sectionListener)
                    .setProgressListener(new GalleryLoader.OnProgressListener() {
                        @Override
                        public void onFirstItem() {
                            // The first row arriving hides the empty notice through
                            // MSG_PROGRESS_DONE before the load completes.
                            if (uiHandler != null) {
                                uiHandler.sendEmptyMessage(MSG_PROGRESS_DONE);
                            }
                        }

                        @Override
                        public void onLoadComplete() {
                            onLoadDone();

                            if (mCallback != null) {
                                mCallback.onAlbumLoaded();
                            }
                        }
                    })
                    .loadItems();

        } else {
            loader = new GalleryLoader(ActivityAlbum.this);

            loader.setItemClass(MediaItem.class)
                    .setLineMode(CameraConfig.adsEnabled ? true : false, LineMode.fromOrdinal(CameraConfig.headerInsertMode))
                    .setDataList(items)
                    .setSelectable(!navigationMode)
                    .setDateLimit(defDate)
                    .setBucketName(currentFolder)
                    .setHeaderList(sections)
                    .setMediaType(fromVideo || !showImages ? GalleryLoader.MediaType.VIDEOS : GalleryLoader.MediaType.IMAGES)
                    .setSectionStyle(sectionListener)
                    .setProgressListener(new GalleryLoader.OnProgressListener() {
                        @Override
                        public void onFirstItem() {
                            if (uiHandler != null) {
                                uiHandler.sendEmptyMessage(MSG_PROGRESS_DONE);
                            }
                        }

                        @Override
                        public void onLoadComplete() {
                            onLoadDone();
                        }
                    })
                    .loadItems();

        }
    }


    public void reloadAlbum(boolean isAllPhotos) {
        loadAlbumWithCallback(isAllPhotos, null);
    }

    /**
     * Appends the next page to items, reusing the current loader in CONTINUE mode. It does nothing
     * before a first load, after the last page, or while items has fewer than 90 rows, so 89 rows
     * never page. When paging completes, the grid gets the grown list and the title is refreshed.
     */
    public void loadMore() {
        if (loader == null) {
            return;
        }

        if (!loader.hasMore()) {
            return;
        }

        if (items == null || items.size() < 90) {
            return;
        }

        loader.setItemClass(MediaItem.class)
                .setDataList(items)
                .setLoadMode(GalleryLoader.LoadMode.CONTINUE)
                .setMediaType(fromVideo || !showImages ? GalleryLoader.MediaType.VIDEOS : GalleryLoader.MediaType.IMAGES)
                .setProgressListener(new GalleryLoader.OnProgressListener() {
                    @Override
                    public void onFirstItem() {

                    }

                    @Override
                    public void onLoadComplete() {
                        if (gridFragment != null) {
                            gridFragment.setItems(items);
                            updateTitle();
                        }
                    }
                })
                .loadItems();

    }

    private void showSelectToast() {
        showToast(false, getString(R.string.select_image));
    }

    /**
     * Target package for sharing, or "..." to let the system chooser pick one. shareItem and
     * shareItems branch on this value.
     */
    private String sharePackage;

    // Returns true when the image is 512 pixels wide or high.
    protected boolean has512PxSide(String path) {
        // inJustDecodeBounds reads only the image size without allocating a bitmap. For an
        // unreadable file outWidth and outHeight are -1, so the result is false.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);

        return o.outWidth == 512 || o.outHeight == 512;
    }

    /**
     * Handles a tap on a grid position. Outside selection it either returns the item to the caller
     * (picker) or opens the detail view with an editor. In selection it toggles the row's check
     * and recomputes its section header's select-all mark. It returns false on every path.
     */
    @Override
    public boolean onItemClick(int position) {
        // Taps are ignored while the progress overlay is up, while the base class refuses clicks,
        // and before the grid exists.
        if (progressLayout != null && progressLayout.isShown()) {
            return false;
        }

        if (!isClickAllowed()) {
            return false;
        }

        if (gridFragment == null) {
            return false;
        }

        AdapterItem item = gridFragment.getItem(position);
        if (item != null && item instanceof MediaItem) {
            // Rows with selectedIndex -1 do not respond to taps.
            if (((MediaItem) item).getSelectedIndex() == -1) {
                return false;
            }
        }

        // Outside selection, a tap opens the item; inside selection, the else branch toggles it.
        if (!gridFragment.isLoadingMore()) {

            if (isImageGetIntent) {
                try {
                    MediaPlayer backgroundAudio = null;
                    if (backgroundAudio != null) {
                        backgroundAudio.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (item != null && item instanceof MediaItem) {
                    if (editImageFragment != null) {
                        editImageFragment.releaseImage();
                    }
                    // The picker result is the Files content URI of the tapped row, with read
                    // permission granted to the caller, and the screen finishes at once.
                    Intent ii = new Intent();
                    ii.setData(ContentUris.withAppendedId(
                            MediaStore.Files.getContentUri("external"), ((MediaItem) item).selectedIndex));
                    ii.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    setResult(RESULT_OK, ii);
                    finish();
                }

            } else {

                // Taps are dropped while the image editor is busy.
                if (editImageFragment != null && editImageFragment.isProcessing()) {
                    return false;
                }

                if (item != null && item instanceof MediaItem) {
                    try {
                        AnalyticsManager.getInstance(ActivityAlbum.this)
                                .sendEvent("Album_Item_Click", "Click", "Position", "" + position);
                    } catch (Exception e) {
                        Logger.e("sendFirebaseAnalytics error");
                    }
                    // Images with a side of exactly 512 pixels are refused with a toast and are
                    // not opened.
                    if (has512PxSide(((MediaItem) item).path)) {
                        showToast(true, "편집할 수 없는 이미지입니다");
                        return false;
                    }

                    // currentPosition holds a grid index here; showFragment turns it into an index
                    // in the pager's list.
                    currentPosition = position;

                    // Glide's memory is cleared before the pager loads full-size pages.
                    GlideApp.get(this).clearMemory();
                    GlideApp.get(this).trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
                    showFragment("frag_album_detail", false);
                }
            }

        } else {
            if (item != null && item instanceof MediaItem) {
                MediaItem media = (MediaItem) item;
                if (media.isChecked) {
                    gridFragment.deselectItem(position);
                    media.isChecked = false;
                } else {
                    gridFragment.selectItem(position);
                    media.isChecked = true;
                }

                gridFragment.refreshItem(position);

                // getPosition is the 1-based section number, so section 3 maps to sections.get(2).
                int mediaPos = ((MediaItem) item).getPosition();
                int albumPos = mediaPos - 1;
                if (sections != null && sections.size() > albumPos) {

                    AlbumHeaderItem albumHeader = sections.get(albumPos);
                    if (albumHeader != null) {
                        // The header's mark is recomputed from the rows after its bound grid
                        // position and redrawn only if the header is currently bound.
                        albumHeader.setAllSelected(hasMoreSelected(albumHeader.getBoundPosition()));

                        if (albumHeader.isBound()) {
                            gridFragment.refreshItem(albumHeader.getBoundPosition());
                        }
                    }
                }
            }
        }


        return false;

    }

    /**
     * Animates the menu height between half the bottom bar and bar plus navigation bar over 200
     * ms. Example: a 200 px bar and 100 px navigation bar open it from 100 to 300 px and close it
     * from 300 to 100 px.
     */
    private void animateBottomMenu(boolean isopen) {
        ValueAnimator anim;
        if (isopen) {
            anim = ValueAnimator.ofFloat(CameraConfig.bottomBarHeight / 2, CameraConfig.bottomBarHeight + CameraConfig.navigationBarHeight);
        } else {
            anim = ValueAnimator.ofFloat(CameraConfig.bottomBarHeight + CameraConfig.navigationBarHeight, CameraConfig.bottomBarHeight / 2);
        }

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float ff = (Float) valueAnimator.getAnimatedValue();
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) menuLayout.getLayoutParams();
                lp.height = (int) ff;
                menuLayout.setLayoutParams(lp);
            }
        });
        anim.setDuration(200);
        anim.start();
    }

    /**
     * Tells whether every media row in the section after the header at grid index pos is checked.
     * An unchecked row gives false; reaching the next header, or a checked last row, gives true.
     * Example: header at 4, rows 5 and 6 checked, header at 7 gives true; with row 6 unchecked it
     * gives false. Navigation mode, or no rows after pos, gives false.
     */
    private boolean hasMoreSelected(int pos) {
        if (gridFragment == null || navigationMode) {
            return false;
        }
        for (int i = pos + 1; i < gridFragment.countItems(); i++) {
            if (gridFragment.getItem(i) instanceof MediaItem) {
                if (!((MediaItem) gridFragment.getItem(i)).isChecked) {
                    return false;
                } else if (i == gridFragment.countItems() - 1) {
                    return true;
                }

            } else if (gridFragment.getItem(i) instanceof AlbumHeaderItem) {
                return true;
            }
        }
        return false;
    }

    /**
     * A long press starts selection with the pressed row checked. It is ignored in picker or
     * navigation mode, while progress is shown, when selection is already on, and when the base
     * class refuses clicks.
     */
    @Override
    public void onItemLongClick(int position) {
        if (isImageGetIntent) {
            return;
        }
        if (navigationMode) {
            return;
        }

        if (progressLayout.isShown()) {
            return;
        }

        if (gridFragment == null) {
            return;
        }

        if (gridFragment.isLoadingMore()) {
            return;
        }

        if (!isClickAllowed()) {
            return;
        }


        AdapterItem item = gridFragment.getItem(position);
        if (item != null && item instanceof MediaItem) {
            if (((MediaItem) item).getSelectedIndex() == -1) {
                return;
            }
            MediaItem media = (MediaItem) item;
            media.isChecked = true;

            gridFragment.selectItem(position);
            gridFragment.setLoadingMore(true);
            gridFragment.refreshItem(position);

            int mediaPos = ((MediaItem) item).getPosition();
            int albumPos = mediaPos - 1;
            if (sections != null && sections.size() > albumPos) {

                AlbumHeaderItem albumHeader = sections.get(albumPos);
                if (albumHeader != null) {
                    albumHeader.setAllSelected(hasMoreSelected(albumHeader.getBoundPosition()));

                    if (albumHeader.isBound()) {
                        gridFragment.refreshItem(albumHeader.getBoundPosition());
                    }
                }
            }
        }

    }

    /**
     * Finishes a load or a delete. It wires item clicks, shows the list or the empty notice, hides
     * the spinner, may open the detail view, and turns touch back on after 500 ms.
     */
    private void onLoadDone() {
        if (items == null) {
            return;
        }
        {

            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    AdapterItem item = items.get(i);
                    // Each MediaItem gets the activity as its click listener, so its item
                    // callbacks reach this class.
                    if (item != null && item instanceof MediaItem) {
                        ((MediaItem) item).setItemClickListener(this);
                    }
                }
                if (gridFragment != null) {
                    // An earlier empty load may have hidden the grid.
                    if (gridFragment.isHidden()) {
                        getSupportFragmentManager().beginTransaction().show(gridFragment).commitAllowingStateLoss();
                    }
                    gridFragment.setItems(items);
                    updateTitle();
                }
                if (emptyText != null) {
                    emptyText.setVisibility(View.INVISIBLE);
                }
            } else {
                // An empty all-media view hides the grid. An empty bucket keeps the grid, with the
                // empty list, so the title still changes to the bucket name.
                if (currentFolder == null || currentFolder.equals(GalleryLoader.ALL_PHOTOS)) {
                    if (gridFragment != null) {
                        gridFragment.hideFragment();
                    }
                } else {
                    if (gridFragment != null) {
                        gridFragment.setItems(items);
                        updateTitle();
                    }
                }
                if (emptyText != null) {
                    emptyText.setVisibility(View.VISIBLE);
                }

            }

            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            if (gridFragment != null && gridFragment.getItems() != null) {

                // A pending index takes priority over showFirstOne. The matching row's index in
                // the grid list becomes currentPosition.
                if (pendingIndex != -1) {
                    for (int i = 0; i < items.size(); i++) {
                        AdapterItem item = items.get(i);
                        if (item != null && item instanceof MediaItem) {
                            if (((MediaItem) item).selectedIndex == pendingIndex) {
                                currentPosition = gridFragment.getItems().indexOf(item);
                                showFragment("frag_album_detail", false);
                                break;
                            }
                        }
                    }
                } else if (showFirstOne && !items.isEmpty()) {
                    showFirstOne = false;
                    try {
                        MediaPlayer backgroundAudio = null;
                        if (backgroundAudio != null && backgroundAudio.isPlaying()) {
                            backgroundAudio.stop();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The newest item, first in items, is opened at its grid index (after its
                    // section header).
                    currentPosition = gridFragment.getItems().indexOf(items.get(0));

                    GlideApp.get(this).clearMemory();
                    GlideApp.get(this).trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
                    showFragment("frag_album_detail", false);


                }
            }

        }

        if (uiHandler != null) {
            // Touch comes back 500 ms after the list is shown, which spaces out taps that arrive
            // while the grid redraws.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setTouchEnabled(true);
                }
            }, 500);
        }

    }

    @Override
    public boolean handleBackPressed() {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (isGuideShowing()) {
            guideFragment.dismiss();
            guideShowing = false;

            return true;
        }
        if (isFirstUse) {
            finish();

        } else {

            // An open save panel always takes the press, whatever its own onBackPressed returns.
            if (getSaveFragment() != null) {
                if (!getSaveFragment().onBackPressed()) {

                }
                return true;
            }

            if (getShareFragment() != null) {
                getShareFragment().onBackPressed();
                return true;
            }


            if (deleteMode) {
                setDeleteMode(false);

            } else if (shareMode) {
                setShareMode(false);

            } else if (isEditImageShowing()) {
                Logger.e("");
                // A pending detail back only brings the menu back and moves the pager to
                // currentPosition, leaving the editor open.
                if (detailBackPending) {

                    if (menuLayout != null) {
                        menuLayout.setVisibility(View.VISIBLE);
                    }

                    detailBackPending = false;

                    if (detailFragment != null) {
                        detailFragment.setCurrentPage(currentPosition);
                    }

                    return true;
                }

                // The editor can consume the press itself, for example to close one of its own
                // panels.
                if (editImageFragment.onBackPressed()) {
                    return true;
                }

                // Leaving the image editor clears the shared editing globals and restarts the ad
                // icon animation.
                CameraConfig.firstRun = false;
                CameraConfig.tempUri = null;
                CameraConfig.editImagePath = null;

                try {
                    if (adIconView != null) {
                        AnimationDrawable anim = (AnimationDrawable) adIconView.getBackground();
                        if (anim != null) {
                            if (!anim.isRunning()) {
                                anim.start();
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e("sam landing error : " + e.toString());
                    e.printStackTrace();
                }

                // A saved edit reloads the current folder, so the new file appears in the grid.
                if (editImageFragment != null && editImageFragment.isSaved()) {
                    reloadAlbum(currentFolder.equals(GalleryLoader.ALL_PHOTOS));
                }

                editImageShown = false;

                // After a pending grid back, the pager is closed unless it handles the back
                // itself, and the grid becomes opaque again. With a pending index the album
                // finishes instead, because it was opened straight into the editor.
                if (gridBackPending) {

                    if (isDetailShowing() && !detailFragment.handleBack()) {
                        detailShown = false;
                        detailFragment = null;
                    }

                    if (gridFragment != null) {
                        gridFragment.setAlphaValue(1.0f);
                    }
                    if (menuLayout != null) {
                        menuLayout.setVisibility(View.VISIBLE);
                    }

                } else if (pendingIndex != -1) {
                    finishAlbum();

                } else {
                    if (isDetailShowing() && !detailFragment.handleBack()) {
                        if (menuLayout != null && menuLayout.getVisibility() != View.VISIBLE) {
                            menuLayout.setVisibility(View.VISIBLE);
                        }

                        clearNewFlags();
                        detailShown = false;
                        detailFragment = null;

                        if (gridFragment != null && gridFragment.getScrollListener() != null) {
                            gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                        }
                    }
                }
            } else if (isEditVideoShowing()) {
                // If the video editor does not consume the press, it is dropped together with the
                // pager under it and the grid's menu comes back.
                if (!editVideoFragment.onBackPressed()) {
                    if (isDetailShowing()) {
                        detailFragment.detachFragment();
                        if (menuLayout != null && menuLayout.getVisibility() != View.VISIBLE) {
                            menuLayout.setVisibility(View.VISIBLE);
                        }

                        clearNewFlags();
                        detailShown = false;
                        detailFragment = null;

                        if (gridFragment != null && gridFragment.getScrollListener() != null) {
                            gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                        }
                    }

                    editVideoShown = false;
                    editVideoFragment = null;
                }
                return true;

            } else if (isDetailShowing()) {
                // The pager gets the press first. If it declines, the pager closes, new flags are
                // cleared, and in video mode the menu shrinks back.
                if (!detailFragment.handleBack()) {

                    clearNewFlags();
                    if (gridFragment != null && gridFragment.getScrollListener() != null) {
                        gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                    }

                    if (fromVideo) {
                        animateBottomMenu(false);
                    }

                    detailShown = false;
                    detailFragment = null;
                }
            } else if (isFolderVisible()) {
                // The folder sheet is dismissed and its flag cleared.
                folderFragment.dismissSheet();

                folderShown = false;
            } else {
                if (progressLayout.isShown()) {
                    return true;
                }

                if (gridFragment == null) {
                    return true;
                }

                // In selection, back ends selection: resetSelection unchecks the rows and every
                // section header is redrawn so its select-all mark clears.
                if (gridFragment.isLoadingMore()) {
                    if (gridFragment.getScrollListener() != null) {
                        gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                    }

                    gridFragment.setLoadingMore(false);
                    resetSelection();


                    if (sections != null) {
                        for (int i = 0; i < sections.size(); i++) {
                            gridFragment.refreshItem(sections.get(i).getBoundPosition());
                        }
                    }


                } else {
                    finishAlbum();
                }
            }

        }

        return true;
    }

    /**
     * Clears isNew from the leading run of new media rows, stopping at the first media row that is
     * not new, then redraws the grid. Rows after that stop keep their flag.
     */
    private void clearNewFlags() {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                AdapterItem item = items.get(i);
                if (item != null && item instanceof MediaItem) {
                    try {
                        MediaItem mi = (MediaItem) item;
                        if (!mi.isNew) {
                            break;
                        } else {
                            mi.isNew = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (gridFragment != null) {
                gridFragment.refreshAll();
            }

        }
    }

    /**
     * Tears the screen down and finishes it. It stores the latest date, releases every row and
     * sets items to null, stops the ad animation, releases the editor and grid, clears Glide,
     * cancels the loader and deletes the albumEdit files in the background. It also sends an
     * analytics event and sets RESULT_CANCELED in picker mode. Afterwards items and sections are
     * null.
     */
    private void finishAlbum() {
        Logger.e("finish");

        if (ImageSaver.getInstance() != null) {
            ImageSaver.getInstance().removeListener(loaderCallback);
        }

        // Has to run before items is released, because it reads the first usable row.
        saveLastImageDate();

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                AdapterItem item = items.get(i);
                item.release();
            }
            items.clear();
            items = null;
        }

        try {
            if (adIconView != null) {
                AnimationDrawable anim = (AnimationDrawable) adIconView.getBackground();
                if (anim != null) {
                    if (anim.isRunning()) {
                        anim.stop();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bottomShadow != null) {
            bottomShadow.setVisibility(View.INVISIBLE);
        }

        if (editImageFragment != null) {
            editImageFragment.releaseImage();
            editImageFragment.detachFragment();
            editImageFragment = null;
        }
        if (gridFragment != null) {
            gridFragment.clearItems();
            gridFragment.detachFragment();
        }

        GlideApp.get(this).clearMemory();
        GlideApp.get(this).trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);

        if (ImageSaver.getInstance() != null) {
            ImageSaver.getInstance().removeListener(loaderCallback);
        }

        if (folders != null) {
            folders.clear();
        }

        if (sections != null) {
            sections.clear();
            sections = null;
        }

        if (loader != null) {
            loader.cancel();
        }

        deleteTempFiles();

        try {
            AnalyticsManager.getInstance(ActivityAlbum.this)
                    .sendEvent("Album_Back", "Album", "Back", "");
        } catch (Exception e) {
            Logger.e("sendFirebaseAnalytics error");
        }

        if (isImageGetIntent) {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    /**
     * Unchecks every media row and sets selectable to false on all of them, without redrawing;
     * callers refresh the grid afterwards.
     */
    private void clearSelectionFlags() {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            AdapterItem item = items.get(i);
            if (item instanceof MediaItem) {
                if (((MediaItem) item).isChecked) {
                    ((MediaItem) item).isChecked = false;
                }
                ((MediaItem) item).selectable = false;
            }
        }
    }

    /**
     * Unlike hasSelection, this expects items to be non-null.
     */
    private boolean hasCheckedItem() {
        for (int i = 0; i < items.size(); i++) {
            AdapterItem item = items.get(i);
            if (item instanceof MediaItem) {
                if (((MediaItem) item).isChecked) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Unchecks only the checked rows, marks them not selectable and redraws each at its grid
     * index. Headers are redrawn too, so their select-all mark clears. Inside, the local items is
     * the grid's list and this.items is the activity's list.
     */
    private void resetSelection() {
        if (gridFragment == null) {
            return;
        }

        if (items == null) {
            return;
        }

        List<AdapterItem> items = gridFragment.getItems();

        for (int i = 0; i < this.items.size(); i++) {
            AdapterItem item = this.items.get(i);
            if (item instanceof MediaItem) {
                if (((MediaItem) item).isChecked) {
                    ((MediaItem) item).isChecked = false;
                    ((MediaItem) item).selectable = false;
                    if (items != null) {
                        int ii = items.indexOf(item);
                        gridFragment.refreshItem(ii);
                    } else {
                        gridFragment.refreshAll();
                    }
                    continue;
                }
            }

            if (item instanceof AlbumHeaderItem) {
                gridFragment.refreshItem(items.indexOf(item));
            }
        }
    }


    @Override
    protected void onClickView(View v) {

        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        if (isGuideShowing()) {
            guideFragment.dismiss();
            guideShowing = false;
        }

        switch (v.getId()) {

            case R.id.btn_go_del:
                clickDel(v);
                break;

            case R.id.btn_go_share:
                clickShare();
                break;


            case R.id.btn_album_finish:
                if (!isClickAllowed()) {
                    return;
                }
                onBackPressed();
                break;

            case R.id.btn_title_header:
                if (!isClickAllowed()) {
                    return;
                }
                clickFolder(null);
                break;
        }
    }

    public void clickMes(View v) {
    }

    private static void onPlaceholderClick(View view) {

    }

    private void noOp() {
    }


    /**
     * A first press with nothing checked in the grid shows a hint, starts selection and arms
     * delete. Once armed, a press with a selection, or in the detail view, deletes. Each press
     * also disarms share and resets the share button's look.
     */
    public void clickDel(View view) {
        if (isImageGetIntent) {
            return;
        }

        if (shareButton != null) {
            shareButton.setImageDrawable(ContextCompat.getDrawable(ActivityAlbum.this, R.drawable.album_btn_share));

            shareButton.setScaleX(1.0f);
            shareButton.setScaleY(1.0f);
        }
        shareMode = false;
        if (!isDetailShowing() && !hasSelection()) {
            showSelectToast();
            if (gridFragment != null) {
                gridFragment.setLoadingMore(true);
            }
            setDeleteMode(true);
            return;
        }

        if (deleteMode) {
            deleteSelected();
        } else {
            setDeleteMode(true);
        }
    }

    /**
     * Starts DeleteMediaTask unless progress is already showing. In the detail view the shown item
     * is checked first, so it is deleted along with any grid selection.
     */
    public void deleteSelected() {
        if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        if (items == null) {
            return;
        }

        if (isDetailShowing()) {
            AdapterItem item = detailFragment.getCurrentItem();
            if (item != null && item instanceof MediaItem) {
                ((MediaItem) item).isChecked = true;
            }
        }

        new DeleteMediaTask().execute(new Void[0]);

    }

    public void markDetailBackPending() {
        detailBackPending = true;
    }

    public void markGridBackPending() {
        gridBackPending = true;
    }

    /**
     * Shows the album again under an editor that is closing: the grid fully opaque and the bottom
     * menu visible.
     */
    public void restoreAlbumView() {
        if (gridFragment != null) {
            gridFragment.setAlphaValue(1.0f);
        }
        if (menuLayout != null) {
            menuLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends a delete on the main thread. The progress wheel goes away, delete mode ends and the
     * grid shows the patched list (or the empty notice). In the detail view the pager drops the
     * item it showed when that item is gone and reports the page that takes its place; a pager
     * left empty is closed together with the editors over it. A false result (a row that could
     * not be deleted) is reported with a toast; what was deleted before it stays deleted.
     */
    private void onDeleteDone(boolean result) {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
        if (!result) {
            showToast(true, getString(R.string.album_delete_failed));
        }

        if (isDetailShowing() && items != null) {
            AdapterItem shown = detailFragment.getCurrentItem();
            if (shown != null && !items.contains(shown)) {
                detailFragment.removeCurrentItem();
            }
            ArrayList<AdapterItem> pages = detailFragment.getItems();
            if (pages == null || pages.isEmpty()) {
                if (editImageFragment != null) {
                    editImageFragment.detachFragment();
                    editImageFragment = null;
                    editImageShown = false;
                }
                if (editVideoFragment != null) {
                    editVideoFragment.detachFragment();
                    editVideoFragment = null;
                    editVideoShown = false;
                }
                detailFragment.detachFragment();
                detailFragment = null;
                detailShown = false;
                if (menuLayout != null) {
                    menuLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Keeps the page in range after a removal. Example: 5 pages left and current
                // position 5 selects page 4.
                detailFragment.selectPosition(Math.min(detailFragment.getCurrentPosition(), pages.size() - 1));
            }
        }

        setDeleteMode(false);
        onLoadDone();
    }

    /**
     * True when at least one media row is checked; false with no items or no grid.
     */
    private boolean hasSelection() {
        if (items == null) {
            return false;
        }

        if (gridFragment == null) {
            return false;
        }

        boolean hasChecked = false;
        for (int i = 0; i < items.size(); i++) {
            AdapterItem item = items.get(i);
            if (item instanceof MediaItem) {
                if (((MediaItem) item).isChecked) {
                    hasChecked = true;
                    break;
                }
            }
        }
        return hasChecked;
    }

    @Override
    public void onItemPreview(int position) {
        mediaClicked = true;
        onItemClick(position);
        mediaClicked = false;
    }


    /**
     * Message codes for uiHandler. 10 hides the empty notice, 11 pushes items to the grid, and 12
     * and 13 disarm delete and share.
     */
    private static final int MSG_PROGRESS_DONE = 10;

    private static final int MSG_UPDATE_ALBUM = 11;
    private static final int MSG_DELETE_DISMISS = 12;
    private static final int MSG_SHARE_DISMISS = 13;

    /**
     * Runs view updates posted from load callbacks and the 3000 ms disarm timers of delete and
     * share.
     */
    private BaseMessageHandler uiHandler = new BaseMessageHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_PROGRESS_DONE:
                    // The load has found its first item, so the album is not empty.
                    if (emptyText != null) {
                        emptyText.setVisibility(View.INVISIBLE);
                    }
                    break;

                case MSG_UPDATE_ALBUM:
                    if (gridFragment != null) {
                        gridFragment.setItems(items);
                        updateTitle();
                    }
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    break;

                // The timer acts only if delete is still armed when it fires.
                case MSG_DELETE_DISMISS:
                    if (deleteMode) {
                        setDeleteMode(false);
                    }
                    break;

                case MSG_SHARE_DISMISS:
                    if (shareMode) {
                        setShareMode(false);
                    }
                    break;
            }
        }

    };


    /**
     * Handles a select-all tap on the header at grid index section. If the header is all-selected,
     * rows up to the next header are unchecked; otherwise they are checked. The mark flips when
     * the scan reaches the next header or the last row. After selecting, selection stays on; after
     * deselecting, it stays on only while some row is still checked.
     */
    private AlbumHeaderItem.SelectAllListener sectionListener = new AlbumHeaderItem.SelectAllListener() {
        @Override
        public void onSelectAllClick(int section) {
            if (gridFragment == null) {
                return;
            }

            for (int i = section + 1; i < gridFragment.countItems(); i++) {
                AlbumHeaderItem sectionHeader = (AlbumHeaderItem) gridFragment.getItem(section);
                if (sectionHeader == null) {
                    continue;
                }
                if (sectionHeader.isAllSelected()) {
                    if (gridFragment.getItem(i) instanceof MediaItem) {
                        gridFragment.deselectItem(i);
                        ((MediaItem) gridFragment.getItem(i)).isChecked = false;
                        gridFragment.refreshItem(i);

                        // The last grid row ends the section as well, so the mark is flipped
                        // there.
                        if (i == gridFragment.countItems() - 1) {
                            gridFragment.setLoadingMore(hasCheckedItem());

                            sectionHeader.setAllSelected(false);
                            gridFragment.refreshItem(sectionHeader.getBoundPosition());
                        }

                    } else if (gridFragment.getItem(i) instanceof AlbumHeaderItem) {
                        gridFragment.setLoadingMore(hasCheckedItem());

                        sectionHeader.setAllSelected(false);
                        gridFragment.refreshItem(sectionHeader.getBoundPosition());
                        break;
                    }
                } else {
                    if (gridFragment.getItem(i) instanceof MediaItem) {
                        gridFragment.selectItem(i);
                        ((MediaItem) gridFragment.getItem(i)).isChecked = true;
                        gridFragment.refreshItem(i);

                        if (i == gridFragment.countItems() - 1) {
                            gridFragment.setLoadingMore(true);

                            sectionHeader.setAllSelected(true);
                            gridFragment.refreshItem(sectionHeader.getBoundPosition());
                        }
                    } else if (gridFragment.getItem(i) instanceof AlbumHeaderItem) {
                        gridFragment.setLoadingMore(true);

                        sectionHeader.setAllSelected(true);
                        gridFragment.refreshItem(sectionHeader.getBoundPosition());
                        break;
                    }
                }
            }
        }
    };

    /**
     * The title always shows the current folder name.
     */
    private void updateTitle() {
        if (titleText != null) {
            titleText.setText(currentFolder);
        }
    }

    /**
     * Header callbacks: a tap opens the folder sheet, and the switch sets showImages and reloads,
     * with false making loads ask for videos.
     */
    private AlbumHeaderItem.HeaderListener headerListener = new AlbumHeaderItem.HeaderListener() {
        @Override
        public void onHeaderClick() {
            if (!isClickAllowed()) {
                return;
            }
            clickFolder(null);
        }

        @Override
        public void onSwitchChanged(boolean isOn) {
            if (!isClickAllowed()) {
                return;
            }

            showImages = isOn;
            reloadAlbum(currentFolder.equals(GalleryLoader.ALL_PHOTOS));
        }
    };

    /**
     * Opens the folder sheet, or closes it when it is already open. Grid selection is ended first,
     * folders is emptied, and a bucket load starts on a new GalleryLoader. The sheet is then shown
     * with whatever folders holds, and onFinish updates it if the sheet is still open.
     */
    public void clickFolder(View v) {
        if (isGuideShowing()) {
            guideFragment.dismiss();
            guideShowing = false;
        }

        if (gridFragment == null) {
            return;
        }

        if (gridFragment.isLoadingMore()) {
            clearSelectionFlags();

            gridFragment.setLoadingMore(false);
            gridFragment.refreshAll();
        }


        if (folders == null) {
            folders = new ArrayList<>();
        } else {
            folders.clear();
        }
        if (isFolderShowing()) {
            if (bottomSheet != null) {
                bottomSheet.dismissSheet();
                return;
            }
        }
        if (folders.size() == 0) {

            if (loader == null) {
                loader = new GalleryLoader(this);
            }
            new GalleryLoader(this).setItemClass(ItemInfo.class)
                    .setDataList(folders)
                    .setMediaType(fromVideo || !showImages ? GalleryLoader.MediaType.VIDEOS : GalleryLoader.MediaType.IMAGES)
                    .setFinishListener(new GalleryLoader.OnFinishListener() {
                        @Override
                        public void onFinish() {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                            if (isFolderShowing()) {
                                folderFragment.updateFolders(folders, currentFolder, fromVideo);
                            }

                            // Fewer than 3 folders peek a fifth of the screen, for example 2400 px
                            // gives 480 px; otherwise a third, 800 px.
                            if (folders != null && folders.size() < 3) {
                                bottomSheet.setPeekSheetTranslation(CameraConfig.screenSize.y / 5);

                            } else {
                                bottomSheet.setPeekSheetTranslation(CameraConfig.screenSize.y / 3);

                            }
                        }
                    }).loadBuckets();
        }

        showFragment("frag_folder", false);
    }

    /**
     * Switches to the chosen bucket and reloads. Choosing the ALL_PHOTOS label reloads the
     * all-media view.
     */
    public void onFolderChosen(int listIndex, String bucketName) {
        Logger.e("name : " + bucketName);

        folderIndex = listIndex;
        currentFolder = bucketName;

        reloadAlbum(currentFolder.equals(GalleryLoader.ALL_PHOTOS));

    }

    /**
     * Works like clickDel for sharing. A first press with no selection shows a hint, starts
     * selection and arms share. With a selection, in the video detail view, or when share is
     * already armed, it opens the share panel with the chooser as the default target.
     */
    public void clickShare() {
        if (isImageGetIntent) {
            return;
        }
        if (deleteButton != null) {
            deleteButton.setImageDrawable(ContextCompat.getDrawable(ActivityAlbum.this, R.drawable.album_btn_delete));

            deleteButton.setScaleX(1.0f);
            deleteButton.setScaleY(1.0f);
        }
        deleteMode = false;

        if (!isDetailShowing() && !hasSelection()) {
            showSelectToast();
            if (gridFragment != null) {
                gridFragment.setLoadingMore(true);
            }
            setShareMode(true);
            return;
        }


        if (hasSelection()) {
            // The target starts as "..." (the chooser) until the share panel reports a chosen
            // label.
            sharePackage = "...";
            try {
                AnalyticsManager.getInstance(ActivityAlbum.this)
                        .sendEvent("Share_Clcik", "Share", "Click", "Gallery");
            } catch (Exception e) {
                Logger.e("sendFirebaseAnalytics error");
            }

            shareSelected(true);
        } else if ((fromVideo) && isDetailShowing()) {
            sharePackage = "...";
            try {
                AnalyticsManager.getInstance(ActivityAlbum.this)
                        .sendEvent("Share_Clcik", "Share", "Click", "Gallery");
            } catch (Exception e) {
                Logger.e("sendFirebaseAnalytics error");
            }
            shareSelected(true);
        } else if (shareMode) {
            sharePackage = "...";
            try {
                AnalyticsManager.getInstance(ActivityAlbum.this)
                        .sendEvent("Share_Clcik", "Share", "Click", "Gallery");
            } catch (Exception e) {
                Logger.e("sendFirebaseAnalytics error");
            }
            shareSelected(true);
        } else {
            setShareMode(true);
        }
    }

    /**
     * The flag is not read; the share panel always opens, and choosing a target in it calls
     * shareItems.
     */
    private void shareSelected(boolean share) {
        showShareFragment();
    }

    private void shareItem(UriInfo uriInfo) {
        Intent intent = new Intent();
        if (uriInfo.type == 1) {
            intent.setType("image/*");

        } else {
            intent.setType("video/*");
        }
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uriInfo.uri);
        String tag = sharePackage.equals("com.naver.android.pholar") ? "#캔디카메라" : CameraConfig.beautyCamHashtags ? "#BeautyCamApp #makeup #makeupcam" : "#makeup #makeupcam";
        intent.putExtra(Intent.EXTRA_TEXT, tag);
        if (!sharePackage.equals("...")) {
            intent.setPackage(sharePackage);

            try {
                startActivity(intent);
            } catch (Exception e) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + sharePackage));
                startActivity(intent);
            }

        } else {
            intent = Intent.createChooser(intent, "Choose");
            startActivity(intent);
        }
    }

    /**
     * Turns the video shown in the detail view into a GIF in CameraConfig.saveDirWithSlash, with
     * progress on the wheel, then records it in MediaStore and shows a toast. Images and grid mode
     * do nothing. currentPosition is used as an index into items here.
     */
    public void saveGif() {
        if (items == null) {
            return;
        }

        if (currentPosition < 0 || currentPosition >= items.size()) {
            return;
        }

        if (isDetailShowing()) {
            AdapterItem item = items.get(currentPosition);
            if (item instanceof MediaItem) {
                UriInfo uriInfo = new UriInfo();
                Uri baseUri = MediaStore.Files.getContentUri("external");
                uriInfo.uri = ContentUris.withAppendedId(baseUri, ((MediaItem) item).selectedIndex);
                uriInfo.type = ((MediaItem) item).duration > -1 ? 3 : 1;

                if (uriInfo.type == 3) {
                    // Encoding runs on an io scheduler thread, and the observer callbacks come
                    // back on the main thread.
                    Observable.create((ObservableOnSubscribe<Object>) emit -> {
                        MediaItem item2 = (MediaItem) item;
                        // The GIF is named after the video file without its extension: a path
                        // ending in /clip.mp4 gives clip.gif. The path needs both a slash and a
                        // dot, or substring throws.
                        String title = item2.path.substring(item2.path.lastIndexOf("/") + 1, item2.path.lastIndexOf(".")) + ".gif";

                        GifEncoder writer = new GifEncoder(2);
                        writer.setListener((left, right) -> {
                            Logger.e("roagif save end : " + left + " " + right);

                            // Per the listener contract used here, left == GifEncoder.DONE signals that
                            // encoding is finished and the title is emitted. Any other pair is a
                            // progress report.
                            if (left == GifEncoder.DONE) {
                                emit.onNext(title);
                            } else {
                                if (left <= right) {
                                    if (progressWheel != null) {
                                        // Maps the count onto wheel degrees and a percent.
                                        // Example: left 30 of right 120 gives 90 degrees and
                                        // "25%".
                                        int prog = (int) (left / (float) right * 360);
                                        progressWheel.setProgress(prog);
                                        progressWheel.setText(((int) (prog / 3.6f)) + "%");
                                    }

                                } else {
                                    // A count past its total swaps the wheel overlay for the plain
                                    // spinner.
                                    progressLayout.setVisibility(View.GONE);

                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });

                        File palette = new File(CameraConfig.saveDirWithSlash);
                        if (!palette.exists()) {
                            palette.mkdirs();
                        }
                        String name = title;

                        // The duration is passed multiplied by 1000, together with a fixed 400 as
                        // the third numeric argument. The output path is saveDirWithSlash plus the
                        // title, so saveDirWithSlash must end with a separator.
                        boolean result = writer.encode(this, uriInfo.uri,
                                0L, item2.duration * 1000, 400L,
                                CameraConfig.saveDirWithSlash + name, CameraConfig.saveDirWithSlash);
                        if (!result) {
                            // Failure is reported as an error. Success is reported only through
                            // the listener's DONE call, which emits the title.
                            emit.onError(new Exception("fail"));
                        }
                        Logger.e("roagif save start " + item2.duration * 1000 + " " + name);
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
                        @Override
                        public void onSubscribe(Disposable disposable) {

                            if (progressLayout != null) {
                                progressLayout.setVisibility(View.VISIBLE);
                            }
                            if (progressWheel != null) {
                                progressWheel.setProgress(0);
                            }
                        }

                        @Override
                        public void onNext(Object name) {
                            if (progressLayout != null) {
                                progressLayout.setVisibility(View.GONE);
                            }
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            // The new file is registered in MediaStore so it shows up in
                            // galleries. The time is taken now, in milliseconds; insertGifRecord
                            // stores the added and modified columns in seconds, as MediaStore does.
                            insertGifRecord(getContentResolver(), (String) name, (String) name, System.currentTimeMillis(), CameraConfig.saveDirWithSlash + name);
                            showToast(false, CameraConfig.saveDirWithSlash + name + " - " + getString(R.string.gif_saved));

                        }

                        @Override
                        public void onError(Throwable e) {
                            showToast(true, getString(R.string.gif_not_saved));
                            if (progressLayout != null) {
                                progressLayout.setVisibility(View.GONE);
                            }
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });


                }
            }

        }
    }

    /**
     * Inserts an image/gif row for a file already written at path. time is in milliseconds:
     * datetaken keeps it, while date_added and date_modified get whole seconds, so 5,000 ms
     * becomes 5. It returns the new row's URI from the resolver.
     */
    private Uri insertGifRecord(ContentResolver resolver, String title, String displayName, long time, String path) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("_display_name", displayName);
        values.put("datetaken", time);
        values.put("date_added", time / 1000);
        values.put("date_modified", time / 1000);
        values.put("mime_type", "image/gif");
        values.put("_data", path);
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void shareItems() {
        int shareMultiple = 0;

        ArrayList<UriInfo> uriInfos = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();

        if (isDetailShowing()) {
            // In the detail view only the row at currentPosition in items is shared.
            if (items.size() > currentPosition) {
                AdapterItem item = items.get(currentPosition);
                if (item instanceof MediaItem) {
                    UriInfo uriInfo = new UriInfo();
                    Uri baseUri = MediaStore.Files.getContentUri("external");
                    uriInfo.uri = ContentUris.withAppendedId(baseUri, ((MediaItem) item).selectedIndex);
                    uriInfo.type = ((MediaItem) item).duration > -1 ? 3 : 1;
                    uriInfos.add(uriInfo);
                    uris.add(uriInfo.uri);

                    if (uriInfo.type == 3) {
                        shareMultiple = 1;
                    }
                }
            }

        } else {
            for (int i = 0; i < items.size(); i++) {
                AdapterItem item = items.get(i);
                if (!(item instanceof MediaItem)) {
                    continue;
                }

                MediaItem media = (MediaItem) item;
                if (media.isChecked) {
                    UriInfo uriInfo = new UriInfo();
                    Uri baseUri = MediaStore.Files.getContentUri("external");
                    uriInfo.uri = ContentUris.withAppendedId(baseUri, media.selectedIndex);
                    uriInfo.type = media.duration > -1 ? 3 : 1;
                    uriInfos.add(uriInfo);
                    uris.add(uriInfo.uri);

                    if (uriInfo.type == 3) {
                        shareMultiple = 1;
                    }
                }
            }
        }

        // Several items with no named target go straight to the chooser; with a named target they
        // are sent to that package, and if no activity takes them, a market details page opens.
        if (uriInfos.size() > 1 && sharePackage.equals("...")) {
            Intent intent = new Intent();
            intent.setType(shareMultiple == 1 ? "*/*" : "image/*");
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(intent, "Choose"));

        } else if (uriInfos.size() > 1) {
            Intent intent = new Intent();
            if (shareMultiple == 1) {
                intent.setType("*/*");
            } else {
                intent.setType("image/*");
            }
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            if (!sharePackage.equals("...")) {
                intent.setPackage(sharePackage);
            }

            try {
                startActivity(intent);
            } catch (Exception e) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + sharePackage));
                startActivity(intent);
            }

        } else if (uriInfos.size() > 0) {
            shareItem(uriInfos.get(0));
        } else {
            showSelectToast();
            if (gridFragment != null) {
                gridFragment.setLoadingMore(true);
            }
        }
    }

    @Override
    protected void rotateViews(int duration, int fromDegrees, int toDegrees, float degrees, boolean animate) {
        if (animate) {
            if (adIconView != null && adIconView.getVisibility() == View.VISIBLE) {
                adIconView.animate().setDuration(250).rotation(degrees);
            }

            if (shareButton != null) {
                shareButton.animate().setDuration(250).rotation(degrees);
            }
            if (deleteButton != null) {
                deleteButton.animate().setDuration(250).rotation(degrees);
            }

            if (isEditImageShowing()) {
                editImageFragment.rotateViews(degrees);
            }

            if (isEditVideoShowing()) {
                editVideoFragment.rotateButtons(degrees, 250);
            }
            if (isDetailShowing()) {
                detailFragment.rotateInfoButton(degrees, 250);
            }

            if (gridFragment != null) {
                gridFragment.setRotation(degrees);
            }
        }
    }


    /**
     * Open when the pager exists and is visible, or has been committed and flagged but is not yet
     * visible.
     */
    private boolean isDetailShowing() {
        return detailFragment != null && (detailFragment.isVisible() || detailShown);
    }

    private boolean isFolderVisible() {
        return folderFragment != null && (folderFragment.isVisible() || folderShown);
    }

    /**
     * Opens a layer by tag. frag_album_detail builds the pager from the grid and may chain into an
     * editor. TAG_FRAG_EDIT and frag_edit_video open the editors, frag_folder the bottom sheet and
     * frag_guide the guide. Existing pager and editor fragments are shown again rather than
     * recreated; the folder fragment is created anew each time.
     */
    protected void showFragment(String type, boolean pushStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch (type) {

            case "frag_album_detail":
                // gridFragment must exist here. An empty grid opens nothing.
                List<AdapterItem> detailItems = gridFragment.getItems();
                if (detailItems == null || detailItems.isEmpty()) {
                    return;
                }

                ArrayList<AdapterItem> mediaItems = new ArrayList<>(detailItems);

                Logger.e("remove before " + detailItems.size() + " " + mediaItems.size());

                // Pager pages are the enabled grid rows minus draggable ads. Example: grid
                // [header, A, B, header, C] with both headers not enabled becomes [A, B, C].
                for (int i = mediaItems.size() - 1; i >= 0; i--) {
                    AdapterItem no = mediaItems.get(i);
                    if (!no.isEnabled()) {
                        mediaItems.remove(i);
                    } else if (mediaItems.get(i) instanceof NativeAdItem && ((NativeAdItem) mediaItems.get(i)).isDraggable()) {
                        mediaItems.remove(i);
                    }

                }
                Logger.e("remove after " + detailItems.size() + " " + mediaItems.size());

                AdapterItem current = detailItems.get(currentPosition);
                // Moves currentPosition from a grid index to a pager index. In the example above,
                // grid index 4 (C) becomes 2.
                currentPosition = mediaItems.indexOf(current);

                if (detailFragment == null) {
                    detailFragment = new FragmentAlbumDetail();
                    // When the pager hides its controls, that is handled like a back press.
                    detailFragment.setControlsListener(new FragmentAlbumDetail.ControlsListener() {
                        @Override
                        public void setControlsVisible(boolean b) {
                            if (!b) {
                                handleBackPressed();
                            }
                        }
                    });
                    detailFragment.setCallback(new FragmentAlbumDetail.OnDetailCallback() {
                        @Override
                        public void onItemSelected(boolean isImage, int dateToken, String name, String path, String date, int position) {

                            // When the pager selects a page, the page's row is found in items and
                            // its details are copied into the CameraConfig editing globals, which
                            // the image editor reads.
                            if (position != -1 && path != null) {
                                int index = -1;
                                // Searches items from the pager's position onward for the row with
                                // the same path; a match becomes currentPosition, and no match
                                // leaves it unchanged.
                                for (int i = position; i < items.size(); i++) {
                                    if (items.get(i) instanceof MediaItem
                                            && path.equals(((MediaItem) items.get(i)).getPath())) {
                                        index = i;
                                        break;
                                    }
                                }
                                if (index > -1) {
                                    currentPosition = index;
                                }

                                if (isImage) {
                                    if (editImageFragment != null) {
                                        editImageFragment.getPageListener().pageChanged();
                                    }
                                    // Selecting an image page stops the ad icon animation and
                                    // clears both pending-back flags.
                                    try {
                                        if (adIconView != null) {
                                            AnimationDrawable anim = (AnimationDrawable) adIconView.getBackground();
                                            if (anim != null) {
                                                if (anim.isRunning()) {
                                                    anim.stop();
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        Logger.e("sam landing error : " + e.toString());
                                        e.printStackTrace();
                                    }

                                    detailBackPending = false;
                                    gridBackPending = false;

                                    // With the editor already open it gets the new page: firstRun
                                    // is set, the GPU view is released, the logo is cleared once
                                    // EXIF info loads, and the pager's bitmap for that page
                                    // becomes the edit bitmap if it is still usable.
                                    if (isEditImageShowing()) {
                                        CameraConfig.firstRun = true;
                                        CameraConfig.tempUri = Uri.parse("file://" + path);
                                        CameraConfig.editImageId = dateToken;
                                        CameraConfig.editImagePath = path;
                                        CameraConfig.editImageName = name;
                                        CameraConfig.editImageDate = date;
                                        CameraConfig.editImageOriginalDate = CameraConfig.editImageDate;

                                        editImageFragment.releaseGpuView();
                                        LogoManager.getInstance(ActivityAlbum.this).loadExifInfo(new LogoManager.OnLoadDoneListener() {
                                            @Override
                                            public void onLoadDone() {
                                                editImageFragment.clearLogo();
                                            }
                                        });

                                        if (detailFragment != null) {
                                            Bitmap bitmap = detailFragment.getBitmapAt(position);
                                            if (bitmap != null && !bitmap.isRecycled()) {
                                                Logger.e("robin current image resize set : " + bitmap.getWidth() + " " + bitmap.getHeight());
                                                editImageFragment.setEditBitmap(bitmap);
                                            }
                                        }
                                    } else {
                                        CameraConfig.tempUri = Uri.parse("file://" + path);
                                        CameraConfig.editImageId = dateToken;
                                        CameraConfig.editImagePath = path;
                                        CameraConfig.editImageName = name;
                                        CameraConfig.editImageDate = date;
                                        CameraConfig.editImageOriginalDate = CameraConfig.editImageDate;
                                    }

                                } else {
                                    // A video page closes the image editor through its own back
                                    // handling.
                                    if (isEditImageShowing()) {
                                        editImageFragment.onBackPressed();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onImageLoaded(int page, Bitmap bitmap, MediaItem item) {

                            // A bitmap that finishes loading reaches the open image editor only if
                            // it belongs to the page currently shown, so a late load for another
                            // page cannot replace it.
                            if (isDetailShowing() && detailFragment.getCurrentPosition() == page) {
                                if (isEditImageShowing()) {
                                    if (bitmap != null && !bitmap.isRecycled()) {
                                        if (item != null) {
                                            CameraConfig.tempUri = Uri.parse("file://" + item.path);
                                            CameraConfig.editImageId = item.selectedIndex;
                                            CameraConfig.editImagePath = item.path;
                                            CameraConfig.editImageName = item.bucketName;
                                            CameraConfig.editImageDate = item.dateModified;
                                            CameraConfig.editImageOriginalDate = CameraConfig.editImageDate;
                                        }
                                        Logger.e("robin current image resize set : " + bitmap.getWidth() + " " + bitmap.getHeight());
                                        editImageFragment.setEditBitmap(bitmap);
                                    }
                                }
                            }
                        }
                    });
                    // The pager gets the filtered list and the converted start page.
                    detailFragment.setItems(mediaItems, currentPosition);
                    fragmentTransaction.add(R.id.ly_video_album_detail, detailFragment, type);
                    fragmentTransaction.commitAllowingStateLoss();
                } else {
                    if (detailFragment.isHidden()) {
                        fragmentTransaction.show(detailFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }

                // Flagged right away, before the commit makes the pager visible.
                detailShown = true;

                if (gridFragment != null && gridFragment.getScrollListener() != null) {
                    gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                }

                // Unless the tap was a preview, the matching editor opens over the pager: the
                // image editor for duration -1, the video editor otherwise. The menu is then
                // hidden.
                if (current != null && current instanceof MediaItem) {
                    if (!mediaClicked) {
                        if (((MediaItem) current).duration == -1) {
                            showFragment("TAG_FRAG_EDIT", false);
                        } else {
                            showFragment("frag_edit_video", false);
                        }

                        if (menuLayout != null) {
                            menuLayout.setVisibility(View.INVISIBLE);
                        }

                    }
                }
                break;

            case "TAG_FRAG_EDIT":
                if (editImageFragment == null) {
                    editImageFragment = new FragmentEditImage();
                    editImageFragment.setUriListener(new UriListener() {
                        @Override
                        public void onImageSaved(Uri path) {
                            showSaveFragment(path);
                        }

                        @Override
                        public void onImageShared(Uri path) {

                            showShareFragment();
                        }

                    });

                    // The editor is told it comes from the album, passed the first-use flag and
                    // the navigation index.
                    Bundle args = new Bundle();
                    args.putBoolean("isFromAlbum", true);
                    args.putBoolean("isFromAlbumCamera", false);
                    args.putBoolean("isFirstUse", isFirstUse);
                    args.putInt("navigation", navigationIndex);

                    editImageFragment.setArguments(args);

                    fragmentTransaction.add(R.id.ly_edit,
                            editImageFragment,
                            type);

                    fragmentTransaction.commitAllowingStateLoss();
                } else {
                    if (editImageFragment.isHidden()) {
                        fragmentTransaction.show(editImageFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }

                // The editor is scaled by the base class's baseOffset and loads the pager's
                // current file.
                editImageFragment.setBaseScale((float) baseOffset);
                if (detailFragment != null) {
                    editImageFragment.loadImage(detailFragment.getCurrentPath());
                }
                editImageShown = true;

                // Opening an editor ends navigation mode, so delete and share work again.
                setNavigationMode(false);

                break;

            case "frag_edit_video":
                if (editVideoFragment == null) {
                    editVideoFragment = new FragmentEditVideo();
                    // Volume changes in the video editor set the pager's volume through
                    // setDetailProgress.
                    editVideoFragment.setVolumeChangeListener(current2 -> setDetailProgress(current2));

                    Bundle args = new Bundle();
                    args.putBoolean("isFromAlbum", true);
                    args.putBoolean("isFromAlbumCamera", false);
                    args.putBoolean("isFirstUse", isFirstUse);
                    args.putInt("navigation", navigationIndex);

                    editVideoFragment.setArguments(args);

                    fragmentTransaction.add(R.id.ly_edit_video,
                            editVideoFragment,
                            type);

                    fragmentTransaction.commitAllowingStateLoss();
                } else {
                    if (editVideoFragment.isHidden()) {
                        fragmentTransaction.show(editVideoFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }

                editVideoFragment.setOffset(baseOffset);

                editVideoShown = true;

                setNavigationMode(false);

                break;


            case "frag_folder":

                // A new folder fragment is attached to the bottom sheet each time the sheet opens.
                folderFragment = new AlbumFolderFragment();

                folderFragment.attach(fragmentTransaction, R.id.bottomsheet);
                folderFragment.updateFolders(folders, currentFolder, fromVideo);

                folderShown = true;
                // The dismiss listener is added only once, because the sheet keeps its listeners
                // across openings.
                if (!folderDismissListenerAdded) {
                folderDismissListenerAdded = true;
                bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                    @Override
                    public void onDismissed(BottomSheetLayout bottomSheet) {
                        Logger.e("");
                        if (folderBackground != null) {
                            folderBackground.clearAnimation();
                            if (folderBackground.getVisibility() == View.VISIBLE) {
                                folderBackground.setVisibility(View.INVISIBLE);
                                folderBackground.startAnimation(AnimationUtils.loadAnimation(ActivityAlbum.this, R.anim.fade_out));
                            }
                        }
                        folderShown = false;
                        if (folderFragment != null) {
                            folderFragment.onSheetDismissed();
                        }
                    }
                });
                }

                // The dimmed background fades in with the sheet, and the dismiss listener fades it
                // out again. The listener is added only the first time the folder sheet opens.
                folderBackground.setVisibility(View.VISIBLE);
                folderBackground.startAnimation(AnimationUtils.loadAnimation(ActivityAlbum.this, R.anim.fade_in));

                break;

            case "frag_guide":
                // The guide is built only once; later calls with this tag do nothing.
                if (guideFragment == null) {

                    final ConstraintLayout guideLayout = findViewById(R.id.ly_fragment_guide);

                    guideFragment = new FragmentGuide();
                    guideFragment.setOnGuideListener(new FragmentGuide.GuideListener() {
                        @Override
                        public void onGuideFinishAnimation(boolean isCleared) {
                            if (guideLayout != null) {
                                guideLayout.setVisibility(View.GONE);
                            }
                        }
                    });

                    guideFragment.setGuideType(FragmentGuide.GuideStep.ALBUM_CHOOSE_DIRECTORY);

                    guideLayout.setVisibility(View.VISIBLE);

                    guideLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (guideFragment != null) {

                                // Touches on the guide layer are always consumed. When dismiss
                                // reports success, the flag and the touch listener are removed.
                                if (guideFragment.dismiss()) {
                                    guideShowing = false;
                                    guideLayout.setOnTouchListener(null);
                                }
                            }

                            return true;
                        }
                    });
                    // commitNow adds the guide at once, so its state is ready before guideShowing
                    // is set.
                    getSupportFragmentManager().beginTransaction().add(R.id.ly_fragment_guide, guideFragment, type).commitNowAllowingStateLoss();

                    guideShowing = true;
                }
                break;

        }
    }

    private void setDetailProgress(int current) {
        if (detailFragment != null) {
            // Maps the video bar's 0–15 volume onto 0.0–1.0, so 15 becomes 1.0.
            detailFragment.setVolume((float) (current / (float) 15));
        }
    }

    protected boolean isEditImageShowing() {
        // Open when the editor exists and is visible or flagged as shown.
        return editImageFragment != null && (editImageFragment.isVisible() || editImageShown);
    }

    private boolean isEditVideoShowing() {
        return editVideoFragment != null && (editVideoFragment.isVisible() || editVideoShown);
    }

    protected boolean isFolderShowing() {
        return folderFragment != null && (folderFragment.isVisible() || folderShown);
    }

    /**
     * Lists the files directly inside filesDir/albumEdit on the calling thread and deletes them on
     * a new thread. The thread holds the activity's monitor, so two such threads run one after the
     * other. The contents of subfolders are not walked.
     */
    private void deleteTempFiles() {
        File file = new File(getFilesDir() + "/albumEdit");
        if (file.exists() && file.isDirectory()) {
            final File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ActivityAlbum.this) {
                            for (File f2 : files) {
                                if (f2 != null && f2.exists()) {
                                    Logger.e("delete : " + f2.getName());
                                    f2.delete();
                                }
                            }
                        }
                    }
                }).start();
            }
        }
    }

    private boolean isGuideShowing() {
        return guideFragment != null && (guideFragment.isVisible() || guideShowing);
    }

    /**
     * Adds the save panel for a saved image. Its share action swaps it for the share panel, close
     * tears down the editor and pager and shows the grid, editMore only removes the panel, and
     * goHome finishes the album.
     */
    private void showSaveFragment(Uri path) {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.frame_save, SaveFragment.newInstance(path, new SaveFragment.SaveActionListener() {
                    @Override
                    public void share() {
                        if (getSaveFragment() != null) {
                            getSaveFragment().remove();
                        }
                        showShareFragment();
                    }

                    @Override
                    public void close() {
                        if (getSaveFragment() != null) {
                            getSaveFragment().remove();
                        }
                        if (editImageFragment != null) {

                            editImageFragment.detachFragment();

                            CameraConfig.firstRun = false;
                            CameraConfig.tempUri = null;
                            CameraConfig.editImagePath = null;

                            try {
                                if (adIconView != null) {
                                    AnimationDrawable anim = (AnimationDrawable) adIconView.getBackground();
                                    if (anim != null) {
                                        if (!anim.isRunning()) {
                                            anim.start();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Logger.e("sam landing error : " + e.toString());
                                e.printStackTrace();
                            }

                            // isSaved is read after detaching, while the field still holds the
                            // editor, so a saved edit still triggers a reload.
                            if (editImageFragment != null && editImageFragment.isSaved()) {
                                reloadAlbum(currentFolder.equals(GalleryLoader.ALL_PHOTOS));
                            }

                            editImageFragment = null;
                            editImageShown = false;

                            if (detailFragment != null) {
                                detailFragment.detachFragment();

                                clearNewFlags();

                                if (gridFragment != null && gridFragment.getScrollListener() != null) {
                                    gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                                }

                                if (fromVideo) {
                                    animateBottomMenu(false);
                                }

                                detailShown = false;
                                detailFragment = null;
                            }

                            if (menuLayout != null) {
                                menuLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void editMore() {
                        if (getSaveFragment() != null) {
                            getSaveFragment().remove();
                        }
                    }

                    @Override
                    public void goHome() {
                        finishAlbum();
                    }
                }), SaveFragment.TAG)
                .commitNowAllowingStateLoss();
    }

    /**
     * Adds the share panel. Choosing a target in it shares the current selection or the shown
     * item.
     */
    private void showShareFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.frame_share, ShareFragment.newInstance(new ShareFragment.TargetSelectListener() {
                    @Override
                    public void onTargetSelected(ImageItem item) {
                        try {
                            AnalyticsManager.getInstance(ActivityAlbum.this)
                                    .sendEvent("Share_Clcik", "Share", "Click", "Gallery");
                        } catch (Exception e) {
                            Logger.e("sendFirebaseAnalytics error");
                        }
                        // The target's label becomes sharePackage, which shareItems and shareItem
                        // use as the package to send to.
                        sharePackage = item.getLabel();
                        shareItems();
                    }
                }), ShareFragment.TAG)
                .commitNowAllowingStateLoss();
    }

    /**
     * Finds the save panel by its tag, or null when it is not added.
     */
    private SaveFragment getSaveFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag(SaveFragment.TAG);
        if (f != null && f instanceof SaveFragment) {
            return (SaveFragment) f;
        } else {
            return null;
        }

    }

    private ShareFragment getShareFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag(ShareFragment.TAG);
        if (f != null && f instanceof ShareFragment) {
            return (ShareFragment) f;
        } else {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        // Base-class resources are released first, then the image loader's cache is cleared and
        // the loader destroyed if it was set up.
        releaseResources();

        if (ImageLoader.getInstance() != null && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode,
            int resultCode,
            Intent result) {

        super.onActivityResult(requestCode, resultCode, result);

        Logger.e("sam acresult : " + requestCode + " / " + resultCode);
        // Results for request 1003 are passed on to the image editor, if there is one.
        switch (requestCode) {
            case 1003:
                if (editImageFragment != null) {
                    editImageFragment.onActivityResult(requestCode, resultCode, result);
                }
                break;

        }
    }


    /**
     * Called after onLoadDone when an all-media load started through loadAlbum finishes.
     */
    public interface AlbumLoadCallback {
        void onAlbumLoaded();
    }
}
