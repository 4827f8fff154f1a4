/*
 * Lists filter packs as name labels, marking one selected entry and optionally switching every
 * label to a highlighted text colour. The list comes from the callback's getPacks when the adapter
 * is attached to a RecyclerView. It is put into a LiveData whose observer, tied to the given
 * lifecycle owner, hands it to submitList. selectPack moves the selection by pack id, rebinds the
 * old and new rows and reports the new index. Row clicks are forwarded to the callback without
 * changing the selection, and every bind reads the shared selection index and highlight flag.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.filter.ui

import android.content.Context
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
import com.lorrivex.camera.for_.xiaomi.mi11.R
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig

class FilterPackAdapter(
        lifecycleOwner: LifecycleOwner,
        selectedIndex: Int,
        private val callback: PackCallback
) : ListAdapter<FilterPackItem, RecyclerView.ViewHolder>(
        object : DiffUtil.ItemCallback<FilterPackItem>() {

            /**
             * Rows are matched by pack id, so a reordered list keeps each pack's row identity.
             */
            override fun areItemsTheSame(item: FilterPackItem, newItem: FilterPackItem): Boolean {
                return item.id == newItem.id
            }

            override fun areContentsTheSame(item: FilterPackItem, newItem: FilterPackItem): Boolean {
                // Contents are always reported as different, so each submitList rebinds every
                // matched row with the current selection and highlight state.
                return false
            }
        }
) {
    // Holds the latest pack list; the observer registered in init forwards it to submitList only
    // while the lifecycle owner is at least started.
    private val itemsLiveData: MutableLiveData<ArrayList<FilterPackItem>> = MutableLiveData<ArrayList<FilterPackItem>>()
    // A position in the current list, not a pack id; each bind compares it with the row's adapter
    // position.
    private var selectedIndex = selectedIndex
    private var highlighted = false

    init {
        itemsLiveData.observe(lifecycleOwner, Observer<ArrayList<FilterPackItem>> {
            // A null value is ignored, leaving the previous list on screen.
            items -> if (items != null) submitList(items)
        })
    }

    interface PackCallback {

        fun getPacks(): ArrayList<FilterPackItem>

        /**
         * Called by selectPack with the new list position after both affected rows have been
         * marked for rebind.
         */
        fun onPackIndexSelected(index: Int)

        /**
         * Called on each row click; the adapter does not move the selection itself.
         */
        fun onPackClicked(pack: FilterPackItem)

    }

    fun getCallback(): PackCallback {
        return callback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type is the layout resource id from getItemViewType, so it can be inflated
        // directly.
        val v = LayoutInflater.from(parent.context).inflate(viewType, null, false)
        return PackViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PackViewHolder) {
            val item = getItem(position)
            holder.bind(item, selectedIndex, highlighted)
            // Reports the item at the position this row was bound to.
            holder.itemView.setOnClickListener { v: View? -> getCallback().onPackClicked(getItem(position)) }
        }
    }

    // There is a single row type, and returning its layout id lets onCreateViewHolder inflate it
    // without a lookup.
    override fun getItemViewType(position: Int): Int {
        return R.layout.item_pack
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Packs are fetched again on every attach; observePacks can also be called directly to
        // refresh.
        observePacks()
    }

    fun observePacks() {
        // LiveData.setValue must run on the main thread, and delivery to submitList waits until
        // the owner is active.
        itemsLiveData.value = callback.getPacks()
    }

    fun selectPack(id: Int) {
        val itemCount = itemCount
        // Does nothing when the current selection lies outside the list, e.g. an empty list with
        // selectedIndex 0 gives 0 <= 0.
        if (itemCount <= selectedIndex) return
        // Asking for the pack that is already selected fires no rebind and no callback.
        if (getItem(selectedIndex).id != id) {
            // The loop does not stop at a match; with ids 101, 102, 103, selectedIndex 0 and id
            // 103, it sets selectedIndex to 2, rebinds rows 0 and 2 and reports 2.
            for (i in 0 until itemCount) {
                if (getItem(i).id == id) {
                    val oldSelectedIndex = selectedIndex
                    selectedIndex = i
                    notifyItemChanged(oldSelectedIndex)
                    notifyItemChanged(selectedIndex)
                    callback.onPackIndexSelected(i)
                }
            }
        }
    }

    fun setHighlighted(highlighted: Boolean) {
        this.highlighted = highlighted
        // Every row's text colour depends on this flag, so the whole list is rebound.
        notifyDataSetChanged()
    }

    private class PackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameText: TextView = itemView.findViewById(R.id.tv_name)
        private val newIcon: ImageView = itemView.findViewById(R.id.ic_new)

        fun bind(pack: FilterPackItem, selectedIndex: Int, highlighted: Boolean) {
            if (highlighted) {
                nameText.setTextColor(Color.WHITE)
            } else {
                nameText.setTextColor(Color.parseColor("#454545"))
            }
            // titleKey must name an existing string resource: getIdentifier returns 0 for an
            // unknown name, and getString then throws Resources.NotFoundException.
            val id = itemView.context.resources.getIdentifier(pack.titleKey, "string", itemView.context.packageName)
            val title = itemView.context.getString(id)
            nameText.text = title
            // The selected row is drawn at full opacity and every other row at half.
            if (adapterPosition == selectedIndex) {
                nameText.alpha = 1f
            } else {
                nameText.alpha = 0.5f
            }
            // Pack 106 shows the "new" badge only until it has been displayed once
            if (pack.id == 106) {
                // The flag defaults to true when absent and is cleared in the same bind that shows
                // the badge, so any later bind of this pack hides it.
                val pref = itemView.context.getSharedPreferences(CameraConfig.PREF_NAME, Context.MODE_PRIVATE)
                val showNew = pref.getBoolean(PACK_106_NEW, true)
                if (showNew) {
                    pref.edit().putBoolean(PACK_106_NEW, false).apply()
                }
                newIcon.visibility = if (showNew) View.VISIBLE else View.GONE
            } else {
                newIcon.visibility = View.GONE
            }
        }

    }

    companion object {
        /**
         * Key in the CameraConfig.PREF_NAME preferences.
         */
        private const val PACK_106_NEW = "pref_new_pack_106"
    }
}
