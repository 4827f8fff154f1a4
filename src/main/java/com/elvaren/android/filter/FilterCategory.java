package com.elvaren.android.filter;

import com.elvaren.android.filter.manager.FilterPackManager;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.Filter;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterPack;

/**
 * Names the category of a filter group: the loaded pack with that id, the favourites or the
 * unfiltered origin. The lower-case name keys the category's title string
 * (filter_pack_&lt;name&gt;_title).
 */
public final class FilterCategory {

    public static final String ORIGINAL = "Original";
    public static final String FAVORITE = "Favorite";

    private FilterCategory() {
    }

    /** The category name of the group; the group number itself when no pack has that id. */
    public static String getCategory(int group) {
        if (group == Filter.ORIGIN_GROUP) {
            return ORIGINAL;
        }
        if (group == Filter.FAVORITE_GROUP) {
            return FAVORITE;
        }
        for (FilterPack pack : FilterPackManager.getPacks()) {
            if (pack.getId() == group) {
                return pack.getName();
            }
        }
        return String.valueOf(group);
    }
}
