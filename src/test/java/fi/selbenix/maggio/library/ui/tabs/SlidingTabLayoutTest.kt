/*
 * Builds a four-page ViewPager and a SlidingTabLayout whose title provider places page 0 in the
 * left group, pages 1 and 2 in the centre and page 3 on the right. The provider hands out
 * TextViews that the test keeps, so the view tree the layout builds around them can be inspected.
 * Taps are then checked against the pager's current page and the scroll-to-top counter. The tabs
 * exist once `setViewPager` is called, because the assertions follow it directly.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The library's tab bar: pinned tabs sit in the left and right groups and the others in the
 * scrolling centre, a tap on a tab shows its page, and a tap on the shown tab scrolls it to the top.
 */
@RunWith(RobolectricTestRunner::class)
class SlidingTabLayoutTest {
    @Test
    fun tabsSitInTheirGroupsAndATapShowsThePage() {
        // The theme wrapper lets views built by the layout resolve the standalone theme's
        // attributes.
        val context = ContextThemeWrapper(ApplicationProvider.getApplicationContext<Context>(), R.style.Theme_Standalone)
        // The index in this list is the page position, so its size must match the adapter's count.
        val groups = listOf(TabGroup.TAB_GROUP_LEFT, TabGroup.TAB_GROUP_CENTER, TabGroup.TAB_GROUP_CENTER, TabGroup.TAB_GROUP_RIGHT)
        val titles = groups.map { TextView(context) }
        val pager = ViewPager(context)
        // A minimal adapter: each page is a bare View added to the container and returned as its
        // own key, which is why `isViewFromObject` compares by identity.
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = groups.size
            override fun getPageTitle(position: Int) = "Tab $position"
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                View(container.context).also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
        val style = TextViewStyle({ Typeface.DEFAULT }, 14f, ColorGroup(Color.BLACK))

        val tabs = SlidingTabLayout(context)
        tabs.setTheme(TabNavigatorTheme(Color.WHITE, Color.BLUE, 2f, Color.TRANSPARENT, style, style, 8, 8))
        tabs.setTabTitleProvider(object : TabTitleProvider {
            override fun getCount() = groups.size
            override fun getTabGroup(position: Int) = groups[position]
            override fun getTitle(position: Int) = "Tab $position"
            override fun getTitleView(position: Int): View = titles[position]
        })
        // Counts calls to the tap-to-scroll-to-top listener.
        var scrolledToTop = 0
        tabs.setTapToScrollToTopListener { scrolledToTop++ }
        tabs.setViewPager(pager)

        assertEquals(listOf("Tab 0", "Tab 1", "Tab 2", "Tab 3"), titles.map { it.text.toString() })
        // Each title sits in a group container whose parent is the tab row; the row holds the left
        // group at child 0 and the right group at child 2.
        val row = titles[0].parent.parent as ViewGroup
        assertSame(row.getChildAt(0), titles[0].parent)
        assertSame(titles[1].parent, titles[2].parent)
        // The two centre tabs share one container inside a HorizontalScrollView, which is what
        // lets that group scroll.
        assertTrue(titles[1].parent.parent is HorizontalScrollView)
        assertSame(row.getChildAt(2), titles[3].parent)
        assertNotSame(titles[0].parent, titles[3].parent)

        // Tab 3 is not the shown page yet, so this tap switches the pager from page 0 to page 3
        // and does not scroll to top.
        titles[3].performClick()
        assertEquals(3, pager.currentItem)
        assertEquals(0, scrolledToTop)

        // Tab 3 is now the shown page, so the same tap only fires the scroll-to-top listener,
        // once.
        titles[3].performClick()
        assertEquals(3, pager.currentItem)
        assertEquals(1, scrolledToTop)
    }
}
