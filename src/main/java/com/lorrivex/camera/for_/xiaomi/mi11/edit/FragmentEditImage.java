package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.filter.AdjustmentFilter;
import com.elvaren.android.engine.filter.BitmapBlendFilter;
import com.elvaren.android.engine.filter.FilterGroup;
import com.elvaren.android.engine.filter.LevelFilter;
import com.elvaren.android.engine.filter.OriginalFilter;
import com.elvaren.android.engine.filter.PointFilter;
import com.elvaren.android.engine.view.ImageRenderView;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.flexibleadapter.items.AdapterItem;
import com.elvaren.base.ui.popup.PopupHelper;
import com.elvaren.base.util.BaseMessageHandler;
import com.elvaren.base.util.RxBus;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.camera.event.FilterReadyEvent;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.LabelState;
import com.lorrivex.camera.for_.xiaomi.mi11.camera.event.SeekValueEvent;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.JPBeautyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.FragmentLogo;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoManager;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.sticker.FragmentStickerEdit;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterEngine;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.ActivityAlbum;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.FragmentAlbumDetail;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.FragmentGridAlbum;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.NativeAdItem;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ImageSaver;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CustomHorizontalScrollView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.EditDrawView;
import com.lorrivex.camera.for_.xiaomi.mi11.util.MoveGestureDetector;
import io.reactivex.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.List;

/**
 * Image edit screen. It reacts to save results and seekbar changes, and to events posted on RxBus
 * while resumed.
 */
