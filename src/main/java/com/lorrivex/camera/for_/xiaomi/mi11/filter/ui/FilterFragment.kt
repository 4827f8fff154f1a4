/*
 * Shows a horizontal strip of filters and a second strip of filter packs, both built from a
 * FilterController handed in by the factory methods, and keeps the two strips in step. A tap
 * selects a filter through the controller, and a double tap asks the Callback to open editing. A
 * long press toggles the filter's favorite flag and rebuilds both lists. Tapping a pack scrolls
 * the filter list to that pack, and dragging the filter list moves the pack highlight. RxBus
 * events subscribed at construction move the selection and switch the background shade. The
 * controller is saved when the fragment is destroyed or the app goes to the background.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.filter.ui

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Space
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.elvaren.base.JPApplication
import com.elvaren.base.analytics.AnalyticsManager
import com.elvaren.base.util.RxBus
import com.lorrivex.camera.capture.xiaomi.mi11.camera.CameraStates
import com.lorrivex.camera.capture.xiaomi.mi11.camera.PictureRatio
import com.lorrivex.camera.for_.xiaomi.mi11.R
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper
import com.lorrivex.camera.for_.xiaomi.mi11.filter.Filter
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController
import io.reactivex.functions.Consumer

class FilterFragment : CandyFragment() {

    /**
     * Set only by the factory methods, so a fragment created through the no-argument constructor
     * has none, and init() then bails out.
     */
    private var filterManager: FilterController? = null

    private var filterAdapter: FilterAdapter? = null
    private var layoutManager: FilterLinearLayoutManager? = null

    private var packAdapter: FilterPackAdapter? = null
    private var packLayoutManager: FilterLinearLayoutManager? = null

    private var vibrator: Vibrator? = null
    private var callback: Callback? = null
    /**
     * Chooses both the layout resource and the top spacing, so it must be set before the view is
     * inflated.
     */
    private var fullMode: Boolean = false
    private var darkBackground: Boolean = false
    /**
     * Filled in the instance initializer and cleared only in onDestroy, so the subscriptions
     * outlive the view and every handler has to tolerate null adapters.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    private val filterListener = object : FilterAdapter.FilterActionListener {

        // Inserts a SplitItem before the first favorite and before each change of group among
        // non-favorites, so adapter positions run ahead of controller indices. Each ItemFilter
        // keeps its controller index for that reason. With no favorites and groups 1, 1, 2, the
        // result is Split, f0, f1, Split, f2, because currentGroup starts at 0.
        override val items: ArrayList<FilterItem> get() {
            val items =
                ArrayList<FilterItem>()
            var currentGroup = 0
            var hasFavorite = false
            for (index in filterManager!!.filters.indices) {
                val filter = filterManager!!.filters[index]
                if (filter.favorite) {
                    if (!hasFavorite) {
                        currentGroup = Filter.FAVORITE_GROUP
                        items.add(FilterItem.SplitItem())
                        hasFavorite = true
                    }
                } else {
                    if (filter.group != currentGroup) {
                        currentGroup = filter.group
                        items.add(FilterItem.SplitItem())
                    }
                }

                items.add(FilterItem.ItemFilter(filter, index))
            }
            return items
        }

        override fun onStoreClicked() {

        }


        // A null toggle result means nothing changed, so false is returned and the press is not
        // consumed. The analytics call sits in runCatching so a logging failure cannot stop the
        // refresh.
        override fun onFilterLongClicked(index: Int): Boolean {
            val favorite =
                filterManager!!.toggleFavorite(index)
            if (favorite != null) {
                val mode = favorite.toString()
                runCatching {
                    if (context != null) {
                        AnalyticsManager.getInstance(context!!)
                            .logEvent(
                                "filter_favorite2",
                                AnalyticsManager.EventType.ACTION,
                                "filter_id", index.toString(),
                                "is_add", mode
                            )
                    }
                }


                // The split layout and the pack list change with the favorites, so both adapters
                // are rebuilt and the selection is re-applied at its shifted position.
                filterAdapter!!.refresh()
                packAdapter!!.observePacks()
                filterAdapter!!.selectPosition(filterManager!!.selectedIndex)
                vibrateOnce()
                return true
            }
            return false
        }

        override fun onFilterClicked(item: FilterItem.ItemFilter, doubleClick: Boolean) {
            if (!doubleClick) {
                filterManager!!.select(item.index)
            } else {
                callback!!.onEditRequested()
            }
        }

        // A temporary selection scrolls smoothly, while a committed one jumps so the item sits at
        // the centre offset.
        override fun onIndexSelected(index: Int, temp: Boolean) {
            if (layoutManager != null) {
                if (temp) {
                    layoutManager!!.smoothScrollTo(index)
                } else {
                    layoutManager!!.scrollToPositionWithOffset(index, computeCenterOffset())
                }
            }
        }
    }

    private val packListener = object : FilterPackAdapter.PackCallback {

        override fun getPacks(): ArrayList<FilterPackItem> {
            val packs =
                ArrayList<FilterPackItem>()
            for (pack in filterManager!!.packs) {
                packs.add(FilterPackItem(pack))
            }
            return packs
        }

        override fun onPackClicked(item: FilterPackItem) {
            if (layoutManager != null) {
                // Choosing the favorites pack while there are no favorites only reports onCancel
                // and leaves the pack highlight as it was.
                if (item.id == Filter.FAVORITE_GROUP && filterManager!!.favoriteCount <= 0) {
                    callback!!.onCancel()
                    return
                }

                // Position 1 is the item just after the leading split, which is where the first
                // favorite lands when favorites head the controller's list. A negative position
                // from findPositionOf skips the scroll, but the pack is still highlighted.
                val index =
                    if (item.id == Filter.FAVORITE_GROUP) 1 else filterAdapter!!.findPositionOf(item.id)
                if (index >= 0) {
                    layoutManager!!.scrollToPositionWithOffset(index, 0)
                }
            }

            packAdapter!!.selectPack(item.id)
        }

        override fun onPackIndexSelected(index: Int) {
            if (packLayoutManager != null) {
                packLayoutManager!!.smoothScrollTo(index)
            }
        }
    }

    fun setFullMode(fullMode: Boolean) {
        this.fullMode = fullMode
    }

    fun setDarkBackground(darkBackground: Boolean) {
        this.darkBackground = darkBackground
    }

    override fun getLayoutRes(): Int {
        return if (fullMode) R.layout.fragment_filter else R.layout.fragment_filter_edit2
    }

    override fun init() {
        // Without a controller nothing can be shown, so the owner is told through onNoFilters, or
        // the fragment removes itself if there is no owner.
        if (filterManager == null) {
            if (callback != null) {
                callback!!.onNoFilters()
            } else {
                remove()
            }
            return
        }

        if (context != null) {
            vibrator = context!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        adjustTopSpace()

        filterAdapter =
            FilterAdapter(
                this,
                filterManager!!.selectedIndex,
                filterListener
            )

        layoutManager = FilterLinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_filter).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_filter).adapter = filterAdapter
        // The pack highlight follows the list only while the user is dragging. States 1 and 2 are
        // DRAGGING and SETTLING, and draging stays true through a fling until IDLE. Programmatic
        // scrolls, such as the smooth scroll on selection, therefore leave the pack alone.
        requireView().findViewById<RecyclerView>(R.id.rv_filter).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            private var draging = false
            private var state = 0
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (draging && (state == 1 || state == 2)) {
                    val index =
                        filterAdapter!!.getFilterIndex(layoutManager!!.findFirstVisibleItemPosition())
                    if (index != -1) {
                        packAdapter!!.selectPack(index)
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    draging = true
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    draging = false
                }

                state = newState
            }
        })

        // Captured here so the layout listener below scrolls to the pack that was current when the
        // view was built.
        val packIndex = filterManager!!.indexOfPack(filterManager!!.selectedPackId)
        packAdapter =
            FilterPackAdapter(this, packIndex, packListener)

        packLayoutManager =
            FilterLinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_pack).layoutManager = packLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_pack).adapter = packAdapter

        // Item widths are unknown before the first layout, so the initial centring waits for it.
        // The listener removes itself so later layouts do not snap the list back.
        requireView().findViewById<RecyclerView>(R.id.rv_filter).viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    layoutManager!!.scrollToPositionWithOffset(
                        filterManager!!.selectedIndex, computeCenterOffset()
                    )
                    requireView().findViewById<RecyclerView>(R.id.rv_filter).viewTreeObserver
                        .removeOnGlobalLayoutListener(this)
                }
            })

        requireView().findViewById<RecyclerView>(R.id.rv_pack).viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Runs once, after the pack strip's first layout.
                    packLayoutManager!!.scrollToPositionWithOffset(packIndex, centerOffset)
                    requireView().findViewById<RecyclerView>(R.id.rv_pack).viewTreeObserver
                        .removeOnGlobalLayoutListener(this)
                }
            })

        refreshBackground()
    }

    override fun findViews(view: View) {

    }

    private fun refreshBackground() {
        // The view lookup is null-safe because this also runs from bus events, which can arrive
        // before the view exists or after it is gone.
        if (view?.findViewById<View>(R.id.bg_filter) != null) {
            if (darkBackground) {
                requireView().findViewById<View>(R.id.bg_filter)
                    .setBackgroundColor(Color.parseColor("#99000000"))
            } else {
                requireView().findViewById<View>(R.id.bg_filter).setBackgroundColor(Color.WHITE)
            }
        }

        packAdapter?.setHighlighted(darkBackground)
    }

    /**
     * -1 marks "not yet computed"; computeCenterOffset fills it in once and reuses it from then
     * on.
     */
    var centerOffset = -1
        private set

    /**
     * The offset is half the screen width minus half a 56dp icon. For example, a 1080 px wide
     * screen at density 2.75 gives 540 - 154/2 = 463. If the size or context lookup throws, 0 is
     * cached and kept.
     */
    fun computeCenterOffset(): Int {
        if (centerOffset == -1) {
            var offset = 0
            try {
                // w/2 - icon/2
                offset = (CameraConfig.screenSize!!.x / 2 - CameraLayoutHelper.getInstance(requireContext()).dpToPx(56f) / 2f).toInt()
            } catch (e: Exception) {
            }

            centerOffset = offset
        }

        return centerOffset
    }

    fun updateDarkBackground(darkBackground: Boolean) {
        this.darkBackground = darkBackground
        refreshBackground()
    }


    /**
     * Resizes the spacer through a cloned ConstraintSet. Full mode uses half of the full-screen
     * top space, and the edit layout uses the edit top space.
     */
    private fun adjustTopSpace() {
        val set = androidx.constraintlayout.widget.ConstraintSet()
        set.clone(requireView().findViewById<ConstraintLayout>(R.id.ly_root))

        val space = if (fullMode) {
            CameraConfig.fullTopSpace / 2
        } else {
            CameraConfig.editTopSpace
        }
        set.constrainHeight(requireView().findViewById<Space>(R.id.space).id, space)

        set.applyTo(requireView().findViewById<ConstraintLayout>(R.id.ly_root))
    }

    private fun vibrateOnce() {
        if (vibrator == null) {
            return
        }

        // API 26 and above needs VibrationEffect. The -1 amplitude is the platform's default
        // amplitude, and the pulse lasts 40 ms.
        if (Build.VERSION.SDK_INT > 25) {
            vibrator!!.vibrate(VibrationEffect.createOneShot(40, -1))
        } else {
            vibrator!!.vibrate(40)
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * Subscriptions are cleared before the controller is saved, so no bus event can change the
     * selection during the save.
     */
    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()

        if (filterManager != null) {
            filterManager!!.save()
        }
    }

    /**
     * Saves only when the application reports it is in the background. Stops caused by moving
     * between screens inside the app skip this save, and onDestroy still saves at the end.
     */
    override fun onStop() {
        super.onStop()

        if (getActivity() != null && getActivity()!!.getApplication() != null) {
            if (getActivity()!!.getApplication() is JPApplication) {
                val application =
                    getActivity()!!.getApplication() as JPApplication
                if (application.getAppState() == JPApplication.AppState.BACKGROUND) {
                    if (filterManager != null) {
                        filterManager!!.save()
                    }
                }
            }
        }
    }

    /**
     * Implemented by the owner. It hears about cancelled pack taps, a missing controller and
     * double-tap edit requests.
     */
    interface Callback {
        fun onCancel()
        fun onNoFilters()
        fun onEditRequested()
    }

    companion object Factory {
        /**
         * Builds the edit-layout variant with a light background.
         */
        fun createFragment(filterManager: FilterController, callback: Callback): FilterFragment {
            val fragment = FilterFragment()
            fragment.filterManager = filterManager
            fragment.callback = callback
            return fragment
        }

        /**
         * Builds the full-mode variant; the background shade can still be changed later through
         * updateDarkBackground.
         */
        fun createFragmentWithMode(
            filterManager: FilterController,
            callback: Callback,
            darkBackground: Boolean
        ): FilterFragment {
            val fragment = FilterFragment()
            fragment.filterManager = filterManager
            fragment.callback = callback
            fragment.setFullMode(true)
            fragment.setDarkBackground(darkBackground)
            return fragment
        }
    }

    /**
     * Runs at construction, before any view exists, which is why each handler checks the adapters
     * first.
     */
    init {
        disposables.add(
            RxBus.getInstance().register(
                CameraStates.FilterState::class.java,
                Consumer<CameraStates.FilterState> { filterState ->
                    if (filterAdapter != null) {
                        // The selection is applied to the filter strip, and then the pack strip is
                        // moved to match. Favorites map to the favorites pack, and any other
                        // filter maps to its own group.
                        filterAdapter!!.selectAt(
                            filterState.index + filterState.filter.position,
                            filterState.isEnabled
                        )
                        if (packAdapter != null) {
                            if (filterState.filter.favorite) {
                                packAdapter!!.selectPack(Filter.FAVORITE_GROUP)
                            } else {
                                packAdapter!!.selectPack(filterState.filter.group)
                            }
                        }
                    }
                })
        )

        disposables.add(RxBus.getInstance()
            .register(CameraStates.ModeMarker::class.java, Consumer<CameraStates.ModeMarker> {
                // A mode change can alter the filter set, so both lists are rebuilt if they exist.
                filterAdapter?.refresh()
                packAdapter?.observePacks()
            }))

        disposables.add(
            RxBus.getInstance().register(
                CameraStates.ConfigPair::class.java,
                Consumer<CameraStates.ConfigPair> { event ->
                    updateDarkBackground(event.config == PictureRatio.PIC_FULL)
                })
        )

        disposables.add(
            RxBus.getInstance().register(
                CameraStates.ModeRequest::class.java,
                Consumer<CameraStates.ModeRequest> { event ->
                    updateDarkBackground(event.config == PictureRatio.PIC_FULL)
                })
        )
    }
}
