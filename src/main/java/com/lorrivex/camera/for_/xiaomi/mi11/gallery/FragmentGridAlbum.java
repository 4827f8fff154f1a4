/*
 * Grid of album items on a FlexibleAdapter, laid out by a GridLayoutManager whose span lookup lets
 * headers and a chosen view type fill a whole row. The adapter only exists after init calls
 * setupAdapter. Items, the scroll listener and the alpha given earlier are kept in fields and
 * applied there. Until then, the item, selection and refresh methods do nothing or return null or
 * 0. Endless scrolling calls onLoadMore, which asks a host ActivityAlbum for the next page. The
 * loadingMore flag is static and therefore shared by every instance.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.gallery;

import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.MemoryCategory;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.common.DividerItemDecoration;
import com.elvaren.base.ui.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.elvaren.base.ui.flexibleadapter.items.AdapterItem;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.util.GlideApp;

import java.util.ArrayList;
import java.util.List;

public class FragmentGridAlbum extends CandyFragment implements FlexibleAdapter.EndlessScrollListener {

    private RecyclerView recyclerView;

    private FlexibleAdapter<AdapterItem> adapter;

    /**
     * Defaults to 3 columns and is replaced in onCreate by the column_count argument when
     * arguments exist. getInt yields 0 if that key is missing, and the grid needs at least one
     * span.
     */
    private int columnCount = 3;

    private int albumType;

    /**
     * Held so setupAdapter can attach a listener given before the view exists, and so
     * setScrollListener can remove the old listener when replacing it.
     */
    private RecyclerView.OnScrollListener scrollListener = null;

    /**
     * -1 means no extra full-width view type; any other value names a view type that spans every
     * column.
     */
    private int spanViewType = -1;

    private boolean multiSelect = true;

    /**
     * Only used for a value set before the RecyclerView exists, which setupAdapter then applies.
     */
    private float alphaValue = 1.f;

    /**
     * Items given before the adapter existed; setupAdapter shows them.
     */
    private ArrayList<AdapterItem> pendingItems = null;

    /**
     * Static, so one flag is shared by every FragmentGridAlbum and outlives this instance.
     * isLoadingMore and setLoadingMore read and write it through an instance.
     */
    public static boolean loadingMore = false;

    public static FragmentGridAlbum newInstance(int albumType) {
        FragmentGridAlbum fragment = new FragmentGridAlbum();
        fragment.setAlbumType(albumType);
        return fragment;
    }

    private void setAlbumType(int albumType) {
        this.albumType = albumType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column_count");
        }

        if (getContext() != null) {
            // Glide is a process-wide singleton, so this lowers the image memory budget for the
            // whole app, not only for this grid.
            GlideApp.get(getContext()).setMemoryCategory(MemoryCategory.LOW);
        }
    }

    @Override
    protected void findViews(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_recycler_album_grid;
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter listener) {
        // No animation runs: the pre and post hooks fire back to back.
        onPreEnterAnim();
        onPostEnterAnim();
    }

    @Override
    protected void init() {
        setupAdapter();
    }

    private void setupAdapter() {
        // The adapter is assigned before the layout manager is created because the span lookup
        // calls adapter.getItemViewType.
        adapter = new FlexibleAdapter<>(new ArrayList<>(), getActivity());
        adapter.setAutoScrollOnExpand(multiSelect).setNotifyMoveOfFilteredItems(false).setDisplayHeadersAtStartUp(false);
        if (scrollListener != null) {
            // Attaches a listener that setScrollListener stored before the RecyclerView existed.
            recyclerView.addOnScrollListener(scrollListener);
        }
        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAlpha(alphaValue);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 0, 1));
        // updateDataSet puts each section's header above its first item; a posted showAllHeaders
        // running after it would insert every header a second time.
        adapter.setHeadersShown(true);
        adapter.setAnimationOnForwardScrolling(true);
        adapter.setEndlessScrollListener(this, null);   // Endless scroll
        adapter.setEndlessScrollThreshold(4);
        if (pendingItems != null) {
            // Items from setItems that arrived before the adapter are shown now and then dropped,
            // so they are not applied a second time.
            adapter.updateDataSet(pendingItems);
            pendingItems = null;
        }

    }

    public List<AdapterItem> getItems() {
        if (adapter == null) {
            return null;
        }
        return adapter.getCurrentItems();
    }

    public AdapterItem getItem(int position) {
        if (adapter == null) {
            return null;
        }
        return adapter.getItem(position);
    }

    public int countItems() {
        if (adapter == null) return 0;
        return adapter.getItemCount();
    }

    public void refreshAll() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void refreshItem(int position) {
        if (adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    public void refreshItemIfFolder(int position) {
        // Notifies only for an in-range position whose item is a NativeAdItem; any other item or
        // position is ignored.
        if (adapter != null && position >= 0 && adapter.getItemCount() > position &&
                adapter.getItem(position) != null && adapter.getItem(position) instanceof NativeAdItem) {
            adapter.notifyItemChanged(position);
        }
    }

    public void setItems(ArrayList<AdapterItem> items) {
        // A null list is ignored rather than clearing the grid. Before the adapter exists the
        // list is kept for setupAdapter.
        if (items == null) return;
        if (adapter != null)
            adapter.updateDataSet(items);
        else
            pendingItems = items;
    }

    public void toggleItem(int position) {
        if (adapter != null)
            adapter.toggleSelection(position);
    }

    public void selectItem(int position) {
        if (adapter != null)
            adapter.addSelection(position);
    }

    public void deselectItem(int position) {
        if (adapter != null)
            adapter.removeSelection(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null)
            adapter.onSaveInstanceState(outState);
        // Stores a reference to this fragment in the same bundle under active_fragment, alongside
        // the adapter's own saved state.
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null)
            getActivity().getSupportFragmentManager().putFragment(outState, "active_fragment", this);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Only an adapter that already exists gets the saved state back.
            if (adapter != null)
                adapter.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onLoadMore() {
        // Asks ActivityAlbum for the next page (it loads only when there is more); the adapter
        // call below runs either way.
        Logger.log("onLoadMore invoked!");
        if (getActivity() != null && getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum) getActivity()).loadMore();
        }

        if (adapter != null)
            adapter.onLoadMoreComplete(null);
    }

    public void setScrollListener(RecyclerView.OnScrollListener scrollListener) {
        // When the view exists, the previous listener is swapped out at once. Without a view, the
        // new listener is only stored for setupAdapter.
        if (recyclerView != null) {
            if (this.scrollListener != null)
                recyclerView.removeOnScrollListener(this.scrollListener);
            recyclerView.addOnScrollListener(scrollListener);
        }
        this.scrollListener = scrollListener;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    protected GridLayoutManager createLayoutManager() {
        GridLayoutManager layoutManager = new SmoothScrollGridLayoutManager(getActivity(), columnCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (spanViewType != -1 && adapter.getItemViewType(position) == spanViewType) {
                    return columnCount;
                }
                int viewType = adapter.getItemViewType(position);
                switch (viewType) {
                    case R.layout.layout_ad_cell:
                        return 1;
                    case R.layout.item_album_recycler_header:
                        return columnCount;
                    default:
                        return 1;
                }
            }
        });
        return layoutManager;
    }

    public void setSpanViewType(int spanViewType) {
        this.spanViewType = spanViewType;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void setLoadingMore(boolean loadingMore) {
        FragmentGridAlbum.loadingMore = loadingMore;
    }

    public void setAlphaValue(float value) {
        // Once the view exists, the value goes straight to it and alphaValue is left unchanged.
        if (recyclerView != null) {
            recyclerView.setAlpha(value);
        } else {
            alphaValue = value;
        }
    }

    public void setRotation(float rotation) {
        if (adapter != null) {
            // The adapter's item rotation covers rows bound later; the loop below animates rows
            // already on screen.
            adapter.setItemRotation(rotation);
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            int firsts = layoutManager.findFirstVisibleItemPosition();
            int lasts = layoutManager.findLastVisibleItemPosition();
            // Only visible MediaItem rows are animated, each turning to the target angle over 250
            // ms.
            for (int i = firsts; i <= lasts; i++) {
                if (adapter.getItem(i) != null && adapter.getItem(i) instanceof MediaItem) {
                    View v = layoutManager.findViewByPosition(i);
                    if (v != null) {
                        v.animate().setDuration(250).rotation(rotation);
                    }
                }
            }
        }
    }

    public void clearItems() {
        if (adapter != null)
            adapter.clear();
        // Runs whether or not the adapter exists.
        MemoryUtil.cleanUp();
    }

    @Override
    public void detachFragment() {
        // Items are cleared before the superclass detach runs.
        if (adapter != null)
            adapter.clear();
        super.detachFragment();
    }
}
