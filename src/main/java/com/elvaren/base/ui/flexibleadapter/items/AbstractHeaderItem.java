package com.elvaren.base.ui.flexibleadapter.items;

import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * A section header of the fork's adapter. Like eu.davidea's headers it starts hidden (the adapter
 * shows it above its first item) and cannot be selected.
 */
public abstract class AbstractHeaderItem<VH extends FlexibleViewHolder> extends AbstractFlexibleItem<VH> implements IHeader<VH> {

    public AbstractHeaderItem() {
        setHidden(true);
        setSelectable(false);
    }
}
