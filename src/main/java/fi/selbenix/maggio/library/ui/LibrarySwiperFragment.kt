/*
 * Hosts a swipeable set of library tabs in a ViewPager and picks one of three layouts from the
 * configured navigation mode. The tab ids and group name arrive through the arguments that
 * create() writes and onCreate reads back. onViewCreated sets up the header, the optional button
 * top bar and the page controller, and then applies window insets. A bottom-pinned view inside the
 * pages is kept clear of the bottom edge by asking the pager's scrolling behavior to recompute on
 * layout changes and page scrolls. Tab visibility that arrives before the controller exists is
 * remembered and replayed on the next onResume.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.compose.runtime.mutableStateOf
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.common.utils.getCompatFragmentManager
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.groupIdOrDefault
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.frontSectionButtons
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.LibrarySwiperViewController
import fi.selbenix.maggio.library.ui.libraryswiper.TabNavigationController
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import fi.selbenix.maggio.library.ui.view.ConfigurableScrollingViewBehavior
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.util.enableHideBarOnScroll
import fi.selbenix.rxjava.disposables.CompositeDisposable

public class LibrarySwiperFragment : Fragment(), TabVisibility {

    /**
     * Null when the arguments carry no tab list, and then no controller is created.
     */
    private var tabs: List<String>? = null
    private var viewPager: ViewPager? = null
    private var appBar: AppBarLayout? = null
    private var librarySwiperViewController: LibrarySwiperViewController? = null
    /**
     * Set when the tab becomes visible while no controller exists yet; onResume replays the
     * visible call and the flag is cleared once a controller receives it.
     */
    private var pendingOnTabDidBecomeVisible: Boolean = false
    private val appLogoProvider = AppLogoProvider()
    private val disposeBag = CompositeDisposable()
    /**
     * Only assigned in WITH_BUTTONS mode, where it is handed to setupTopBarInView.
     */
    private val topBarState = mutableStateOf(TopBarState.default)
    private val userProfile = Provider.static.getUserProfile()

    /**
     * Returns null if the fragment manager, context, tab list or view is missing, and in that case
     * the viewPager and appBar fields stay unset. The inflated layout must contain R.id.appbar,
     * because the app bar is force-unwrapped when the controller is built.
     */
    private fun createViewPagerViewController(viewPager: ViewPager, hideAppBar: Boolean): LibrarySwiperViewController? {
        val fragmentManager: FragmentManager = getCompatFragmentManager() ?: return null
        val context: Context = getContext() ?: return null

        val tabs: List<String> = this.tabs ?: return null
        val view: View = getView() ?: return null

        val appConfig = userProfile.appConfig
        // Without an app config, three special tab entries are used, each with a null first value
        // and 0.
        val specialTabsConfiguration = appConfig?.specialTabsConfiguration ?: SpecialTabsConfiguration(
            SpecialTabConfig(null, 0),
            SpecialTabConfig(null, 0),
            SpecialTabConfig(null, 0),
        )
        val slidingTabs = view.findViewById<SlidingTabLayout>(R.id.m_sliding_tabs)
        val tabsMenuNavigator = view.findViewById<MenuTabNavigator>(R.id.m_tabs_menu_drawer)
        val appLogo = view.findViewById<ImageView>(R.id.m_app_logo)
        // Button navigation always puts the logo on the left; other modes take the configured
        // position, or LEFT when none is set.
        val appLogoPosition = if (navigationMode() == NavigationMode.WITH_BUTTONS) {
            AppLogoPosition.LEFT
        } else {
            userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT
        }

        viewPager.addOnPageChangeListener(toolbarAdjustingPageChangeListener)
        val params = viewPager.layoutParams as? CoordinatorLayout.LayoutParams
        // Only when hiding the app bar on scroll does the behavior get a callback; it copies the
        // given view's bottom into each page's pinned view margin.
        val adjustBottomOffsetWhenNeeded = if (hideAppBar) {
            { bottomPinnedView: View -> adjustBottomPinnedViewBehavior(viewPager, bottomPinnedView) }
        } else {
            null
        }

        // Replaces whatever behavior the layout declared, so the margin recalculation in
        // adjustBottomPinnedViewMarginIfNeeded goes through this behavior.
        params?.behavior = ConfigurableScrollingViewBehavior(context, null, viewPager, adjustBottomOffsetWhenNeeded)

        viewPager.setLayoutParams(params)

        val appBar = view.findViewById<AppBarLayout>(R.id.appbar)
        // Stored only after every early return has passed, so the adjust methods see both fields
        // or bail out with false.
        this.viewPager = viewPager
        this.appBar = appBar
        viewPager.addOnLayoutChangeListener(onLayoutChangeListener)
        applyEdgeToEdgeInsets { insets ->
            tabsMenuNavigator?.applyInsets(insets)
        }
        // The navigation controller is built lazily from the page adapter that the view controller
        // supplies, using the views found above and the current navigation mode.
        return LibrarySwiperViewController(
            viewPager = viewPager,
            appBar = appBar!!,
            tabs = tabs,
            groupName = arguments?.getString(TAB_GROUP_NAME_KEY).groupIdOrDefault(),
            userProfile = userProfile,
            manager = fragmentManager,
            context = context,
            specialTabsConfiguration = specialTabsConfiguration,
            tabNavigationControllerProvider = { libraryPageAdapter ->
                LibraryPageScroller(viewPager, libraryPageAdapter)
                TabNavigationController(context, slidingTabs, tabsMenuNavigator, appLogo, LibraryPageScroller(viewPager, libraryPageAdapter), appLogoPosition, appLogoProvider, navigationMode())
            },
        )
    }
    /**
     * Toggles so that only every other layout change triggers an adjustment.
     */
    private var didJustModifyLayout: Boolean = false

    private val onLayoutChangeListener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            // Example: an external change A adjusts the margin and sets the flag; the layout
            // change B that this causes only resets the flag; the next external change C is
            // handled again.
            if (didJustModifyLayout) {
                didJustModifyLayout = false
            } else {
                // Whenever view is added/removed, the bottom pinned view needs to update its bottom margin.
                // Otherwise the bottom pinned view might get underneath the navigation bar.
                adjustBottomPinnedViewMarginIfNeeded()

                // Layout change is only handled once so modifying the layout
                // after change has occurred doesn't cause possible infinite loop
                didJustModifyLayout = true
            }
        }
    }

    /**
     * Runs on every scroll frame, because pages with different pinned views slide into place
     * during a swipe.
     */
    private val toolbarAdjustingPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            adjustBottomPinnedViewMarginIfNeeded()
        }

        override fun onPageSelected(position: Int) {}
        override fun onPageScrollStateChanged(state: Int) {}
    }

    /**
     * Returns true only when the pager, its coordinator parent, the app bar and a pinned view with
     * FrameLayout params are all present, and the view is visible, has nonzero height and has
     * gravity exactly BOTTOM. It then makes the behavior recompute as if the app bar had changed.
     */
    private fun adjustBottomPinnedViewMarginIfNeeded(): Boolean {
        val viewPager = viewPager ?: return false
        val params = viewPager.layoutParams as? CoordinatorLayout.LayoutParams ?: return false
        val coordinatorLayout = viewPager.parent as? CoordinatorLayout ?: return false
        val appBar = this.appBar ?: return false
        // Searches the whole pager subtree, so the first match across all attached pages is used.
        val bottomPinnedView = findBottomPinnedView(viewPager) ?: return false
        val bottomPinnedViewParams = bottomPinnedView.layoutParams as? FrameLayout.LayoutParams ?: return false

        when {
            // The gravity test is an exact comparison, so BOTTOM combined with CENTER_HORIZONTAL
            // counts as not pinned.
            bottomPinnedView.visibility != View.VISIBLE || bottomPinnedView.height == 0 ||
                bottomPinnedViewParams.gravity != Gravity.BOTTOM -> {
                return false
            }

            else -> {
                val behavior = params.behavior
                behavior?.onDependentViewChanged(coordinatorLayout, viewPager, appBar)
                return true
            }
        }
    }

    /**
     * Visits every attached page, including offscreen ones. Example: a reference view whose bottom
     * is 120 px gives each page's pinned view a bottomMargin of 120.
     */
    private fun adjustBottomPinnedViewBehavior(viewPager: ViewPager, bottomPinnedView: View) {
        for (index in 0 until viewPager.childCount) {
            val pageView = viewPager.getChildAt(index)
            val pageBottomPinnedView = findBottomPinnedView(pageView) ?: continue

            val params = pageBottomPinnedView.layoutParams as? FrameLayout.LayoutParams
            params?.bottomMargin = bottomPinnedView.bottom
            pageBottomPinnedView.layoutParams = params
        }
    }

    /**
     * The delete-items toolbar takes precedence over the sticky view container when both exist.
     */
    private fun findBottomPinnedView(parentView: View): View? {
        return parentView.findViewById<View>(R.id.m_delete_items_toolbar)
            ?: parentView.findViewById<View>(R.id.m_sticky_view_container)
    }

    /**
     * AUTO is used when there is no app config or it reports no mode.
     */
    private fun navigationMode(): NavigationMode {
        return userProfile.appConfig?.getNavigationMode() ?: NavigationMode.AUTO
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        tabs = arguments?.getStringArrayList(TAB_IDS_KEY)
    }

    /**
     * In AUTO mode the compact layout is used only if the resource flag is true and a logo
     * drawable for the menu navigator exists; otherwise the tabbed layout is used.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val isMenuNavigator = resources.getBoolean(R.bool.m_use_compact_tab_navigator)
        return when (navigationMode()) {
            NavigationMode.WITH_BUTTONS -> inflater.inflate(R.layout.m_library_swiper_buttons, container, false)
            NavigationMode.TABBED -> inflater.inflate(R.layout.m_library_swiper, container, false)
            NavigationMode.MENU -> inflater.inflate(R.layout.m_library_swiper_compact, container, false)
            NavigationMode.AUTO -> {
                if (isMenuNavigator && appLogoProvider.appLogoDrawableForMenuTabNavigator != null) {
                    inflater.inflate(R.layout.m_library_swiper_compact, container, false)
                } else {
                    inflater.inflate(R.layout.m_library_swiper, container, false)
                }
            }
        }
    }
    /**
     * Disposing here ends the bag for good, whereas onDestroyView only clears it so that a
     * recreated view can add to it again.
     */
    override fun onDestroy() {
        disposeBag.dispose()
        super.onDestroy()
    }

    /**
     * Dropping the view references makes the adjust methods return false until a new view is
     * created.
     */
    override fun onDestroyView() {
        disposeBag.clear()
        viewPager?.removeOnPageChangeListener(toolbarAdjustingPageChangeListener)
        viewPager = null
        appBar = null
        librarySwiperViewController = null
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        librarySwiperViewController?.onPause()
    }

    /**
     * The pending visible call goes out before the controller's own onResume.
     */
    override fun onResume() {
        super.onResume()
        if (pendingOnTabDidBecomeVisible) {
            onTabVisibilityChanged(true)
        }
        librarySwiperViewController?.onResume()
    }

    /**
     * Hiding with no controller does nothing. Showing either reaches the controller or is deferred
     * through pendingOnTabDidBecomeVisible.
     */
    override fun onTabVisibilityChanged(visible: Boolean) {
        val librarySwiperViewController = librarySwiperViewController
        if (visible) {
            if (librarySwiperViewController == null) {
                pendingOnTabDidBecomeVisible = true
            } else {
                librarySwiperViewController.onSwiperDidAppear()
                pendingOnTabDidBecomeVisible = false
            }
        } else {
            librarySwiperViewController?.onSwiperDidDisappear()
        }
    }

    /**
     * The layout must contain R.id.m_viewpager and R.id.library_top_bar, since both are
     * force-unwrapped below.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val hideAppBarOnScroll = userProfile.appConfig?.hideHeaderOnScroll ?: false
        val headerContainer = view.findViewById<ViewGroup>(R.id.library_top_bar)
        if (headerContainer != null) {
            enableHideBarOnScroll(headerContainer, hideAppBarOnScroll, true)
        }
        if (navigationMode() == NavigationMode.WITH_BUTTONS) {

            val topBarConfig = userProfile.appConfig?.topBarConfig
            val logoPosition = userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT

            topBarState.value = TopBarState(
                config = topBarConfig,
                buttons = topBarConfig.frontSectionButtons(),
                titleMode = TopBarTitleMode.Logo(logoPosition),
                location = TopBarLocation.SectionFront,
            )

            // The subscription returned for the mini player is added to disposeBag, so it is
            // cleared when the view is destroyed.
            manageMiniplayer(
                setupTopBarInView(view, topBarState),
            ).disposeIn(disposeBag)
        }
        val viewPager = view.findViewById<ViewPager>(R.id.m_viewpager)!!
        // A visibility change that arrived before this point is only delivered on the next
        // onResume.
        librarySwiperViewController = createViewPagerViewController(viewPager, hideAppBarOnScroll)

        val libraryTabBar = headerContainer!!.findViewById<View>(R.id.m_tabbar_content)
        // In button mode the top inset pads the tab bar inside the header, otherwise it pads the
        // header container itself. Example: a 24 px status bar gives a top padding of 24 on the
        // chosen view.
        applyEdgeToEdgeInsets { insets ->
            if (navigationMode() == NavigationMode.WITH_BUTTONS) {
                libraryTabBar!!.setPadding(libraryTabBar.paddingLeft, insets.top, libraryTabBar.paddingRight, libraryTabBar.paddingBottom)
            } else {
                headerContainer.setPadding(headerContainer.paddingLeft, insets.top, headerContainer.paddingRight, headerContainer.paddingBottom)
            }
        }
    }

    public companion object {
        private const val TAB_IDS_KEY = "TAB_IDS_KEY"
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * Use this factory so that onCreate and the controller find the tab ids and group name
         * under the keys they read.
         */
        public fun create(tabIds: ArrayList<String>, tabGroupName: String?): LibrarySwiperFragment {
            val fragment = LibrarySwiperFragment()
            val bundle = Bundle()
            bundle.putStringArrayList(TAB_IDS_KEY, tabIds)
            bundle.putString(TAB_GROUP_NAME_KEY, tabGroupName)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
