/*
 * Keeps a ViewPager, its LibraryPageAdapter and an optional tab navigation controller in step with
 * the tab configurations that TabConfigurationProvider delivers to onTabConfigurationUpdated.
 * Property initializers and init blocks run in the order written, so the adapter is attached to
 * the pager before navigation setup reads its titles. The last selected page of each group is kept
 * in a companion map shared by every instance, which lets a new controller for the same group
 * restore it. The owner drives the rest by calling onResume and onPause and the appear and
 * disappear hooks. Those hooks forward visibility to the reporter, the event writer and the
 * current page's fragment.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.Log
import fi.selbenix.common.utils.HandlerExtensionsKt
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.common.utils.mainLooperHandler
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabConfigurationProvider
import fi.selbenix.maggio.library.ui.AutomaticNavigationController
import fi.selbenix.maggio.library.ui.ContainerVisibilityListener
import fi.selbenix.maggio.library.ui.FrontTabTracker
import fi.selbenix.maggio.library.ui.FrontTabTrackers
import fi.selbenix.maggio.library.ui.IssueViewDisplayer
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.LibraryViewPagerEventWriter
import fi.selbenix.maggio.library.ui.SwiperScroller
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Controller which syncs the list of tab configurations and the ViewPager shown with it.
 *
 * To use this Controller you should first set up a ViewPager then pass it to the constructor. Make sure
 * to also call onSwiperDidAppear and onSwiperDidDisappear when the swiper is appearing and disappearing.
 */
