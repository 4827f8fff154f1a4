/*
 * Base activity for the camera screens, built around shared preferences and the global
 * CameraConfig values. onCreate loads the preferences, sets flags from Play services availability
 * and wipes the cache once. fetchRemoteConfig leads through onConfigFetched or onConfigFailed to
 * applyRemoteConfig, which reads remote keys, may show an update dialog, commits the values and
 * calls the onRemoteDataLoaded hook. Each resume registers a media-removal receiver and runs
 * checkSavePath, which shows at most one storage dialog at a time under the storageChecking guard.
 * Folder picker results update "imageSavePath" and reach subclasses through onSaveDirectoryChosen,
 * while showToast plays in-layout toasts one after another from a queue.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.elvaren.base.JPActivity;
import com.elvaren.base.ui.BaseDialog;
import com.elvaren.base.ui.LoadingCallback;
import com.elvaren.base.util.DeviceUtils;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.RemoteConfigManager;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.StorageUtil;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CandyDialog;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.directory.DirectoryChooserConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.directory.DirectoryChooserFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.directory.SAFFileWriter;
import com.lorrivex.camera.for_.xiaomi.mi11.util.GlideApp;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CandyActivity extends JPActivity implements View.OnClickListener, DirectoryChooserFragment.OnFragmentInteractionListener, LoadingCallback {
    private BaseDialog updateDialog;
    private CandyDialog googleUpdateDialog;
    private CandyDialog storageDialog;
    private DirectoryChooserFragment directoryChooser;
    /**
     * Toasts waiting while another one animates, each an unsubscribed Completable built by
     * createToastCompletable; created lazily by showToast and drained one element per finished
     * animation.
     */
    private ConcurrentLinkedQueue<io.reactivex.Completable> toastQueue;
    /**
     * True from the moment a toast is started until its animation set ends with nothing left in
     * the queue; showToast uses it to choose between starting a toast at once and queueing it.
     */
    private boolean toastShowing;
    /**
     * When true, isCandyDialogShowing and isCandySnackbarShowing report false even if their
     * fragments are present and visible.
     */
    private boolean dialogSuppressed;
    /**
     * Cleared on every onStop; clear disposes whatever was added but keeps the container usable
     * after the activity restarts.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Guard that makes checkSavePath return at once while a storage dialog is pending; set when a
     * check starts, reset right away when space is enough, or by the dismiss listener of whichever
     * storage dialog was shown.
     */
    private boolean storageChecking = false;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    /**
     * Set at the end of applyRemoteConfig whether the fetch succeeded or failed; fetchSucceeded
     * below is set only on the success path.
     */
    protected boolean remoteConfigLoaded = false;
    protected boolean fetchSucceeded = false;
    /**
     * Recorded by setContentView so subclasses can tell which layout is currently inflated.
     */
    protected int contentLayoutId;

    /**
     * Looked up again after every setContentView; null when the layout has no R.id.layout_toast,
     * in which case showToast only logs.
     */
    protected ConstraintLayout toastLayout;
    /**
     * Starting value, kept when the remote read throws; compared with the installed versionCode
     * for the update dialog and stored as "minVersion".
     */
    private int minimumVersion = 50320;
    /**
     * Stays -1 until applyRemoteConfig reads "firstCameraId"; keeps its previous value if that
     * read throws.
     */
    protected int firstCameraId = -1;
    /**
     * Defaults to true, is replaced by the remote value when the read works, and is persisted
     * under the same key.
     */
    protected boolean enabledCacheAdmob = true;

    /**
     * Toggled by the checkbox in the update dialog and read only by its negative button to decide
     * whether to store the opt-out.
     */
    private boolean dontShowAgain = false;

    private BroadcastReceiver mediaReceiver = null;
    /**
     * Prevents a second registration on repeated resumes and an unregister call on pause when
     * nothing was registered.
     */
    private boolean receiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One editor is created and shared by every write in this class, so a commit or apply from
        // one path also writes whatever puts another path has left pending on it.
        prefs = getSharedPreferences(CameraConfig.PREF_NAME, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Two different string literals are compared, so this is always false. adsEnabled is
        // therefore always true, and autoSave depends only on Google Play availability.
        CameraConfig.adsEnabled = !"playStore".equals("ldu");
        CameraConfig.autoSave = (!"playStore".equals("ldu") && DeviceUtils.isGooglePlayAvailable(this));

        initBaseActivity(false);

        CameraLayoutHelper.getInstance(CandyActivity.this).refreshLayout();

        setPermissionLayouts(R.layout.candy_dialog_permission, R.layout.candy_dialog_permission_item);

        // The "clearCache2" flag is written before the wipe, so the wipe runs once per install
        // even if clearing fails; exceptions are swallowed so onCreate always completes.
        try {
            if (!prefs.getBoolean("clearCache2", false)) {
                prefs.edit().putBoolean("clearCache2", true).apply();
                clearCache(getApplicationContext());
            }
        }catch (Exception e){

        }
    }

    /**
     * Deletes the cache directory tree including the directory itself; failures are printed and
     * never reach the caller.
     */
    public static void clearCache(Context context) {
        try {
            deleteRecursive(context.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first delete that returns true only when the whole tree is gone. It stops at the first
     * child that cannot be deleted, leaving later siblings in place, and returns false for a null
     * or nonexistent path. Example: dir holding a.txt and sub/b.txt deletes b.txt, then sub, then
     * a.txt in list order, then dir itself.
     */
    public static boolean deleteRecursive(File dir) {

        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The id is recorded and the toast view looked up again after inflation, so toasts always
        // target the layout now on screen.
        contentLayoutId = layoutResID;
        super.setContentView(layoutResID);
        toastLayout = findViewById(R.id.layout_toast);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        disposables.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered here and removed in onPause, so media removal is only watched
        // while the activity is in the foreground.
        refreshStorageState();
    }

    @Override
    protected void onPause() {
        // The receiver is removed before super.onPause so no broadcast reaches it once pausing has
        // begun.
        unregisterMediaReceiver();
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition has to follow finish to replace the default exit animation.
        overridePendingTransition(R.anim.act_slide_out, R.anim.act_slide_out_exit);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Each of the four start overloads applies the same slide-in pair right after starting the
        // activity.
        overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
    }

    /**
     * Both outcomes lead to applyRemoteConfig with whatever config the manager holds, so on
     * failure the values already active or the defaults are applied.
     */
    protected void fetchRemoteConfig(){
        RemoteConfigManager.getInstance().fetchConfig(this::onConfigFetched, this::onConfigFailed);
    }

    @Override
    protected void onDestroy() {
        // The chooser is dismissed only while still attached, and the reference dropped so it is
        // not dismissed twice.
        if (directoryChooser != null && !directoryChooser.isDetached()) {
            directoryChooser.dismiss();
            directoryChooser = null;
        }

        // Frees Glide's in-memory image cache when the activity goes away.
        GlideApp.get(this).clearMemory();
        super.onDestroy();
    }

    /**
     * Activation comes before reading, so the values just fetched are the ones applied; only this
     * path sets fetchSucceeded.
     */
    private void onConfigFetched(Void aVoid) {
        RemoteConfigManager.getInstance().activateConfig();
        fetchSucceeded = true;
        if(RemoteConfigManager.getInstance().getRemoteConfig() != null)
            applyRemoteConfig(RemoteConfigManager.getInstance().getRemoteConfig());
    }

    /**
     * No activation on failure, so the config read is whatever was active before.
     */
    private void onConfigFailed(Exception e){
        if(RemoteConfigManager.getInstance().getRemoteConfig() != null)
            applyRemoteConfig(RemoteConfigManager.getInstance().getRemoteConfig());
    }

    /**
     * Each key is read in its own try block, so one failing read keeps that value's default
     * without stopping the rest. Some values go straight into CameraConfig statics or fields, the
     * others into locals that are written in a single commit at the end. The version check may
     * show the update dialog part way through, and the method ends by setting remoteConfigLoaded
     * and calling onRemoteDataLoaded.
     */
    private void applyRemoteConfig(FirebaseRemoteConfig firebaseRemoteConfig){
        try {
            // The long is cast to int, so a value outside the int range is truncated rather than
            // rejected.
            minimumVersion = (int) firebaseRemoteConfig.getLong("minimumVersion");
        } catch (Exception ignored) {
        }

        // Locals start at a fallback that is used only when the matching read throws.
        boolean similService = false;
        try {
            similService = firebaseRemoteConfig.getBoolean("simil");
        } catch (Exception ignored) {
        }

        boolean similServiceStop = false;
        try {
            similServiceStop = firebaseRemoteConfig.getBoolean("similstop");
        } catch (Exception ignored) {
        }

        try {
            CameraConfig.beautyCamHashtags = firebaseRemoteConfig.getBoolean("isNoah");
        } catch (Exception ignored) {
        }

        try{
            enabledCacheAdmob = firebaseRemoteConfig.getBoolean("enabledCacheAdmob");
        }catch (Exception ignored) {
        }

        try {
            CameraConfig.showHistogram = firebaseRemoteConfig.getBoolean("isRateAlert");
        } catch (Exception ignored) {
        }

        String timeWithRandom = null;
        try {
            timeWithRandom = firebaseRemoteConfig.getString("filterProposeTimingWithRandom");
        } catch (Exception ignored) {
        }
        String proposeTimingWithSwipe = null;
        try {
            proposeTimingWithSwipe = firebaseRemoteConfig.getString("filterProposeTimingWithSwipe");
        } catch (Exception e) {
        }

        // -1 survives only when the read throws; the write below skips negative counts, so a count
        // stored earlier is kept in that case.
        int storePremiumContentPreLoadCount = -1;
        try {
            storePremiumContentPreLoadCount = (int) firebaseRemoteConfig.getLong("storePremiumContentPreLoadCount");
        } catch (Exception ignored) {
        }

        int storePremiumContentMoreLoadCount = -1;
        try {
            storePremiumContentMoreLoadCount = (int) firebaseRemoteConfig.getLong("storePremiumContentMoreLoadCount");
        } catch (Exception ignored) {
        }

        // Defaults to 0 and, unlike the counts above, is written unconditionally.
        int forceShowCount = 0;
        try {
            forceShowCount = (int) firebaseRemoteConfig.getLong("filterForceShowCount");
        } catch (Exception ignored) {
        }

        int premiumServerLoadCount = -1;
        try {
            premiumServerLoadCount = (int) firebaseRemoteConfig.getLong("premiumServerLoadCount");
        } catch (Exception ignored) {
        }

        int premiumServerLoadLowerLimit = -1;
        try {
            premiumServerLoadLowerLimit = (int) firebaseRemoteConfig.getLong("premiumServerLoadLowerLimit");
        } catch (Exception ignored) {
        }

        int premiumServerLoadMore = -1;
        try {
            premiumServerLoadMore = (int) firebaseRemoteConfig.getLong("premiumServerLoadMore");
        } catch (Exception ignored) {
        }

        try {
            // The quality index goes straight into CameraConfig and is stored again below under
            // "isPicQualityFromFirebase".
            CameraConfig.selectedIndex = (int) firebaseRemoteConfig.getLong("picQuality");
        } catch (Exception ignored) {
        }

        int forceMinimumVersion = -1;
        try {
            forceMinimumVersion = (int) firebaseRemoteConfig.getLong("forceMinimumVersion");
        } catch (Exception ignored) {
        }

        try {
            CameraConfig.watermarkEnabled = firebaseRemoteConfig.getBoolean("isConShot");
        } catch (Exception ignored) {
        }

        boolean isPreloadAdx = true;
        try {
            isPreloadAdx = firebaseRemoteConfig.getBoolean("preloadAdx");
        } catch (Exception ignored) {
        }

        String firstFilter = null;
        try{
            firstFilter = firebaseRemoteConfig.getString("firstFilter");
        } catch (Exception ignored) {
        }

        String proposeNewFilter = null;
        try{
            proposeNewFilter = firebaseRemoteConfig.getString("proposeNewFilter");
        } catch (Exception ignored) {
        }

        // FirebaseRemoteConfig returns 0 for a key with no value, so an unset "albumGridADType"
        // becomes 4; if the read throws, the previous headerInsertMode is kept.
        try {
            CameraConfig.headerInsertMode = (int) firebaseRemoteConfig.getLong("albumGridADType");
            if (CameraConfig.headerInsertMode == 0) {
                CameraConfig.headerInsertMode = 4;
            }
        } catch (Exception ignored) {}

        // Unlike the other reads, a failure here sets a value: maxItems becomes 5.
        try {
            CameraConfig.maxItems = (int) firebaseRemoteConfig.getLong("albumGridADBySection");
        }catch (Exception ignored) {
            CameraConfig.maxItems = 5;
        }

        int animationGuideLimit = 0;
        try{
            animationGuideLimit  = (int) firebaseRemoteConfig.getLong("filterAnimationGuideLimit");
        } catch (Exception e) {}

        boolean isFilterAdEvent = false;
        try {
            isFilterAdEvent = firebaseRemoteConfig.getBoolean("isFilterAdEvent");
        } catch (Exception ignored) {
        }

        // The two URLs start empty and are written below even when their reads throw.
        String paymentEventUrl = "";
        String paymentBannerUrl = "";
        int evidEvent = 0;
        try {
            evidEvent = (int) firebaseRemoteConfig.getLong("candy_film_mini_event");
        } catch (Exception ignored) {
        }
        boolean juneBugEvent = false;
        try {
            juneBugEvent = firebaseRemoteConfig.getBoolean("juneBugEvent");
        } catch (Exception ignored) {
        }

        boolean showSnapkikNoti = false;
        try {
            showSnapkikNoti = firebaseRemoteConfig.getBoolean("snapkikEventDialog");
        } catch (Exception ignored) {
        }

        int versionCode = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;

            // The dialog appears only when the installed build is older than minimumVersion,
            // skipUpdateCheck is off and prefs exist. Example: versionCode 50300 with
            // minimumVersion 50320 passes this test.
            if (versionCode < minimumVersion && !CameraConfig.skipUpdateCheck && !"playStore".equals("ldu") && prefs != null) {
                boolean isShowRecommandUpdate = prefs.getBoolean("isShowRecommandUpdate", true);

                // An opt-out holds only while the stored "isLastMinimumVersion" is at least the
                // current minimum. Example: dismissed with don't-show-again at 50320, stored
                // 50320; if the remote minimum later becomes 50400, 50320 < 50400 and the dialog
                // returns.
                if (!isShowRecommandUpdate) {
                    int prevForceUpdate = prefs.getInt("isLastMinimumVersion", 0);
                    if (prevForceUpdate < minimumVersion) {
                        isShowRecommandUpdate = true;
                    }
                }

                if (isShowRecommandUpdate) {
                    showUpdateDialog();
                }
            }

        } catch (Exception e) {
            // A failure here, including a package lookup failure, leaves versionCode 0 for the log
            // line and skips the dialog, while the reads below still run.
            e.printStackTrace();
        }

        int adType = 1;
        try {
            adType = (int) firebaseRemoteConfig.getLong("adBoxType");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int adgif = 1;
        try {
            adgif = (int) firebaseRemoteConfig.getLong("ad_gif_version");
            int oldVersion = 0;
            if (prefs != null) {
                oldVersion = prefs.getInt("adGifVersion", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isShareAD = false;
        try {
            isShareAD = firebaseRemoteConfig.getBoolean("isShareAD");
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isShareAdOn = false;
        try {
            isShareAdOn = firebaseRemoteConfig.getBoolean("isShareAdOn");
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isOnlyFrontBeauty = true;
        try {
            isOnlyFrontBeauty = firebaseRemoteConfig.getBoolean("onlyFrontBeauty");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both ratios fall back to 50 when their reads throw.
        int adtyp = 50;
        try {
            adtyp = (int) firebaseRemoteConfig.getLong("adTypeShowRatio");
        } catch (Exception ignored) {
        }

        int filterLimitRatio = 50;
        try {
            filterLimitRatio = (int) firebaseRemoteConfig.getLong("filterRandomPRatio");
        } catch (Exception ignored) {
        }

        int blueHawaiiEvent = -1;
        try {
            blueHawaiiEvent = (int) firebaseRemoteConfig.getLong("blueHawaiiEvent");
        } catch (Exception ignored) {
        }

        try {
            firstCameraId = (int) firebaseRemoteConfig.getLong("firstCameraId");
        } catch (Exception ignored) {
        }

        boolean isPreviewPicture = false;
        try {
            isPreviewPicture = firebaseRemoteConfig.getBoolean("isPreviewPicture");
        } catch (Exception ignored) {
        }

        try {
            // Goes straight into CameraConfig.autoHideDelayMs and is not persisted here.
            CameraConfig.autoHideDelayMs = (int) firebaseRemoteConfig.getLong("previewPictureFadeTime");
        } catch (Exception ignored) {
        }

        boolean isYummyEvent = false;
        try {
            isYummyEvent = firebaseRemoteConfig.getBoolean("isYummyEvent");
        } catch (Exception ignored) {
        }

        boolean candycallNoti = false;
        try {
            candycallNoti = firebaseRemoteConfig.getBoolean("candycallNoti");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int candycallNotiVer = 0;
        try {
            candycallNotiVer = (int) firebaseRemoteConfig.getLong("candycallNotiVer");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int candycallImg = 0;
        try {
            candycallImg = (int) firebaseRemoteConfig.getLong("candycallImg");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null remains only if the read throws; it is then passed to putString below.
        String stickerServer = null;
        try {
            stickerServer = firebaseRemoteConfig.getString("stickerServer");
        } catch (Exception e) {
        }
        try {
            paymentEventUrl = firebaseRemoteConfig.getString("payment_event_url");
        } catch (Exception e) {
        }
        try {
            paymentBannerUrl = firebaseRemoteConfig.getString("payment_event_banner");
        } catch (Exception e) {
        }

        int babygramAdPercent = 0;
        try {
            babygramAdPercent = (int) firebaseRemoteConfig.getLong("babygram_ad_percent");
        } catch (Exception e) {
        }

        int defaultBeautyLevel = 2;
        try {
            defaultBeautyLevel = (int) firebaseRemoteConfig.getLong("beauty_level");
        } catch (Exception e) {
        }

        int defaultFlashBright = 50;
        try {
            defaultFlashBright = (int) firebaseRemoteConfig.getLong("flash_bright");
        } catch (Exception e) {
        }

        boolean defaultFlashSave = true;
        try {
            defaultFlashSave = firebaseRemoteConfig.getBoolean("flash_save");
        } catch (Exception e) {
        }

        String jsonAdData = "";
        try {
            jsonAdData = firebaseRemoteConfig.getString("ad_data");
        } catch (Exception e) {
        }

        int mainFeedAdIndex = 0;
        try {
            mainFeedAdIndex = (int) firebaseRemoteConfig.getLong("main_feed_ad_index");
        } catch (Exception e) {
        }

        String pref_home_feature = "";
        try {
            pref_home_feature = firebaseRemoteConfig.getString("home_feature");
        } catch (Exception e) {

        }

        String pref_home_curation_data = "";
        try {
            pref_home_curation_data = firebaseRemoteConfig.getString("home_curation_data");
        } catch (Exception e) {

        }

        boolean pref_is_enable_abs_guide = true;
        try {
            pref_is_enable_abs_guide = firebaseRemoteConfig.getBoolean("is_enable_abs_guide");
        } catch (Exception e) {

        }

        String pref_share_data = "";
        try {
            pref_share_data = firebaseRemoteConfig.getString("share_data");
        } catch (Exception e) {

        }

        boolean pref_is_fast_flash = false;
        try {
            pref_is_fast_flash = firebaseRemoteConfig.getBoolean("is_fast_flash");
        } catch (Exception e) {

        }

        try {
            CameraConfig.nativeBannerPreloadSize = (int) firebaseRemoteConfig.getLong("nativeBannerPreloadSize");
        } catch (Exception e) {

        }

        // Persists every value read above in a single commit. Guarded keys are written only when
        // they hold a usable value; all others are always overwritten, with fallbacks when their
        // read failed.
        if (prefsEditor != null) {
            prefsEditor.putInt("forceMinimumVersion", forceMinimumVersion);
            prefsEditor.putBoolean("simil", similService);
            prefsEditor.putBoolean("similstop", similServiceStop);
            prefsEditor.putBoolean("isPreloadAdx", isPreloadAdx);
            prefsEditor.putBoolean("enabledCacheAdmob", enabledCacheAdmob);
            prefsEditor.putInt("blueHawaiiEvent", blueHawaiiEvent);
            prefsEditor.putInt("isPicQualityFromFirebase", CameraConfig.selectedIndex);
            prefsEditor.putInt("filterForceShowCount", forceShowCount);

            prefsEditor.putBoolean("candycallNoti", candycallNoti);
            prefsEditor.putInt("candycallNotiVer", candycallNotiVer);
            prefsEditor.putInt("candycallImg", candycallImg);
            prefsEditor.putInt("babygram_ad_percent", babygramAdPercent);
            prefsEditor.putInt("nativeBannerPreloadSize", CameraConfig.nativeBannerPreloadSize);

            // Passing null to putString removes the key, so an empty remote filter clears any
            // stored "proposeNewFilter".
            if (proposeNewFilter != null && !proposeNewFilter.isEmpty()) {
                prefsEditor.putString("proposeNewFilter", proposeNewFilter);
            } else {
                prefsEditor.putString("proposeNewFilter", null);
            }
            if (storePremiumContentPreLoadCount >= 0) {
                prefsEditor.putInt("storePremiumContentPreLoadCount", storePremiumContentPreLoadCount);
            }
            if (storePremiumContentMoreLoadCount >= 0) {
                prefsEditor.putInt("storePremiumContentMoreLoadCount", storePremiumContentMoreLoadCount);
            }
            if (timeWithRandom != null && !timeWithRandom.isEmpty()) {
                prefsEditor.putString("proposeTimingRandom", timeWithRandom);
            }
            if (proposeTimingWithSwipe != null && !proposeTimingWithSwipe.isEmpty()) {
                prefsEditor.putString("proposeTimingSwipe", proposeTimingWithSwipe);
            }
            // The minimum actually used for the version check is stored, including a value kept
            // from an earlier call if this read failed.
            prefsEditor.putInt("minVersion", minimumVersion);
            if (firstFilter != null && !firstFilter.equals("")) {
                prefsEditor.putString("firstFilter", firstFilter);
            }

            prefsEditor.putInt("adBoxType", adType);
            if (premiumServerLoadCount >= 0) {
                prefsEditor.putInt("premiumServerLoadCount", premiumServerLoadCount);
            }
            if (premiumServerLoadLowerLimit >= 0) {
                prefsEditor.putInt("premiumServerLoadLowerLimit", premiumServerLoadLowerLimit);
            }
            if (premiumServerLoadMore >= 0) {
                prefsEditor.putInt("premiumServerLoadMore", premiumServerLoadMore);
            }
            prefsEditor.putInt("filterAnimationGuideLimit", animationGuideLimit);
            prefsEditor.putInt("adGifVersion", adgif);
            prefsEditor.putBoolean("isShareAD", isShareAD);
            prefsEditor.putBoolean("isShareAdOn", isShareAdOn);
            prefsEditor.putBoolean("onlyFrontBeauty", isOnlyFrontBeauty);
            prefsEditor.putInt("adTypeShowRatio", adtyp);
            prefsEditor.putBoolean("isFilterAdEvent", isFilterAdEvent);
            prefsEditor.putInt("filterRandomPRatio", filterLimitRatio);

            // Written only when the key is missing, so the remote value only seeds the setting and
            // never overwrites an existing one.
            if (prefs != null && !prefs.contains("isPreviewPicture")) {
                prefsEditor.putBoolean("isPreviewPicture", isPreviewPicture);
            }

            prefsEditor.putInt("candy_film_mini_event", evidEvent);
            prefsEditor.putBoolean("isJuneBugEvent", juneBugEvent);
            prefsEditor.putBoolean("snapkikEventDialog", showSnapkikNoti);
            prefsEditor.putBoolean("isYummyEvent", isYummyEvent);
            // A null stickerServer removes the stored key instead of writing a value.
            prefsEditor.putString("stickerServer", stickerServer);
            prefsEditor.putString("paymentBannerUrl", paymentBannerUrl);
            prefsEditor.putString("paymentEventUrl", paymentEventUrl);
            prefsEditor.putInt("beauty_level", defaultBeautyLevel);
            prefsEditor.putInt("flash_bright", defaultFlashBright);
            prefsEditor.putBoolean("flash_save", defaultFlashSave);
            prefsEditor.putString("ad_data", jsonAdData);
            prefsEditor.putInt("pref_main_feed_ad_index", mainFeedAdIndex);
            prefsEditor.putString("pref_home_feature", pref_home_feature);
            prefsEditor.putString("pref_home_curation_data", pref_home_curation_data);
            prefsEditor.putBoolean("is_enable_abs_guide", pref_is_enable_abs_guide);
            prefsEditor.putString("pref_share_data", pref_share_data);
            prefsEditor.putBoolean("pref_is_fast_flash", pref_is_fast_flash);
            // commit writes synchronously on the calling thread and also flushes any puts other
            // paths left on the shared editor.
            prefsEditor.commit();
        }

        Logger.e("getRemoteData serverdata end " + minimumVersion + " - " + versionCode + " " + similServiceStop + " ad_data - " + jsonAdData);

        // The flag is set before the hook runs, so onRemoteDataLoaded overrides can already see
        // remoteConfigLoaded as true.
        remoteConfigLoaded = true;
        onRemoteDataLoaded();
    }

    /**
     * Empty hook, called once at the end of each applyRemoteConfig.
     */
    protected void onRemoteDataLoaded() {

    }

    /**
     * Builds the update dialog from a custom layout with a don't-show-again checkbox. The positive
     * button records a rating count and opens a store page, while the negative button may store
     * the opt-out that the version check in applyRemoteConfig reads.
     */
    private void showUpdateDialog() {
        BaseDialog.OnResultListener updateListener = new BaseDialog.OnResultListener() {
            @Override
            public void onResultPositive(BaseDialog cutTextDialog) {
                // The positive button increments "mRateInitCount" and marks "mIsRate" before
                // leaving for the store.
                int rateCount = 0;
                if (prefs != null) {
                    rateCount = prefs.getInt("mRateInitCount", 0);
                }
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("mIsRate", true);
                    prefsEditor.putInt("mRateInitCount", rateCount + 1);
                    prefsEditor.apply();
                }
                if (updateDialog != null) {
                    updateDialog.cancel();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (CameraConfig.flashOn) {
                    intent = getPackageManager().getLaunchIntentForPackage(
                            "com.skt.skaf.A000Z00040");
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setAction("COLLAB_ACTION");
                    intent.putExtra("com.skt.skaf.COL.URI",
                            "PRODUCT_VIEW/0000648679/0".getBytes());
                    intent.putExtra("com.skt.skaf.COL.REQUESTER",
                            "A000Z00040");
                } else {
                    intent.setData(Uri.parse("market://details?id="
                            + getPackageName()));
                }
                startActivity(intent);
            }

            @Override
            public void onResultNegative(BaseDialog cutTextDialog) {
                // The opt-out is stored only when the checkbox is ticked, together with the
                // current minimum, so a higher minimum later brings the dialog back.
                if (prefsEditor != null && dontShowAgain) {
                    prefsEditor.putBoolean("isShowRecommandUpdate", false);
                    prefsEditor.putInt("isLastMinimumVersion", minimumVersion);
                    prefsEditor.apply();
                }
                cutTextDialog.dismiss();
            }
        };

        updateDialog = new CandyDialog(this, getString(R.string.plz_update), updateListener) {
            @Override
            protected void onInitLayout() {
                super.onInitLayout();
                // The checkbox state is tracked by comparing the current drawable with the two
                // instances created here: it starts unchecked, and each tap swaps the icon and
                // flips dontShowAgain.
                View btn = ly_dialog.findViewById(R.id.btn_dont_show_again);
                ImageView cb = ly_dialog.findViewById(R.id.iv_dont_show_again);
                Drawable iconUncheck = CandyActivity.this.getResources().getDrawable(R.drawable.pic_ic_cb);
                Drawable iconChecked = CandyActivity.this.getResources().getDrawable(R.drawable.pic_ic_cb_sel);
                cb.setImageDrawable(iconUncheck);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cb != null) {
                            if (cb.getDrawable() == iconUncheck) {
                                cb.setImageDrawable(iconChecked);
                                dontShowAgain = true;
                            } else if (cb.getDrawable() == iconChecked) {
                                cb.setImageDrawable(iconUncheck);
                                dontShowAgain = false;
                            }
                        }
                    }
                });

                if (ly_dialog != null) {
                    // The dialog height is set to the bottom bar plus the navigation bar height
                    // from CameraConfig.
                    ly_dialog.getLayoutParams().height = CameraConfig.bottomBarHeight + CameraConfig.navigationBarHeight;
                }
            }

            @Override
            protected void resizeCustomResizeLayout(View customResizeLayout) {
                TextView againView;
                TextView titleView;
                TextView positiveView;
                TextView negativeView;
                againView = customResizeLayout.findViewById(R.id.tv_dont_show_again);
                titleView = ly_dialog.findViewById(R.id.tv_title);
                positiveView = ly_dialog.findViewById(R.id.btn_posi);
                negativeView = ly_dialog.findViewById(R.id.btn_nega);

                // Label and button text sizes come from dimension resources applied with the
                // activity's app font.
                mDisHelper.applyTextSize(CandyActivity.this.getAppFont(), R.dimen.custom_dialog_rate_btn_again_text_size, new TextView[]{againView});
                mDisHelper.applyTextSize(CandyActivity.this.getAppFont(), R.dimen.custom_dialog_rate_btn_posi_text_size, new TextView[]{positiveView, negativeView});

                // The title uses the activity font when isKorea is set, and the app font from FontUtil
                // otherwise.
                if (CameraConfig.isKorea) {
                    mDisHelper.applyTextSize(CandyActivity.this.getAppFont(), R.dimen.custom_dialog_rate_btn_title_text_size, new TextView[]{titleView});

                } else {
                    mDisHelper.applyTextSize(FontUtil.getTypeface(CandyActivity.this), R.dimen.custom_dialog_rate_btn_title_text_size, new TextView[]{titleView});
                }

                // The same left spacing is applied as the button row's padding and as the label's
                // left margin.
                int spaceLeft = (int) mDisHelper.getDimension(R.dimen.custom_dialog_rate_btn_again_space_left);

                ConstraintLayout v = ly_dialog.findViewById(R.id.btn_dont_show_again);

                v.setPadding(spaceLeft, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) againView.getLayoutParams();
                params.leftMargin = spaceLeft;
                againView.setLayoutParams(params);
                ViewGroup vll = customResizeLayout.findViewById(R.id.ly_button_wrapper);
                // The button wrapper is fixed at 80dp and the title gets a 4dp bottom margin.
                vll.getLayoutParams().height = mDisHelper.dpToPx(80);
                ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
                params2.bottomMargin = mDisHelper.dpToPx(4);

                // The dialog's own margins are zeroed so it spans the full width of its parent.
                ConstraintLayout.LayoutParams l = (ConstraintLayout.LayoutParams) ly_dialog.getLayoutParams();
                l.setMargins(0, 0, 0, 0);
                ly_dialog.setLayoutParams(l);
            }
        };
        // The layout, type and button labels are set before show so the dialog inflates with them.
        updateDialog.setLayoutView(R.layout.custom_dialog_update)
                .setDialogType(BaseDialog.DialogType.CUSTOM)
                .setAlertButtonPosi(R.string.update)
                .setAlertButtonNega(R.string.cancel);
        updateDialog.show();
    }

    @Override
    protected void onRefreshUi() {
        super.onRefreshUi();
        onUiRefresh();
    }

    /**
     * Whether a feature that needs Play services can go on: true when they are available;
     * otherwise, with showDialog, the update dialog (forced or not) is shown, and false returned.
     */
    public boolean canProceed(boolean isForceUpdate, boolean showDialog) {
        if (DeviceUtils.isGooglePlayAvailable(this)) {
            return true;
        }
        if (showDialog) {
            showGoogleUpdateDialog(isForceUpdate);
        }
        return false;
    }

    /** The storage check of each resume, for screens hosted in this activity. */
    public void requestStorageCheck() {
        refreshStorageState();
    }

    /** Offers to move the save folder to the external storage. */
    public void requestMoveToExternal() {
        showMoveToExternalDialog();
    }

    /**
     * isForceUpdate only chooses the message. The positive button opens the update and then
     * dismisses; the negative button dismisses and calls onGoogleUpdateDeclined, while back or
     * outside cancel calls onGoogleUpdateCanceled instead.
     */
    @Override
    protected void showGoogleUpdateDialog(boolean isForceUpdate) {
        googleUpdateDialog = new CandyDialog(CandyActivity.this, getString(isForceUpdate ? R.string.plese_update_google_func : R.string.plese_update_google), new BaseDialog.OnResultListener() {
            @Override
            public void onResultPositive(BaseDialog cutTextDialog) {
                openGoogleUpdate();
                if (googleUpdateDialog != null) {
                    googleUpdateDialog.dismiss();
                }
            }

            @Override
            public void onResultNegative(BaseDialog cutTextDialog) {
                if (googleUpdateDialog != null) {
                    googleUpdateDialog.dismiss();
                }
                onGoogleUpdateDeclined();
            }
        });
        googleUpdateDialog.setDialogType(BaseDialog.DialogType.CUSTOM);
        googleUpdateDialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
        googleUpdateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                if (googleUpdateDialog != null) {
                    googleUpdateDialog.dismiss();
                }
                onGoogleUpdateCanceled();
            }
        });
        googleUpdateDialog.setAlertButtonPosi(R.string.update);
        googleUpdateDialog.setAlertButtonNega(R.string.later);
        googleUpdateDialog.setCautionIcon(R.drawable.alert_ic_caution);
        googleUpdateDialog.show();
    }

    /**
     * Registers the receiver at most once per foreground period, then runs the space check on the
     * saved folder.
     */
    private void refreshStorageState(){
        if(!receiverRegistered) {
            registerMediaReceiver();
        }

        checkSavePath();
    }

    /**
     * From Lollipop on, the SAF picker opens with request code 2488, whose result comes back in
     * onActivityResult. On KitKat nothing happens. Older versions use DirectoryChooserFragment
     * with this activity as listener, which reports to onSelectDirectory or onCancelChooser.
     */
    public void chooseSaveDirectory() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SAFFileWriter.getInstance(CandyActivity.this).show(2488);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // no directory chooser on KitKat
        } else {
            directoryChooser = DirectoryChooserFragment.newInstance(DirectoryChooserConfig.builder()
                    .newDirectoryName("CandyCam")
                    .allowReadOnlyDirectory(false)
                    .allowNewDirectoryNameModification(true)
                    .build(), this);
            directoryChooser.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Checks free space on the volume of the saved folder and picks a dialog. An empty
     * "imageSavePath" ends the check with storageChecking still false. A SAF document on the
     * "primary" volume, or a plain path outside the SD card path, counts as internal; anything
     * else counts as external. If the saved volume is short and the other one has room, an
     * internal shortage shows the storage-full dialog and an external shortage shows the move
     * dialog. If both are short, the clear dialog is shown; if there is enough room, the guard is
     * released.
     */
    @SuppressLint("NewApi")
    private void checkSavePath(){

        if (storageChecking)
            return;

        final String imageSavePath;

        if (prefs != null) {
            imageSavePath = prefs.getString("imageSavePath", "");
        } else {
            imageSavePath = "";
        }

        // Any storage dialog still open is closed first, so at most one exists and its field can
        // be reused.
        if(storageDialog != null && storageDialog.isShowing()){
            storageDialog.dismiss();
            storageDialog = null;
        }

        if (!imageSavePath.isEmpty()) {
            Uri uri = Uri.parse(imageSavePath);

            // The guard is set before any dialog opens; every exit below either resets it directly
            // or shows a dialog whose dismiss listener resets it.
            storageChecking = true;

            Logger.e("sdeek check storage " + uri);

            boolean externalHasEnough = StorageUtil.hasEnoughExternalSpace();
            boolean secondaryHasEnough = StorageUtil.hasEnoughSecondarySpace(CandyActivity.this);

            Logger.e("sdeek check storage2 " + externalHasEnough + " " + secondaryHasEnough + " " + StorageUtil.isExternalStorageDocument(uri));

            if (StorageUtil.isExternalStorageDocument(uri)) {
                // A SAF document id has the form volume:relative path; the part before the first
                // colon names the volume, and "primary" is the internal one.
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];

                Logger.e("sdeek check storage3 " + type);

                if ("primary".equalsIgnoreCase(type)) {   // Internal
                    if (!externalHasEnough) {
                        if(secondaryHasEnough) {
                            Logger.e("sdeek check storage4 ");

                            // 내부메모리 full and 외장메모리 사용가능
                            // 외장메모리 설정 다시 요청
                            showStorageFullDialog();

                        }else{

                            Logger.e("sdeek check storage4-1 ");

                            // 내부메모리full and 외장메모리 full
                            // 외장메모리 clear 권고
                            showClearStorageDialog();
                        }
                    }else{
                        storageChecking = false;
                    }
                } else {    // External
                    if (!secondaryHasEnough) {

                        if(externalHasEnough){

                            Logger.e("sdeek check storage5 ");

                            // 외장메모리 full and 내부메모리 사용가능
                            // 내부메모리로 변경
                            showMoveToExternalDialog();

                        }else{

                            Logger.e("sdeek check storage6 ");

                            // 내부메모리full and 외장메모리 full
                            // 외장메모리 clear 권고
                            showClearStorageDialog();
                        }
                    }else{
                        storageChecking = false;
                    }
                }
            } else {
                // For a plain path, the saved path counts as being on the SD card when it contains
                // the secondary storage path as a substring.
                String strSDCardPath = StorageUtil.getSecondaryStoragePath(CandyActivity.this);

                if (strSDCardPath != null && !strSDCardPath.isEmpty() && imageSavePath.contains(strSDCardPath)) {
                    if (!secondaryHasEnough) {

                        if(externalHasEnough){

                            Logger.e("sdeek check storage7 ");

                            // 외장메모리 full and 내부메모리 사용가능
                            // 내부메모리로 변경
                            showMoveToExternalDialog();

                        }else{

                            Logger.e("sdeek check storage8 ");

                            // 내부메모리full and 외장메모리 full
                            // 외장메모리 clear 권고
                            showClearStorageDialog();
                        }
                    }else{
                        storageChecking = false;
                    }
                } else {    // internal
                    if (!externalHasEnough) {
                        if (secondaryHasEnough) {

                            Logger.e("sdeek check storage9 ");

                            // 내부메모리 full and 외장메모리 사용가능
                            // 외장메모리 설정 다시 요청
                            showStorageFullDialog();

                        }else{

                            Logger.e("sdeek check storage10 ");

                            // 내부메모리full and 외장메모리 full
                            // 외장메모리 clear 권고
                            showClearStorageDialog();
                        }
                    }else{
                        storageChecking = false;
                    }
                }
            }
        }
   }

    /**
     * Shown when internal storage is full and the SD card has room; the positive button reopens
     * the same picker as chooseSaveDirectory, and dismissal releases the storageChecking guard.
     */
    private void showStorageFullDialog() {

        storageDialog = new CandyDialog(CandyActivity.this, "", "저장공간이 부족합니다.\n외장메모리로 경로를 변경해주세요.", new BaseDialog.OnResultListener() {
            @Override
            public void onResultPositive(BaseDialog cutTextDialog) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SAFFileWriter.getInstance(CandyActivity.this).show(2488);
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    // no directory chooser on KitKat
                } else {
                    directoryChooser = DirectoryChooserFragment.newInstance(DirectoryChooserConfig.builder()
                            .newDirectoryName("CandyCam")
                            .allowReadOnlyDirectory(false)
                            .allowNewDirectoryNameModification(true)
                            .build(), CandyActivity.this);
                    directoryChooser.show(getSupportFragmentManager(), null);
                }
            }

            @Override
            public void onResultNegative(BaseDialog cutTextDialog) {
                storageDialog.dismiss();
            }
        });
        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                storageChecking = false;
            }
        });
        storageDialog.show();
    }

    /**
     * The positive button switches to "recentSavePath", the last non-secondary folder stored by
     * onActivityResult, or to CameraConfig.saveDirPath if none is stored. It persists the result
     * as "imageSavePath" and reports it through onSaveDirectoryChosen.
     */
    private void showMoveToExternalDialog() {
        storageDialog = new CandyDialog(CandyActivity.this, "", getString(R.string.move_to_external_alert), new BaseDialog.OnResultListener() {
            @Override
            public void onResultPositive(BaseDialog cutTextDialog) {
                if(prefs != null) {
                    CameraConfig.saveDir = prefs.getString("recentSavePath", CameraConfig.saveDirPath);

                    if (prefsEditor != null) {
                        prefsEditor.putString("imageSavePath", CameraConfig.saveDir);
                        prefsEditor.commit();
                    }

                    onSaveDirectoryChosen(CameraConfig.saveDir);
                }
                storageDialog.dismiss();
            }

            @Override
            public void onResultNegative(BaseDialog cutTextDialog) {
                storageDialog.dismiss();
            }
        });
        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                storageChecking = false;
            }
        });
        storageDialog.show();
    }

    /**
     * Both buttons only dismiss; the dialog informs and changes no setting, and dismissal releases
     * the guard.
     */
    private void showClearStorageDialog() {
        storageDialog = new CandyDialog(CandyActivity.this, "", getString(R.string.clear_storage_alert), new BaseDialog.OnResultListener() {
            @Override
            public void onResultPositive(BaseDialog cutTextDialog) {
                storageDialog.dismiss();
            }

            @Override
            public void onResultNegative(BaseDialog cutTextDialog) {
                storageDialog.dismiss();
            }
        });
        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                storageChecking = false;
            }
        });
        storageDialog.show();
    }

    private boolean isPathWritable(String path){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(path.contains("content://")) {
                try {
                    androidx.documentfile.provider.DocumentFile appDirectory = SAFFileWriter.getInstance(CandyActivity.this).getAppDirectory(path);
                    SAFFileWriter.getInstance(CandyActivity.this).createFile(appDirectory, ".check", "text/plain").delete();
                    return true;
                } catch (Exception e) {

                    Logger.e("SAFileWriter e: " + e.getLocalizedMessage());
                }

                return false;
            }else{
                File file = null;
                OutputStream fStream = null;
                try {
                    file = new File(path, ".check");
                    fStream = new FileOutputStream(file);
                    file.delete();
                    return true;
                } catch (Exception e) {
                    return false;
                } finally {
                    // The stream is closed in finally on both outcomes; a close failure is only
                    // printed and does not change the result.
                    if (fStream != null) {
                        try {
                            fStream.close();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }

        }else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            return false;
        } else {            // less than KK
            File file = null;
            OutputStream fStream = null;
            try {
                file = new File(path, ".check");
                fStream = new FileOutputStream(file);
                file.delete();
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                if (fStream != null) {
                    try {
                        fStream.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    private void registerMediaReceiver() {

        // On removal, bad removal or eject, a saved folder other than the default is reset to
        // CameraConfig.saveDirPath, persisted, and reported through onStorageChanged; a folder
        // already at the default is left alone.
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)){

                    if(prefs != null) {
                        final String imageSavePath = prefs.getString("imageSavePath", "");

                        if(!imageSavePath.isEmpty() && !imageSavePath.equalsIgnoreCase(CameraConfig.saveDirPath)) {
                            CameraConfig.saveDir = CameraConfig.saveDirPath;
                            if (prefsEditor != null) {
                                prefsEditor.putString("imageSavePath", CameraConfig.saveDirPath);
                                prefsEditor.apply();
                            }
                            onStorageChanged();
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: data URI, so without this scheme the filter would match
        // none of them.
        intentFilter.addDataScheme("file");

        registerReceiver(mediaReceiver, intentFilter);
        receiverRegistered = true;
    }

    private void unregisterMediaReceiver(){
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, hence the flag check.
        if(receiverRegistered) {
            unregisterReceiver(mediaReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Empty hook, called after the receiver has reset the save folder to the default.
     */
    protected void onStorageChanged(){

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2488 is the one passed to SAFFileWriter.show by chooseSaveDirectory and the
        // storage-full dialog.
        if (requestCode == 2488) {      // SAF
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Logger.e("sdeek 1");

                    try {
                        Uri us = data.getData();
                        grantUriPermission(getPackageName(), us,
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                        int modeFlags = data.getFlags();
                        // Only the read and write bits granted in the result are kept, since
                        // takePersistableUriPermission accepts only those flags; failures are
                        // logged and handling continues.
                        int takeFlag = modeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        getContentResolver().takePersistableUriPermission(us, takeFlag);
                    } catch (Exception e) {
                        Logger.e("jayden e : " + e.getLocalizedMessage());
                    }

                    Uri uri = SAFFileWriter.getInstance(this).handleResult(requestCode, resultCode, data);

                    if(uri != null && StorageUtil.isExternalStorageDocument(uri)) {
                        String docId = DocumentsContract.getDocumentId(uri);
                        String[] split = docId.split(":");
                        String type = split[0];

                        // filePath is the resolved file path that goes to onSaveDirectoryChosen,
                        // while path is what gets stored and tested.
                        String filePath = StorageUtil.getPathFromUri(CandyActivity.this, uri);
                        String path = filePath;

                        // the primary volume is stored as a file path, other volumes as the tree uri
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !"primary".equalsIgnoreCase(type)) {
                            path = uri.toString();
                        }

                        // The folder is adopted only if the ".check" probe works, and is then
                        // stored as "imageSavePath".
                        if(isPathWritable(path)) {

                            Logger.e("sdeek 8 " + filePath + " / " + path);

                            CameraConfig.saveDir = path;

                            if (prefsEditor != null) {
                                prefsEditor.putString("imageSavePath", path);
                                prefsEditor.commit();
                            }

                            // Only folders that are not on secondary storage become
                            // "recentSavePath", which the move dialog later falls back to.
                            boolean isSecondaryUri = StorageUtil.isUriOnSecondaryStorage(CandyActivity.this, path);
                            if(!isSecondaryUri) {
                                if (prefsEditor != null) {
                                    prefsEditor.putString("recentSavePath", path);
                                    prefsEditor.commit();
                                }
                            }

                            onSaveDirectoryChosen(filePath);
                        }else{
                            // An unwritable folder shows an error toast through the toast queue
                            // and leaves the setting unchanged.
                            showToast(true, "해당 경로는 이용할 수 없습니다.");
                        }
                        // The space check runs again at once for the folder now in effect, unless
                        // a storage dialog is still holding the guard.
                        checkSavePath();
                    }
                }
            } else {
                // On cancel, a stored custom folder is kept; an empty or default one resets
                // saveDir to the default. Either way the hook receives CameraConfig.saveDir.
                boolean needFixPath = false;
                String imageSavePath;
                if(prefs != null) {
                    imageSavePath = prefs.getString("imageSavePath", "");

                    if (!imageSavePath.isEmpty() && !imageSavePath.equalsIgnoreCase(CameraConfig.saveDirPath)) {
                        needFixPath = false;
                    }else
                        needFixPath = true;
                }else
                    needFixPath = true;

                if(needFixPath) {
                    CameraConfig.saveDir = CameraConfig.saveDirPath;
                }

                onSaveDirectoryChosen(CameraConfig.saveDir);
            }
        }
    }

    @Override
    public void onSelectDirectory(String sPath) {
        // A null selection is ignored and the chooser stays open.
        if(sPath == null)
            return;

        CameraConfig.saveDir = sPath;

        // directoryChooser is expected to be the fragment created by chooseSaveDirectory or the
        // storage-full dialog, since it is the one calling back.
        directoryChooser.dismiss();

        if (prefsEditor != null) {
            prefsEditor.putString("imageSavePath", sPath);
            prefsEditor.apply();
        }

        onSaveDirectoryChosen(CameraConfig.saveDir);
    }

    /**
     * Empty hook; a null path means the chooser was cancelled.
     */
    public void onSaveDirectoryChosen(String path) {

    }

    @Override
    public void onCancelChooser() {
        // Both cancel callbacks dismiss the chooser and report null to the hook.
        directoryChooser.dismiss();

        onSaveDirectoryChosen(null);
    }

    @Override
    public void CancelListener() {
        directoryChooser.dismiss();

        onSaveDirectoryChosen(null);
    }

    /**
     * The first toast is subscribed at once and later ones wait in the queue. Example: three calls
     * in quick succession show the first now, the second after about 2000ms (250 fade-in, 1500
     * hold, 250 fade-out) and the third after about 4000ms.
     */
    protected void showToast(boolean isError, String message) {
        if(toastLayout == null) {
            Logger.e("showToast error, need include toast layout");
            return;
        }

        if(toastQueue == null)
            toastQueue = new ConcurrentLinkedQueue<>();

        if(!toastShowing){
            toastShowing = true;
            createToastCompletable(isError, message).subscribe();
        }else{
            toastQueue.offer(createToastCompletable(isError, message));
        }
    }

    /**
     * Nothing runs until the Completable is subscribed, which lets queued toasts wait; subscribeOn
     * moves the view work to the main thread.
     */
    private io.reactivex.Completable createToastCompletable(boolean isError, String message){
        return io.reactivex.Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                // The flag is set before the toast is subscribed and again when it starts, so
                // showToast queues everything that arrives until the animation ends.
                toastShowing = true;

                // A GONE layout becomes INVISIBLE so it is laid out before the fade, and the
                // animation is posted to start after that layout pass.
                if(toastLayout.getVisibility() == View.GONE) {
                    toastLayout.setVisibility(View.INVISIBLE);
                }

                View toastBackground = toastLayout.findViewById(R.id.toast_background);
                if(toastBackground != null) {
                    toastBackground.setBackgroundResource(isError ? R.drawable.toast_error : R.drawable.toast_info);
                }

                TextView toastText = toastLayout.findViewById(R.id.toast_tv);
                if(toastText != null) {
                    toastText.setText(message);
                }

                toastLayout.post(() -> animateToast());
            }

            private void animateToast() {
                if (toastLayout != null) {
                    toastLayout.setVisibility(View.VISIBLE);

                    // One ConstraintSet is reused across frames; each frame clones the parent's
                    // constraints and applies the new alpha to the toast.
                    androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();


                    // The fade-in starts from the current alpha, so a toast that is still partly
                    // visible does not flash to transparent.
                    ValueAnimator enter = ValueAnimator.ofFloat(toastLayout.getAlpha(), 1f);
                    enter.setDuration(250);
                    enter.addUpdateListener(valueAnimator -> applyEnterAlpha(constraintSet, valueAnimator));

                    ValueAnimator exit = ValueAnimator.ofFloat(1f, 0f);
                    exit.setDuration(250);
                    exit.setStartDelay(1500);
                    exit.addUpdateListener(valueAnimator -> applyExitAlpha(constraintSet, valueAnimator));
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            // The flag is cleared, then set again when the next toast is
                            // polled, so new calls keep queuing.
                            toastShowing = false;
                            // The flag is set again before the next toast is polled, so calls
                            // arriving meanwhile keep queuing instead of starting a second
                            // animation.
                            if(toastQueue != null && !toastQueue.isEmpty()) {
                                toastShowing = true;
                                io.reactivex.Completable toast = toastQueue.poll();
                                toast.subscribe();
                            }
                        }
                    });
                    // Fade-in runs, then the fade-out follows after its 1500ms delay, about 2000ms
                    // in total.
                    animatorSet.playSequentially(enter, exit);
                    animatorSet.start();
                }
            }

            private void applyEnterAlpha(androidx.constraintlayout.widget.ConstraintSet constraintSet, ValueAnimator valueAnimator) {
                // Alpha changes only when the toast sits directly in a ConstraintLayout; otherwise
                // frames leave it unchanged.
                if (toastLayout != null && toastLayout.getParent() != null && toastLayout.getParent() instanceof ConstraintLayout) {
                    float value = (float) valueAnimator.getAnimatedValue();
                    constraintSet.clone((ConstraintLayout) toastLayout.getParent());
                    constraintSet.setAlpha(toastLayout.getId(), value);
                    constraintSet.applyTo((ConstraintLayout) toastLayout.getParent());
                }
            }

            private void applyExitAlpha(androidx.constraintlayout.widget.ConstraintSet constraintSet, ValueAnimator valueAnimator) {
                if (toastLayout != null && toastLayout.getParent() != null && toastLayout.getParent() instanceof ConstraintLayout) {
                    float value = (float) valueAnimator.getAnimatedValue();
                    constraintSet.clone((ConstraintLayout) toastLayout.getParent());
                    constraintSet.setAlpha(toastLayout.getId(), value);
                    constraintSet.applyTo((ConstraintLayout) toastLayout.getParent());
                }
            }
        }).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    public void onPreviewReady() {
    }

    public void onShutterDone() {
    }

    public void onCaptureDone() {
    }

    public void onUiRefresh() {
    }

    public void setDialogSuppressed(boolean suppressed) {
        dialogSuppressed = suppressed;
    }

    public boolean isCandyDialogShowing() {
        // The tag lookup is done twice, and the result is true only when the fragment exists, is
        // not hidden and dialogs are not suppressed.
        return getCandyDialogFragment() != null && !getCandyDialogFragment().isHidden() && !dialogSuppressed;
    }

    public boolean isCandySnackbarShowing() {
        return getCandySnackbarFragment() != null && !getCandySnackbarFragment().isHidden() && !dialogSuppressed;
    }

    public CandyDialogFragment getCandyDialogFragment() {
        // Looks up the fragment by CandyDialogFragment.TAG; returns null when none has been added.
        return (CandyDialogFragment) getSupportFragmentManager().findFragmentByTag(CandyDialogFragment.TAG);
    }

    public CandySnackbarFragment getCandySnackbarFragment() {
        return (CandySnackbarFragment) getSupportFragmentManager().findFragmentByTag(CandySnackbarFragment.TAG);
    }

    @Override
    public void LoadingListener() {
    }
}
