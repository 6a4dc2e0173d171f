/*
 * Turns a DrawerLayout into a tab navigator with a top bar and a drawer that lists all tabs. The
 * top bar shows the app logo on page 0 and the current page's title on other pages. Child views
 * are looked up in onFinishInflate, so every setter that touches them must run after inflation.
 * setViewPager registers a page listener that updates the title when a page is selected.
 * setTabTitleProvider builds a TabListManager: the menu button opens its drawer, and tapping an
 * entry moves the pager to that page.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

class MenuTabNavigator @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
) : DrawerLayout(context, attrs, defStyleAttr),
  TabNavigator {
  private var viewPager: ViewPager? = null
  private var topScrollListener: TapToScrollToTopListener? = null
  private var tabTitleProvider: TabTitleProvider? = null
  private var appLogo: Drawable? = null
  private var colorizeAppLogo: Boolean = false
  private lateinit var tabsListView: RecyclerView
  private lateinit var menuButton: ImageButton
  private lateinit var tabTitleView: TextView
  private lateinit var tabTitleImageView: ImageView
  private lateinit var toolbar: View
  private lateinit var tabListManager: TabListManager

  override fun onFinishInflate() {
    super.onFinishInflate()
    // The !! and lateinit fields rely on the inflated layout containing all five ids, and every
    // later method assumes these lookups have already happened.
    toolbar = findViewById(R.id.library_top_bar)!!
    menuButton = findViewById(R.id.m_tabs_toc_button)!!
    tabsListView = findViewById(R.id.m_tabs_toc_list_view)!!
    tabTitleView = findViewById(R.id.m_tab_title_view)!!
    tabTitleImageView = findViewById(R.id.m_tab_title_image_view)!!
    // Both forms of the title forward taps to the same listener; until setTapToScrollToTopListener
    // is called the listener is null and the tap is ignored.
    tabTitleView.setOnClickListener { topScrollListener?.onTapToScrollToTop() }
    tabTitleImageView.setOnClickListener { topScrollListener?.onTapToScrollToTop() }
    val linearLayoutManager = LinearLayoutManager(context)
    linearLayoutManager.orientation = RecyclerView.VERTICAL
    tabsListView.layoutManager = linearLayoutManager
  }

  /**
   * Sets the app logo drawable, shown as the title of the first tab.
   * When [colorizeAppLogo] is set, the logo is tinted with the selected title color.
   */
  fun setAppLogo(appLogo: Drawable, colorizeAppLogo: Boolean) {
    // Only stores the values: the logo appears at the next showTitle call, and the tint flag is
    // read only in setTheme, so it should be set before the theme.
    this.colorizeAppLogo = colorizeAppLogo
    this.appLogo = appLogo
  }

  override fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
    // When no pager is attached yet the listener is not registered at all, and it is added
    // alongside existing listeners rather than replacing them.
    viewPager?.addOnPageChangeListener(listener)
  }

  override fun setTabTitleProvider(tabTitleProvider: TabTitleProvider) {
    this.tabTitleProvider = tabTitleProvider
    val layoutInflater = LayoutInflater.from(context)
    // A new manager is built on each call and takes over the drawer from the previous one. Its
    // item tap selects the page with smooth scrolling.
    if (::tabListManager.isInitialized) removeDrawerListener(tabListManager)
    tabListManager =
      TabListManager(tabsListView, this, tabTitleProvider, layoutInflater) {
        viewPager?.setCurrentItem(it, true)
      }
    menuButton.setOnClickListener {
      // Falls back to position 0 when no pager is attached, so the list scrolls to the first
      // entry.
      tabListManager.openDrawer(viewPager?.currentItem ?: 0)
    }
    // Shows the correct title immediately instead of waiting for the next page selection.
    showTitle(viewPager?.currentItem ?: 0)
  }

  private fun showTitle(position: Int) {
    // Page 0 always shows the logo image, even when no title provider is set; a null logo leaves
    // the image view empty.
    if (position == 0) {
      tabTitleImageView.visibility = View.VISIBLE
      tabTitleView.visibility = View.GONE
      tabTitleImageView.setImageDrawable(appLogo)
      return
    }
    // Without a provider, pages above 0 keep whatever title views were shown before.
    val tabTitleProvider = tabTitleProvider ?: return
    tabTitleImageView.visibility = View.GONE
    tabTitleView.visibility = View.VISIBLE
    tabTitleView.text = tabTitleProvider.getTitle(position)
  }

  override fun setTapToScrollToTopListener(topScrollListener: TapToScrollToTopListener) {
    this.topScrollListener = topScrollListener
  }

  override fun setTheme(theme: TabNavigatorTheme) {
    toolbar.setBackgroundColor(theme.backgroundColor)
    menuButton.setColorFilter(theme.selectedIndicatorColor)
    tabTitleView.setTextColor(
      theme.selectedItemTitleStyle.color.colorForCurrentTheme(context),
    )
    tabTitleView.typeface = theme.selectedItemTitleStyle.typeface
    tabTitleView.setTextSize(
      TypedValue.COMPLEX_UNIT_SP,
      theme.selectedItemTitleStyle.textSizeSP
    )
    // The logo is tinted with the same colour as the title text; when colorizeAppLogo is false,
    // any earlier tint is removed.
    if (colorizeAppLogo) {
      tabTitleImageView.setColorFilter(
        theme.selectedItemTitleStyle.color.colorForCurrentTheme(context)
      )
    } else {
      tabTitleImageView.clearColorFilter()
    }
  }

  override fun setViewPager(viewPager: ViewPager) {
    // Passing the same pager again does nothing, so its title listener is registered only once;
    // each different pager gets its own listener.
    if (viewPager != this.viewPager) {
      viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
          showTitle(position)
        }

        override fun onPageScrolled(
          position: Int,
          positionOffset: Float,
          positionOffsetPixels: Int
        ) = Unit

        override fun onPageScrollStateChanged(state: Int) = Unit

      })
      this.viewPager = viewPager
    }
  }

  fun applyInsets(insets: Insets) {
    // Only the top and bottom padding come from the insets, so the list's first and last entries
    // clear them; left and right keep their current padding.
    tabsListView.setPadding(
      tabsListView.paddingLeft,
      insets.top,
      tabsListView.paddingRight,
      insets.bottom
    )
  }
}
