/*
 * Shows an album's photos and videos full screen in a swipeable pager, starting at the list and
 * position handed to setItems. The inner MediaPagerAdapter builds one page per item. Photos are
 * decoded from their file paths by the image loader and made zoomable. Videos draw on a
 * TextureView and share a single MediaPlayer that starts only once its page's surface, prepared
 * state and video size are all known. Each page change is reported to the OnDetailCallback, and
 * the fragment's lifecycle methods pause, stop and release that player in step with the screen.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.gallery;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.elvaren.base.JPApplication;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.flexibleadapter.items.AdapterItem;
import com.elvaren.base.util.BaseMessageHandler;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.FragmentEditImage;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CustomInfoDialog;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.ViewPagerWithLock;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Page selection drives most behaviour: swiping, selectPosition and the start position each look
 * up the MediaItem at an index and report it. A duration of -1 marks a photo, and any other value
 * is handled as a video.
 */
public class FragmentAlbumDetail extends CandyFragment {
    /**
     * Pager whose swiping can be locked, which editCallback uses while an edit is accepted but not
     * yet applied.
     */
    private ViewPagerWithLock pager;
    /**
     * Created in initViews and used by the lifecycle and playback methods; each caller null-checks
     * it because it stays null when the view was built without an activity.
     */
    private MediaPagerAdapter adapter;
    /**
     * Built once in onCreate and used for every photo page.
     */
    private DisplayImageOptions displayOptions;
    /**
     * Volume applied to each new player in prepareVideo; it is reset to 0 whenever the fragment is
     * shown again.
     */
    private float volume = 0f;

    private ImageLoader imageLoader;
    private OnDetailCallback callback = null;
    private View rootView;
    /**
     * Set only by hideRunnable after the delayed hide has run, and cleared by every setAutoHide
     * call.
     */
    private boolean autoHideFired = false;
    /**
     * Cleared to null in onDestroy, so setAutoHide checks it before posting.
     */
    private BaseMessageHandler handler = new BaseMessageHandler();
    /**
     * Cancels any pending hide through setAutoHide(false), then records that the hide fired.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setAutoHide(false);
            autoHideFired = true;
        }
    };
    /**
     * Told to show controls when a photo is tapped.
     */
    private ControlsListener controlsListener = null;
    /**
     * Index of the page on show. setItems seeds it, selectPosition and setPrimaryItem update it,
     * and removeCurrentItem and showInfoDialog act on it.
     */
    private int position;
    /**
     * Stored by reference from setItems, so onDestroy and replaceItems clear the caller's own
     * list.
     */
    private ArrayList<AdapterItem> items;
    private ScaleImageView infoButton;
    private CustomInfoDialog infoDialog;

    /**
     * Set when the removed item was a video, and consumed in onSurfaceTextureAvailable when the
     * current page's surface appears, which then starts playback there.
     */
    private boolean pendingVideoPlay;
    /**
     * Created on first use in hideWithAnimation and reused on later hides.
     */
    private Animation slideDownAnimation;
    private Animation.AnimationListener slideDownListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.e("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Photo pages are not cached in memory or on disk, they decode at exact size in ARGB_8888
        // with EXIF orientation applied, and they fade in over 300 ms. An empty URI or a failed
        // load shows a transparent drawable.
        imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.transparent)
                .showImageOnFail(R.drawable.transparent)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisc(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
    }

