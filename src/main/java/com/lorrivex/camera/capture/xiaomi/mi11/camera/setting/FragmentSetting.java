/*
 * Shows a slide-in settings panel whose rows are built from an XML resource and tied to
 * SharedPreferences and to static CameraConfig fields. init loads the watermark adapter and its
 * slide animations on a computation thread. reloadSettings then parses the XML off the main thread
 * into SettingItem objects, swaps the parsed list into the FlexibleAdapter on the main thread and
 * slides the panel in. Each SettingItem reads its saved value while it is parsed. When clicked or
 * toggled, it writes back to preferences and CameraConfig and redraws sibling rows that share its
 * key through itemsByKey. The animating flag makes back presses and watermark-list requests wait
 * until a running animation ends.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera.setting;

import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.android.engine.base.device.DeviceCapability;
import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.ui.BaseScaler;
import com.elvaren.base.ui.BaseDialog;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AdapterItem;
import eu.davidea.flexibleadapter.items.IHeader;
import com.elvaren.base.ui.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.capture.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoAdapter;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoManager;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterExActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.StorageUtil;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CandyDialog;
import com.lorrivex.camera.for_.xiaomi.mi11.util.LocationService;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class FragmentSetting extends CandyFragment {
    public static final String TAG = "FragmentSetting";

    /**
     * Animations for the watermark list, both built in initLogoAndAnimations. They stay null until
     * that background step has run, and each keeps its own listener that toggles the animating
     * flag.
     */
    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    /**
     * Implemented by the host to run the runtime permission request. requestPermissions always
     * passes request code 9, the same code onActivityResult checks for.
     */
    public interface PermissionRequester {
        void onCheckPermission(String[] permissions, int requestCode);
    }

    /**
     * The handler is stored before the fragment is attached. Later, only the startActivity and
     * isAutoSave toggles forward to it.
     */
    public static FragmentSetting newInstance(SettingListener settingHandler) {
        FragmentSetting f = new FragmentSetting();
        f.setSettingHandler(settingHandler);
        return f;
    }

    //=================================
    //  Variables
    //=================================

    private View rootView;
    private RecyclerView navigationList;
    private RecyclerView watermarkList;
    private FlexibleAdapter<AdapterItem> adapter;
    private GridLayoutManager layoutManager;
    private GridLayoutManager watermarkLayoutManager;
    private View backgroundView;
    /**
     * Build buffer filled by loadSettingItems. It exists only between onSubscribe and onComplete
     * of a reload, while visibleItems is the list currently handed to the adapter.
     */
    private ArrayList<AdapterItem> items;
    /**
     * Computed once in initViews, where zero means not yet computed. It is shared as the width of
     * both the navigation list and the watermark list.
     */
    private int navWidth;

    private LogoAdapter logoAdapter;
    private LogoManager logoManager;
    private LocationService locationService;
    private LocationManager locationManager;

    /**
     * True while the panel slide, the panel exit or either watermark-list animation is running.
     * handleBack and animateWatermarkList refuse to start anything new while it is set, so
     * requests during an animation are dropped rather than queued.
     */
    private boolean animating;

    private SettingListener settingHandler;
    private SettingChangeListener changeListener;
    /**
     * Shared by every imageSavePathVisible row. It is set when such a row loads its saved value,
     * by applyChoice when the default directory is chosen, and by setSavePath.
     */
    private String imageSavePath = null;
    /**
     * While true, the isAutoSave row reports itself as locked through isLocked.
     */
    private boolean autoSaveEnabled;

    /**
     * Spacer sized to CameraConfig.previewTop. The FAQ dialog reassigns this field to the spacer
     * inside its own layout.
     */
    private View dummySoftkey;

    public void setChangeListener(SettingChangeListener l) {
        changeListener = l;
    }

    /**
     * Its enum name is compared case-insensitively with each tag's notsupport attribute to hide
     * rows. Changing it affects only the next reloadSettings.
     */
    private CaptureMode currentMode = CaptureMode.CAMERA;

    /**
     * Groups option rows (type 1 with a numeric value) by key, so that notifyKeyChanged can redraw
     * every sibling when one choice in a group changes.
     */
    private HashMap<String, ArrayList<SettingItem>> itemsByKey;
    /**
     * Rows without an option key whose permissions were not all granted at parse time.
     * removeGrantedPermissionItems prunes it later.
     */
    private ArrayList<SettingItem> pendingPermissionItems;
    private ArrayList<AdapterItem> visibleItems = null;

    /**
     * The last row that started a permission request or a location-settings check.
     * onActivityResult with code 9 marks it granted.
     */
    private SettingItem pendingItem;
    private PermissionRequester permissionRequester;

    /**
     * Kept so that the slide-in animation can reattach it after the slide-out animation has
     * cleared it from the adapter.
     */
    private LogoAdapter.OnLogoSelectedListener logoListener;

    /**
     * Opened in initViews. Every row reads from prefs, and all rows share this one editor and
     * write through apply.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    //=================================
    //  Constructor / Destructor
    //=================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.trace();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.trace();
        super.onActivityCreated(savedInstanceState);
    }

    //=================================
    //  Local Methods
    //=================================

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_setting;
    }

    @Override
    protected void findViews(View v) {
        rootView = v;

        // Obtained before the rows exist, because the geotag toggle asks it whether the network
        // location provider is on.
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        initViews();
    }

    @Override
    protected void init() {
        // Logo and animation setup runs on a computation thread, and its result is delivered on
        // the main thread. On failure the fragment removes itself if it has lost its context, and
        // otherwise closes through detachFragment. reloadSettings starts right away and does not
        // wait for this setup.
        Completable.create((emitter) -> initLogoAndAnimations(emitter)).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable throwable) {
                if (getContext() == null) {
                    remove();
                    return;
                }
                detachFragment();
            }
        });

        reloadSettings();
    }

    /**
     * Signals an error when there is no context, so that init can tear the fragment down.
     * Otherwise it builds everything the watermark list needs and completes.
     */
    private void initLogoAndAnimations(CompletableEmitter e) throws Exception {
        Context context = getContext();
        if (context == null) {
            e.onError(new Throwable("context is null"));
        } else {
            // watermark
            logoManager = LogoManager.getInstance(context);
            // Logos are refreshed for the active filter before the adapter wraps the manager, so
            // the first bind sees current data.
            logoManager.updateLogos(CameraConfig.activeFilterId, false);

            logoAdapter = new LogoAdapter(context, logoManager);
            logoAdapter.setWatermarkOff(true);
            logoAdapter.setScale(1.2f);
            // The selection follows CameraConfig.activeFilterId, the same index showWatermarkList
            // scrolls to.
            logoAdapter.setSelectedPosition(CameraConfig.activeFilterId);
            logoAdapter.setMode(CameraLayoutHelper.getInstance(context).scale(7.5f));

            slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_left);
            // The slide-in runs for 1000 ms and the slide-out for 500 ms, and both keep the
            // animating flag set for their whole length.
            slideInAnimation.setDuration(1000);
            slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The list is made visible and the stored logo listener is reattached at the
                    // start of the slide-in. Logo selections therefore reach the listener only
                    // while the list is being shown.
                    if (watermarkList != null) {
                        watermarkList.setVisibility(View.VISIBLE);
                    }

                    if (logoAdapter != null) {
                        logoAdapter.setOnLogoSelectedListener(logoListener);
                    }
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_left);
            slideOutAnimation.setDuration(500);
            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The slide-out detaches the logo listener at once, so taps during the exit
                    // are ignored. The list turns INVISIBLE only at the end, so it stays drawn
                    // while it slides away.
                    animating = true;
                    if (logoAdapter != null) {
                        clearLogoListener();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (watermarkList != null) {
                        watermarkList.setVisibility(View.INVISIBLE);
                    }
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            e.onComplete();
        }
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter listener) {
        // The listener argument is not used, and both hooks run back to back with no animation.
        // The visible entrance is played later by showNavigation, once the rows have loaded.
        onPreEnterAnim();
        onPostEnterAnim();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.trace();

        super.onHiddenChanged(hidden);

        // Hiding the fragment starts the same slide-out and detach that a back press would.
        if (hidden) {
            detachFragment();
        }
    }

    //=================================
    //  Public Methods
    //=================================

    private void setSettingHandler(SettingListener handler) {
        settingHandler = handler;
    }

    public void setCurrentMode(CaptureMode mode) {
        currentMode = mode;
    }

    /**
     * Drops any half-built buffer, then parses the XML on a computation thread. The adapter is
     * touched only in the main-thread callbacks.
     */
    public void reloadSettings() {

        if (items != null) {
            clearItems();
        }

        Completable.create((emitter) -> loadSettingItems(emitter)).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {
                // onSubscribe runs when subscribe is called, before the parse is scheduled, so
                // loadSettingItems always has a fresh list to fill.
                items = new ArrayList<>();
            }

            @Override
            public void onComplete() {
                // The previous visible list is emptied and replaced by the parsed one, and
                // refreshAdapter copies it into the adapter. The buffer reference is then cleared
                // so the next reload starts from nothing, and the panel slides in last.
                if (visibleItems != null) {
                    visibleItems.clear();
                    visibleItems = null;
                }
                visibleItems = items;

                refreshAdapter();
                items = null;
                showNavigation();
            }

            @Override
            public void onError(Throwable throwable) {
                // The partial buffer is dropped and showNavigation is not called, so the panel is
                // not revealed.
                throwable.printStackTrace();
                clearItems();
            }
        });
    }

    /**
     * Walks every XML event and turns each start tag into a SettingItem. Only tags that yield an
     * adapter item are kept, so the root tag, unsupported rows and rows hidden by isItemVisible
     * are skipped.
     */
    private void loadSettingItems(CompletableEmitter e) throws Exception {
        try {
            XmlResourceParser xml = getResources().getXml(R.xml.setting);

            int eventType = xml.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    SettingItem item = new SettingItem(xml);

                    if (item.getFlexibleItem() != null) {
                        if (!isItemVisible(item)){
                            // The parser is advanced before continue because continue skips the
                            // next() call at the end of the loop; without it the same tag would be
                            // parsed forever.
                            eventType = xml.next();
                            continue;
                        }

                        items.add(item.getFlexibleItem());

                        // Option rows are grouped under their key for notifyKeyChanged. Other rows
                        // are recorded only when they still lack a permission.
                        String selKey = item.getSelectableKey();
                        if (selKey != null) {
                            if (!itemsByKey.containsKey(selKey)) {
                                itemsByKey.put(selKey, new ArrayList<>());
                            }
                            itemsByKey.get(selKey).add(item);
                        } else {
                            if (item.getPermissions() != null) {
                                pendingPermissionItems.add(item);
                            }
                        }
                    }
                }
                eventType = xml.next();
            }

            items.add(new CopyrightItem("copyright"));
        } catch (Exception ex) {
            e.onError(ex);
        }

        e.onComplete();
    }

    private void clearItems() {
        if (items != null) {
            items.clear();
        }
        items = null;
    }

    /**
     * On low-end devices, isPicQuality rows whose value is 0 or 1 are hidden and the rest stay.
     * For example, value 0 makes isToggleValue true, so the row is dropped, while value 2 is kept.
     */
    private boolean isItemVisible(SettingItem item) {
        if (DeviceCapability.isLowEnd()){
            if (item.getKey() != null && item.getKey().equals("isPicQuality")){
                Logger.e("casey key : " + item.getKey() + " / " + item.isToggleValue());
                return !item.isToggleValue();
            }
        }

        return true;
    }

    /**
     * Replaces the adapter contents completely: it removes every current item, inserts
     * visibleItems at position 0, then redraws everything. It does nothing before initViews has
     * built the adapter.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.removeRange(0, adapter.getItemCount());
            adapter.addItems(0, visibleItems);
            adapter.notifyDataSetChanged();
        }
    }

    public void setAutoSaveEnabled(boolean enabled) {
        autoSaveEnabled = enabled;
    }

    //=================================
    //  Private Methods
    //=================================

    private void initViews() {
        // SettingItem.loadSavedValue and every apply or toggle read and write through these, so
        // they must exist before any row is parsed.
        prefs = getActivity().getSharedPreferences(CameraConfig.PREF_NAME, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        itemsByKey = new HashMap<>();
        pendingPermissionItems = new ArrayList<>();
        visibleItems = new ArrayList<>();

        // Panel width is the screen width minus one eighth, minus the shadow dimension. For
        // example, 1080 px minus 135 px minus a 20 px shadow gives 925 px.
        if (navWidth == 0) {
            navWidth = (int) (CameraConfig.screenSize.x - CameraConfig.screenSize.x / 8 - CameraLayoutHelper.getInstance(getContext()).getDimension(R.dimen.main_page_navigation_shadow_size));
        }
        // An ACTION_UP anywhere on the panel's own area acts like back. Returning true consumes
        // every touch, so touches there are not passed on.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    handleBack();
                }
                return true;
            }
        });

        // The adapter starts on the empty visibleItems list. Rows arrive later through
        // refreshAdapter.
        adapter = new FlexibleAdapter<>(visibleItems, getActivity());
        adapter.expandItemsAtStartUp().setAutoScrollOnExpand(true).setAutoCollapseOnExpand(false).setNotifyMoveOfFilteredItems(false).setDisplayHeadersAtStartUp(false);
        adapter.showAllHeaders();

        layoutManager = createLayoutManager();

        backgroundView = rootView.findViewById(R.id.v_setting_background);
        // The background and the navigation list start INVISIBLE. showNavigation reveals them as
        // its animations begin.
        backgroundView.setVisibility(View.INVISIBLE);

        navigationList = rootView.findViewById(R.id.lv_navigation);
        navigationList.setAdapter(adapter);
        navigationList.setLayoutManager(layoutManager);
        navigationList.setHasFixedSize(true);
        navigationList.setVisibility(View.INVISIBLE);
        // The list width is forced to navWidth, whatever the layout file declares.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) navigationList.getLayoutParams();
        lp.width = navWidth;
        navigationList.setLayoutParams(lp);

        // logo list
        watermarkList = rootView.findViewById(R.id.lv_watermark);
        // A one-column grid. Setting the change duration to 0 makes selection updates redraw at
        // once, without a cross-fade.
        watermarkLayoutManager = new GridLayoutManager(getContext(), 1);
        watermarkList.getItemAnimator().setChangeDuration(0);
        watermarkList.setLayoutManager(watermarkLayoutManager);
        ConstraintLayout.LayoutParams watermarkLayoutParams = (ConstraintLayout.LayoutParams) watermarkList.getLayoutParams();
        watermarkLayoutParams.width = navWidth;

        // When there is no preview offset, the watermark list's bottom is pinned to the parent's
        // bottom, and the bottom-to-top constraint from the layout is cleared.
        if (CameraConfig.previewTop == 0) {
            watermarkLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            watermarkLayoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        }

        watermarkList.setLayoutParams(watermarkLayoutParams);

        CameraLayoutHelper helper = CameraLayoutHelper.getInstance(getContext());
        // On large screens, equal left and right padding is applied to the navigation list while
        // its top and bottom padding are kept.
        if (helper.isLargeScreen()) {
            int lr_pad = (int) helper.getDimension(R.dimen.main_page_navigation_padding_lr);
            navigationList.setPadding(lr_pad, navigationList.getPaddingTop(), lr_pad, navigationList.getPaddingBottom());
        }

        dummySoftkey = rootView.findViewById(R.id.dummy_softkey);
        BaseScaler.setHeight(CameraConfig.previewTop, dummySoftkey);
    }

    /**
     * Called at the start of the slide-out so that logo taps during or after the exit do not reach
     * the listener.
     */
    public void clearLogoListener() {
        if (logoAdapter != null) {
            logoAdapter.setOnLogoSelectedListener(null);
        }
    }

    /**
     * Starts nothing while the animating flag is set or while the RecyclerView reports its own
     * item animations running. A request made during either is dropped.
     */
    private void animateWatermarkList(boolean show) {
        if (watermarkList != null && !animating && !watermarkList.isAnimating()) {
            watermarkList.startAnimation(show ? slideInAnimation : slideOutAnimation);
        }
    }

    /**
     * Every position spans one of one column, which gives a plain vertical list. Auto-measure is
     * turned off to go with setHasFixedSize in initViews.
     */
    protected GridLayoutManager createLayoutManager() {
        GridLayoutManager layoutManager = new SmoothScrollGridLayoutManager(getActivity(), 1);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });

        layoutManager.setAutoMeasureEnabled(false);

        return layoutManager;
    }

    /**
     * If parsing finished after the fragment lost its context, the fragment removes itself instead
     * of animating. Otherwise the list slides in and the background fades in for 500 ms each, side
     * by side.
     */
    private void showNavigation() {
        if (getContext() == null) {
            remove();
            return;
        }

        Animation navAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_left);
        navAnimation.setDuration(500);
        navAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
                // Visibility changes when the animation starts rather than before it, so nothing
                // flashes before the slide begins.
                rootView.setVisibility(View.VISIBLE);
                if (navigationList != null) {
                    navigationList.setVisibility(View.VISIBLE);
                    navigationList.setAlpha(1.0f);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        Animation bgAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        bgAnimation.setDuration(500);
        bgAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                backgroundView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (navigationList != null) {
            navigationList.startAnimation(navAnimation);
        }

        if (backgroundView != null) {
            backgroundView.startAnimation(bgAnimation);
        }
    }

    /**
     * The list slides out and the background fades out for 300 ms each. The base detach runs only
     * when the list animation ends, so the panel stays on screen during the exit.
     */
    @Override
    public void detachFragment() {
        Animation navAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_left);
        navAnimation.setDuration(300);
        navAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                FragmentSetting.super.detachFragment();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        Animation bgAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        bgAnimation.setDuration(300);

        if (navigationList != null) {
            navigationList.startAnimation(navAnimation);
        }

        if (backgroundView != null) {
            backgroundView.startAnimation(bgAnimation);
        }
    }

    /**
     * Returns true when the back press was consumed, either because an animation is running or
     * because the open watermark list is being closed. Otherwise it starts closing the panel and
     * returns false. For example, with the watermark list open, the first back hides the list and
     * the second closes the panel.
     */
    public boolean handleBack() {
        if (animating) {
            return true;
        }

        if (watermarkList != null && watermarkList.getVisibility() == View.VISIBLE) {
            animateWatermarkList(false);
            return true;
        }

        detachFragment();
        return false;
    }

    @Override
    public void onDestroyView() {
        // Tears down the location service, then drops the item lists and the adapter reference and
        // releases the view tree before handing off to the base class.
        if (locationService != null) {
            locationService.destory();
            locationService = null;
        }

        if (items != null) {
            clearItems();
        }

        if (pendingPermissionItems != null) {
            pendingPermissionItems.clear();
            pendingPermissionItems = null;
        }

        if (itemsByKey != null) {
            itemsByKey.clear();
            itemsByKey = null;
        }

        if (adapter != null) {
            adapter = null;
        }

        if (rootView != null) {
            ViewUtil.release(rootView);
        }

        MemoryUtil.cleanUp();

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        Logger.trace();

        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.trace();

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 9 is the code requestPermissions passes. On RESULT_OK the pending row is marked
        // granted.
        if (requestCode == 9) {
            if (resultCode == Activity.RESULT_OK) {
                if (pendingItem != null) {
                    pendingItem.onPermissionGranted();
                } else {
                    // With no pending row, the first adapter row whose key is isGeoTag is marked
                    // granted instead.
                    for (int i = 0; i < adapter.getCurrentItems().size(); i++) {
                        if (adapter.getItem(i) instanceof SettingListItem) {
                            SettingItem item = ((SettingListItem) adapter.getItem(i)).getSettingItem();
                            if (item != null) {
                                if ("isGeoTag".equals(item.key)) {
                                    item.onPermissionGranted();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws only the first adapter row whose key matches. It does nothing for a null key or
     * before the adapter exists.
     */
    public void refreshItemForKey(String key) {
        if (key == null || adapter == null) {
            return;
        }

        for (int i = 0; i < adapter.getCurrentItems().size(); i++) {
            if (adapter.getItem(i) instanceof SettingListItem) {
                SettingItem item = ((SettingListItem) adapter.getItem(i)).getSettingItem();
                if (item != null) {
                    if (key.equals(item.key)) {
                        item.refreshItem();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Implemented by the host. The picture-quality callback fires only for a real change to a
     * level other than NORMAL.
     */
    public interface SettingChangeListener {
        void onPictureQualityChanged();

        void onWatermarkVisibilityChanged(boolean watermarkVisible);
    }

    /**
     * Enum names are matched case-insensitively against a row's notsupport attribute to hide that
     * row in this mode.
     */
    public enum CaptureMode {
        CAMERA,
        VIDEO
    }

    /**
     * Footer row appended last by loadSettingItems. It is never hidden, selectable or draggable,
     * and its label is used only by equals.
     */
    private class CopyrightItem extends com.elvaren.base.ui.flexibleadapter.items.AbstractHeaderItem<CopyrightItem.CopyrightViewHolder> implements IHeader<CopyrightItem.CopyrightViewHolder> {
        private String label = null;

        public CopyrightItem(String label) {
            super();
            setHidden(false);
            setSelectable(false);
            setDraggable(false);
            this.label = label;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.line_setting_copyright;
        }

        @Override
        public CopyrightViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            return new CopyrightViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
        }

        /**
         * Nothing to bind, because the view holder wires up its buttons and sizes itself once in
         * its constructor.
         */
        @Override
        public void bindViewHolder(FlexibleAdapter adapter, CopyrightViewHolder holder, int position, List payloads) {

        }

        @Override
        public boolean equals(Object o) {
            // Two footers are equal only when both have the same non-null label.
            if (o != null && o instanceof CopyrightItem) {
                String label = ((CopyrightItem) o).label;
                if (label != null && label.equals(this.label)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Holds the footer views. The constructor connects the two social buttons and sizes the
         * header block.
         */
        public class CopyrightViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
            private TextView copyrightText;
            private ImageView instaButton;
            private ImageView facebookButton;

            public CopyrightViewHolder(View view, FlexibleAdapter adapter) {
                super(view, adapter, true);
                copyrightText = view.findViewById(R.id.tv_copyright);
                instaButton = view.findViewById(R.id.btn_insta);
                facebookButton = view.findViewById(R.id.btn_facebook);
                instaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openInstagram();
                    }
                });

                facebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFacebook();
                    }
                });

                CameraLayoutHelper helper = CameraLayoutHelper.getInstance(view.getContext());
                RelativeLayout ly_navigation_header = view.findViewById(R.id.ly_navigation_header);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ly_navigation_header.getLayoutParams();
                lp.topMargin = (int) helper.getDimension(R.dimen.main_page_navigation_header_margin_top);
                lp.height = (int) helper.getDimension(R.dimen.main_page_navigation_copyright_height) + CameraConfig.previewTop;
                ly_navigation_header.setLayoutParams(lp);

                helper.applyTextSize(FontUtil.getTypeface(FragmentSetting.this.getContext()), R.dimen.main_page_navigation_copyright_font_size, new TextView[]{copyrightText});

                // On large screens a right margin is added after the base sizing.
                if (helper.isLargeScreen()) {
                    lp = (ViewGroup.MarginLayoutParams) ly_navigation_header.getLayoutParams();
                    lp.rightMargin = (int) helper.getDimension(R.dimen.main_page_navigation_copyright_margin_right);
                    ly_navigation_header.setLayoutParams(lp);
                }
            }

            /**
             * If the Facebook app is installed with a version code at or above the threshold in
             * the code, the page opens through the app's facewebmodal URI; older installs get the
             * page URI form. A missing app falls back to the browser URL, as does any other
             * exception such as no activity handling the URI.
             */
            private void openFacebook() {
                try {
                    try {
                        PackageInfo pi = FragmentSetting.this.getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        if (pi.versionCode >= 3002850) {
                            Uri uri = Uri.parse("fb://facewebmodal/f?href=" + "https://www.facebook.com/SamplePage");
                            FragmentSetting.this.startActivity(new Intent("android.intent.action.VIEW", uri));
                        } else {
                            FragmentSetting.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("fb://page/YOUR_FACEBOOK_PAGE_ID")));
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        FragmentSetting.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.facebook.com/SamplePage")));
                    }
                } catch (Exception e) {
                    FragmentSetting.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.facebook.com/SamplePage")));
                }
            }

            /**
             * The intent is restricted to the Instagram app's package. If that app is missing,
             * ActivityNotFoundException falls back to the web profile, and any other exception
             * opens a second web URL.
             */
            private void openInstagram() {
                try {
                    Uri uri = Uri.parse("https://instagram.com/_u/SamplePage");
                    Intent likeIng = new Intent("android.intent.action.VIEW", uri);

                    likeIng.setPackage("com.instagram.android");

                    try {
                        FragmentSetting.this.startActivity(likeIng);
                    } catch (ActivityNotFoundException e) {
                        FragmentSetting.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.instagram.com/SamplePage/")));
                    }
                } catch (Exception localException) {
                    FragmentSetting.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://instagram.com/SamplePage")));
                }
            }
        }
    }

    //================================================
    //  Inner class for setting item / header Binder
    //================================================

    public class SettingItem {
        /**
         * Each SettingItem is built from one XML start tag. title may become null after parsing
         * when the tag has no string attribute.
         */
        private String title = "";
        private Spanned coloredTitle = null;

        private String hint = "";
        private String permissionRationale;

        /**
         * Null when the tag has no key attribute. Several methods compare it with a literal on the
         * literal's side so that a null key does not throw.
         */
        private String key = "";

        /**
         * -1 when the tag has no numeric value. Rows in an option group share a key and differ by
         * value, which for quality and start page is matched against an enum ordinal.
         */
        private int value = -1;
        /**
         * Codes from parseType: 1 option, 2 toggle, 3 button, 4 logo, 5 version, -1 unknown.
         * Category rows keep the default of 1.
         */
        private int type = 1;

        /**
         * Saved values loaded by loadSavedValue. Each is boxed, so null means nothing was loaded
         * for this row's savetype.
         */
        private Boolean boolValue = null;
        private String stringValue = null;
        private Integer intValue = null;

        /**
         * Holds only the permissions still ungranted when last checked. It is null when none are
         * missing or on API levels below 23.
         */
        private String[] permissions = null;

        private AdapterItem flexibleItem;

        private Drawable icon;

        public SettingItem(XmlPullParser xmlResource) {
            parse(xmlResource);
        }

        /**
         * Title and key are read first because the unsupported check and several later parsers
         * depend on the key. A null adapter item makes loadSettingItems skip the tag, and tags
         * other than category or item also leave it null.
         */
        public void parse(XmlPullParser xmlResource) {
            title = parseTitle(xmlResource);
            key = parseKey(xmlResource);

            if (isUnsupported(xmlResource)) {
                flexibleItem = null;
                return;
            }

            switch (xmlResource.getName()) {
                case "category":
                    flexibleItem = new SettingHeaderItem(title);
                    break;
                case "item":
                    // value is parsed before hint because parseHint tests it, and title before
                    // coloredTitle because the colored title is built from the title text.
                    value = parseValue(xmlResource);
                    hint = parseHint(xmlResource);
                    loadSavedValue(xmlResource);
                    permissions = parsePermissions(xmlResource);
                    icon = parseIcon(xmlResource);
                    type = parseType(xmlResource);
                    coloredTitle = parseColoredTitle(xmlResource);
                    flexibleItem = new SettingListItem(this);
                    break;
            }
        }

        /**
         * The save-path row is hidden on API 19. Otherwise a row is hidden when notsupport names
         * the current mode. For example, notsupport "video" with mode VIDEO matches and hides the
         * row.
         */
        private boolean isUnsupported(XmlPullParser xmlResource) {
            // The save path item is not shown on KitKat
            if ("imageSavePathVisible".equals(key) && Build.VERSION.SDK_INT == 19) {
                return true;
            }

            String notSupport = parseNotSupported(xmlResource);

            return notSupport != null && currentMode.toString().equalsIgnoreCase(notSupport);
        }

        /**
         * savetype picks the preference getter used. An empty or unknown savetype matches no case,
         * so no value is loaded.
         */
        private void loadSavedValue(XmlPullParser xmlResource) {
            if (key != null) {
                String savetype = parseSaveType(xmlResource);

                switch (savetype) {
                    case "boolean":
                        boolValue = prefs.getBoolean(key, parseDefaultBool(xmlResource));
                        break;
                    case "int":
                        // For isPicQuality only: when the user has never saved a level, so the
                        // stored value reads -1, the isPicQualityFromFirebase preference is used
                        // if it is set, and the XML default otherwise. For example, no saved level
                        // and a stored remote value of 1 gives 1.
                        if ("isPicQuality".equals(key)){
                            if (prefs.getInt(key, -1) == -1){
                                int settingValue = prefs.getInt("isPicQualityFromFirebase", -1);
                                if (settingValue != -1){
                                    intValue = settingValue;
                                } else {
                                    intValue = prefs.getInt(key, parseDefaultInt(xmlResource));
                                }
                            } else {
                                intValue = prefs.getInt(key, parseDefaultInt(xmlResource));
                            }
                        }

                        break;
                    case "string":
                        // A one-time migration guarded by fixSavePath. The old imageSavePath URI
                        // is turned into a file path through StorageUtil and stored under this
                        // row's key, and the flag is written first so the step is not repeated.
                        if ("imageSavePathVisible".equals(key)) {
                            if (!prefs.getBoolean("fixSavePath", false)) {
                                prefsEditor.putBoolean("fixSavePath", true).apply();

                                Uri uri = Uri.parse(prefs.getString("imageSavePath", CameraConfig.saveDirPath));
                                String path = StorageUtil.getPathFromUri(getActivity(), uri);

                                prefsEditor.putString(key, path).apply();
                            }

                            // The row's value falls back to CameraConfig.saveDirPath and is
                            // mirrored into the shared imageSavePath that isSelected and
                            // getDisplayValue read.
                            stringValue = prefs.getString(key, CameraConfig.saveDirPath);
                            imageSavePath = stringValue;
                        } else {
                            stringValue = prefs.getString(key, parseDefaultString(xmlResource));
                        }
                        break;
                }
            }
        }

        /**
         * Option rows are selected when the live CameraConfig value's ordinal equals the row's
         * value. For the save path, the value 0 row is selected when the path is the default
         * directory and the value 1 row when it is not; for example, a custom path makes res
         * false, which the value 1 row flips to true.
         */
        public boolean isSelected() {
            boolean res = false;

            if (key != null) {
                switch (key) {
                    case "isPicQuality":
                        res = CameraConfig.qualityLevel.ordinal() == value;
                        break;
                    case "isStartPage":
                        res = CameraConfig.startPage.ordinal() == value;
                        break;
                    case "imageSavePathVisible":
                        res = imageSavePath != null && imageSavePath.equals(CameraConfig.saveDirPath);
                        if (value == 1) {
                            res = !res;
                        }
                        break;
                }
            }

            return res;
        }

        /**
         * Only option rows that carry a value belong to a group. Every other row returns null and
         * is not grouped.
         */
        public String getSelectableKey() {
            return (value != -1 && type == 1) ? key : null;
        }

        /**
         * True for values 0 and 1. isItemVisible uses this to hide those quality rows on low-end
         * devices.
         */
        public boolean isToggleValue() {
            return value == 0 || value == 1;
        }

        /**
         * Toggle state comes from CameraConfig, except startActivity, which reads the
         * isStartAtCamera preference. Unknown keys are logged and read as false.
         */
        public boolean readValue() {
            boolean res = false;
            switch (key) {
                case "startActivity":
                    res = getPref().getBoolean("isStartAtCamera", false);
                    break;
                case "isAutoSave":
                    res = CameraConfig.showPreviewPicture;
                    break;
                case "isSaveOrig":
                    res = CameraConfig.saveOrigAllowed && CameraConfig.saveOriginal;
                    break;
                case "isFlipLeft":
                    res = CameraConfig.flipFront;
                    break;
                case "isGeoTag":
                    res = CameraConfig.locationEnabled;
                    break;
                default:
                    Logger.d("TK", "***** Unknown Setting item : " + key);
                    break;
            }

            return res;
        }

        /**
         * isSaveOrig is locked while saving originals is not allowed. isAutoSave is locked
         * whenever autoSaveEnabled is set.
         */
        public boolean isLocked() {
            boolean res = key.equals("isSaveOrig") && !CameraConfig.saveOrigAllowed;

            if (key.equals("isAutoSave") && autoSaveEnabled) {
                return true;
            }

            return res;
        }

        /**
         * A missing or non-numeric value attribute leaves the result at -1.
         */
        private int parseValue(XmlPullParser xmlResource) {
            int value = -1;

            try {
                value = Integer.parseInt(xmlResource.getAttributeValue(null, "value"));
            } catch (Exception e) {
            }

            return value;
        }

        /**
         * Only on API 23 and later. The permission attribute is a semicolon-separated list, and
         * only the entries not yet granted are kept.
         */
        private String[] parsePermissions(XmlPullParser xmlResource) {
            String[] permissions = null;

            if (Build.VERSION.SDK_INT >= 23) {
                ArrayList<String> permissionList = new ArrayList<>();
                try {
                    String permission = xmlResource.getAttributeValue(null, "permission");
                    if (permission != null) {
                        // Overlay access is granted through Settings.canDrawOverlays rather than
                        // the runtime permission check, so an allowed overlay means nothing is
                        // missing.
                        if (permission.equals("android.permission.SYSTEM_ALERT_WINDOW")) {
                            if (Settings.canDrawOverlays(FragmentSetting.this.getContext())) {
                                return null;
                            }
                        }

                        String[] parts = permission.split(";");
                        for (String part : parts) {
                            if (getActivity().checkSelfPermission(part) != PackageManager.PERMISSION_GRANTED) {
                                permissionList.add(part);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.d("TK", "Exception : " + ex.toString());
                    ex.printStackTrace();
                }
                if (permissionList.size() > 0) {
                    permissions = new String[permissionList.size()];
                    permissions = permissionList.toArray(permissions);
                }

                // The rationale resource name is built from the key, for example key isGeoTag
                // gives setting_isgeotag_permission.
                if (permissions != null) {
                    permissionRationale = resolveString("setting_" + key.toLowerCase() + "_permission");
                }
            }

            return permissions;
        }

        /**
         * Rechecks the stored list and shrinks it to what is still missing, setting it to null
         * when everything is granted. It returns true if anything remains, for example stored A
         * and B with A now granted leaves B and returns true. Below API 23 it returns false.
         */
        public boolean hasMissingPermissions() {
            boolean hasMissing = false;

            if (Build.VERSION.SDK_INT >= 23) {
                ArrayList<String> permissionList = new ArrayList<>();
                if (permissions != null && permissions.length > 0) {
                    for (String part : permissions) {
                        if (getActivity().checkSelfPermission(part) != PackageManager.PERMISSION_GRANTED) {
                            permissionList.add(part);
                        }
                    }

                    permissions = permissionList.size() > 0 ? new String[permissionList.size()] : null;
                    if (permissions != null) {
                        permissions = permissionList.toArray(permissions);
                        hasMissing = true;

                        permissionRationale = resolveString("setting_" + key.toLowerCase() + "_permission");
                    }
                } else {
                    return false;
                }
            }

            return hasMissing;
        }

        /**
         * Built only when hascolor is "true". A missing attribute ends in the catch and yields
         * null.
         */
        private Spanned parseColoredTitle(XmlPullParser xmlResource) {
            Spanned colored = null;

            try {
                boolean hasColor = xmlResource.getAttributeValue(null, "hascolor").equals("true") ? true : false;
                if (hasColor) {
                    colored = FragmentSetting.this.toColoredHtml(title);
                }
            } catch (Exception e) {
            }

            return colored;
        }

        /**
         * Looks up the drawable by resource name in the app's package. A missing name gives null.
         * An unknown name resolves to id 0, getDrawable throws, and the catch also yields null.
         */
        private Drawable parseIcon(XmlPullParser xmlResource) {
            Drawable result = null;

            try {
                String drawableName = xmlResource.getAttributeValue(null, "drawable");
                String packageName = FragmentSetting.this.getContext().getApplicationContext().getPackageName();

                if (drawableName != null) {
                    int id = FragmentSetting.this.getResources().getIdentifier(drawableName, "drawable", packageName);
                    result = FragmentSetting.this.getResources().getDrawable(id);
                }
            } catch (Exception ex) {
                Logger.d("TK", "Exception : " + ex.toString());
                ex.printStackTrace();
            }

            return result;
        }

        public Drawable getIcon() {
            return icon;
        }

        /**
         * A missing attribute becomes an empty string, so the string switch in loadSavedValue
         * never receives null.
         */
        private String parseSaveType(XmlPullParser xmlResource) {
            String savetype = "";
            try {
                savetype = xmlResource.getAttributeValue(null, "savetype");
            } catch (Exception ex) {
                Logger.d("TK", "Exception : " + ex.toString());
                ex.printStackTrace();
            }
            return savetype == null ? "" : savetype;
        }

        private String parseNotSupported(XmlPullParser xmlResource) {
            String notSupported = null;
            try {
                notSupported = xmlResource.getAttributeValue(null, "notsupport");
            } catch (Exception ex) {
            }
            return notSupported;
        }

        private String parseKey(XmlPullParser xmlResource) {
            String key = null;
            try {
                key = xmlResource.getAttributeValue(null, "key");
            } catch (Exception ex) {
                Logger.d("TK", "Exception : " + ex.toString());
                ex.printStackTrace();
            }
            return key;
        }

        /**
         * The defaultvalue attribute counts as true only when it is exactly "true". Missing or
         * other values give false.
         */
        private boolean parseDefaultBool(XmlPullParser xmlResource) {
            boolean defaultValue = false;

            try {
                // The isFlipLeft default comes from CameraConfig.isKorea, not from the XML.
                if (key.equals("isFlipLeft")) {
                    return CameraConfig.isKorea ? true : false;
                }

                defaultValue = xmlResource.getAttributeValue(null, "defaultvalue").equals("true") ? true : false;
            } catch (Exception ex) {
            }

            return defaultValue;
        }

        /**
         * A missing or non-numeric defaultvalue is logged and gives -1.
         */
        private int parseDefaultInt(XmlPullParser xmlResource) {
            int defaultValue = -1;

            try {
                defaultValue = Integer.parseInt(xmlResource.getAttributeValue(null, "defaultvalue"));
            } catch (Exception ex) {
                Logger.d("TK", "Exception : " + ex.toString());
                ex.printStackTrace();
            }

            return defaultValue;
        }

        private String parseDefaultString(XmlPullParser xmlResource) {
            String defaultValue = null;

            try {
                defaultValue = xmlResource.getAttributeValue(null, "defaultvalue");
            } catch (Exception ex) {
                Logger.d("TK", "Exception : " + ex.toString());
                ex.printStackTrace();
            }

            return defaultValue;
        }

        /**
         * On low-end devices, the value 2 quality row shows the unsupported-device text instead of
         * its own hint. Other hints name a string resource and resolve to null when absent.
         */
        private String parseHint(XmlPullParser xmlResource) {
            if (DeviceCapability.isLowEnd() && key != null && key.equals("isPicQuality") && value == 2) {
                return resolveString("setting_unsupported_device");
            }

            String attributeValue = xmlResource.getAttributeValue(null, "hint");
            return resolveString(attributeValue);
        }

        /**
         * Maps the type attribute to the numeric codes that onItemClick and onLogoEvent switch on.
         */
        private int parseType(XmlPullParser xmlResource) {
            String type = xmlResource.getAttributeValue(null, "type");
            switch (type) {
                case "option":
                    return 1;
                case "toggle":
                    return 2;
                case "button":
                    return 3;
                case "logo":
                    return 4;
                case "version":
                    return 5;
            }

            return -1;
        }

        public String[] getPermissions() {
            return permissions;
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getKey() {
            return key;
        }

        public Spanned getColoredTitle() {
            return coloredTitle;
        }

        /**
         * The custom save-path row shows the actual path once it is selected. For example, value 1
         * with a path other than the default shows that path. Every other row shows its hint.
         */
        public String getDisplayValue() {
            String res = hint;

            if ("imageSavePathVisible".equals(key) && value == 1 && isSelected()) {
                res = imageSavePath;
            }

            return res;
        }

        public AdapterItem getFlexibleItem() {
            return flexibleItem;
        }

        // private methods

        private String parseTitle(XmlPullParser xmlResource) {
            String attributeValue = xmlResource.getAttributeValue(null, "string");
            if (attributeValue != null && attributeValue.equals("setting_pic_quality_normal")) {
                String muteMode = resolveString("setting_mute_mode");
                return resolveString(attributeValue) + (muteMode != null ? " - " + muteMode : "");
            } else {
                return resolveString(attributeValue);
            }
        }

        /**
         * Resolves a string resource by name in the app's package. A null name returns null. An
         * unknown name gives id 0, getString throws, and the catch returns null.
         */
        private String resolveString(String keyString) {
            if (keyString == null){
                return  null;
            }

            String stringValue = null;
            try {
                if (keyString.equalsIgnoreCase("setting_candy")) {
                }

                int res_id = getResources().getIdentifier(keyString, "string", getContext().getApplicationContext().getPackageName());
                stringValue = getString(res_id);

            } catch (Exception ex) {
                Logger.e("Robin : " + keyString + " error");
                Logger.d("Robin", "Exception : " + ex.toString());
                ex.printStackTrace();
            }
            return stringValue;
        }

        /**
         * Only button rows, type 3, react to a click.
         */
        public void onItemClick() {
            switch (type) {
                case 3:
                    openItemAction();
                    break;
            }
        }

        /**
         * Only logo rows, type 4, respond, and then only for event 1, which showWatermarkList
         * requires.
         */
        public void onLogoEvent(int eventType) {
            switch (type) {
                case 1:
                case 2:
                    break;
                case 4:
                    showWatermarkList(eventType);
                    break;
            }
        }

        /**
         * The adapter is attached, scrolled and selected at the active filter before the slide-in.
         * Visibility is set before the animation request, so even when animateWatermarkList drops
         * the request the list is shown without sliding.
         */
        public void showWatermarkList(int eventType) {
            if (watermarkList != null && eventType == 1 && logoAdapter != null) {
                watermarkList.setVisibility(View.VISIBLE);
                watermarkList.setAdapter(logoAdapter);
                watermarkList.scrollToPosition(CameraConfig.activeFilterId);

                logoAdapter.setSelectedPosition(CameraConfig.activeFilterId);
                if (logoManager != null) {
                    logoManager.refreshLogos();
                }

                animateWatermarkList(true);
            }
        }

        /**
         * refresh is passed through unless the choice changed a setting, in which case
         * notifyKeyChanged decides the result. For example, current level HIGH and a tap on the
         * MEDIUM row gives changed true, the listener fires, and the whole group redraws.
         */
        public boolean applyChoice(boolean refresh) {
            Logger.d("TK", title + " : " + value + " / " + refresh);
            boolean result = refresh;
            boolean changed = false;
            if (key != null && itemsByKey != null) {
                switch (key) {
                    case "isPicQuality":
                        // A value that matches no ordinal leaves the HIGH default.
                        CameraConfig.QualityLevel qualityLevel = CameraConfig.QualityLevel.HIGH;
                        if (CameraConfig.QualityLevel.HIGH.ordinal() == value) {
                            qualityLevel = CameraConfig.QualityLevel.HIGH;
                        } else if (CameraConfig.QualityLevel.MEDIUM.ordinal() == value) {
                            qualityLevel = CameraConfig.QualityLevel.MEDIUM;
                        } else if (CameraConfig.QualityLevel.NORMAL.ordinal() == value) {
                            qualityLevel = CameraConfig.QualityLevel.NORMAL;
                        }

                        changed = CameraConfig.qualityLevel != qualityLevel;
                        try {
                            AnalyticsManager.getInstance(getActivity()).sendEvent("Pic_Quality", "Option", "Click", "" + qualityLevel);
                        } catch (Exception e) {

                        }
                        CameraConfig.qualityLevel = qualityLevel;
                        prefsEditor.putInt(key, value);
                        prefsEditor.apply();
                        if (changeListener != null && changed && qualityLevel != CameraConfig.QualityLevel.NORMAL) {
                            changeListener.onPictureQualityChanged();
                        }
                        break;
                    case "isStartPage":
                        CameraConfig.CameraPage startPage = CameraConfig.CameraPage.START_PAGE_MAIN;
                        if (CameraConfig.CameraPage.START_PAGE_MAIN.ordinal() == value) {
                            startPage = CameraConfig.CameraPage.START_PAGE_MAIN;
                        } else if (CameraConfig.CameraPage.BEAUTY_CAMERA_FRONT.ordinal() == value) {
                            startPage = CameraConfig.CameraPage.BEAUTY_CAMERA_FRONT;
                        } else if (CameraConfig.CameraPage.FILTER_CAMERA_BACK.ordinal() == value) {
                            startPage = CameraConfig.CameraPage.FILTER_CAMERA_BACK;
                        }

                        // changed is computed before the new page is stored, by comparing
                        // ordinals.
                        changed = CameraConfig.startPage.ordinal() != value;
                        CameraConfig.startPage = startPage;
                        prefsEditor.putInt(key, value);
                        prefsEditor.apply();
                        break;
                    case "imageSavePathVisible":
                        // Acts only when the host is a JPActivity. Value 0 resets to the default
                        // directory under both preference keys. Any other value asks the activity
                        // to choose a directory.
                        if (getActivity() != null && getActivity() instanceof JPActivity) {
                            changed = imageSavePath != null && !imageSavePath.equals(CameraConfig.saveDirPath);

                            if (value == 0) {
                                imageSavePath = CameraConfig.saveDirPath;
                                CameraConfig.saveDir = imageSavePath;
                                prefsEditor.putString("imageSavePath", CameraConfig.saveDirPath);
                                prefsEditor.putString("imageSavePathVisible", imageSavePath);
                                prefsEditor.apply();
                            } else {
                                // The flag is inverted for the custom row. For example, a path
                                // still at the default gives false, which becomes true so the
                                // group redraws.
                                changed = !changed;
                                ((CandyActivity) getActivity()).chooseSaveDirectory();
                            }
                        }
                        break;
                }

                if (changed) {
                    result = notifyKeyChanged(key, value, refresh);
                }
            }

            return result;
        }

        /**
         * refresh is the new toggle state. saved decides whether it is written under the row's
         * key. The result is false only when geotagging is turned on while the network provider is
         * off.
         */
        public boolean applyToggle(boolean refresh) {
            boolean saved = true;
            boolean handled = false;

            switch (key) {
                case "startActivity":
                    if (settingHandler != null) {
                        settingHandler.onToggle(refresh);
                    }
                    handled = true;
                    break;
                case "isAutoSave":
                    if (settingHandler != null) {
                        settingHandler.onRefresh();
                    }
                    handled = true;
                    break;
                case "isSaveOrig":
                    CameraConfig.saveOriginal = refresh;
                    handled = true;
                    break;
                case "isFlipLeft":
                    CameraConfig.flipFront = refresh;
                    handled = true;
                    break;
                case "isGeoTag":
                    // While permissions are outstanding, the toggle only requests them, and its
                    // state is neither applied nor saved.
                    if (getPermissions() != null) {
                        requestPermissions();
                        saved = false;
                        handled = true;
                        break;
                    }

                    if (refresh) {
                        // Geotagging turns on directly only if the network provider is enabled.
                        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            CameraConfig.locationEnabled = refresh;
                            handled = true;
                            break;
                        }

                        // ask the user to turn on location before enabling geotags
                        pendingItem = this;
                        // Geotagging stays off and unsaved while the location service checks the
                        // device's location settings. This row is kept as pendingItem for the
                        // result.
                        CameraConfig.locationEnabled = false;
                        saved = false;
                        if (locationService != null) {
                            locationService.destory();
                        }
                        locationService = new LocationService(getActivity());
                        locationService.init();
                        locationService.checkLocationSettings();
                        break;
                    }

                    CameraConfig.locationEnabled = refresh;
                    handled = true;
                    break;
                default:
                    Logger.d("TK", "***** Unknown Setting item : " + key);
                    saved = false;
                    handled = true;
                    break;
            }

            if (saved) {
                prefsEditor.putBoolean(key, refresh);
                prefsEditor.apply();
            }

            return handled;
        }

        /**
         * Dispatches button rows by key. Keys with no case do nothing.
         */
        public void openItemAction() {
            switch (key) {
                case "faq":
                    // A custom dialog lists FAQ entries through FaqAdapter. The positive button
                    // sends a feedback email and the negative button only closes the dialog.
                    CandyDialog faqDialog = new CandyDialog(getContext()) {
                        @Override
                        protected void onInitLayout() {
                            super.onInitLayout();

                            ly_dialog = (RelativeLayout) findViewById(R.id.ly_dialog);

                            RecyclerView faqList = findViewById(R.id.lv_faq);
                            faqList.setLayoutManager(new LinearLayoutManager(getContext()));
                            faqList.setAdapter(new FaqAdapter(getContext()));
                        }

                        @Override
                        protected void resizeCustomResizeLayout(View customResizeLayout) {
                            RelativeLayout ly_dialog_button = ly_dialog.findViewById(R.id.ly_dialog_buttons);
                            TextView btn_posi = ly_dialog_button.findViewById(R.id.btn_posi);
                            TextView btn_nega = ly_dialog_button.findViewById(R.id.btn_nega);

                            // The fragment's spacer field is pointed at the dialog's own spacer
                            // and given the previewTop height.
                            FragmentSetting.this.dummySoftkey = ly_dialog.findViewById(R.id.dummy_softkey);
                            if (FragmentSetting.this.dummySoftkey != null) {
                                FragmentSetting.this.dummySoftkey.getLayoutParams().height = CameraConfig.previewTop;
                            }

                            TextView tvTitle = ly_dialog.findViewById(R.id.tv_faq_title);
                            mDisHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.faq_title_text_size, new TextView[]{tvTitle});
                            mDisHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.custom_dialog_user_input_btn_text_size, new TextView[]{btn_nega, btn_posi});
                        }
                    };
                    faqDialog.setLayoutView(R.layout.custom_dialog_faq);
                    faqDialog.setDialogType(BaseDialog.DialogType.CUSTOM);
                    faqDialog.setAlertButtonPosi(getString(R.string.setting_faq_question))
                            .setAlertButtonNega(getString(R.string.setting_cancel));
                    faqDialog.setOnDialogResult(new BaseDialog.OnResultListener() {
                        @Override
                        public void onResultPositive(BaseDialog alert) {
                            sendFeedbackEmail();
                            alert.dismiss();
                        }

                        @Override
                        public void onResultNegative(BaseDialog alert) {
                            alert.dismiss();
                        }
                    });
                    faqDialog.show();
                    break;
                case "experience":
                    openFilterEx();
                    break;
                case "email_to":
                    sendFeedbackEmail();
                    break;
                case "tell":
                    shareApp();
                    break;
                case "give":
                    rateApp();
                    break;
                case "candy":
                    openFacebookPage();
                    break;
                case "privacy":
                    openPrivacyPolicy();
                    break;
                case "agreement":
                    openAgreement();
                    break;
                case "opensource":
                    openOpenSource();
                    break;
            }
        }

        public void openPrivacyPolicy(){
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://policy.example/")));
        }

        public void openAgreement(){
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://policy.example/")));
        }

        public void openOpenSource(){
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://policy.example/")));
        }

        /**
         * Uses request code 9 and marks this row pending only when a requester is set. Without one
         * nothing happens.
         */
        public void requestPermissions() {
            if (permissionRequester != null) {
                permissionRequester.onCheckPermission(permissions, 9);
                pendingItem = this;
            }
        }

        /**
         * Finds this row's adapter position and redraws just that row.
         */
        public void refreshItem() {
            if (adapter != null) {
                int index = adapter.getGlobalPositionOf(flexibleItem);
                adapter.notifyItemChanged(index);
            }
        }

        /**
         * Clearing the list means the row is no longer gated by permissions on its next bind.
         */
        public void onPermissionGranted() {
            permissions = null;
            refreshItem();
        }

        private void sendFeedbackEmail() {
            String bodyText = null;

            try {
                // The body lists the device model, the app version name, the brand and the SDK
                // level. If the version lookup fails, the body stays null.
                bodyText = "[" + Build.MODEL + " / " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName + " / " + Build.BRAND + " / " + Build.VERSION.SDK_INT + " / Android] \n";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Intent emailIntent = new Intent("android.intent.action.SEND");
            emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{"support@mail.example"});
            emailIntent.putExtra("android.intent.extra.TEXT", bodyText);

            // The subject is empty, so the subject extra is never added.
            String subject = "";
            if (!"".equals(subject)) {
                emailIntent.putExtra("android.intent.extra.SUBJECT", subject);
            }
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, getString(R.string.plese_select_mailback)));
        }

        /**
         * When CameraConfig.flashOn is set, the launch intent of the store package named in the
         * code is used with its own extras. Otherwise a market details URI for this app's package
         * is opened.
         */
        private void rateApp() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (CameraConfig.flashOn) {
                intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setAction("COLLAB_ACTION");
                intent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/YOUR_PRODUCT_ID/0".getBytes());
                intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
            } else {
                intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
            }
            startActivity(intent);
        }

        private void shareApp() {
            String share;

            Intent sendIntent = new Intent();
            sendIntent.setAction("android.intent.action.SEND");
            sendIntent.putExtra("android.intent.extra.TITLE", getString(R.string.app_name));
            // The shared text is the viral message in brackets followed by a Play Store link.
            share = "[" + getString(R.string.viral_message) + "]\n https://play.google.com/store/apps/details?id=" + "com.lorrivex.camera.for.xiaomi.mi11";

            sendIntent.putExtra("android.intent.extra.TEXT", share);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }

        private void openFacebookPage() {
            Uri uri = Uri.parse("https://www.facebook.com/ExamplePage/");
            Intent likeIng = new Intent("android.intent.action.VIEW", uri);
            startActivity(likeIng);
        }

        private void openFilterEx() {
            if (getActivity() != null) {
                // Started from the activity with request code 1002, so the result goes to the
                // activity rather than this fragment.
                getActivity().startActivityForResult(new Intent(getActivity(), FilterExActivity.class), 1002);
            }
        }

        /**
         * The listener is stored so the slide-in can reattach it, and it is applied to the adapter
         * at once if the adapter exists.
         */
        public void setLogoStyle(LogoAdapter.OnLogoSelectedListener listener) {
            logoListener = listener;

            if (logoAdapter != null) {
                logoAdapter.setOnLogoSelectedListener(listener);
            }
        }

        public void hideWatermarkList() {
            // Asks for the slide-out only when nothing is animating. animateWatermarkList checks
            // again, including RecyclerView item animations.
            if (watermarkList != null && !animating) {
                animateWatermarkList(false);
            }
        }

        public LogoManager getLogoManager() {
            return logoManager;
        }

        public void notifyWatermarkVisibility(boolean visible) {
            if (changeListener != null)
                changeListener.onWatermarkVisibilityChanged(visible);
        }

    }

    /**
     * Redraws the save-path group. Passing value 0 with refresh false returns true when a value 0
     * row exists, but the result is not used.
     */
    public void resetSavePathItem() {
        notifyKeyChanged("imageSavePathVisible", 0, false);
    }

    /**
     * A null path falls back to the default directory. Passing value -1 matches no row, so
     * notifyKeyChanged only redraws the group.
     */
    public void setSavePath(String savePath) {
        if (savePath == null) {
            imageSavePath = CameraConfig.saveDirPath;
        } else {
            imageSavePath = savePath;
        }
        if (prefsEditor != null) {
            prefsEditor.putString("imageSavePathVisible", imageSavePath);
            prefsEditor.apply();
        }

        notifyKeyChanged("imageSavePathVisible", -1, false);
    }

    public void notifyFlipLeftChanged(boolean isLeft) {
        // Redraws only the first row whose key is isFlipLeft, which then reads its state from
        // CameraConfig when bound.
        if (adapter != null && adapter.getCurrentItems() != null) {
            for (int i = 0; i < adapter.getCurrentItems().size(); i++) {
                if (adapter.getItem(i) instanceof SettingListItem) {
                    SettingItem item = ((SettingListItem) adapter.getItem(i)).getSettingItem();
                    if (item != null && "isFlipLeft".equals(item.key)) {
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    public Spanned toColoredHtml(String source) {

        if (source == null) {
            return null;
        }

        // "-=" opens a font tag in the color given in the code, "==" closes it, and "_=" becomes a
        // line break. For example, "A -=B== C" becomes "A <font ...>B</font> C" before
        // Html.fromHtml parses it.
        String result = source.replace("-=", "<font color='#FF77CDC9'>").replace("==", "</font>");

        result = result.replace("_=", "<br />");
        return Html.fromHtml(result);
    }

    public boolean notifyKeyChanged(String key, int value, boolean refresh) {
        // Redraws every row in the key's group. It returns true when the caller passed true or any
        // row in the group has the given value; for example, values 0, 1 and 2 with value 1 and
        // refresh false give true. An unknown key redraws nothing and returns refresh unchanged.
        if (itemsByKey.containsKey(key)) {
            ArrayList<SettingItem> items = itemsByKey.get(key);

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).value == value && !refresh) {
                    refresh = true;
                }

                int index = adapter.getGlobalPositionOf(items.get(i).getFlexibleItem());
                adapter.notifyItemChanged(index);
            }
        }

        return refresh;
    }

    /**
     * hasMissingPermissions also trims each row's list, so rows whose permissions are all granted
     * are removed. Then the whole adapter redraws.
     */
    public void removeGrantedPermissionItems() {
        if (pendingPermissionItems != null) {
            Iterator<SettingItem> iterator = pendingPermissionItems.iterator();
            while (iterator.hasNext()) {
                SettingItem item = iterator.next();
                if (item != null) {
                    if (!item.hasMissingPermissions()) {
                        iterator.remove();
                    }
                }
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Must be set before any row calls requestPermissions, which does nothing without it.
     */
    public void setPermissionRequester(PermissionRequester requester) {
        permissionRequester = requester;
    }
}
