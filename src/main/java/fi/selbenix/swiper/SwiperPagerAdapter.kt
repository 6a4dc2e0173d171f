/*
 * Adapts a Swiper.DataSource to a ViewPager, tracking each live page as an Item that holds its
 * view and current index. getItemPosition returns that index, so insertPage and removePage shift
 * the indices of live items before notifyDataSetChanged, letting the pager keep existing pages;
 * POSITION_NONE makes it drop one. setPrimaryItem records the current page and reports
 * appear/disappear to the delegate and currentPageFlow, but during page-set changes
 * isInsertingOrRemovingPages silences it and the changing method posts the callbacks itself.
 */
package fi.selbenix.swiper

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import fi.selbenix.common.Log

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class SwiperPagerAdapter(private val dataSource: Swiper.DataSource, private val delegate: Swiper.Delegate) : PagerAdapter(), ViewPager.OnPageChangeListener, Swiper.DataSource.Listener {
    // Suppresses page appear/disappear callbacks from setPrimaryItem while the page set is being changed
    private var isInsertingOrRemovingPages = false
    private val items: MutableSet<Item> = HashSet()
    /**
     * Stays -1 until the pager first reports a primary item.
     */
    private var currentPageIndex: Int = -1

    /**
     * With replay = 1, a collector that subscribes late still gets the last page index. tryEmit
     * never suspends: if a slow collector fills the buffer, the oldest index is dropped.
     */
    private val pageFlow: MutableSharedFlow<Int> = MutableSharedFlow<Int>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val currentPageFlow: SharedFlow<Int> = pageFlow

    init {
        dataSource.setListener(this)
    }

    private fun postOnPageDidAppear(pageIndex: Int) {
        // Skipped when the data source has no pages, so an empty pager reports no appearance.
        if (count > 0) {
            pageFlow.tryEmit(pageIndex)
            delegate.onPageDidAppear(pageIndex)
        }
    }

    private fun postOnPageDidDisappear(pageIndex: Int) {
        delegate.onPageDidDisappear(pageIndex)
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        if (obj !is Item) return
        container.removeView(obj.view)
        Log.debug("destroyItem: $obj")
        val view = obj.view
        if (view != null) {
            dataSource.onDidRemovePage(view, position)
        }
        items.remove(obj)
    }

    override fun getCount(): Int {
        Log.verbose("")
        return dataSource.pageCount
    }

    override fun getItemPosition(obj: Any): Int {
        if (obj !is Item) throw IllegalArgumentException()
        Log.debug("object: $obj")
        return obj.index
    }

    /**
     * Example: live items at 1, 2 and 3 with index 2 inserted become 1, 3 and 4. With animate
     * false only the indices shift; the pager learns of it on a later notifyOfUpdateCompletion.
     */
    fun insertPage(index: Int, animate: Boolean = true) {
        items.forEach { item: Item ->
            Log.debug("insertPage before: $item")
            if (item.index >= index) {
                item.index += 1
            }
            Log.debug("insertPage after: $item")
        }
        if (!animate) return
        isInsertingOrRemovingPages = true
        notifyDataSetChanged()
        isInsertingOrRemovingPages = false
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = dataSource.getContentForPage(position, container.context)
        container.addView(view)
        val item = Item()
        item.view = view
        item.index = position
        items.add(item)
        Log.debug("instantiateItem: $item")
        return item
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        if (obj !is Item) throw IllegalArgumentException()
        Log.verbose("view = $view, item = $obj")
        // A page marked POSITION_NONE stops matching its view while the pager rebuilds.
        return view === obj.view && obj.index != POSITION_NONE
    }

    /**
     * Applies changes left pending by quiet inserts and removals.
     */
    fun notifyOfUpdateCompletion() {
        isInsertingOrRemovingPages = true
        notifyDataSetChanged()
        isInsertingOrRemovingPages = false
    }

    override fun onDataChanged() {
        notifyDataSetChanged()
    }

    override fun onPageScrollStateChanged(state: Int) { }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Reports the pan between the page at position and the one after it.
        delegate.onPan(positionOffset, position, position + 1)
    }

    override fun onPageSelected(position: Int) { }

    /**
     * Marks every live item POSITION_NONE so the pager recreates all pages, and brackets the
     * rebuild with a disappear for the old current page and an appear for the current page
     * afterwards.
     */
    fun reloadData() {
        items.forEach { item ->
            item.index = POSITION_NONE
        }
        val currentPageIndex = this.currentPageIndex
        if (currentPageIndex >= 0) { postOnPageDidDisappear(currentPageIndex) }
        notifyDataSetChanged()
        // Re-read because setPrimaryItem may change currentPageIndex while the pager repopulates.
        val newCurrentPageIndex = this.currentPageIndex
        if (newCurrentPageIndex >= 0) { postOnPageDidAppear(newCurrentPageIndex) }
    }

    /**
     * Example: items at 0, 1 and 2 with index 1 removed become 0, POSITION_NONE and 1. Callbacks
     * are posted here only when the removed page was the current one.
     */
    fun removePage(index: Int, animate: Boolean = true) {
        items.forEach { item ->
            Log.debug("removePage before: $item")
            if (item.index == index) {
                item.index = POSITION_NONE
            } else if (item.index > index) {
                item.index -= 1
            }
            Log.debug("removePage after: $item")
        }
        if (!animate) return
        val pageIndex = currentPageIndex
        val removingCurrentPage = index == pageIndex
        isInsertingOrRemovingPages = true
        if (removingCurrentPage) {
            postOnPageDidDisappear(pageIndex)
        }
        notifyDataSetChanged()
        if (removingCurrentPage) {
            // Reads the field again, since setPrimaryItem has set it to the page the pager settled
            // on.
            postOnPageDidAppear(currentPageIndex)
        }
        isInsertingOrRemovingPages = false
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        val prevPageIndex = currentPageIndex
        currentPageIndex = position
        Log.debug("setPrimaryItem: $position")
        // The index is recorded before returning so insertPage or removePage can post callbacks
        // for it.
        if (isInsertingOrRemovingPages) return
        // Repeated calls for the same page post nothing.
        if (prevPageIndex == position) return
        if (prevPageIndex >= 0) {
            postOnPageDidDisappear(prevPageIndex)
        }
        postOnPageDidAppear(position)
    }

    class Item {
        var view: View? = null
        var index: Int = 0

        override fun toString(): String {
            return "Item{view=$view, index=$index}"
        }
    }
}
