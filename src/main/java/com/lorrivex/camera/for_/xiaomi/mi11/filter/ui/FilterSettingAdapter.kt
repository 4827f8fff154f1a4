/*
 * Lists filters grouped under pack headers, and each filter row shows a thumbnail, a name and an
 * enable check icon. Items come from the callback's getFilters when the adapter is attached and
 * reach submitList through a LiveData observed with the given lifecycle owner. Each position's
 * view type is its layout id, which picks a header holder or a filter holder. Tapping a filter row
 * moves the highlight and reports the filter. Tapping its check icon only flips the item's checked
 * flag, which FilterItem.isChanged compares with the filter's stored state.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.filter.ui

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.lorrivex.camera.for_.xiaomi.mi11.R
import com.lorrivex.camera.for_.xiaomi.mi11.filter.Filter

class FilterSettingAdapter(lifecycleOwner: LifecycleOwner, private val callback: FilterSettingCallback)
    : ListAdapter<FilterSettingItem, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<FilterSettingItem>() {
    /**
     * Rows are matched by id alone, whatever their item type.
     */
    override fun areItemsTheSame(item: FilterSettingItem, newItem: FilterSettingItem): Boolean {
        return item.id == newItem.id
    }

    override fun areContentsTheSame(item: FilterSettingItem, newItem: FilterSettingItem): Boolean {
        // Contents are always reported as different, so each submitList rebinds every matched row.
        return false
    }
}) {
    private val itemsLiveData: MutableLiveData<ArrayList<FilterSettingItem>> = MutableLiveData<ArrayList<FilterSettingItem>>()
    // -1 means no row is highlighted yet; the value is an adapter position, so header rows count
    // toward it.
    private var selectedPosition = -1

    interface FilterSettingCallback {
        fun getFilters(): ArrayList<FilterSettingItem>
        fun onFilterSelected(filter: Filter)
    }

    init {
        // Null lists are ignored.
        itemsLiveData.observe(lifecycleOwner, Observer { kcFilterPlusItems: ArrayList<FilterSettingItem>? -> if (kcFilterPlusItems != null) submitList(kcFilterPlusItems) })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than the header layout gets a filter holder; both inflate against the
        // parent for its layout params without attaching.
        return if (viewType != R.layout.item_filter_setting_header) {
            val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            FilterViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            HeaderViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FilterViewHolder) {
            val item = getItem(position)
            // Only FilterItem rows are bound here; any other non-header item leaves the holder
            // untouched.
            if (item is FilterSettingItem.FilterItem) {
                holder.bind(item, selectedPosition)
                // The highlight moves before the host is told, using the position captured at bind
                // time.
                holder.layout.setOnClickListener { v: View? ->
                    setSelectedPosition(position)
                    getCallback().onFilterSelected(item.filter)
                }
            }
        } else if (holder is HeaderViewHolder) {
            val item = getItem(position)
            // The view type guarantees a HeaderItem here; the cast throws for any other item.
            holder.bind(item as FilterSettingItem.HeaderItem)
        }
    }

    fun setSelectedPosition(position: Int) {
        val oldSelectedPosition = selectedPosition
        // Repeated taps on the same row do nothing; otherwise both rows are rebound, e.g. moving
        // from 4 to 7 rebinds 4 and 7.
        if (oldSelectedPosition != position) {
            selectedPosition = position
            notifyItemChanged(oldSelectedPosition)
            notifyItemChanged(selectedPosition)
        }
    }

    fun getCallback(): FilterSettingCallback {
        return callback
    }

    // Layout ids serve as view types, so onCreateViewHolder inflates them directly.
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return if (item is FilterSettingItem.HeaderItem) {
            R.layout.item_filter_setting_header
        } else {
            R.layout.item_filter_setting_filter
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The list is fetched on every attach, and delivery waits until the lifecycle owner is
        // active.
        itemsLiveData.value = callback.getFilters()
    }

    class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Click target for selecting the row; checkIcon has its own separate listener.
         */
        val layout: ConstraintLayout = itemView.findViewById(R.id.layout_item)
        private val thumb: ImageView = itemView.findViewById(R.id.iv_thumb)
        private val nameText: TextView = itemView.findViewById(R.id.tv_name)
        val checkIcon: ImageView = itemView.findViewById(R.id.rb_filter)
        private val selectedView: View = itemView.findViewById(R.id.view_sel)

        fun bind(item: FilterSettingItem.FilterItem, selectedPosition: Int) {
            // The thumbnail skips Glide's memory cache but keeps the decoded resource on disk. The
            // request is cleared when the view detaches and waits for layout so it is sized to the
            // ImageView.
            Glide.with(itemView.context)
                    .load(item.getThumbResId(itemView.context))
                    .apply(RequestOptions()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .fitCenter())
                    .into(thumb)
                    .clearOnDetach()
                    .waitForLayout()
            nameText.text = item.filterName
            // The icon shows the item's local checked flag, not the filter's stored enabled state.
            checkIcon.setImageResource(if (item.isChecked) R.drawable.setting_ic_check_on else R.drawable.setting_ic_check_off)
            // The selected row gets the visible marker and the accent text colour.
            if (selectedPosition == adapterPosition) {
                selectedView.visibility = View.VISIBLE
                nameText.setTextColor(Color.parseColor("#1ed8c5"))
            } else {
                selectedView.visibility = View.GONE
                nameText.setTextColor(Color.parseColor("#454545"))
            }
            // Toggling changes only the item and its icon, with no rebind or callback; the change
            // is visible only through isChecked and isChanged.
            checkIcon.setOnClickListener { v: View? ->
                item.setChecked(!item.isChecked)
                checkIcon.setImageResource(if (item.isChecked) R.drawable.setting_ic_check_on else R.drawable.setting_ic_check_off)
            }
        }
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleText: TextView = itemView.findViewById(R.id.tv_pack_name)
        fun bind(item: FilterSettingItem.HeaderItem) {
            // Same rule as pack titles: an unknown titleKey makes getIdentifier return 0, and
            // getString then throws.
            val id = itemView.context.resources.getIdentifier(item.titleKey, "string", itemView.context.packageName)
            val title = itemView.context.getString(id)
            titleText.text = title
        }
    }
}
