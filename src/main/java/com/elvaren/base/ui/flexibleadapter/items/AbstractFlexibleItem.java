package com.elvaren.base.ui.flexibleadapter.items;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;

import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.List;

/**
 * Base of the fork's items. eu.davidea's adapter calls the view-taking createViewHolder and its
 * own bindViewHolder; both are passed on here to the fork's forms, which subclasses write.
 */
public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder>
        extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<VH> implements AdapterItem<VH> {

    /**
     * The fork's adapter lets the item inflate its own view; when a holder is asked for with a
     * view already inflated, the item inflates again into the view's parent (or a plain frame).
     */
    @Override
    public final VH createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<IFlexible> adapter) {
        ViewGroup parent = view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : new FrameLayout(view.getContext());
        return createViewHolder(forkAdapter(adapter), LayoutInflater.from(view.getContext()), parent);
    }

    @Override
    public final void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter<IFlexible> adapter, VH holder, int position, @Nullable List<Object> payloads) {
        bindViewHolder(forkAdapter(adapter), holder, position, payloads);
    }

    /**
     * A released item no longer takes clicks or selection.
     */
    @Override
    public void release() {
        setEnabled(false);
        setSelectable(false);
    }

    private static FlexibleAdapter<?> forkAdapter(@NonNull eu.davidea.flexibleadapter.FlexibleAdapter<IFlexible> adapter) {
        if (!(adapter instanceof FlexibleAdapter)) {
            throw new IllegalArgumentException("Items of the fork are shown by com.elvaren.base.ui.flexibleadapter.FlexibleAdapter, not " + adapter.getClass().getName());
        }
        return (FlexibleAdapter<?>) adapter;
    }
}
