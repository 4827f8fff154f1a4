package com.elvaren.base.ui.flexibleadapter.items;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;

import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.List;

/**
 * An item of the fork's {@link FlexibleAdapter}: an eu.davidea item that inflates its own view,
 * is bound with the fork's adapter and can let go of what it holds.
 */
public interface AdapterItem<VH extends RecyclerView.ViewHolder> extends IFlexible<VH> {

    /**
     * Inflates the item's layout into a new holder; parent is the RecyclerView.
     */
    VH createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent);

    /**
     * Shows the item in the holder at the given adapter position.
     */
    void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads);

    /**
     * Lets go of listeners and links the item holds once it is no longer shown.
     */
    void release();
}
