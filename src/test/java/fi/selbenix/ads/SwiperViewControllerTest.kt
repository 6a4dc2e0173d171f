/*
 * Runs SwiperViewController in a Robolectric activity over four text pages and checks which pages
 * appear and which stays current. The data source reads the mutable page list on every call, so
 * the test changes the list first and then tells the swiper through insertPage or removePage. Each
 * idle of the main looper lets posted layout and page callbacks run before the asserts.
 */
package fi.selbenix.ads

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fi.selbenix.swiper.Swiper
import fi.selbenix.swiper.SwiperViewController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The swiper shows a data source's pages, and inserting or removing a page before the current one keeps it on screen. */
@RunWith(RobolectricTestRunner::class)
class SwiperViewControllerTest {
    private val pages = mutableListOf("A", "B", "C", "D")
    /**
     * Indexes passed to onPageDidAppear, in call order.
     */
    private val appeared = mutableListOf<Int>()

    private val dataSource = object : Swiper.DataSource {
        override fun getContentForPage(index: Int, context: Context): View = TextView(context).apply { text = pages[index] }
        override fun getPageCount(): Int = pages.size
        override fun onDidRemovePage(view: View, index: Int) {}
        override fun setListener(listener: Swiper.DataSource.Listener) {}
    }

    private val delegate = object : Swiper.Delegate {
        override fun onPageDidAppear(index: Int) { appeared += index }
        override fun onPageDidDisappear(index: Int) {}
        override fun onPan(positionOffset: Float, fromIndex: Int, toIndex: Int) {}
    }

    @Test
    fun showsPagesAndKeepsTheCurrentPageAcrossInsertAndRemove() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controller = SwiperViewController(activity, dataSource, delegate)
        activity.setContentView(controller.swiperView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        shadowOf(Looper.getMainLooper()).idle()
        val swiper = controller.swiper

        assertEquals(4, swiper.pageCount)
        assertEquals(0, swiper.currentPageIndex)
        assertEquals(listOf(0), appeared)
        // Besides the current page, its neighbour has a view too.
        assertTrue(shownTexts(controller).containsAll(listOf("A", "B")))

        swiper.setCurrentPageIndex(2, false)
        shadowOf(Looper.getMainLooper()).idle()
        // Jumping without animation reports only the target page, so index 1 never appears.
        assertEquals(listOf(0, 2), appeared)
        assertTrue("C" in shownTexts(controller))

        // Inserting before the current page moves it up by one; "C" stays the current page.
        pages.add(1, "X")
        swiper.insertPage(1)
        shadowOf(Looper.getMainLooper()).idle()
        // The pages are now A, X, B, C, D, so C has moved from index 2 to 3.
        assertEquals(3, controller.swiperView.currentPageIndex)
        assertEquals("C", pages[controller.swiperView.currentPageIndex])

        // Removing before the current page moves it down by one.
        pages.removeAt(0)
        swiper.removePage(0)
        shadowOf(Looper.getMainLooper()).idle()
        // The pages are now X, B, C, D, so C is back at index 2.
        assertEquals(2, controller.swiperView.currentPageIndex)
        assertEquals("C", pages[controller.swiperView.currentPageIndex])
        // Both neighbours of the current page are shown after the removal.
        assertTrue(shownTexts(controller).containsAll(listOf("B", "C", "D")))
    }

    private fun shownTexts(controller: SwiperViewController): List<String> {
        // Assumes the pager is the swiper view's first child and that every page is a TextView.
        // Callers check membership only, not order.
        val pager = controller.swiperView.getChildAt(0) as ViewGroup
        return (0 until pager.childCount).map { (pager.getChildAt(it) as TextView).text.toString() }
    }
}
