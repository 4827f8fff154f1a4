/*
 * Builds the home screen. It binds the buttons and their labels, hosts a curation child fragment
 * in the title frame, and fills a vertical list with home features loaded from a repository
 * stream. Clicks go to a HomeActionListener, which is given at creation or taken from the hosting
 * activity when a child fragment attaches. The features are gathered into `items` between the
 * stream's onSubscribe and onComplete, then handed to a new FlexibleAdapter; getFeatureId searches
 * the same list. A download child fragment is looked up by tag so that a back press can dismiss
 * it, and subscriptions are held in a CompositeDisposable that is cleared in onDestroy.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.util.RxBus;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.home.item.BaseHomeItem;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.DownloadWithAdFragment;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class HomeUIFragment extends CandyFragment implements HomeKeyHandler {
    public static String TAG = "HomeUIFragment";
    private HomeScrollView scrollView;
    private ConstraintLayout mainLayout;
    private FrameLayout titleFrame;
    private ScaleImageView settingButton;
    private ConstraintLayout mainButtonLayout;
    private ScaleImageView galleryButton;
    private TextView galleryText;
    private ScaleConstraintLayout adButton;
    private ImageView adImage;
    private LottieAnimationView candyStoreAnimation;
    private ImageView candyStoreNewImage;
    private TextView adText;
    private ScaleImageView filterButton;
    private TextView filterText;
    private ScaleImageView bodyButton;
    private TextView bodyText;
    private ScaleImageView beautyButton;
    private TextView beautyText;
    private ScaleImageView cameraButton;
    private TextView cameraText;
    private RecyclerView recyclerView;

    /**
     * Is null until the first load subscribes, then is reused and cleared on each later load. The
     * same list object is passed to the adapter and searched by getFeatureId.
     */
    private List<BaseHomeItem> items;
    /**
     * Is replaced by a new instance every time setItems runs, so any earlier adapter state is
     * discarded.
     */
    private FlexibleAdapter<BaseHomeItem> adapter;
    /**
     * May be null, so every call through it is guarded.
     */
    private HomeActionListener listener;

    /**
     * Holds the repository subscription made in generateDataSet.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private boolean pendingUpdate;

    /**
     * The listener is stored only in a field, not in arguments. A fragment recreated by the
     * framework starts with a null listener until onAttachFragment takes it from the activity.
     */
    public static HomeUIFragment newInstance(HomeActionListener listener) {
        HomeUIFragment fragment = new HomeUIFragment();
        fragment.setListener(listener);
        return fragment;
    }

    public void setListener(HomeActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_home_ui;
    }

    /**
     * Each button and its text label share this fragment as their click listener, so onClickView
     * handles both ids the same way, and every label gets the shared typeface. The candy store
     * views get no click listener.
     */
    @Override
    protected void findViews(View view) {
        this.scrollView = view.findViewById(R.id.main_scroll_view);
        this.mainLayout = view.findViewById(R.id.main_layout);
        this.titleFrame = view.findViewById(R.id.frame_title);
        this.settingButton = view.findViewById(R.id.btn_setting);
        this.settingButton.setOnClickListener(this);
        this.mainButtonLayout = view.findViewById(R.id.layout_main_button);
        this.galleryButton = view.findViewById(R.id.btn_gallery);
        this.galleryButton.setOnClickListener(this);
        this.galleryText = view.findViewById(R.id.tv_gallery);
        this.galleryText.setOnClickListener(this);
        this.galleryText.setTypeface(FontUtil.getTypeface(this.getContext()));
        this.filterButton = view.findViewById(R.id.btn_filter);
        this.filterButton.setOnClickListener(this);
        this.filterText = view.findViewById(R.id.tv_filter);
        this.filterText.setOnClickListener(this);
        this.filterText.setTypeface(FontUtil.getTypeface(this.getContext()));
        this.adButton = view.findViewById(R.id.btn_ad);
        this.adButton.setOnClickListener(this);
        this.adText = view.findViewById(R.id.tv_ad);
        this.adText.setOnClickListener(this);
        this.adText.setTypeface(FontUtil.getTypeface(this.getContext()));
        this.adImage = view.findViewById(R.id.iv_ad);
        if ("playStore".equals("ldu")){
            this.adImage.setImageResource(R.drawable.main_btn_setting_b);
            this.adText.setText(R.string.text_setting);
        }

        this.candyStoreAnimation = view.findViewById(R.id.iv_candy_store);
        this.candyStoreNewImage = view.findViewById(R.id.iv_candy_store_new);

        this.bodyButton = view.findViewById(R.id.btn_body);
        this.bodyButton.setOnClickListener(this);
        this.bodyText = view.findViewById(R.id.tv_body);
        this.bodyText.setOnClickListener(this);
        this.bodyText.setTypeface(FontUtil.getTypeface(this.getContext()));

        this.beautyButton = view.findViewById(R.id.btn_beauty);
        this.beautyButton.setOnClickListener(this);
        this.beautyText = view.findViewById(R.id.tv_beauty);
        this.beautyText.setOnClickListener(this);
        this.beautyText.setTypeface(FontUtil.getTypeface(this.getContext()));

        this.cameraButton = view.findViewById(R.id.btn_camera);
        this.cameraButton.setOnClickListener(this);
        this.cameraText = view.findViewById(R.id.tv_camera);
        this.cameraText.setOnClickListener(this);
        this.cameraText.setTypeface(FontUtil.getTypeface(this.getContext()));


        this.recyclerView = view.findViewById(R.id.recycler_view);
    }

    @Override
    protected void init() {
        RxBus.getInstance();
        // Commits the curation fragment before the list is configured. The list itself gets no
        // adapter until the data load completes.
        this.setupCuration();
        // Stops the list from handling nested scrolling itself, so scrolling is left to the
        // enclosing scroll view.
        this.recyclerView.setNestedScrollingEnabled(false);
        // Orientation 1 is vertical, and false keeps the items in normal order rather than
        // reversed.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext(), 1, false);
        this.recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Shows the ad image and hides both candy store views. It then replaces the title frame with a
     * HomeCurationFragment tagged by its simple class name, which is the tag getCurationFragment
     * looks up. commitAllowingStateLoss lets the transaction run even after state is saved, but
     * the change may then be lost on restore.
     */
    private void setupCuration() {
        this.adImage.setVisibility(View.VISIBLE);
        this.candyStoreNewImage.setVisibility(View.GONE);
        this.candyStoreAnimation.setVisibility(View.GONE);

        this.getChildFragmentManager().beginTransaction().replace(R.id.frame_title, HomeCurationFragment.newInstance(new HomeCurationFragment.CurationListener() {
            @Override
            public void onNavigate(String key) {
                // Routes curation keys three ways. The banner filter key leads to a download or
                // the camera, "ITEM_EDIT_FILTER" opens the filter editor, and any other key opens
                // the item editor with true, where list clicks pass false.
                if(key.equals("ITEM_FEATURE_FILTER_DOWNLOAD")) {
                    // Once the preference flag is set, later taps skip the download and open the
                    // camera with filter 10004 right away.
                    if(HomeUIFragment.this.getPref().getBoolean("isAvailableBannerFilter2", false)) {
                        if(HomeUIFragment.this.listener != null) {
                            HomeUIFragment.this.listener.openCameraWithFilter(false, 10004, null);
                        }
                    } else {
                        // The first time, shows a download overlay. When the download animation
                        // ends, the flag is set; when the overlay is removed, the camera opens
                        // with the same filter.
                        DownloadWithAdFragment fragment = DownloadWithAdFragment.newFragment(R.drawable.filter_thumb_100_in02);
                        fragment.setDownloadCompleteListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if(HomeUIFragment.this.getPref() != null) {
                                    // Writes the flag only if preferences are available, then asks
                                    // the curation fragment, if one is still found by its tag, to
                                    // load again.
                                    HomeUIFragment.this.getPref().edit().putBoolean("isAvailableBannerFilter2", true).apply();
                                    if(HomeUIFragment.this.getCurationFragment() != null) {
                                        HomeUIFragment.this.getCurationFragment().loadCuration();
                                    }
                                }

                            }
                        });
                        fragment.setRemoveFragmentListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if(HomeUIFragment.this.listener != null) {
                                    HomeUIFragment.this.listener.openCameraWithFilter(false, 10004, null);
                                }

                            }
                        });
                        // Is added to R.id.ly_download under its simple class name, so
                        // getDownloadFragment and onBackPressed can find it.
                        HomeUIFragment.this.getChildFragmentManager().beginTransaction().add(R.id.ly_download, fragment, DownloadWithAdFragment.class.getSimpleName()).commitAllowingStateLoss();
                    }
                } else if(key.equals("ITEM_EDIT_FILTER")) {
                    if(HomeUIFragment.this.listener != null) {
                        HomeUIFragment.this.listener.openFilterEdit(null);
                    }
                } else if(HomeUIFragment.this.listener != null) {
                    HomeUIFragment.this.listener.openItemEdit(key, true);
                }

            }

            @Override
            public void onClose() {
                // Closing the curation forwards to notifyCurationReady, which asks the listener to
                // send an ad inquiry.
                HomeUIFragment.this.notifyCurationReady();
            }
        }), HomeCurationFragment.class.getSimpleName()).commitAllowingStateLoss();
    }

    /**
     * Because commits are asynchronous, this can return null right after setupCuration, as well as
     * when no curation fragment has been added.
     */
    public HomeCurationFragment getCurationFragment() {
        return (HomeCurationFragment)this.getChildFragmentManager().findFragmentByTag(HomeCurationFragment.class.getSimpleName());
    }

    /**
     * Returning true tells FlexibleAdapter the click was handled. It returns false when there is
     * no item at the position or no listener.
     */
    private boolean onItemClicked(View view, int position) {
        BaseHomeItem selected = this.adapter.getItem(position);
        if(selected != null && this.listener != null) {
            this.listener.openItemEdit(selected.getKey(), false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter animatorListenerAdapter) {
        this.onPreEnterAnim();
        this.onPostEnterAnim();
    }

    @Override
    protected void onLayoutComplete() {
        // Loading starts only after layout is complete, once findViews has bound the list.
        super.onLayoutComplete();
        this.generateDataSet();
    }

    /**
     * Does nothing without a context, and each call creates a new repository. Items show in the
     * list only when the stream completes; on an error the stream just logs, and setItems is not
     * called.
     */
    private void generateDataSet() {
        if(this.getContext() != null) {
            new HomeDataRepository(this.getContext()).loadHomeFeatures(this.getContext()).subscribe(new Observer<Object>() {
                @Override
                public void onSubscribe(Disposable d) {
                    Logger.debug("generateDataSet onSubscribe");
                    HomeUIFragment.this.disposables.add(d);
                    // Clearing here makes a repeated load rebuild the list instead of adding to
                    // it. For example, loading three features twice still leaves three items.
                    if(HomeUIFragment.this.items == null) {
                        HomeUIFragment.this.items = new ArrayList();
                    } else {
                        HomeUIFragment.this.items.clear();
                    }

                }

                @Override
                public void onNext(Object o) {
                    // Assumes every emitted object is a BaseHomeItem.
                    this.addItem((BaseHomeItem)o);
                }

                private void addItem(BaseHomeItem item) {
                    Logger.debug("generateDataSet onNext : " + item.getKey());
                    if(HomeUIFragment.this.items != null) {
                        HomeUIFragment.this.items.add(item);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Logger.error("generateDataSet onError : " + e.toString());
                }

                @Override
                public void onComplete() {
                    Logger.debug("generateDataSet onComplete");
                    HomeUIFragment.this.setItems(HomeUIFragment.this.items);
                }
            });
        }
    }

    public void setItems(List<BaseHomeItem> items) {
        // Wraps the list in a new adapter that shows headers from startup and routes item clicks
        // to onItemClicked.
        this.adapter = (new FlexibleAdapter<>(items, (FlexibleAdapter.OnItemClickListener) (view, position) -> {
            return HomeUIFragment.this.onItemClicked(view, position);
        })).setDisplayHeadersAtStartUp(true);
        this.recyclerView.setAdapter(this.adapter);
        if(this.pendingUpdate) {
            this.pendingUpdate = false;
        }

        // Starts the candy store animation only if it is not already running, so repeated loads do
        // not restart it.
        if(this.candyStoreAnimation != null && !candyStoreAnimation.isAnimating()) {
            candyStoreAnimation.playAnimation();
        }
    }

    @Override
    public boolean onBackPressed() {
        if(this.getDownloadFragment() != null) {
            this.getDownloadFragment().remove();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onClickView(View v) {
        if(v != null) {
            switch (v.getId()) {
                case R.id.btn_ad:
                case R.id.tv_ad:
                    // Failures from the ad listener call are caught and logged, so a tap cannot
                    // crash the screen.
                    try {
                        if (this.listener != null) {
                            if ("playStore".equals("ldu")) {
                                this.listener.sendAdInquiry();
                            } else
                                this.listener.onAdClick();
                        }
                    } catch (Exception e) {
                        Logger.error("error btn_ad");
                    }

                    break;
                case R.id.btn_beauty:
                case R.id.tv_beauty:
                    if(this.listener != null) {
                        // Passes a null key with false, unlike curation navigation, which passes a
                        // key with true.
                        this.listener.openItemEdit(null, false);
                    }
                    break;
                case R.id.btn_body:
                case R.id.tv_body:
                    if(this.listener != null) {
                        this.listener.openBodyEdit(null);
                    }
                    break;
                case R.id.btn_camera:
                case R.id.tv_camera:
                    if(this.listener != null) {
                        this.listener.openCamera(false);
                    }
                    break;
                case R.id.btn_filter:
                case R.id.tv_filter:
                    if(this.listener != null) {
                        this.listener.openFilterEdit(null);
                    }
                    break;
                case R.id.btn_gallery:
                case R.id.tv_gallery:
                    if(this.listener != null) {
                        this.listener.openGallery();
                    }
                    break;
                case R.id.btn_setting:
                    if(this.listener != null) {
                        this.listener.openSettings();
                    }
                    break;
            }
        }

    }

    private void notifyCurationReady() {
        if(this.listener != null) {
            this.listener.sendAdInquiry();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear disposes the held subscriptions but leaves the container usable for later adds.
        this.disposables.clear();
    }

    private DownloadWithAdFragment getDownloadFragment() {
        return (DownloadWithAdFragment)this.getChildFragmentManager().findFragmentByTag(DownloadWithAdFragment.class.getSimpleName());
    }

    @Override
    public int getFeatureId(String featureKey) {
        if(this.items != null) {
            for(int i = 0; i < this.items.size(); ++i) {
                if(this.items.get(i).getKey().equals(featureKey)) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        if(this.listener == null && this.getActivity() != null && this.getActivity() instanceof HomeActionListener) {
            this.listener = (HomeActionListener)this.getActivity();
        }

    }
}
