/*
 * Shows a vertical list of all filters grouped under category headers, and commits changes only
 * when OK is pressed. FilterSettingAdapter gets the list from itemSource.getFilters, and
 * applySelections later scans the same items list. Selecting a filter updates the name label and
 * passes the filter to callback.onFilterApplied. OK applies each changed item through the
 * FilterController and reports whether anything changed, while cancel and back report false. The
 * fragment must be built with create, so that filterManager and callback are set before init runs.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.filter.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvaren.android.filter.FilterCategory
import com.elvaren.base.ui.ScaleImageView
import com.lorrivex.camera.for_.xiaomi.mi11.R
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment
import com.lorrivex.camera.for_.xiaomi.mi11.filter.Filter
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController

class FilterSettingFragment : CandyFragment() {

    companion object Factory {
        /**
         * Use this instead of the constructor, since filterManager and callback are lateinit and
         * are read in init and in the click handlers.
         */
        fun create(filterManager: FilterController, callback: Callback): FilterSettingFragment {
            val fragment = FilterSettingFragment()
            fragment.filterManager = filterManager
            fragment.callback = callback
            return fragment
        }
    }

    lateinit var adapter: FilterSettingAdapter

    private lateinit var filterManager: FilterController
    private lateinit var callback: Callback
    /**
     * Filled by getFilters and read by applySelections, which checks isChanged on these same item
     * objects.
     */
    private val items = ArrayList<FilterSettingItem>()

    override fun getLayoutRes() = R.layout.fragment_filter_setting2

    override fun findViews(view: View) {
    }

    private val itemSource = object : FilterSettingAdapter.FilterSettingCallback {
        override fun getFilters(): ArrayList<FilterSettingItem> {
            // Rebuilt on each call, so applySelections sees the items from the most recent call.
            items.clear()
            var latestGroup = -1
            for (indexedFilter in filterManager.filters.withIndex()) {
                // A header is added whenever the group differs from the previous filter's group,
                // so filter groups [1,1,2,1] produce headers 1, 2 and then 1 again.
                if (indexedFilter.value.group != latestGroup) {
                    latestGroup = indexedFilter.value.group
                    items.add(FilterSettingItem.HeaderItem(latestGroup, FilterCategory.getCategory(latestGroup)))
                }
                // index is the filter's position in filterManager.filters, not in items.
                items.add(FilterSettingItem.FilterItem(indexedFilter.value, indexedFilter.index))
            }
            return items
        }

        override fun onFilterSelected(item: Filter) {
            // An empty label shows only the name; otherwise R.string.filter_setting_name formats
            // the name and label together.
            if (item.label.isEmpty()) {
                view?.findViewById<TextView>(R.id.tv_filter_name)!!.text = item.name
            } else {
                view?.findViewById<TextView>(R.id.tv_filter_name)!!.text = getString(R.string.filter_setting_name, item.name, item.label)
            }
            callback.onFilterApplied(item)
        }
    }

    override fun init() {
        // view must be non-null here, since every lookup is asserted with !!.
        view?.findViewById<RecyclerView>(R.id.rv_filter_setting)!!.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
        adapter = FilterSettingAdapter(this, itemSource)
        view?.findViewById<RecyclerView>(R.id.rv_filter_setting)!!.adapter = adapter
        view?.findViewById<ScaleImageView>(R.id.btn_ok)!!.setOnClickListener {
            // Changes are applied first, then the callback learns whether any were, and only then
            // is the fragment removed.
            callback.onFinished(applySelections())
            remove()
        }
        view?.findViewById<ScaleImageView>(R.id.btn_cancel)!!.setOnClickListener {
            callback.onFinished(false)
            remove()
        }

        // The label stays empty until a filter is selected.
        view?.findViewById<TextView>(R.id.tv_filter_name)!!.text = ""

    }

    private fun applySelections(): Boolean {
        var isChanged = false
        items.forEach { item ->
            if (item is FilterSettingItem.FilterItem) {
                if (item.isChanged()) {
                    // Every changed item is applied, not just the first; the result is true if at
                    // least one was.
                    isChanged = true
                    filterManager.applyFilter(item.filter, item.isChecked)
                }
            }
        }
        return isChanged
    }

    override fun onDestroy() {
        // Drops the built items when the fragment is destroyed.
        items.clear()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onBackPressed(): Boolean {
        // Back counts as cancel: the callback gets false before the base class decides the return
        // value.
        callback.onFinished(false)
        return super.onBackPressed()
    }

    /**
     * onFilterApplied fires on each selection; onFinished fires on OK, cancel or back with whether
     * any filters were applied.
     */
    interface Callback {
        fun onFilterApplied(item: Filter)
        fun onFinished(applied: Boolean)
    }
}