public class FragmentEditImage extends EditFragment implements ImageSaver.EditResultListener,
        StartPointSeekBar.OnSeekBarChangeListener {

    /**
     * Carries a label and a width and height over RxBus; onSaveRequested passes them to
     * showGuideOnce.
     */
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

    /**
     * Two ints posted over RxBus; onBlurChanged passes them to playGuideVideo in order.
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

    public interface ToggleListener {
        void onToggle(boolean enabled);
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

    private TextView titleText;
    private ScaleTextView filterMenuText;
    private ScaleTextView adjustMenuText;
    private ScaleTextView beautyMenuText;
    private ScaleTextView stickerMenuText;
    private ScaleTextView logoMenuText;
    private ScaleTextView drawMenuText;
    private ScaleTextView cropMenuText;
    private ScaleTextView rotateMenuText;
    private ScaleTextView blurMenuText;
    private ScaleTextView vignetteMenuText;
    private ScaleTextView brightnessMenuText;
    private ScaleTextView contrastMenuText;
    private ScaleTextView saturationMenuText;
    private ScaleTextView sharpenMenuText;
    private ScaleTextView temperatureMenuText;
    private ScaleTextView tintMenuText;
    private ScaleTextView highlightMenuText;
    private ScaleTextView shadowMenuText;
    private ScaleTextView fadeMenuText;
    private ScaleTextView grainMenuText;
    private ScaleTextView exposureMenuText;
    private ScaleTextView mosaicMenuText;
    private ScaleTextView frameMenuText;
    private ScaleTextView mirrorMenuText;
    private ScaleTextView flipMenuText;
    private ScaleConstraintLayout adLayout;
    private ScaleConstraintLayout adClickLayout;
    private ImageView adIcon;
    private ImageView adCloseIcon;
    private AdjustmentFilter brightnessFilter;
    private AdjustmentFilter contrastFilter;
    private AdjustmentFilter saturationFilter;
    private AdjustmentFilter sharpenFilter;
    private AdjustmentFilter temperatureFilter;
    private AdjustmentFilter tintFilter;
    private AdjustmentFilter exposureFilter;
    private ConstraintLayout blendLayout;
    private StartPointSeekBar blendSeekBar;
    private BitmapBlendFilter blendFilter;
    private Bitmap blendBitmap;
    private ConstraintLayout focusLayout;
    private StartPointSeekBar focusSeekBar;
    private PointFilter focusFilter;
    private PointFilter focusPreviewFilter;
    private PointF focusPoint;
    private ConstraintLayout levelLayout;
    private LevelFilter levelFilter;
    private StartPointSeekBar levelSeekBar;
    private int imageWidth;
    private int imageHeight;
    private EditDrawView drawView;
    private ScaleTextView resetText;
    private ScaleTextView intensityText;
    private ScaleTextView valueText;
    private ScaleTextView guideText;
    private ScaleTextView cancelText;
    private ScaleTextView applyText;
    private ConstraintLayout topBar;
    private ConstraintLayout bottomBar;
    private ScaleImageView backButton;
    private ScaleImageView saveButton;
    private ScaleImageView shareButton;
    private ScaleImageView compareButton;
    private ScaleImageView undoButton;
    private ScaleImageView redoButton;
    private ScaleImageView closeButton;
    private ScaleTextView tooltipText;
    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;
    private ConstraintLayout menuLayout;
    private ConstraintLayout subMenuLayout;
    private TextView hintText;
    private TextView hintSubtitle;
    private TextView sizeText;
    private TextView ratioText;
    private boolean resumePending;
    private String currentFilterName;
    private boolean bitmapChanged;
    private Uri savedUri;
    private boolean isLoading;
    private boolean isFromAlbum;
    private boolean gpuReady;
    private boolean imageSet;
    private boolean firstViewCreated;
    private boolean isAnimating;
    private boolean liquifyMode;
    private Uri shareUri;
    private float touchStartX;
    private float touchStartY;
    private int screenWidth;
    private boolean canSave;
    private boolean isPreviewShown;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private Animation slideUpAnimation;
    private boolean menuShown;
    private boolean subMenuShown;
    private boolean finishOnResume;
    private int[] displaySize;
    private ProgressBar progressBar;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private ImageSaver imageSaver;
    private ImageView previewImage;
    private PopupHelper popupHelper;
    private PointF touchPoint;
    private NumberSeekbar primarySeekbar;
    private NumberSeekbar secondarySeekbar;
    private ConstraintLayout seekbarLayout;
    private float startScale;
    private ImageView logoImage;
    private LogoManager logoManager;
    private boolean isLogoChanged;
    private ConstraintLayout logoLayout;
    private CameraLayoutHelper layoutHelper;
    private FilterController filterController;
    private Uri preloadUri;
    private io.reactivex.e.a_2 imageLoadDisposable;
    private io.reactivex.e.a_2 externalLoadDisposable;
    private int[] imageSize;
    private boolean bitmapLoaded;
    private String navFunction;
    private boolean navigated;
    private boolean filterChanged;
    private boolean adjustChanged;
    private boolean beautyChanged;
    private boolean drawChanged;
    private JPBeautyFragment beautyFragment;
    private AcceptDismissCallback callback;
    private TextView videoTitleText;
    private TextView videoDescText;
    private ConstraintLayout videoGuideLayout;
    private ImageView videoCloseButton;
    private ConstraintLayout videoLayout;
    private VideoView guideVideoView;
    private TextView videoSkipText;
    private FilterEngine filterLoader;
    public OnDismissListener detachCallback;
    private CompositeDisposable disposables;
    private UriListener editListener;
    private View overlayView;
    private ConstraintLayout containerLayout;
    private ImageRenderView glView;
    private View touchLayerView;
    private ConstraintLayout previewLayout;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private MoveGestureDetector moveDetector;
    private ConstraintLayout editMenuLayout;
    private ScaleTextView saveText;
    private View menuDivider;
    private CustomHorizontalScrollView filterScrollView;
    private CustomHorizontalScrollView adjustScrollView;
    private CustomHorizontalScrollView effectScrollView;
    private View bottomShadow;
    private ConstraintLayout adjustLayout;
    private ConstraintLayout beautyLayout;
    /**
     * A new screen counts as saved until an edit changes the state.
     */
    private EditFragment.STATE editState = EditFragment.STATE.SAVED;
    private boolean stateChanged = false;
    private int barHeight = 120;
    private FragmentLogo logoFragment = null;
    private boolean isLogoEditing = false;
    private float logoScale = 1.0F;
    private boolean logoHidden = false;
    private boolean hasLogo = false;
    private boolean logoAvailable = true;
    private int logoIndex = -1;
    private float logoCropRatio = 0.0F;
    private boolean logoLaidOut = false;
    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;
    private boolean adjustOpened = false;
    private boolean autoApply = true;
    private boolean isFirstUse = false;
    private boolean navHandled = false;
    private boolean pendingDetach = false;
    private boolean blocking = false;
    /**
     * -1 until onCreate reads the arguments.
     */
    private int navigation = -1;
    private boolean videoShown = false;
    /**
     * -1 marks a video size that is not known yet.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;

    /**
     * Dispatches on message.what; unknown codes are ignored.
     */
    private BaseMessageHandler messageHandler = new BaseMessageHandler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 806:
                    // With autoApply off this message does nothing. On a first run the progress is
                    // hidden and init is scheduled; otherwise the edit view is shown again.
                    if (autoApply) {
                        if (CameraConfig.firstRun) {
                            hideProgressAndScheduleInit();
                        } else {
                            Logger.e("refresh_state : show ui");
                            refreshEditView();
                        }
                    }
                    break;

                case 4000:
                    // The callback is told first, even on the front-camera path that finishes the
                    // activity.
                    if (callback != null) {
                        callback.onApply();
                    }

                    // On the front-camera path the activity finishes with RESULT_OK and returns
                    // before message.obj is read, so the ratio, flags and save state below keep
                    // their old values.
                    if (CameraConfig.frontCamera) {
                        if (getActivity() != null) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                        return;
                    }

                    if (getActivity() != null && getActivity() instanceof ActivityAlbum) {
                        ((ActivityAlbum) getActivity()).loadAlbum(new ActivityAlbum.AlbumLoadCallback() {
                            @Override
                            public void onAlbumLoaded() {
                                // Album loading completes later, so the fragment may have lost its
                                // activity by then; both lookups are checked again.
                                if (getActivity() == null) {
                                    return;
                                } else if (getActivity().getSupportFragmentManager() == null) {
                                    return;
                                }

                                FragmentGridAlbum grid = (FragmentGridAlbum) getActivity().getSupportFragmentManager().findFragmentByTag("frag_grid_album");

                                if (grid != null) {
                                    grid.refreshAlbum();
                                    List items = grid.getItems();
                                    // The copy lets entries be removed without changing the grid's
                                    // own list.
                                    ArrayList arr = new ArrayList<>(items);
                                    // keep only enabled items that are not draggable ad entries
                                    for (int i = arr.size() - 1; i >= 0; i--) {
                                        if (!((AdapterItem) arr.get(i)).isEnabled()) {
                                            arr.remove(i);
                                        } else if (arr.get(i) instanceof NativeAdItem && ((NativeAdItem) arr.get(i)).isDraggable()) {
                                            arr.remove(i);
                                        }
                                    }

                                    FragmentAlbumDetail detail = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                    if (detail != null) {
                                        detail.setItems(arr);
                                        detail.notifyItemsChanged();
                                        // After the list is replaced the detail view starts again
                                        // at the first item.
                                        detail.setCurrentPosition(0);
                                    }
                                }
                            }
                        });
                    }

                    // message.obj must be a Long; a null or any other type throws here, after the
                    // album reload has already been queued. It is stored as its decimal text, so
                    // 42L becomes "42".
                    CameraConfig.ratioSetting = "" + ((Long) message.obj).longValue();
                    // Clearing this makes a later onEditError report SAVED instead of NEED_SAVE.
                    finishOnResume = false;
                    CameraConfig.showLevel = true;
                    canSave = false;

                    setRippleListeners(true);

                    // Open panels are closed only when they are visible, so hidden ones are left
                    // untouched.
                    if (adjustLayout != null && adjustLayout.getVisibility() == View.VISIBLE) {
                        showBottomPanel(false);
                    }
                    if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                        showBeautyPanel(false, false);
                    }

                    setSaveState(EditFragment.STATE.SAVED);

                    hideGpuImage();

                    // getString needs an attached fragment; any failure is swallowed so the
                    // remaining save handling still runs.
                    try {
                        showToast(getString(com.lorrivex.camera.for_.xiaomi.mi11.R.string.saved));
                    } catch (Exception e) {
                    }

                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // Listeners receive CameraConfig.tempUri, not savedUri.
                    if (editListener != null) {
                        editListener.onImageSaved(CameraConfig.tempUri);
                    }
                    break;

                // gpuReady is set even when the image cannot be set yet.
                case 5859:
                    Logger.e("gpuimage surface changed");
                    gpuReady = true;
                    // The image is set at most once, and only after the bitmap is loaded. A null
                    // or recycled thumbnailBitmap leaves imageSet false, so a later surface change can
                    // still set it.
                    if (glView != null && !imageSet && bitmapLoaded) {
                        Logger.e("gpuimage set data "
                                + (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()));
                        if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                            imageSet = true;
                            glView.setImage(CameraConfig.thumbnailBitmap, messageHandler, new FilterGroup(new OriginalFilter()),
                                    Rotation.NORMAL, false, false);
                            // Images opened from the album appear without the fade-in.
                            if (!isFromAlbum) {
                                ((View) glView).setAlpha(1.0F);
                                ((View) glView).startAnimation(AnimationUtils.loadAnimation(getActivity(), com.lorrivex.camera.for_.xiaomi.mi11.R.anim.fade_in));
                            }
                        }
                        // This runs whether or not an image was set just above.
                        if (!autoApply) {
                            applyPendingEdit();
                        }
                    }
                    break;

                case 5863:
                    if (getActivity() != null) getActivity().finishAffinity();
                    break;

                // Ends the blocking period started elsewhere.
                case 9911:
                    Logger.d("DEV", "blocking End");
                    blocking = false;
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Requires the host activity to be an ActivityAlbum; the album view is restored before the
     * back press is forwarded.
     */
    private Animator.AnimatorListener backAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animator) {
            // The animation can end after the fragment has detached, so nothing is done without an
            // activity.
            if (getActivity() == null) {
                return;
            }
            ((ActivityAlbum) getActivity()).restoreAlbumView();
            getActivity().onBackPressed();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }
    };
    private boolean isSaving = false;
    private boolean isSharing = false;
    private ArrayList<String> beautyMenuNames = null;
    private ArrayList<String> bodyMenuNames = null;
    private ToggleListener toggleListener = new ToggleListener() {
        @Override
        public void onToggle(boolean enabled) {
            handleToggle(enabled);
        }
    };
    private EditCallback bitmapCallback;
    private PageChangeListener panelCallback;

    /**
     * The callbacks are bound here because they call instance methods.
     */
    public FragmentEditImage() {
        bitmapCallback = () -> ensureBitmapValid();
        panelCallback = () -> hideEffectPanel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.e("");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without arguments isFromAlbum, navFunction and isFirstUse keep their defaults.
        if (getArguments() != null) {
            isFromAlbum = getArguments().getBoolean("isFromAlbum", false);
            navFunction = getArguments().getString("navFunction", null);
            if (navFunction != null) {
                // isFirstUse is read only when a navFunction is given; otherwise it keeps false.
                isFirstUse = getArguments().getBoolean("isFirstUse");
            }
            // With arguments present, a missing "navigation" key yields 0. Without arguments the
            // field keeps its initial -1.
            navigation = getArguments().getInt("navigation");
        }
        // Created here so the subscriptions added in onResume have a container.
        disposables = new CompositeDisposable();
        initSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(com.lorrivex.camera.for_.xiaomi.mi11.R.layout.layout_edit_fragment, group, false);
        layoutHelper = CameraLayoutHelper.getInstance(getContext());
        screenWidth = CameraConfig.screenSize.x;
        // FilterEngine reports readiness through postFilterReady, so the event is only handled
        // while the onResume subscriptions are registered.
        filterLoader = FilterEngine.Companion.getInstance(() -> postFilterReady());
        filterLoader.init(getContext());
        bindViews(view);
        initLayout();
        initMenus();
        // The overlay is hidden before the image is initialised.
        if (overlayView != null) {
            overlayView.setVisibility(View.INVISIBLE);
        }
        initImage();
        return view;
    }

    /**
     * Being static, the lambda that calls this captures no fragment reference; the ready signal
     * reaches the fragment only through the FilterReadyEvent subscription made in onResume.
     */
    private static void postFilterReady() {
        RxBus.getInstance().post(new FilterReadyEvent());
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        try {
            AnalyticsManager.getInstance(getActivity())
                    .sendEvent("AdBox_Imp", "AdBox", "Imp", isFromAlbum ? "Gallery_detail" : "Unknown", "Value1",
                            0 != 0 ? "Unknown" : null);
        } catch (Exception e) {
            Logger.e("sendFirebaseAnalytics error");
        }
        // Both branches refresh the view; the only effect of the branch is that firstViewCreated
        // flips on every view creation.
        if (firstViewCreated) {
            refreshEditView();
            firstViewCreated = false;
        } else {
            refreshEditView();
            firstViewCreated = true;
        }
        // A URI requested before the view existed is applied only now, once the views are bound.
        if (preloadUri != null) {
            Logger.info("mRequestPreLoadingUri setImage!!");
            setImageUri(preloadUri);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Logger.e("");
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
        // A pending detach turns this resume into a back press and skips the subscriptions and the
        // video restart.
        if (pendingDetach) {
            onBackPressed();
            return;
        }
        if (resumePending) {
            resumePending = false;
        }
        // Each resume adds a fresh set of bus subscriptions to disposables.
        disposables.add(RxBus.getInstance().register(IntPair.class, pair -> onBlurChanged(pair)));
        disposables.add(RxBus.getInstance().register(EditItem.class, item -> onSaveRequested(item)));
        disposables.add(RxBus.getInstance().register(LabelState.class, label -> onToastRequested(label)));
        disposables.add(RxBus.getInstance().register(EditHelper.Placeholder.class, placeholder -> onPlaceholderRequested(placeholder)));
        disposables.add(RxBus.getInstance().register(SeekValueEvent.class, event -> onSeekValueChanged(event)));
        disposables.add(RxBus.getInstance().register(FilterReadyEvent.class, event -> onFilterReady(event)));
        turnOffKeepScreen();
        // The guide video resumes only when its guide is visible and the view is bound.
        if (isVideoGuideVisible()) {
            if (guideVideoView != null) {
                guideVideoView.start();
            }
        }
    }

    private void onBlurChanged(IntPair pair) throws Exception {
        playGuideVideo(pair.getFirst(), pair.getSecond());
    }

    private void onSaveRequested(EditItem item) throws Exception {
        showGuideOnce(item.getLabel(), item.getWidth(), item.getHeight());
    }

    private void onToastRequested(LabelState label) throws Exception {
        showToast(label.isSelected(), label.getLabel());
    }

    /**
     * The error handling is posted to containerLayout so it runs on the UI thread after the
     * current work. containerLayout must already be bound.
     */
    private void onPlaceholderRequested(EditHelper.Placeholder placeholder) throws Exception {
        containerLayout.post(this::onEditError);
    }

    /**
     * Expects at least one child fragment, because get(0) on an empty list throws. The first child
     * fragment is handed to the transaction before the save state is reset.
     */
    private void onEditError() {
        if (getChildFragmentManager().getFragments().get(0) != null)
            getChildFragmentManager().beginTransaction().a(getChildFragmentManager().getFragments().get(0)).d();

        // finishOnResume picks the state: true gives NEED_SAVE, false gives SAVED. A completed
        // save (message 4000) sets it to false.
        if (finishOnResume) {
            setSaveState(EditFragment.STATE.NEED_SAVE);
        } else {
            setSaveState(EditFragment.STATE.SAVED);
        }

        if (bottomBar != null) {
            // INVISIBLE keeps the bar's layout space, so surrounding views do not shift.
            bottomBar.setVisibility(View.INVISIBLE);
        }

        showToast(true, getString(com.lorrivex.camera.for_.xiaomi.mi11.R.string.error_edit));
    }

    /**
     * The seekbar can be null before views are bound; in that case the value is dropped.
     */
    private void onSeekValueChanged(SeekValueEvent event) throws Exception {
        if (secondarySeekbar != null) {
            secondarySeekbar.setValue(event.getItem().getValue());
        }
    }
}