class LibrarySwiperViewController(
    private val viewPager: ViewPager,
    private val appBar: AppBarLayout,
    private val tabs: List<String>,
    private val groupName: String,
    private val userProfile: UserProfile,
    manager: FragmentManager,
    private val context: Context,
    private val specialTabsConfiguration: SpecialTabsConfiguration,
    tabNavigationControllerProvider: (adapter: LibraryPageAdapter) -> TabNavigationController?,
) : TabConfigurationProvider.UpdateListener, FrontTabTracker.Listener, SwiperScroller {

    /**
     * Built from the full constructor tab list. The pager positions from onPageSelected are fed to
     * it.
     */
    private val sectionFrontSelectionReporter =
        SectionFrontSelectionReporter(tabs, Provider.static.sectionFrontVisibilityTracker)

    private val frontSectionChangeNotifier = Provider.static.sectionFrontChangeNotifier
    /**
     * Starts as every tab and is narrowed on each configuration update. onFrontTabChanged turns
     * identifiers into positions through this list.
     */
    private var visibleTabs: List<String> = tabs

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        // Saves the position under the group in the shared map and expands the app bar, so the bar
        // is shown again after every page change.
        override fun onPageSelected(position: Int) {
            sectionFrontSelectionReporter.setSelectedTab(position)
            selectedPagePosition[groupName] = position
            appBar.setExpanded(true)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageScrollStateChanged(position: Int) {
        }
    }

    /**
     * Writes -1 only for a group not seen before, so a position saved by an earlier controller for
     * the same group survives. Elsewhere, -1 is read as page 0.
     */
    init {
        if (!selectedPagePosition.containsKey(groupName)) {
            selectedPagePosition[groupName] = -1
        }
    }

    private val libraryPageAdapter = LibraryPageAdapter(
        manager,
        context,
        object : LibraryPageAdapter.Callbacks {
            // Re-attaches the pager to the navigation controller so its tabs follow the new pages.
            // When resetPosition is set, the saved position is cleared and the pager jumps to page
            // 0 without animation.
            override fun onPagesChanged(resetPosition: Boolean) {
                tabNavigationController?.setViewPager(viewPager)
                if (resetPosition) {
                    selectedPagePosition[groupName] = -1
                    viewPager.setCurrentItem(0, false)
                }
            }
        },
        groupName,
        userProfile.appConfig?.isEditionsSdkEnabled ?: false
    )

    init {
        viewPager.adapter = libraryPageAdapter
    }

    /**
     * Holds this controller only through a weak reference. Updates arrive in
     * onTabConfigurationUpdated.
     */
    private val tabConfigurationProvider = TabConfigurationProvider(userProfile, WeakReference(this), tabs)
    private var tabNavigationController: TabNavigationController?
    private val libraryViewPagerEventWriter: LibraryViewPagerEventWriter

    init {
        // The provider may return null, and every later navigation call is then skipped through
        // safe calls.
        tabNavigationController = tabNavigationControllerProvider(libraryPageAdapter)
        tabNavigationController?.setup(
            tabTitleProvider(),
            viewPager,
            pageChangeListener,
            userProfile.uiConfiguration,
            hideTabs()
        )

        // A new tracker is made on each construction and replaces any tracker already stored under
        // this group. Its changes arrive in onFrontTabChanged.
        FrontTabTracker()
            .apply {
                addListener(this@LibrarySwiperViewController)
                FrontTabTrackers.INSTANCE[groupName] = this
            }

        viewPager.addOnPageChangeListener(frontSectionChangeNotifier)
        // A saved -1 or 0 leaves the pager on its first page, while a saved 3 jumps straight to
        // page 3. The event writer is added only after this, so it does not see the jump.
        val initPosition = selectedPagePosition[groupName] ?: 0
        if (initPosition > 0) {
            viewPager.setCurrentItem(initPosition, false)
        }

        libraryViewPagerEventWriter = LibraryViewPagerEventWriter(tabConfigurationProvider)
        viewPager.addOnPageChangeListener(libraryViewPagerEventWriter)
    }

    /**
     * Zero or one tab hides the tab bar.
     */
    private fun hideTabs(): Boolean = tabs.size < 2

    /**
     * With hidden tabs, the navigator gets one entry with a transparent image and an empty title,
     * so nothing shows.
     */
    private fun tabTitleProvider(): TabTitleProvider {
        return if (hideTabs()) {
            object : TabTitleProvider {
                override fun getCount(): Int = 1
                override fun getTitleView(position: Int): View = ImageView(context).apply { setImageDrawable(ColorDrawable(Color.TRANSPARENT)) }
                override fun getTabGroup(position: Int): TabGroup = TabGroup.TAB_GROUP_CENTER
                override fun getTitle(position: Int): String = ""
            }
        } else {
            libraryPageAdapter.tabTitleProvider
        }
    }

    /**
     * Callback for the [FrontTabTracker]
     * @param[identifier] indicates which tab should become visible up next.
     */
    override fun onFrontTabChanged(identifier: String) {
        // Given visibleTabs [a, b, c], "c" selects page 2. An identifier that is not in the list
        // gives -1 and is ignored.
        val position = visibleTabs.indexOf(identifier)
        if (position > -1) {
            viewPager.currentItem = position
        }
    }

    /**
     * The controller is listed in AutomaticNavigationController.swiperScrollers only between
     * onResume and onPause.
     */
    fun onPause() {
        AutomaticNavigationController.swiperScrollers.remove(groupName)
    }

    fun onResume() {
        AutomaticNavigationController.swiperScrollers[groupName] = this
        val pageAdapter = viewPager.adapter as? LibraryPageAdapter
        if (pageAdapter != null) {
            // Resume is forwarded only to the current page's fragment, and only when the adapter
            // is a LibraryPageAdapter and a fragment exists at that position.
            val item = pageAdapter.getFragmentAt(viewPager.currentItem)
            item?.onResume()
        }
    }

    fun onSwiperDidAppear() {
        tabNavigationController?.setTabBarVisible(!hideTabs())
        // Reports the saved position rather than viewPager.currentItem. A missing entry and -1
        // both become page 0.
        val previouslySelectedIndex = selectedPagePosition[groupName] ?: 0
        val currentlySelectedIndex = if (previouslySelectedIndex == -1) 0 else previouslySelectedIndex
        libraryViewPagerEventWriter.onPageSelected(currentlySelectedIndex)
        sectionFrontSelectionReporter.setSwiperIsVisible(true)

        // Only the fragment of the current page is told that it appeared.
        val item = libraryPageAdapter.getFragmentAt(viewPager.currentItem)
        (item as? ContainerVisibilityListener)?.onContainerAppeared()
    }

    /**
     * Mirrors onSwiperDidAppear for the reporter and the current fragment. The event writer is not
     * told.
     */
    fun onSwiperDidDisappear() {
        sectionFrontSelectionReporter.setSwiperIsVisible(false)

        val item = libraryPageAdapter.getFragmentAt(viewPager.currentItem)
        (item as? ContainerVisibilityListener)?.onContainerDisappeared()
    }

    /**
     * Callback for the [TabConfigurationProvider]. A new tab configuration has arrived.
     */
    override fun onTabConfigurationUpdated(configurations: Array<TabConfiguration>) {
        // The adapter is updated before the tab list is narrowed.
        libraryPageAdapter.setTabConfigurations(configurations, specialTabsConfiguration)

        // Keeps the constructor order. For tabs [a, b, c] with configurations for c and a, the
        // result is [a, c].
        visibleTabs = tabs.filter { tab ->
            configurations.map { configuration -> configuration.identifier }.contains(tab)
        }

        RichieErrorReporting.addBreadcrumb("Found ${configurations.size} tab configurations for swiper with $groupName as group id")
        // Also stored per group in the global holder, where a later update for the same group
        // overwrites it.
        CurrentTabListHolder.getTabsConfiguration().put(groupName, configurations)
        sectionFrontSelectionReporter.setTabConfigurations(configurations)
    }

    override fun showTabFor(tabIdentifier: String) {
        // An identifier the adapter does not know returns POSITION_NONE. That only logs a warning,
        // and the page does not change.
        val position = libraryPageAdapter.getItemPosition(tabIdentifier)
        if (position != PagerAdapter.POSITION_NONE) {
            viewPager.setCurrentItem(position, true)
        } else {
            Log.warn("No position for tab identifier: $tabIdentifier")
        }
    }

    /**
     * The callback gets false whenever no scroll is requested. Otherwise the page's
     * scrollToDisplayIssue decides what it receives.
     */
    override fun showTabFor(tabIdentifier: String, issueId: UUID, callback: (Boolean) -> Unit) {
        val position = libraryPageAdapter.getItemPosition(tabIdentifier)
        if (position != PagerAdapter.POSITION_NONE) {
            viewPager.setCurrentItem(position, true)
            // Only IssueViewDisplayer pages get the scroll request. Other pages report failure at
            // once.
            val page = libraryPageAdapter.instantiateItem(viewPager, position)
            if (page is IssueViewDisplayer) {
                // scroll after a 250 ms delay
                HandlerExtensionsKt.postDelayed(mainLooperHandler(), 250L) { page.scrollToDisplayIssue(issueId.toString(), callback) }
            } else {
                callback.invoke(false)
            }
        } else {
            Log.warn("No position for tab identifier: $tabIdentifier")
            callback.invoke(false)
        }
    }

    /**
     * Process-wide and keyed by groupName, so positions outlive any single controller.
     */
    companion object {
        /**
         * Contains the positions for each swiper.
         */
        private val selectedPagePosition = mutableMapOf<String, Int>()
    }
}
