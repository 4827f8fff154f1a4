package com.elvaren.base.ui.flexibleadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.base.ui.flexibleadapter.items.AdapterItem;

import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The maker's FlexibleAdapter: eu.davidea's FlexibleAdapter (headers, sections, selection,
 * endless scrolling) with the fork's own ways on top:
 * <ul>
 * <li>items of the fork ({@link AdapterItem}) inflate their own view through
 * {@code createViewHolder(adapter, inflater, parent)};</li>
 * <li>{@link OnItemClickListener} gets only the position;</li>
 * <li>{@link EndlessScrollListener} is told to load more without a progress row;</li>
 * <li>a rotation that every item view takes ({@link #getItemRotation()}) and a helper that
 * draws a view's selection state ({@link #applySelection}).</li>
 * </ul>
 * {@code OnItemLongClickListener} is eu.davidea's own (onItemLongClick(int)).
 */
public class FlexibleAdapter<T extends IFlexible> extends eu.davidea.flexibleadapter.FlexibleAdapter<T> {

    /**
     * Click on an item; returns true when the click was handled.
     */
    public interface OnItemClickListener {
        boolean onItemClick(int position);
    }

    /**
     * Told when the list has been scrolled to within the threshold of its end.
     */
    public interface EndlessScrollListener {
        void onLoadMore();
    }

    /**
     * The item that produced each view type, recorded in getItemViewType so that
     * onCreateViewHolder can let that item build the holder.
     */
    private final Map<Integer, T> typeInstances = new HashMap<>();
    private LayoutInflater inflater;

    private EndlessScrollListener endlessListener;
    private boolean endlessRequested;
    private int endlessThresholdRows = 1;

    private float itemRotation;

    public FlexibleAdapter(@Nullable List<T> items, @Nullable Object listeners) {
        super(items, listeners);
    }

    /**
     * Registers the listener interfaces the object implements. The fork's click listener is
     * handed to eu.davidea's adapter as a listener that passes the position on. Called from the
     * super constructor, so it uses no field of this class.
     */
    @Override
    public FlexibleAdapter<T> addListener(@Nullable Object listener) {
        if (listener instanceof OnItemClickListener) {
            final OnItemClickListener clickListener = (OnItemClickListener) listener;
            super.addListener((eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener)
                    (view, position) -> clickListener.onItemClick(position));
        }
        super.addListener(listener);
        return this;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = super.getItemViewType(position);
        T item = getItem(position);
        if (item != null) {
            typeInstances.put(viewType, item);
        }
        return viewType;
    }

    /**
     * Fork items create their holder themselves (inflating their own layout); any other item is
     * left to eu.davidea's adapter, which inflates getLayoutRes() for it.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        T item = typeInstances.get(viewType);
        if (item instanceof AdapterItem) {
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }
            return ((AdapterItem<?>) item).createViewHolder(this, inflater, parent);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * Shows or hides the selection look of an item view: the view is marked selected and
     * activated, which its state-list drawables and colours follow.
     */
    public void applySelection(View view, int position, boolean selected) {
        if (view == null) {
            return;
        }
        view.setSelected(selected);
        view.setActivated(selected);
    }

    /**
     * The rotation, in degrees, that item views are drawn with.
     */
    public float getItemRotation() {
        return itemRotation;
    }

    /**
     * Sets the rotation that item views take when they are bound from now on; views already on
     * screen are turned by the caller.
     */
    public void setItemRotation(float rotation) {
        itemRotation = rotation;
    }

    /**
     * Sets the fork's endless listener. A progress item, when given, is shown by eu.davidea's
     * adapter while more items load; without one the listener is still told to load more.
     */
    public FlexibleAdapter<T> setEndlessScrollListener(@Nullable EndlessScrollListener listener, @Nullable T progressItem) {
        endlessListener = listener;
        endlessRequested = false;
        setEndlessProgressItem(progressItem);
        return this;
    }

    /**
     * The threshold is counted in rows: with a grid it is multiplied by the span count.
     */
    @Override
    public FlexibleAdapter<T> setEndlessScrollThreshold(int thresholdRows) {
        endlessThresholdRows = Math.max(thresholdRows, 0);
        super.setEndlessScrollThreshold(thresholdRows);
        return this;
    }

    /**
     * Called by eu.davidea's adapter for each bound position. When the position lies within the
     * threshold of the end and no load is pending, the fork's listener is told (after the bind,
     * so that it may change the list).
     */
    @Override
    protected void onLoadMore(int position) {
        super.onLoadMore(position);
        if (endlessListener == null || endlessRequested) {
            return;
        }
        int threshold = endlessThresholdRows;
        if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
            threshold *= Math.max(getFlexibleLayoutManager().getSpanCount(), 1);
        }
        if (position < getItemCount() - threshold - 1) {
            return;
        }
        endlessRequested = true;
        final EndlessScrollListener listener = endlessListener;
        mHandler.post(listener::onLoadMore);
    }

    /**
     * Ends the pending load: the given items (if any) are appended and the listener may be told
     * again when the end is reached.
     */
    @Override
    public void onLoadMoreComplete(@Nullable List<T> newItems, long delay) {
        endlessRequested = false;
        super.onLoadMoreComplete(newItems, delay);
    }

    @Override
    public void updateDataSet(@Nullable List<T> items, boolean animate) {
        endlessRequested = false;
        super.updateDataSet(items, animate);
    }
}
