package com.elvaren.base.ui.flexibleadapter.items;

import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;

/**
 * An item that belongs to a section header H. The adapter puts the header above the first item
 * that names it (eu.davidea's ISectionable).
 */
public abstract class AbstractExpandableHeaderItem<VH extends RecyclerView.ViewHolder, H extends IHeader>
        extends AbstractFlexibleItem<VH> implements ISectionable<VH, H> {

    protected H header;

    @Override
    public H getHeader() {
        return header;
    }

    @Override
    public void setHeader(H header) {
        this.header = header;
    }

    /**
     * Also drops the link to the header, which holds its own listeners and context.
     */
    @Override
    public void release() {
        super.release();
        setHeader(null);
    }
}
