/*
 * Models the rows of the filter strip as a sealed hierarchy: a split separator, a store entry, and
 * a wrapper around a Filter with its index. Ids drive the adapter's diffing, so the fixed -1 and
 * -3 of the non-filter rows should not equal any real filter id. The mutable selected flag belongs
 * to every kind of row and is written by the adapter's selection code.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.filter.ui

import android.content.Context
import com.lorrivex.camera.for_.xiaomi.mi11.filter.Filter

sealed class FilterItem {
    var selected = false

    abstract val id: Int

    class SplitItem : FilterItem() {
        override val id: Int
            get() = -1
    }

    class StoreItem : FilterItem() {
        override val id: Int
            get() = -3
    }

    /**
     * Every property except index is read from the wrapped Filter on each access rather than
     * copied.
     */
    class ItemFilter(private val filter: Filter, val index: Int) : FilterItem() {
        override val id: Int
            get() = filter.id

        val name: String
            get() = filter.name

        val group: Int
            get() = filter.group

        val isDefault: Boolean
            get() = filter.isDefault

        val color: String
            get() = filter.color

        /**
         * A negative favoriteIndex means not a favourite; zero and above count as a favourite.
         */
        val isFavorite: Boolean
            get() = filter.favoriteIndex >= 0

        fun getThumbResId(context: Context): Int {
            val thumbResId: Int
            // Filter.ORIGIN_ID uses the shared origin thumbnail. Others are looked up by group and
            // lowercased name: group 2, name "Soft" gives filter_thumb_2_soft. getIdentifier
            // returns 0 when no such drawable exists.
            thumbResId = if (id == Filter.ORIGIN_ID) {
                val resourceName = "filter_thumb_origin"
                context.resources.getIdentifier(resourceName, "drawable", context.packageName)

            } else {
                val resourceName = "filter_thumb_${group}_${name.lowercase()}"
                context.resources.getIdentifier(resourceName, "drawable", context.packageName)
            }
            return thumbResId
        }
    }
}
