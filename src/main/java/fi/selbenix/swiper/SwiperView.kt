/*
 * Hosts one full-size SwiperViewPager driven by a SwiperPagerAdapter, which also listens to the
 * pager's page changes, and implements Swiper by forwarding to both. After each insertion or
 * removal it moves the pager's current item so the page being viewed stays in view.
 */
package fi.selbenix.swiper

import android.annotation.SuppressLint
import android.content.Context

import androidx.appcompat.widget.LinearLayoutCompat

import fi.selbenix.common.Log

import kotlin.ranges.IntRange

import kotlinx.coroutines.flow.SharedFlow

@SuppressLint("ViewConstructor")
class SwiperView(context: Context, private val dataSource: Swiper.DataSource, delegate: Swiper.Delegate) : LinearLayoutCompat(context), Swiper {
    private val viewPager: SwiperViewPager = SwiperViewPager(context)
    private val pagerAdapter: SwiperPagerAdapter = SwiperPagerAdapter(dataSource, delegate)

    init {
        viewPager.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        viewPager.addOnPageChangeListener(pagerAdapter)
        viewPager.adapter = pagerAdapter
        // Keeps one page on each side of the current one alive.
        viewPager.offscreenPageLimit = 1
        addView(viewPager)
    }

    override fun getPageCount(): Int {
        return dataSource.pageCount
    }

    override fun getCurrentPageIndex(): Int {
        if (dataSource.pageCount > 0) {
            return viewPager.currentItem
        }
        return -1
    }

    val currentPageFlow: SharedFlow<Int> get() = pagerAdapter.currentPageFlow

    override fun insertPage(index: Int) {
        Log.debug("insertPage: $index")
        var currentItem = viewPager.currentItem
        pagerAdapter.insertPage(index)
        // Example: viewing page 3 and inserting at 2 pushes that page to 4, so the pager jumps
        // there without animation.
        if (index <= currentItem) {
            viewPager.setCurrentItem(++currentItem, false)
        }
    }

    /**
     * Each index is applied in turn with a fresh currentItem, so the range 2..4 while viewing page
     * 3 moves it to 6. The adapter is not notified; notifyOfUpdateCompletion does that.
     */
    fun insertPagesQuietly(indices: IntRange) {
        indices.forEach { index ->
            var currentItem = viewPager.currentItem
            pagerAdapter.insertPage(index, animate = false)
            if (index <= currentItem) {
                viewPager.setCurrentItem(++currentItem, false)
            }
        }
    }

    fun notifyDataSetChanged() {
        pagerAdapter.notifyDataSetChanged()
    }

    fun notifyOfUpdateCompletion() {
        pagerAdapter.notifyOfUpdateCompletion()
    }

    override fun reloadData() {
        Log.debug("reloadData")
        pagerAdapter.reloadData()
    }

    override fun removePage(index: Int) {
        Log.debug("removePage: $index")
        var currentItem = viewPager.currentItem
        pagerAdapter.removePage(index)
        // Only a removal before the current page shifts it down; removing the current page leaves
        // the index as is.
        if (index < currentItem) {
            viewPager.setCurrentItem(--currentItem, false)
        }
    }

    fun removePageQuietly(index: Int) {
        var currentItem = viewPager.currentItem
        pagerAdapter.removePage(index, animate = false)
        if (index < currentItem) {
            viewPager.setCurrentItem(--currentItem, false)
        }
    }

    override fun setCurrentPageIndex(index: Int, animate: Boolean) {
        Log.debug("setCurrentPageIndex: $index, $animate")
        viewPager.setCurrentItem(index, animate)
    }

    fun setSwipeEnabled(enabled: Boolean) {
        viewPager.setSwipeEnabled(enabled)
    }
}
