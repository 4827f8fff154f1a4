/*
 * Plays a looping video banner with a title and subtitle on the home screen. The banner is chosen
 * from a JSON record stored in preferences. loadCuration picks the source: a bundled raw resource
 * for built-in file names, a downloaded copy in the app cache directory for other names, or the
 * default filter-download banner when neither can be used. A file not yet cached is fetched with
 * Volley. The bytes are posted on RxBus and written to the cache by the subscriber that
 * loadCuration registers, so a fresh download is only played on a later load. Glide shows a still
 * from the video until the player reports that rendering has started. Tapping the banner passes
 * the record's navi code to the listener.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home;

import android.animation.AnimatorListenerAdapter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.util.RxBus;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ByteArrayRequest;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.VolleyQueue;
import com.lorrivex.camera.for_.xiaomi.mi11.util.GlideApp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import io.reactivex.disposables.CompositeDisposable;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeCurationFragment extends CandyFragment {

    private Uri videoUri;
    private CurationData curationData;
    private CurationListener listener;
    private ConstraintLayout container, contentLayout;
    private ImageView thumbView;
    private VideoView videoView;
    private TextView titleView, subTitleView;
    private View clickView;
    private ScaleConstraintLayout downloadButton;
    private ImageView downloadIcon;
    private TextView downloadText;

    private boolean reloadPending = false;
    /**
     * Every download request carries this tag, so onStop can cancel all pending downloads at once.
     */
    private final String requestTag = "tag_request_curation";
    /**
     * Holds the RxBus subscription for finished downloads; it is cleared in onDestroy.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private boolean hasLoaded = false;

    public static HomeCurationFragment newInstance(CurationListener listener) {
        HomeCurationFragment fragment = new HomeCurationFragment();
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    protected void findViews(View parent) {
        container = parent.findViewById(R.id.ly_container);
        contentLayout = parent.findViewById(R.id.ly_content);
        thumbView = parent.findViewById(R.id.iv_thumb_placehoder);
        videoView = parent.findViewById(R.id.iv_thumb);
        titleView = parent.findViewById(R.id.tv_title);
        subTitleView = parent.findViewById(R.id.tv_sub_title);
        clickView = parent.findViewById(R.id.view_click);
        downloadButton = parent.findViewById(R.id.btn_download);
        downloadIcon = parent.findViewById(R.id.iv_download);
        downloadText = parent.findViewById(R.id.tv_download);
    }

    @Override
    protected void init() {
        // The click handler is wired before loading, and loading may replace curationData, which
        // the handler reads when tapped.
        clickView.setOnClickListener(view -> onViewClick(view));
        loadCuration();
    }

    /**
     * A tap with no record calls onClose. The default banner always sets a record, so a tap on it
     * navigates with "ITEM_FEATURE_FILTER_DOWNLOAD".
     */
    private void onViewClick(View view) {
        if (listener != null) {
            if (curationData != null) {
                listener.onNavigate(curationData.getNaviCode());
            } else {
                listener.onClose();
            }
        }
    }

    /**
     * This style uses 14 scaled units of horizontal padding and shows the icon. applyUseStyle uses
     * 24 and hides the icon, which keeps the text centred either way.
     */
    private void applyDownloadStyle() {
        final CameraLayoutHelper layoutHelper = CameraLayoutHelper.getInstance(getContext());

        downloadButton.setBackgroundResource(R.drawable.bg_home_curation_download);
        downloadButton.setVisibility(View.VISIBLE);
        downloadButton.setPadding(layoutHelper.scale(14), 0, layoutHelper.scale(14), 0);

        downloadIcon.setVisibility(View.VISIBLE);

        downloadText.setTextColor(0xFF454545);
        downloadText.setText(R.string.download_filter);
    }

    private void applyUseStyle() {
        final CameraLayoutHelper layoutHelper = CameraLayoutHelper.getInstance(getContext());

        downloadButton.setBackgroundResource(R.drawable.bg_home_curation_use);
        downloadButton.setVisibility(View.VISIBLE);
        downloadButton.setPadding(layoutHelper.scale(24), 0, layoutHelper.scale(24), 0);

        downloadIcon.setVisibility(View.GONE);

        downloadText.setTextColor(0xFFFFFFFF);
        downloadText.setText(R.string.use_filter);
    }

    public void loadCuration() {
        // Each call to this public method adds one more subscription to disposables.
        disposables.add(RxBus.getInstance().register(CurationDownload.class, (download) -> saveDownloadedFile(download)));

        // The empty default is not valid JSON, so parseCuration returns null and the default
        // banner is shown.
        String pref = getPref().getString("pref_home_curation_data", "");
        curationData = parseCuration(pref);

        boolean errorRecovery = false;
        if (curationData != null) {
            if (isBuiltInCuration()) {
                showCuration(curationData);
            } else {
                // A name that is not built in is expected as a file with that name in the cache
                // directory.
                File cacheFile = new File(getCachePath(curationData.getFileName()));
                if (!cacheFile.exists()) {
                    // The download is asynchronous, so this pass falls back to the previous
                    // record. For example, a record naming "x.mp4" with no cached file starts a
                    // download for x.mp4, and the banner tries the old record's file instead.
                    downloadCuration(curationData.getFileName());
                    // get old info
                    pref = getPref().getString("pref_home_curation_data_old", "");
                    // pref now holds the old JSON. If that JSON does not parse, curationData and
                    // cacheFile stay on the new record, whose file is missing, and the code falls
                    // to error recovery.
                    CurationData curation = parseCuration(pref);
                    if (curation != null) {
                        cacheFile = new File(getCachePath(curation.getFileName()));
                        curationData = curation;
                    }
                }

                if (cacheFile.exists()) {
                    // Whichever JSON is actually played is stored as the old record. If the new
                    // file was already cached, the current record becomes the fallback for the
                    // next launch.
                    getPref().edit().putString("pref_home_curation_data_old", pref).apply();
                    playLocalFile(cacheFile);
                    titleView.setText(curationData.getTitle());
                    subTitleView.setText(curationData.getSubTitle());
                } else {
                    errorRecovery = true;
                }
            }
        } else {
            errorRecovery = true;
        }

        if (errorRecovery) {
            showDefaultCuration();
        }
    }

    private void showCuration(CurationData curation) {
        // This matches the download_1, _2 and _3 names from isBuiltInCuration, and all of them
        // show the default banner instead.
        if (curation.getFileName().contains("main_filter_download")) {
            showDefaultCuration();
            return;
        }

        // resID stays -1 for a name that is not in the chain below, and the > 0 check then skips
        // playback and text entirely.
        int resID = -1;
        if (curation.getFileName().equals("main_whitening.mp4")) {
            resID = R.raw.main_whitening;
        } else if (curation.getFileName().equals("main_breast.mp4")) {
            resID = R.raw.main_breast;
        } else if (curation.getFileName().equals("main_male_abs.mp4")) {
            resID = R.raw.main_male_abs;
        } else if (curation.getFileName().equals("main_tanning.mp4")) {
            resID = R.raw.main_tanning;
        } else if (curation.getFileName().equals("main_tanning_white.mp4")) {
            resID = R.raw.main_tanning_white;
        }

        if (resID > 0) {
            // The android.resource URI built from the package name and the numeric raw id lets
            // both VideoView and Glide open the bundled video.
            videoUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + resID);
            reloadPending = false;
            playVideo(videoUri);
            loadThumbnail();

            titleView.setText(curation.getTitle());
            subTitleView.setText(curation.getSubTitle());
        }
    }

    private void showDefaultCuration() {
        // This returns early while the fragment has no context, because the resources and
        // preferences below need it.
        if (getContext() == null || getPref() == null) {
            return;
        }

        int id = getPref().getInt("pref_home_curation_default", 0);
        getString(R.string.home_curation_title);

        String title = getString(R.string.home_item_feature_filter_download_title);
        String subTitle = getString(R.string.home_item_feature_filter_download_sub_title);

        // When the flag is false or unset, the button offers the download. When it is true, it
        // offers to use the filter.
        if (!getPref().getBoolean("isAvailableBannerFilter2", false)) {
            applyDownloadStyle();
        } else {
            applyUseStyle();
        }

        getPref().edit().putInt("pref_home_curation_default", id).apply();

        // A synthetic record replaces curationData, so a tap navigates with this fixed code and
        // the bundled download_3 video plays.
        curationData = new CurationData("main_filter_download_3.mp4", title, subTitle, "ITEM_FEATURE_FILTER_DOWNLOAD");
        videoUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.main_filter_download_3);

        reloadPending = false;
        playVideo(videoUri);
        loadThumbnail();

        if (titleView != null) {
            titleView.setText(title);
        }

        if (subTitleView != null) {
            subTitleView.setText(subTitle);
        }
    }

    private void loadThumbnail() {
        // Glide decodes a frame from the same video URI as the placeholder. RESOURCE caches only
        // the decoded result on disk, not the source file.
        GlideApp.with(this).load(videoUri).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(thumbView);
    }

    private void downloadCuration(String fileName) {
        if (getContext() != null) {
            // The file name is appended directly to the storage path. On success the bytes go to
            // postDownloadResult, and errors are only logged.
            String url = "https://storage.googleapis.com/example-assets/" + fileName;
            ByteArrayRequest request = new ByteArrayRequest(Request.Method.GET, url,
                    (bytes) -> postDownloadResult(fileName, bytes), (error) -> logVolleyError(error), new HashMap<>());
            request.setTag(requestTag);
            VolleyQueue.getInstance().addToRequestQueue(getContext(), request);
        }
    }

    private void postDownloadResult(String fileName, byte[] bytes) {
        // The bytes are handed over through RxBus instead of being written here. The subscriber
        // registered in loadCuration performs the write.
        RxBus.getInstance().post(new CurationDownload(bytes, fileName));
    }

    private static void logVolleyError(VolleyError error) {
        // The Throwable only formats the message; nothing is thrown.
        final Throwable e = new Throwable("InputStreamVolleyRequest Exception : " + error.getLocalizedMessage());
        Logger.e(e.getMessage());
    }

    private void playLocalFile(File file) {
        if (file.exists()) {
            videoUri = Uri.fromFile(file);
            reloadPending = false;
            playVideo(videoUri);
            loadThumbnail();
        }
    }

    private void playVideo(Uri uri) {
        Logger.e("");
        // Visibility is not handled here. onResume hides the view, and onPlayerInfo reveals it
        // once frames render.
        videoView.setVideoURI(uri);
        videoView.start();
    }

    /**
     * The bytes are written to the cache under the download's file name, overwriting any earlier
     * file. The file is not played now; it satisfies the exists check on the next loadCuration.
     */
    private void saveDownloadedFile(CurationDownload download) {
        if (getContext() == null || download == null) {
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        byte[] bytes = download.getData();
        if (bytes != null) {
            try {
                InputStream inputStream = new ByteArrayInputStream(bytes);

                final File file = new File(getCachePath(download.getFileName()));
                headers.put("resume_path", file.toString());

                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));

                int temp;
                byte[] buffer = new byte[1024];
                // The bytes are copied in 1024-byte chunks until read returns -1 at the end of the
                // array.
                while ((temp = inputStream.read(buffer)) != -1) {
                    bufferedOutputStream.write(buffer, 0, temp);
                }
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                inputStream.close();

            } catch (IOException e) {
                // On an IOException the failure is only logged, and the banner stays on whatever
                // it is showing.
                Logger.e("InputStreamVolleyRequest Exception : " + e.getLocalizedMessage());
            } finally {
                Logger.e("robin finish");
            }
        }

    }

    private String getCachePath(String fileName) {
        if (getContext() != null) {
            // The path is the cache directory plus "/" plus the name, for example
            // "<cacheDir>/main_x.mp4".
            return getContext().getCacheDir().getPath() + "/" + fileName;
        }

        return "";
    }

    /**
     * This returns null unless all four keys are present with non-empty values. For example,
     * {"fileName":"a.mp4","title":"T","subTitle":"S"} lacks naviCode and yields null. Malformed
     * JSON is logged and also yields null.
     */
    private CurationData parseCuration(String json) {
        CurationData curation = null;

        try {
            JSONObject object = new JSONObject(json);
            if (object.has("fileName")) {
                String fileName = object.getString("fileName");
                if (fileName != null && !fileName.isEmpty()) {
                    if (object.has("title")) {
                        String title = object.getString("title");
                        if (title != null && !title.isEmpty()) {
                            if (object.has("subTitle")) {
                                String subTitle = object.getString("subTitle");
                                if (subTitle != null && !subTitle.isEmpty()) {
                                    if (object.has("naviCode")) {
                                        String naviCode = object.getString("naviCode");
                                        if (naviCode != null && !naviCode.isEmpty()) {
                                            curation = new CurationData(fileName, title, subTitle, naviCode);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger.e("robin exception : " + e.toString());
        }


        return curation;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            // The video stays transparent until the first frame renders, so the thumbnail shows
            // through during preparation. The prepared listener is set again on each resume.
            videoView.setAlpha(0);
            videoView.setOnPreparedListener((player) -> onPlayerPrepared(player));
            if (!videoView.isPlaying()) {
                videoView.start();
            }
        }
    }

    private void onPlayerPrepared(MediaPlayer player) {
        // Looping keeps the banner playing continuously. The info listener is attached here
        // because it needs the prepared player.
        player.setLooping(true);
        player.setOnInfoListener((mediaPlayer, what, i1) -> onPlayerInfo(mediaPlayer, what, i1));
    }

    private boolean onPlayerInfo(MediaPlayer player, int what, int extra) {
        // Returning true marks the rendering-start event as handled. Any other info event, such as
        // buffering, brings the thumbnail back over the video.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            videoView.setAlpha(1f);
            thumbView.setVisibility(View.GONE);
            return true;
        } else {
            thumbView.setVisibility(View.VISIBLE);
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused the thumbnail covers the video, and onResume then hides the video again
        // until rendering restarts. Exceptions from either step are ignored.
        try {
            if (videoView != null && videoView.isPlaying()) {
                videoView.pause();
            }
        } catch (Exception e) {

        }

        try {
            if (thumbView != null) {
                thumbView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        // The subscription is dropped first so that a late download no longer reaches this
        // fragment. Glide's request on the thumbnail is cleared before the base teardown.
        disposables.clear();
        if (thumbView != null) {
            GlideApp.with(this).clear(thumbView);
        }
        super.onDestroy();
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter listener) {
        onPreEnterAnim();
        onPostEnterAnim();
    }

    private HomeCurationFragment setListener(CurationListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * These names are bundled with the app, and any other name must come from the cache. This must
     * only be called with a non-null curationData.
     */
    private boolean isBuiltInCuration() {
        return curationData.getFileName().equals("main_filter_download_1.mp4")
                || curationData.getFileName().equals("main_filter_download_2.mp4")
                || curationData.getFileName().equals("main_whitening.mp4")
                || curationData.getFileName().equals("main_breast.mp4")
                || curationData.getFileName().equals("main_male_abs.mp4")
                || curationData.getFileName().equals("main_tanning.mp4")
                || curationData.getFileName().equals("main_tanning_white.mp4")
                || curationData.getFileName().equals("main_filter_download_3.mp4");
    }

    @Override
    public void onStop() {
        // Cancelling by tag in onStop means Volley delivers neither the success nor the error
        // callback for pending downloads.
        VolleyQueue.getInstance().cancelRequests(requestTag);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_home_curation;
    }

    class CurationData {
        private final String title;
        private final String subTitle;
        private final String fileName;
        private final String naviCode;

        /**
         * The constructor takes fileName first, unlike the field order, and every call site passes
         * fileName, title, subTitle, then the navi code.
         */
        public CurationData(String fileName, String title, String subTitle, String code) {
            this.fileName = fileName;
            this.title = title;
            this.subTitle = subTitle;
            this.naviCode = code;
        }

        public String getFileName() {
            return fileName;
        }

        public String getTitle() {
            return title;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public String getNaviCode() {
            return naviCode;
        }
    }

    /**
     * This is the RxBus event, matched by its class in register, that carries the downloaded bytes
     * and their target file name.
     */
    private class CurationDownload {
        private final byte[] data;
        private final String fileName;

        public CurationDownload(byte[] data, String fileName) {
            this.data = data;
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getData() {
            return data;
        }
    }

    /**
     * The host implements this: onNavigate receives the record's navi code, and onClose is called
     * when a tap finds no record.
     */
    public interface CurationListener {
        void onNavigate(String code);
        void onClose();
    }
}
