/*
 * Links a RecyclerView of tabs to a DrawerLayout. It installs an adapter whose taps pass the
 * position to the callback and then close the drawer. It also adds spacing between tab groups and
 * listens to the drawer's state. The drawer starts locked closed, so it opens only through
 * openDrawer; swiping is unlocked while the drawer is open and locked again when it closes.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R

internal class TabListManager(
  private val listView: RecyclerView,
  private val drawerLayout: DrawerLayout,
  private val tabTitleProvider: TabTitleProvider,
  layoutInflater: LayoutInflater,
  private val callback: (Int) -> Unit,
) : DrawerLayout.DrawerListener {

  private val listAdapter: TabListAdapter

  init {
    listAdapter =
      TabListAdapter(tabTitleProvider, layoutInflater) { pos ->
        callback(pos)
        closeDrawer()
      }
    // The decoration is added only when the list has none, so a list reused by later managers
    // keeps a single decoration, which reads groups from the provider it was created with.
    if (listView.itemDecorationCount == 0) {
      // Adds spacing below the last item of each tab group
      val itemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
          outRect: Rect,
          view: View,
          parent: RecyclerView,
          state: RecyclerView.State
        ) {
          val pos = parent.getChildAdapterPosition(view)
          // The last item gets no offset. For example, with groups A, A, B at positions 0 to 2,
          // position 1 gets the group spacing and position 0 gets 0.
          if (pos < tabTitleProvider.count - 1) {
            val category = tabTitleProvider.getTabGroup(pos)
            val nextCategory = tabTitleProvider.getTabGroup(pos + 1)
            // Groups are compared by identity, so equal but distinct group objects count as
            // separate groups.
            if (category !== nextCategory) {
              outRect.bottom =
                parent.context.resources
                  .getDimension(R.dimen.m_list_news_toc_vertical_group_spacing_margin)
                  .toInt()
            } else {
              outRect.bottom = 0
            }
          }
        }
      }
      listView.addItemDecoration(itemDecoration)
    }
    listView.adapter = listAdapter
    drawerLayout.addDrawerListener(this)
    // Starts locked so that edge swipes cannot open the drawer.
    setAllowSwipe(false)
  }

  private fun closeDrawer() {
    if (drawerLayout.isDrawerOpen(listView)) {
      drawerLayout.closeDrawer(listView)
    }
  }

  private fun setAllowSwipe(allow: Boolean) {
    if (allow) {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    } else {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }
  }

  fun openDrawer(position: Int) {
    // Scrolls first so the current tab is visible in the list when the drawer appears.
    listView.scrollToPosition(position)
    if (!drawerLayout.isDrawerOpen(listView)) {
      drawerLayout.openDrawer(listView)
    }
  }

  override fun onDrawerSlide(drawerView: View, slideOffset: Float) = Unit

  override fun onDrawerOpened(drawerView: View) {
    // Swiping is allowed only while the drawer is open, so the user can swipe it shut.
    setAllowSwipe(true)
  }

  override fun onDrawerClosed(drawerView: View) {
    setAllowSwipe(false)
  }

  override fun onDrawerStateChanged(newState: Int) = Unit
}
