/*
 * Models the two row kinds of the filter settings list. One is a header naming a pack. The other
 * is a filter entry whose checked flag is kept apart from the filter's own enabled state, so
 * pending edits can be detected.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.filter.ui

import android.content.Context
import com.lorrivex.camera.for_.xiaomi.mi11.filter.Filter

abstract class FilterSettingItem {
    abstract val id: Int

    class FilterItem(val filter: Filter, private val position: Int) : FilterSettingItem() {

        /**
         * Starts equal to the filter's enabled state, so isChanged stays false until the user
         * toggles it.
         */
        private var checked: Boolean = filter.isEnabled()

        fun setChecked(checked: Boolean) {
            this.checked = checked
        }

        val isChecked: Boolean
            get() = checked

        override val id: Int
            get() = filter.getId()

        val filterIndex: Int
            get() = filter.getIndex()

        val filterName: String?
            get() = filter.getName()

        fun isChanged(): Boolean {
            // True while checked differs from filter.isEnabled(); toggling twice makes it false
            // again.
            return filter.isEnabled() != checked
        }

        /**
         * Resolves a drawable by name and returns 0 when none matches; other filters combine index
         * and lowercased name, e.g. index 3 and "Warm" give filter_thumb_3_warm.
         */
        fun getThumbResId(context: Context): Int {
            // Filter.ORIGIN_ID is the original, unfiltered entry
            return if (id == Filter.ORIGIN_ID) {
                context.resources.getIdentifier(
                    "filter_thumb_origin",
                    "drawable",
                    context.packageName
                )
            } else {
                context.resources.getIdentifier(
                    "filter_thumb_" + filterIndex + "_" + this.filterName!!.lowercase(),
                    "drawable",
                    context.packageName
                )
            }
        }

    }

    class HeaderItem(override val id: Int, private val name: String) : FilterSettingItem() {

        /**
         * Uses the same key scheme as FilterPackItem.titleKey, so a header and a pack with the
         * same name read the same string.
         */
        val titleKey: String
            get() = "filter_pack_" + name.lowercase() + "_title"

    }
}
