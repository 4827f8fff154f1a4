package com.lorrivex.camera.for_.xiaomi.mi11.filter;

import android.content.Context;

import com.elvaren.android.filter.manager.FilterPackManager;

/** Makes the filter controllers of the camera, the editor and the filter experience. */
public final class FilterFactory {

    public static final FilterFactory INSTANCE = new FilterFactory();

    private FilterFactory() {
    }

    /**
     * A controller over the loaded filter packs whose current filter is the one with filterId, or
     * with -1 the one saved last. Returns null without a context or before the packs are loaded.
     */
    public FilterController createController(Context context, FilterController.FilterListener listener, int filterId) {
        if (context == null || !FilterPackManager.isInitialized()) {
            return null;
        }
        return new FilterController(context, listener, filterId);
    }
}