    /**
     * Centres the info icon inside half the preview offset by padding it equally on all sides. For
     * example, an offset of 200 and an icon height of 60 give 100 - 30 = 70 pixels of padding. Any
     * exception, such as a missing activity, is only logged.
     */
    private void setupInfoPadding(){
        try {
            // The icon height is halved with integer division, while the offset is halved as a
            // float and then truncated.
            int padding = (int) (CameraConfig.previewOffsetX / 2f) - ContextCompat.getDrawable(getActivity(), R.drawable.edit_btn_info).getIntrinsicHeight() / 2;
            infoButton.setPadding(padding, padding, padding ,padding);
        } catch (Exception e){
            Logger.e("robin e : " + e.toString());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.e("");
        // Depends on rootView, which initViews assigns.
        showView();
    }

    @Override
    protected void findViews(View view) {
        initViews(view);
    }

    @Override
    protected void init() {
        setupInfoPadding();
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.e("");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.e("");
        // Resumes the current video only if it had been paused or stopped; see the adapter's
        // resumePlayback.
        if (adapter != null) {
            adapter.resumePlayback();
        }
    }

    @Override
    public void onPause() {
        // Pauses before the superclass call so the player stops while the fragment is still in its
        // resumed state.
        if (adapter != null) {
            adapter.pausePlayback();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Marking the first surface again lets the next surface for the current page prepare the
        // video afresh, because the player is stopped just after.
        if (adapter != null) {
            adapter.resetFirstSurface();
            adapter.stopPlayback();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.e("");
        // Cancels a pending auto-hide before the handler is dropped, so the runnable cannot run on
        // a destroyed fragment.
        if (null != handler) {
            if (null != hideRunnable) {
                handler.removeCallbacks(hideRunnable);
                hideRunnable = null;
            }
            handler = null;
        }

        if (null != adapter) {
            // Releases the player, the per-page video states and the page views.
            adapter.release();
        }

        if (null != imageLoader && imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
        }

        // This empties the list given to setItems, not a copy.
        if (items != null) {
            items.clear();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.e("");

        // Releases the view tree that initViews stored.
        ViewUtil.release(rootView);
        MemoryUtil.cleanUp();
        super.onDestroyView();
    }

    public void setCallback(OnDetailCallback callback) {
        this.callback = callback;
    }

    public void setControlsListener(ControlsListener controlsListener) {
        this.controlsListener = controlsListener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing resets the stored volume to 0 and makes the root visible. Hiding slides the root
        // down and makes it invisible afterwards.
        super.onHiddenChanged(hidden);

        Logger.e(hidden + "" + " " + (CameraConfig.thumbnailBitmap != null) + " " + (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()));
        if (!hidden) {
            volume = 0;
            showView();
        } else {
            hideWithAnimation();
        }
    }

    /**
     * Reports the item at a position to the callback without moving the pager. Because duration is
     * not read here, isPhoto is always passed as true. For a non-media item or a position past the
     * end, the defaults are sent: index -1, a null path and empty strings.
     */
    public void notifyItemSelected(int position) {
        int selectedIndex = -1;
        String thumb = null;
        String bucketName = "";
        String dateModified = "";
        boolean isPhoto = true;

        if (null != items && position < items.size()) {
            AdapterItem item = items.get(position);
            if (item instanceof MediaItem) {
                selectedIndex = ((MediaItem) item).selectedIndex;
                thumb = ((MediaItem) item).path;
                bucketName = ((MediaItem) item).bucketName;
                dateModified = ((MediaItem) item).dateModified;
            }
        }

        if (null != callback) {
            callback.onItemSelected(isPhoto, selectedIndex, bucketName, thumb, dateModified, position);
        }
    }

    public void showView() {
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Wires the pager and the info button, then reports the starting item. It returns early with
     * nothing set when there is no activity, because the adapter constructor needs the activity's
     * inflater.
     */
    private void initViews(final View view) {

        if (null == getActivity()) {
            Logger.e("start get acitivity is null");
            return;
        }

        Logger.e("start");

        rootView = view;

        pager = rootView.findViewById(R.id.pager);

        // The adapter's current video index starts at the start position, so that page's surface
        // prepares the video when it first becomes available.
        adapter = new MediaPagerAdapter();
        adapter.setActivePosition(position);
        pager.setPageMargin(10);
        pager.setSwipeUnLock();
        // The adapter is set before setCurrentItem, so the pager can jump straight to the start
        // page.
        pager.setAdapter(adapter);
        pager.setCurrentItem(position);

        // Only page selection is handled; scrolling and scroll-state changes are ignored.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // On each swipe this plays the new page's video or frees the player for a photo,
            // reports the item to the callback and sends an analytics event.
            @Override
            public void onPageSelected(int position) {
                Logger.e(position + "");

                boolean isPhoto = true;
                int selectedIndex = -1;
                String thumb = null;
                String bucketName = "";
                String dateModified = "";
                if (null != items && position < items.size()) {
                    AdapterItem item = items.get(position);
                    if (item instanceof MediaItem) {
                        selectedIndex = ((MediaItem) item).selectedIndex;
                        thumb = ((MediaItem) item).path;
                        bucketName = ((MediaItem) item).bucketName;
                        dateModified = ((MediaItem) item).dateModified;
                        // Here only a duration of exactly -1 counts as a photo.
                        isPhoto = ((MediaItem) item).duration == -1;
                    }
                }

                // playVideo records the index as current and prepares a new player on that page's
                // surface.
                if (!isPhoto) {
                    if (adapter != null) {
                        adapter.playVideo(position);
                    }
                } else if (adapter != null) {
                    // Releases the shared player so audio does not continue behind a photo.
                    adapter.releasePlayer();
                }

                if (null != callback) {
                    callback.onItemSelected(isPhoto, selectedIndex, bucketName, thumb, dateModified, position);
                }

                // Analytics errors are caught and only logged, so a failed event never stops the
                // swipe.
                try {
                    AnalyticsManager.getInstance(getActivity()).sendEvent("Album_Detail_Swipe", "Swipe", "" + position, isPhoto ? "image" : "video");
                } catch (Exception e) {
                    Logger.e("sendFirebaseAnalytics error");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        infoButton = rootView.findViewById(R.id.btn_content_info);
        infoButton.setOnClickListener(this);

        // Without items the pager shows no pages, and no selection is reported.
        if (null == items) {
            Logger.e("Error : mDataList is null");
            return;
        }

        boolean isPhoto = true;
        int selectedIndex = -1;
        String thumb = null;
        String bucketName = "";
        String dateModified = "";

        // If the start position is out of range, the method returns after logging and no selection
        // is reported.
        try {
            AdapterItem item = items.get(position);
            if (item instanceof MediaItem) {
                long duration = ((MediaItem) item).duration;
                selectedIndex = ((MediaItem) item).selectedIndex;
                bucketName = ((MediaItem) item).bucketName;
                thumb = ((MediaItem) item).getPath();
                dateModified = ((MediaItem) item).dateModified;
                // In this path any duration of -1 or less counts as a photo.
                isPhoto = duration <= -1;
            }
        } catch (IndexOutOfBoundsException e){
            e.printStackTrace();
            return;
        }

        if (null != callback) {
            callback.onItemSelected(isPhoto, selectedIndex, bucketName, thumb, dateModified, position);
        }

        Logger.e("end");
    }

    /**
     * Schedules the hide 4 seconds out, or cancels it. Either way autoHideFired is cleared. When
     * the handler or runnable has already been cleared in onDestroy, only the flag changes.
     */
    private void setAutoHide(boolean autoHide) {
        if (null != handler && null != hideRunnable) {
            if (autoHide) {
                handler.postDelayed(hideRunnable, 4000);
            } else {
                handler.removeCallbacks(hideRunnable);
            }
        }

        autoHideFired = false;
    }

    /**
     * The new volume is stored only when an adapter exists. It applies to the running player now
     * and to each player created later.
     */
    public void setVolume(float volume) {
        if (null != adapter) {
            adapter.setVolume(volume);
            this.volume = volume;
        }
    }

    /**
     * Opens the info dialog for the item at the current position, passing its path and whether its
     * duration marks a video. It does nothing for an out-of-range position, a non-media item or a
     * dialog that is already showing.
     */
    public void showInfoDialog() {
        if (null != items && position < items.size() && position >= 0) {
            if (infoDialog != null && infoDialog.isShowing()) {
                return;
            }
            AdapterItem item = items.get(position);
            if (item instanceof MediaItem) {
                infoDialog = new CustomInfoDialog(getActivity(),((MediaItem) item).path , ((MediaItem) item).duration > -1);
                infoDialog.show();
            }
        }
    }

    /**
     * Must be called before the view is built, since initViews reads both the list and the
     * position.
     */
    public void setItems(ArrayList<AdapterItem> items, int pos) {
        this.items = items;
        position = pos;
        Logger.e(position + "");
    }

    /**
     * The root is made visible first so the slide-down animation can be seen. The listener then
     * hides it when the animation ends.
     */
    private void hideWithAnimation() {

        // The animation and its listener are loaded once and then reused on each hide.
        if (null == slideDownAnimation) {
            slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        }
        if (null == slideDownListener) {
            slideDownListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The animation is cleared before the view is hidden, so the view does not
                    // stay at the animation's end position.
                    rootView.clearAnimation();
                    rootView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            slideDownAnimation.setAnimationListener(slideDownListener);
        }
        rootView.setVisibility(View.VISIBLE);
        rootView.startAnimation(slideDownAnimation);
    }

    /**
     * Ignored until the base fragment reports that layout is complete. Otherwise the button
     * rotates to the given angle over the given duration in milliseconds.
     */
    public void rotateInfoButton(float rotation, int duration) {
        if (!mIsLayoutComplete) {
            return;
        }

        if (null != infoButton) {
            infoButton.animate().setDuration(duration).rotation(rotation);
        }
    }

    /**
     * Always returns false after asking the base fragment to detach.
     */
    public boolean handleBack() {
        detachFragment();
        return false;
    }

    /**
     * Removes the item at the current position from the shared list and returns it, or returns
     * null when the list is null or empty.
     */
    public AdapterItem removeCurrentItem() {
        if (items == null) {
            return null;
        }
        if (items.size() == 0) {
            return null;
        }

        // A removed video makes the next current video page's surface start playback by itself.
        pendingVideoPlay = false;
        AdapterItem result = items.get(position);
        if (result != null && result instanceof MediaItem) {
            if (((MediaItem) result).duration > -1) {
                pendingVideoPlay = true;
            }
        }

        // Removal also rebuilds the pager pages, because every page reports POSITION_NONE.
        removeItem(position);

        return result;
    }

    /**
     * Positions outside the list are ignored. Page resources are released before the list shrinks,
     * while the keys still match the old positions.
     */
    private void removeItem(int pos) {
        Logger.d("TAG", "!!! delete : " + pos);

        if (pos < 0 || pos >= items.size()) {
            return;
        }

        if (items.size() < 1) {
            return;
        }

        if (null != adapter) {
            adapter.releaseItem(pos);
        }

        items.remove(position);

        if (null != adapter) {
            // Triggers the pager to destroy and recreate its pages against the shorter list.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClickView(View v) {
        int id = v.getId();
        if (id == R.id.btn_content_info) {
            showInfoDialog();
        }
    }

    /**
     * Rebuilds every page, since the adapter reports each page as changed.
     */
    public void refreshPager() {
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    public ArrayList<AdapterItem> getItems() {
        return items;
    }

    /**
     * Requires an earlier setItems, because the old list is cleared first. The pager is not
     * notified here, so refreshPager is what redraws the pages.
     */
    public void replaceItems(ArrayList<AdapterItem> items) {
        this.items.clear();
        this.items = null;
        this.items = items;
    }

    /**
     * Returns the bitmap shown on that photo page, or null for a video page, a page not built yet
     * or a page whose view has been collected.
     */
    public Bitmap getBitmapAt(int position) {
        if (adapter != null) {
            return adapter.getBitmap(position);
        }
        return null;
    }

    /**
     * Before the pager exists, this falls back to the stored position.
     */
    public int getCurrentPosition() {

        if (pager != null) {
            return pager.getCurrentItem();
        }
        return position;
    }

    /**
     * The item of the page on show, or null when there is none.
     */
    public AdapterItem getCurrentItem() {
        int current = getCurrentPosition();
        if (items == null || current < 0 || current >= items.size()) {
            return null;
        }
        return items.get(current);
    }

    /**
     * The file path of the media on show, or null when the page shows no media item.
     */
    public String getCurrentPath() {
        AdapterItem item = getCurrentItem();
        if (item instanceof MediaItem) {
            return ((MediaItem) item).getPath();
        }
        return null;
    }

    /**
     * Setting the adapter again makes the pager drop its pages and rebuild them around the new
     * position.
     */
    public void setCurrentPage(int position) {

        if (pager != null && adapter != null) {
            pager.setAdapter(adapter);
            pager.setCurrentItem(position);
        }
    }

    /**
     * Moves the pager to a position and reports that item. A null list stops the method after the
     * pager moves, and a position past the list's end throws.
     */
    public void selectPosition(int position) {
        this.position = position;
        setCurrentPage(position);
        int selectedIndex = -1;
        String thumb = null;
        String bucketName = "";
        String dateModified = "";
        boolean isPhoto = true;
        if (null == items) {
            Logger.e("Error : mDataList is null");
            return;
        }

        AdapterItem item = items.get(position);
        if (item instanceof MediaItem) {
            long duration = ((MediaItem) item).duration;
            selectedIndex = ((MediaItem) item).selectedIndex;
            bucketName = ((MediaItem) item).bucketName;
            thumb = ((MediaItem) item).getPath();
            dateModified = ((MediaItem) item).dateModified;
            isPhoto = duration <= -1;
        }

        if (null != callback) {
            callback.onItemSelected(isPhoto, selectedIndex, bucketName, thumb, dateModified, position);
        }
    }

    /**
     * Host-side listener for page events.
     */
    public interface OnDetailCallback {
        /**
         * Receives the decoded bitmap of a photo page. The item is null when that position no
         * longer holds a media item.
         */
        void onImageLoaded(int position, Bitmap bitmap, MediaItem item);

        /**
         * The thumb argument carries the item's file path, and the position is the pager index.
         */
        void onItemSelected(boolean isPhoto, int selectedIndex, String bucketName, String thumb, String dateModified, int position);
    }

    /**
     * Asked to show controls when a photo is tapped.
     */
    public interface ControlsListener {
        void setControlsVisible(boolean visibility);
    }

    /**
     * Returns true only when the application is a JPApplication whose state is BACKGROUND. Without
     * an activity, or with another application type, it returns false.
     */
    private boolean isInBackground(){
        if (getActivity() == null){
            return false;
        }

        Application application = getActivity().getApplication();
        if (application == null || application instanceof JPApplication == false){
            return false;
        }

        JPApplication.AppState state = ((JPApplication) application).getAppState();
        if (state != null && state == JPApplication.AppState.BACKGROUND){
            return true;
        }

        return false;
    }

    /**
     * Builds photo and video pages and runs the one MediaPlayer those pages share. Page views and
     * per-video readiness are both kept by page position, so playback is tied to whichever
     * position is the current video.
     */
    private class MediaPagerAdapter extends PagerAdapter implements TextureView.SurfaceTextureListener {

        /**
         * Only one player exists at a time. Preparing a new video always releases the previous
         * player first.
         */
        private MediaPlayer mediaPlayer;
        /**
         * When true, the next available surface for the current video page prepares that video. It
         * is cleared after use and set again by resetFirstSurface.
         */
        private boolean initialSurface = true;
        /**
         * Position of the video that playback, pause and resume act on, or -1 before one is set.
         */
        private int currentVideoIndex = -1;
        /**
         * Set by pausePlayback and cleared by resumePlayback or prepareVideo. The tap handler uses
         * it to toggle.
         */
        private boolean paused = false;
        private boolean stopped = false;
        /**
         * Weak references keep page views reachable by position without holding them after the
         * pager lets them go.
         */
        private SparseArray<WeakReference<View>> viewRefs = new SparseArray<>();
        /**
         * An entry is created when a page's surface becomes available, filled in by the player
         * callbacks, and removed when the page is destroyed.
         */
        private SparseArray<VideoState> videoStates = new SparseArray<>();
        private SparseArray<Point> pointCache = new SparseArray<>();

        /**
         * Playback starts only once prepared and sizeKnown are both true. Pause, resume and stop
         * also require surfaceReady.
         */
        class VideoState {
            public boolean surfaceReady;
            public boolean prepared;
            public boolean sizeKnown;
        }

        private LayoutInflater inflater;

        /**
         * Needs an attached activity for its layout inflater.
         */
        public MediaPagerAdapter() {
            inflater = getActivity().getLayoutInflater();
        }

        /**
         * Called from the fragment's onDestroy. It clears cached images, releases the player,
         * drops all video states and releases every tracked page view.
         */
        private void release() {
            if (null != imageLoader && imageLoader.isInited()) {
                imageLoader.clearMemoryCache();
            }

            if (null != mediaPlayer) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            releaseVideo();
            if (null != viewRefs) {
                ViewUtil.releaseViews(viewRefs);
                viewRefs.clear();
            }
        }

        /**
         * Releases the page's tracked view and video state before the view leaves the pager.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            View view = (View) object;

            releaseItem(position);

            view.setTag(null);

            ((ViewPager) container).removeView(view);
        }

        /**
         * The weak reference entry stays in viewRefs; only the view it points to is released.
         */
        private void releaseItem(int position) {
            if (null != viewRefs && viewRefs.indexOfKey(position) > -1) {
                ViewUtil.release(viewRefs.get(position).get());
            }

            if (null != videoStates && videoStates.indexOfKey(position) > -1) {
                videoStates.remove(position);
            }
        }

        @Override
        public int getCount() {
            if (null == items) {
                return 0;
            }
            return items.size();
        }

        /**
         * Every page counts as changed, so each notifyDataSetChanged destroys and rebuilds all
         * pages.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Builds a video page when the item's duration is above -1 and a photo page otherwise.
         * Positions past the list and non-media items get no page.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (null == items || position >= items.size()) {
                return null;
            }

            AdapterItem item = items.get(position);
            MediaItem mediaItem = null;
            if (item instanceof MediaItem) {
                mediaItem = (MediaItem) item;
            }

            if (null == mediaItem) {
                return null;
            }

            // Video page: the TextureView is sized to fit the screen and keep the video's aspect
            // ratio, and this adapter listens for its surface.
            if (mediaItem.duration > -1) {
                final View view = inflater.inflate(R.layout.item_pager_video, container, false);

                final TextureView textureView = view.findViewById(R.id.surface);

                final ImageView controlIcon = view.findViewById(R.id.img_control_play_pause);

                int screenWidth = (int) (CameraConfig.screenSize.x );
                // The available height is the screen height less the difference between the outer
                // and inner insets.
                int screenHeight = (int) (CameraConfig.screenSize.y  - (CameraConfig.screenInsetOuter - CameraConfig.screenInsetInner));

                RelativeLayout.LayoutParams videoLp = (RelativeLayout.LayoutParams) textureView.getLayoutParams();

                // The item's index field is taken as the width and its width field as the height.
                int videoWidth = mediaItem.index; //width
                int videoHeight = mediaItem.width; //height
                // When the item's height field holds 90 or 270, the two values are swapped before
                // sizing.
                if (mediaItem.height == 90 || mediaItem.height == 270){
                    videoWidth = mediaItem.width;
                    videoHeight = mediaItem.index;
                }

                // Landscape fills the screen width. For example, 1920x1080 on a 1080-wide screen
                // gives a ratio of 0.5625, so 607.5 truncates to 607, which is bumped to the even
                // 608.
                if (videoWidth > videoHeight) {

                    videoLp.width = screenWidth;
                    float ratio = (float) videoHeight/ videoWidth;
                    videoLp.height = (int) (screenWidth * ratio);
                    if(videoLp.height % 2 == 1) {
                        videoLp.height++;
                    }

                } else if (videoWidth < videoHeight){

                    // Portrait fills the available height. For example, 1080x1920 with 2200
                    // available gives 1237.5, which truncates to 1237 and is bumped to 1238. Both
                    // dimensions are kept even.
                    videoLp.height = screenHeight;
                    float ratio = (float)videoWidth / videoHeight;
                    videoLp.width = (int) (screenHeight * ratio);
                    if(videoLp.width % 2 == 1) {
                        videoLp.width++;
                    }

                } else {
                    // A square video takes the smaller screen side for both dimensions.
                    videoLp.width = Math.min(screenWidth, screenHeight);
                    videoLp.height = videoLp.width;
                }

                Logger.e("video size setting : " + position + " " + mediaItem.height + " " + videoWidth + " " + videoHeight + " " + videoLp.width + " " + videoLp.height + " ");
                textureView.setLayoutParams(videoLp);

                textureView.setSurfaceTextureListener(this);
                textureView.setVisibility(View.VISIBLE);
                // Tapping the video toggles pause and resume and flashes the matching icon.
                textureView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (paused) {
                            resumePlayback();
                            animateIcon(R.drawable.album_btn_play, controlIcon);
                        } else {
                            pausePlayback();
                            animateIcon(R.drawable.album_btn_pause, controlIcon);
                        }
                    }
                });
                // The view is tracked before it is added, so surface callbacks for it can find its
                // position.
                viewRefs.put(position, new WeakReference<View>(view));
                container.addView(view, 0);
                return view;
            } else {
                // Photo page: the image loads asynchronously into a PhotoView while a progress bar
                // is shown.
                View view = inflater.inflate(R.layout.item_pager_image, container, false);
                PhotoView photoView = view.findViewById(R.id.image);
                final ProgressBar progressBar = view.findViewById(R.id.loading);

                if (null != imageLoader && imageLoader.isInited()) {

                    // The stored path is turned into a file URI for the loader.
                    imageLoader.displayImage("file://" + mediaItem.path, photoView, displayOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            if (null != progressBar) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // Each failure type maps to a short toast message.
                            String message = null;
                            switch (failReason.getType()) {
                                case IO_ERROR:
                                    message = "Input/Output error";
                                    break;
                                case DECODING_ERROR:
                                    message = "Image can't be decoded";
                                    break;
                                case NETWORK_DENIED:
                                    message = "Downloads are denied";
                                    break;
                                case OUT_OF_MEMORY:
                                    message = "Out Of Memory error";
                                    break;
                                case UNKNOWN:
                                    message = "Unknown error";
                                    break;
                            }
                            Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                            if (null != progressBar) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (null != progressBar) {
                                progressBar.setVisibility(View.GONE);
                            }

                            Logger.e("marlow2 " + loadedImage.getWidth() + " " + loadedImage.getHeight() + " / " + loadedImage.isRecycled());

                            // A usable bitmap is passed to the callback with the item looked up
                            // again by position, so a changed list yields null rather than a stale
                            // item.
                            if (null != loadedImage && !loadedImage.isRecycled()){
                                MediaItem mediaItem = null;
                                if (null != items && position < items.size()) {
                                    AdapterItem item = items.get(position);
                                    if (item instanceof MediaItem) {
                                        mediaItem = (MediaItem) item;
                                    }
                                }

                                if (null != callback) {
                                    callback.onImageLoaded(position, loadedImage, mediaItem);
                                }

                                Logger.e("marlow current image resize put!! " + position + " " + loadedImage.getWidth() + " " + loadedImage.getHeight() + " " + photoView.getDrawable().getIntrinsicWidth() + " " + photoView.getDrawable().getIntrinsicHeight());
                            }

                            // Zoom is attached only after the image has loaded. A tap asks the
                            // listener to show the controls.
                            PhotoViewAttacher attacher = new PhotoViewAttacher(photoView);
                            attacher.setOnPhotoTapListener((view1, x, y) -> onPhotoTap(view1, x, y));
                            attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            attacher.update();
                            // Storing the attacher as the view's tag keeps it referenced as long
                            // as the view.
                            photoView.setTag(attacher);

                        }

                        private void onPhotoTap(final ImageView view, float x, float y) {
                            if (null != controlsListener){
                                controlsListener.setControlsVisible(true);
                            }
                        }
                    });
                }
                viewRefs.put(position, new WeakReference<View>(view));
                container.addView(view, 0);
                return view;
            }
        }

        /**
         * Shows the icon and fades it from opaque to transparent over 300 ms, then removes it from
         * layout. Clearing first restarts the fade on rapid taps.
         */
        private void animateIcon(int resId, final ImageView icon) {
            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(300);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (icon != null){
                        icon.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (icon != null){
                        icon.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            if (icon != null) {
                icon.setImageDrawable(getResources().getDrawable(resId));
                icon.clearAnimation();
                icon.startAnimation(fadeOut);
            }
        }

        /**
         * Keeps the fragment's position in step with the page the pager treats as primary, so
         * removal and the info dialog act on the visible page.
         */
        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            Logger.log("setPrimaryItem : " + position);
            if (position != FragmentAlbumDetail.this.position && null != object && container != null) {
                FragmentAlbumDetail.this.position = position;
            }
        }

        /**
         * Returning null means the pager keeps no page state across recreation.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        /**
         * Each page object is the page view itself.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        // TextureView.SurfaceTextureListener methods
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

            // Surfaces that appear while the application is in the background are ignored, so no
            // video is prepared.
            if (isInBackground()){
                return;
            }

            // Finds the page whose TextureView owns this surface by scanning each tracked page's
            // direct children.
            if (null != viewRefs) {
                for (int i = 0; i < viewRefs.size(); i++) {
                    int key = viewRefs.keyAt(i);
                    ViewGroup viewGroup = (ViewGroup) viewRefs.get(key).get();

                    if (null != viewGroup) {
                        for (int j = 0; j < viewGroup.getChildCount(); j++) {
                            View child = viewGroup.getChildAt(j);
                            if (null != child && child instanceof TextureView) {
                                if (((TextureView) child).getSurfaceTexture() == surface) {
                                    // A new state replaces any earlier one for this page, so
                                    // prepared and size flags start false with each new surface.
                                    VideoState state = new VideoState();
                                    state.surfaceReady = true;
                                    videoStates.put(key, state);

                                    Logger.e("surface a " + key + " " + currentVideoIndex + " " + initialSurface + " " + pendingVideoPlay);

                                    // Prepares the current video once per first-surface cycle.
                                    // This is what starts the opening video.
                                    if (initialSurface && key == currentVideoIndex){
                                        initialSurface = false;
                                        try {
                                            prepareVideo(new Surface(surface), key);
                                        } catch (Exception e) {
                                            // playback simply does not start when preparing fails
                                        }
                                    }

                                    // Plays the current page's video after a removal left a video
                                    // there.
                                    if (pendingVideoPlay && key == currentVideoIndex){
                                        pendingVideoPlay = false;
                                        playVideo(currentVideoIndex);
                                    }

                                    // Stops at the first matching page.
                                    return;
                                }
                            }
                        }
                    }

                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Size changes are only logged.
            Logger.e("called " + width + " " + height + " " + position);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Logger.e("surfaceDestroyed called");
            // Returning true lets TextureView release the SurfaceTexture.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }

        // Video
        public void playVideo(int index) {
            // Stops any running player and starts the video at an index. Preparation errors are
            // swallowed, so failure leaves no video playing.
            if (null != mediaPlayer) {
                mediaPlayer.pause();
                mediaPlayer.reset();
            }

            try {
                // The index becomes current before preparing, so the player callbacks and pause
                // and resume target it.
                currentVideoIndex = index;
                Logger.e("playVideo a " + index);
                // A page not built yet yields a null surface here.
                prepareVideo(findSurface(index), index);
            } catch (Exception e) {
                // playback simply does not start when preparing fails
            }
        }

        /**
         * Sets which page counts as the current video without touching the player.
         */
        public void setActivePosition(int index){
            currentVideoIndex = index;
        }

        /**
         * Wraps the TextureView's surface texture for that position in a new Surface. It returns
         * null when the page is untracked, collected or has no TextureView child.
         */
        private Surface findSurface(int index) {
            if (null != viewRefs) {
                for (int i = 0; i < viewRefs.size(); i++) {
                    int key = viewRefs.keyAt(i);
                    if (index == key) {
                        ViewGroup viewGroup = (ViewGroup) viewRefs.get(key).get();

                        if (null != viewGroup) {
                            for (int j = 0; j < viewGroup.getChildCount(); j++) {
                                View child = viewGroup.getChildAt(j);
                                if (null != child && child instanceof TextureView) {
                                    Logger.e("" + key);
                                    return new Surface(((TextureView) child).getSurfaceTexture());
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Creates a fresh player for the item's file on the given surface and prepares it
         * synchronously. Playback itself starts from the callbacks once prepared and sizeKnown are
         * both set for this index.
         */
        private void prepareVideo(Surface surface, final int index) throws IOException {
            AdapterItem item = items.get(index);

            // A non-media item leaves the path empty.
            String filePath = "";
            if (item instanceof MediaItem) {
                filePath = ((MediaItem) item).path;
            }

            // A new player is neither paused nor stopped.
            paused = false;
            stopped = false;

            // Releasing first keeps at most one player alive.
            releasePlayer();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepare();

            // Calls the adapter's own setVolume with the fragment's stored volume, so the new
            // player picks up the last volume set.
            setVolume(volume);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Acts only when a state exists for the index, meaning its surface has
                    // appeared, and not while the application is in the background.
                    if (null != videoStates && videoStates.indexOfKey(index) > -1) {

                        if (isInBackground()){
                            return;
                        }

                        VideoState state = videoStates.get(index);
                        state.prepared = true;
                        videoStates.put(index, state);

                        // Starts playback only when the size is also known. The size callback
                        // checks the same pair, so whichever of the two arrives last starts the
                        // video.
                        if (state.prepared && state.sizeKnown && null != MediaPagerAdapter.this.mediaPlayer) {
                            Logger.e("");
                            MediaPagerAdapter.this.mediaPlayer.start();
                            if (null != viewRefs && viewRefs.indexOfKey(currentVideoIndex) > -1) {
                                ViewGroup viewGroup = (ViewGroup) viewRefs.get(currentVideoIndex).get();
                                if (null != viewGroup) {
                                    for (int i = 0; i < viewGroup.getChildCount(); i++) {
                                        View v = viewGroup.getChildAt(i);
                                        if (null != v && v instanceof TextureView) {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // A size of 0 in either dimension is ignored and leaves sizeKnown false.
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                    Logger.e("called " + width + " " + height + " " + currentVideoIndex);

                    if (isInBackground()){
                        return;
                    }

                    if (width == 0 || height == 0) {
                        Logger.e("invalid video width(" + width + ") or height(" + height + ")");
                        return;
                    }
                    if (null != videoStates && videoStates.indexOfKey(index) > -1) {
                        VideoState state = videoStates.get(index);
                        state.sizeKnown = true;
                        videoStates.put(index, state);

                        // Starts playback if the player was already marked prepared.
                        if (state.prepared && state.sizeKnown && null != MediaPagerAdapter.this.mediaPlayer) {
                            Logger.e("");
                            MediaPagerAdapter.this.mediaPlayer.start();
                            if (null != viewRefs && viewRefs.indexOfKey(currentVideoIndex) > -1) {
                                ViewGroup viewGroup = (ViewGroup) viewRefs.get(currentVideoIndex).get();
                                if (null != viewGroup) {
                                    for (int i = 0; i < viewGroup.getChildCount(); i++) {
                                        View v = viewGroup.getChildAt(i);
                                        if (null != v && v instanceof TextureView) {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // Loops the video and plays its audio on the music stream.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(true);
        }

        /**
         * Clears all video states, so no page counts as ready afterwards.
         */
        private void releaseVideo() {
            if (null != videoStates) {
                videoStates.clear();
            }
            if (null != mediaPlayer) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        }

        /**
         * Resumes only when the current video has a surface, a known size and a prepared player,
         * and only if it was paused or stopped. This keeps an unstarted player from being started early.
         */
        public void resumePlayback() {
            if (null != videoStates && videoStates.indexOfKey(currentVideoIndex) > -1) {
                VideoState state = videoStates.get(currentVideoIndex);
                if (state.surfaceReady) {
                    if (state.sizeKnown) {
                        if (state.prepared) {
                            // A stopped player needs preparing again, so it goes through
                            // playVideo. A paused one just starts.
                            if (null != mediaPlayer && stopped) {
                                playVideo(currentVideoIndex);
                            } else if (null != mediaPlayer && paused) {
                                mediaPlayer.start();
                                paused = false;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Pauses only a current video whose state is fully ready, and marks it paused for the tap
         * toggle and resume.
         */
        public void pausePlayback() {
            if (null != videoStates && videoStates.indexOfKey(currentVideoIndex) > -1) {
                VideoState state = videoStates.get(currentVideoIndex);
                if (state.surfaceReady) {
                    if (state.sizeKnown) {
                        if (state.prepared) {
                            if (null != mediaPlayer) {
                                mediaPlayer.pause();
                                paused = true;
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * Stops a fully ready current video. The stopped flag makes the next resume prepare it
         * again through playVideo.
         */
        public void stopPlayback(){
            if (null != videoStates && videoStates.indexOfKey(currentVideoIndex) > -1) {
                VideoState state = videoStates.get(currentVideoIndex);
                if (state.surfaceReady) {
                    if (state.sizeKnown) {
                        if (state.prepared) {
                            if (null != mediaPlayer) {
                                mediaPlayer.stop();
                                stopped = true;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Does nothing without a player. Both channels get the same value.
         */
        public void setVolume(float volume) {
            if (null != mediaPlayer) {
                mediaPlayer.setVolume(volume, volume);
            }
        }

        /**
         * Lets the next available surface for the current page prepare the video again.
         */
        public void resetFirstSurface() {
            initialSurface = true;
        }

        /**
         * Nulls the reference, so later callers treat the player as absent.
         */
        private void releasePlayer() {
            if (null != mediaPlayer) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        /**
         * Looks through the page's direct children for the image view with the image id holding a
         * BitmapDrawable, and returns that drawable's bitmap.
         */
        public Bitmap getBitmap(int position){
            if (null != viewRefs && viewRefs.indexOfKey(position) > -1) {
                ViewGroup viewGroup = (ViewGroup) viewRefs.get(position).get();
                if (null != viewGroup) {
                    for (int i = 0; i < viewGroup.getChildCount(); i++) {
                        View v = viewGroup.getChildAt(i);
                        if (null != v && v instanceof ImageView && v.getId() == R.id.image) {
                            ImageView image = (ImageView) v;
                            if (null != image.getDrawable() && image.getDrawable() instanceof BitmapDrawable){
                                Logger.e("current image resize get!! " + position + " ");
                                return ((BitmapDrawable) image.getDrawable()).getBitmap();
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Hands the edit screen the callback that locks and unlocks swiping.
     */
    public FragmentEditImage.AcceptDismissCallback getEditCallback() {
        return editCallback;
    }

    /**
     * Accepting locks swiping so the edited page stays on screen, and applying unlocks it again.
     */
    private FragmentEditImage.AcceptDismissCallback editCallback = new FragmentEditImage.AcceptDismissCallback() {
        @Override
        public void onAccept() {
            if (pager != null) {
                pager.setSwipeLock();
            }
        }

        @Override
        public void onApply() {
            unlockSwipe();
        }

        private void unlockSwipe(){
            if (pager != null){
                pager.setSwipeUnLock();
            }
        }
    };

    /**
     * Exposed as a plain View.
     */
    public View getPager() {
        return pager;
    }

    /**
     * Layout inflated by the base fragment, which must contain the pager and the info button.
     */
    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_album_detail;
    }
}
