/*
 * Shows the filter strip as three kinds of rows: filter thumbnails, a store entry and split
 * separators. The row kind is chosen by item type, and the layout resource id doubles as the view
 * type. The list comes from the listener's items property: refresh puts it into a LiveData
 * observed under the given lifecycle owner, which hands it to the ListAdapter diff. Selection is
 * kept both in selectedPosition and in each item's selected flag, and selectPosition and selectAt
 * update both together. Clicks and long clicks are passed on to the listener, not handled here.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.filter.ui

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.elvaren.base.ui.ScaleConstraintLayout
import com.lorrivex.camera.for_.xiaomi.mi11.R
import com.lorrivex.camera.for_.xiaomi.mi11.filter.Filter

/**
 * Items are matched by id, so split and store rows (ids -1 and -3) match themselves across
 * submits.
 */
class FilterAdapter(lifecycleOwner: LifecycleOwner, selectedIndex: Int, val listener: FilterActionListener) : ListAdapter<FilterItem, RecyclerView.ViewHolder>(
    object : DiffUtil.ItemCallback<FilterItem>() {
        override fun areItemsTheSame(oldItem: FilterItem, newItem: FilterItem): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: FilterItem, newItem: FilterItem): Boolean {
            // Contents are never reported equal, so every matched row is rebound on each
            // submitList.
            return false
        }
    }
) {
    // Supplies the list and receives user actions; items is read on every refresh, so the listener
    // decides what the strip contains.
    interface FilterActionListener {
        val items: ArrayList<FilterItem>
        fun onFilterClicked(item: FilterItem.ItemFilter, isInside: Boolean)
        fun onFilterLongClicked(itemId: Int): Boolean
        fun onStoreClicked()
        fun onIndexSelected(index: Int, animate: Boolean)
    }

    private val itemsLiveData: MutableLiveData<ArrayList<FilterItem>> = MutableLiveData()

    // Adapter position of the selected row, taken from the constructor before any list exists; it
    // is only range-checked when a select call replaces it.
    var selectedPosition: Int = selectedIndex
        private set

    init {
        // LiveData delivers only while lifecycleOwner is at least started, so a value set earlier
        // arrives later; null values are skipped.
        itemsLiveData.observe(lifecycleOwner, Observer {
            it?.let {
                submitList(it)
            }
        })
    }

    fun refresh() {
        // MutableLiveData.value must be set on the main thread.
        itemsLiveData.value = listener.items
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Loads the list as soon as the adapter is attached, so no separate first refresh is
        // needed.
        refresh()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the layout id returned by getItemViewType, so it is inflated directly; with
        // a null parent the root's layout_ attributes from the XML are not applied.
        return when (viewType) {
            R.layout.item_filter_split -> {
                val view = LayoutInflater.from(parent.context).inflate(viewType, null, false)
                SplitViewHolder(view)
            }
            R.layout.item_filter_store -> {
                val view = LayoutInflater.from(parent.context).inflate(viewType, null, false)
                StoreViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(viewType, null, false)
                FilterViewHolder(view)
            }
        }
    }

    // Anything other than a store or split item gets the filter layout, which onCreateViewHolder's
    // else branch turns into a FilterViewHolder.
    override fun getItemViewType(position: Int): Int {
        return if (getItem(position) is FilterItem.StoreItem)
            R.layout.item_filter_store
        else if (getItem(position) is FilterItem.SplitItem)
            R.layout.item_filter_split
        else
            R.layout.item_filter_filter
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FilterViewHolder) {
            // The cast holds because only ItemFilter rows get the filter layout and so a
            // FilterViewHolder.
            val selectedItem = getItem(position) as FilterItem.ItemFilter
            holder.bind(getItem(position), selectedPosition)
            holder.layout.setOnClickListener {
                // position is captured at bind time and compared with the current selectedPosition
                // on click; with selectedPosition 4, clicking row 4 reports isInside true.
                val isInside = selectedPosition == position
                listener.onFilterClicked(selectedItem, isInside)
            }
            holder.layout.setOnLongClickListener {
                // The listener's answer becomes the long-click consumed flag.
                listener.onFilterLongClicked(selectedItem.id)
            }
        } else if (holder is StoreViewHolder) {
            holder.layout.setOnClickListener {
                listener.onStoreClicked()
            }
        }
    }

    // Maps a row to its filter group: default filters report Filter.FAVORITE_GROUP instead of
    // their own group, and store or split rows give -1.
    fun getFilterIndex(position: Int): Int {
        val item = getItem(position)
        return if (item is FilterItem.ItemFilter) {
            if (item.isDefault) {
                Filter.FAVORITE_GROUP
            } else {
                item.group
            }
        } else {
            -1
        }
    }

    // Returns the first non-default filter row whose group equals index, or -1 if none. For rows
    // [default, split, group 1, group 1, group 2], index 2 gives 4.
    fun findPositionOf(index: Int): Int {
        for (i in 0 until itemCount) {
            val item = getItem(i)
            if (item is FilterItem.ItemFilter) {
                if (!item.isDefault) {
                    if (item.group == index) {
                        return i
                    }
                }
            }
        }
        return -1
    }

    // Changes the selection silently: both flags change, but no row is redrawn and the listener is
    // not told. Out-of-range positions, including any position on an empty list, are ignored.
    fun selectPosition(position: Int) {
        if (position in 0..(itemCount - 1)) {
            val pevIndex = selectedPosition
            selectedPosition = position
            setItemSelection(pevIndex, position, false)
        }
    }

    // Same state change as selectPosition, but it also redraws both rows and then reports the new
    // position and animate to the listener.
    fun selectAt(position: Int, animate: Boolean) {
        if (position in 0..(itemCount - 1)) {
            val pevIndex = selectedPosition
            selectedPosition = position
            setItemSelection(pevIndex, position, true)
            listener.onIndexSelected(position, animate)
        }
    }

    // Requires prevIndex to be a valid position in the current list, because getItem is called on
    // it. When prevIndex equals newIndex the item ends up selected, since the true write comes
    // second.
    private fun setItemSelection(prevIndex: Int, newIndex: Int, notify: Boolean) {
        getItem(prevIndex).selected = false
        getItem(newIndex).selected = true
        if (notify) {
            notifyItemChanged(prevIndex)
            notifyItemChanged(newIndex)
        }
    }

    private class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout: ScaleConstraintLayout = itemView.findViewById(R.id.btn_filter)
        private val nameView: TextView = itemView.findViewById(R.id.tv_filter)
        private val favorIcon: ImageView = itemView.findViewById(R.id.iv_favor)
        private val selectedIcon: ImageView = itemView.findViewById(R.id.iv_sel)
        private val filterImage: ImageView = itemView.findViewById(R.id.iv_filter)

        /**
         * The selection marker comes from comparing layoutPosition with the passed position, not
         * from item.selected.
         */
        fun bind(item: FilterItem, selectedPosition: Int) {

            if (item is FilterItem.ItemFilter) {
                // Thumbnails skip Glide's memory cache and keep the decoded resource on disk.
                // clearOnDetach clears the request when the view detaches, and waitForLayout waits
                // for the ImageView's layout before sizing.
                val requestManager = Glide.with(itemView.context)
                requestManager
                    .load(item.getThumbResId(itemView.context))
                    .apply(RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESOURCE).fitCenter())
                    .into(filterImage).clearOnDetach().waitForLayout()

                nameView.text = item.name
                // item.color must be a string Color.parseColor accepts, such as #RRGGBB; otherwise
                // parseColor throws IllegalArgumentException.
                selectedIcon.setBackgroundColor(Color.parseColor(item.color))
                nameView.setBackgroundColor(Color.parseColor(item.color))
                if (item.isFavorite) {
                    favorIcon.visibility = View.VISIBLE
                } else {
                    favorIcon.visibility = View.GONE
                }
                if (layoutPosition == selectedPosition) {
                    selectedIcon.visibility = View.VISIBLE
                } else {
                    selectedIcon.visibility = View.GONE
                }
            }
        }
    }

    private class StoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout: ScaleConstraintLayout = itemView.findViewById(R.id.btn_store)
    }

    // Split rows have no views or listeners to bind.
    private class SplitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
