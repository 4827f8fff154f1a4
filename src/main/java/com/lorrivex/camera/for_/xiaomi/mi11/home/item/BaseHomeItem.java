/*
 * Base for home-list rows that belong to a section header, keeping a key, title, subtitle and
 * drawable id that subclasses read when binding. The adapter's layout, holder-creation and bind
 * callbacks are passed on to three abstract hooks, so a subclass supplies only its layout id, its
 * holder type VH and how to fill that holder. Equality and hash code come from the key alone, so
 * two items with the same key compare equal whatever their text, image or subclass.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home.item;

import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public abstract class BaseHomeItem<VH extends FlexibleViewHolder> extends AbstractSectionableItem<FlexibleViewHolder, SectionItem> {
    /**
     * Must be non-null, because equals and hashCode call methods on it and a null key would throw
     * NullPointerException.
     */
    protected final String key;

    protected String title;
    protected String subtitle;

    @DrawableRes
    protected int imageRes;

    public BaseHomeItem(@NonNull SectionItem section, @NonNull String key) {
        super(section);
        this.key = key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public String getKey() {
        return key;
    }

    /**
     * Re-declared only to mark the header as non-null for callers; the value still comes from the
     * header stored by the superclass.
     */
    @NonNull
    @Override
    public SectionItem getHeader() {
        return super.getHeader();
    }

    @Override
    public void setHeader(@NonNull SectionItem section) {
        super.setHeader(section);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof BaseHomeItem) {
            BaseHomeItem item = (BaseHomeItem) object;
            return key.equals(item.key);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public int getLayoutRes() {
        return getLayoutId();
    }

    @NonNull
    @Override
    public FlexibleViewHolder createViewHolder(@NonNull View view, @NonNull FlexibleAdapter<IFlexible> adapter) {
        return newHolder(view, adapter);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void bindViewHolder(@NonNull FlexibleAdapter<IFlexible> adapter, @NonNull FlexibleViewHolder holder, int position, @Nullable List<Object> payloads) {
        // The cast is unchecked, so it only holds when the holder passed in was built by this
        // item's newHolder.
        onBindHolder(adapter, (VH) holder, position, payloads);
    }

    protected abstract @LayoutRes int getLayoutId();

    protected abstract VH newHolder(@NonNull View view, @NonNull FlexibleAdapter<IFlexible> adapter);

    protected abstract void onBindHolder(@NonNull FlexibleAdapter<IFlexible> adapter, @NonNull VH holder, int position, @NonNull List<Object> payloads);
}
