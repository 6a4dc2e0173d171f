/*
 * Builds either a bottom navigation bar or a top TabLayout from the tab list, and keeps one
 * TabFragment page per tab in a container, with only the selected page visible. A selection from
 * either bar goes through selectTab to showTab. showTab pops the current page to its root when its
 * tab is picked again, and otherwise calls switchToTab. switchToTab hides the old page and shows
 * the new one in one transaction, tells both pages about the change, and then syncs the bars with
 * their listeners detached. The controller's state (fragmentManager, pages, currentFragment,
 * currentTab) is cleared by onDestroyView, after which page switching does nothing.
 */
package fi.selbenix.common.ui.tabbar

import android.app.Activity
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.tabs.TabLayout
import fi.selbenix.common.Assertions

/** Controls a tab bar with multiple sub-tabs. */
class TabBarController(
    private val activity: Activity,
    private var fragmentManager: FragmentManager?,
    private val bottomTabBar: BottomNavigationView?,
    private val topTabBar: TabLayout?,
    private val containerId: Int,
    private val tabs: List<ITab>,
    defaultTab: ITab,
    private val tabSelectionListener: TabSelectionListener?,
    private val showLabels: Boolean,
) {
    /**
     * Called only from selectTab, after a bar pick; direct switchToTab calls and checkTabBarState
     * do not notify.
     */
    interface TabSelectionListener {
        fun onTabSelected(activity: Activity, tab: ITab)
    }

    /**
     * Holds freshly created pages in tab order, or the manager's existing fragments on restore;
     * null before configuration and after onDestroyView.
     */
    private var pages: List<Fragment>? = null
    var currentTab: ITab? = null
        private set
    private var currentFragment: Fragment? = null

    /**
     * Returns selectTab's result, so an id not found in tabs yields false and the item is not
     * shown as selected.
     */
    private val onItemSelectedListener =
        NavigationBarView.OnItemSelectedListener { item ->
           selectTab(item.itemId)
        }

    private val onTopTabBarItemSelectedListener =
        object : TabLayout.OnTabSelectedListener {
            override fun onTabUnselected(tab: TabLayout.Tab) {}

            // Tapping the already selected top tab pops its nested stack instead of reselecting
            // it.
            override fun onTabReselected(tab: TabLayout.Tab) {
                popCurrentTabToRoot()
            }

            // The tag is the tab id set during init; a tab without an Int tag is ignored.
            override fun onTabSelected(tab: TabLayout.Tab) {
                (tab.tag as? Int)?.let { selectTab(it) }
            }
        }

    init {
        Assertions.assertMainThread()
        // Set up either the bottom or top tab bar depending on available arguments.
        check((topTabBar != null) xor (bottomTabBar != null))
        if (bottomTabBar != null) {
            bottomTabBar.labelVisibilityMode =
                if (showLabels) {
                    LabelVisibilityMode.LABEL_VISIBILITY_LABELED
                } else {
                    LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
                }
            // The menu then holds only items built from tabs, ordered by their index.
            bottomTabBar.menu.clear()
            tabs.forEachIndexed { index, tab ->
                var item: MenuItem? = null
                // A tab with identifierInfo uses its resource title and icon.
                tab.identifierInfo?.let { identifierInfo ->
                    item =
                        bottomTabBar.menu
                            .add(Menu.NONE, tab.id, index, identifierInfo.titleId)
                            .setIcon(identifierInfo.iconId)
                }
                // localInfo applies only when identifierInfo is absent; a tab with neither gets no
                // menu item.
                if (item == null) {
                    tab.localInfo?.let { localInfo ->
                        bottomTabBar.menu.add(Menu.NONE, tab.id, index, localInfo.title)
                            .setIcon(localInfo.icon)
                    }
                }
            }
            bottomTabBar.setOnItemSelectedListener(onItemSelectedListener)
        }
        // Only tabs with identifierInfo get a top tab, so top positions can differ from indexes in
        // tabs.
        topTabBar?.let { tabBar ->
            for (tab in tabs) {
                tab.identifierInfo?.let { tabInfo ->
                    val title = tabInfo.titleId
                    val topTab = tabBar.newTab()

                    // A new tab's parent is the TabLayout, whose resources resolve the title id.
                    val resources = topTab.parent?.resources
                        ?: throw IllegalArgumentException("Tab not attached to a TabLayout")
                    val resTitle: CharSequence = resources.getText(title)
                    val isResTitleValid = !TextUtils.isEmpty(resTitle)
                    // With no separate description, the view's description is the title whenever
                    // the title is non-empty.
                    val contentDescription: CharSequence? = null
                    if (TextUtils.isEmpty(contentDescription) && isResTitleValid) {
                        topTab.view.contentDescription = resTitle
                    }
                    topTab.setText(resTitle)

                    topTab.setTag(tab.id)
                    // The first added tab is selected; the listener is attached afterwards, so
                    // this does not reach selectTab.
                    tabBar.addTab(topTab, tabBar.tabCount == 0)
                }
            }
            tabBar.addOnTabSelectedListener(onTopTabBarItemSelectedListener)
        }
        // Runs after both listeners are attached; the bar sync in switchToTab detaches them while
        // selecting.
        configureTabs(tabs, defaultTab)
    }

    // Initialize the tab bar.
    private fun configureTabs(tabs: List<ITab>, defaultTab: ITab) {
        // Without a manager no pages exist and no tab is shown.
        val fragmentManager = fragmentManager ?: return

        // An empty list means a fresh start, and a non-empty one means the manager restored
        // earlier pages.
        val fragments = fragmentManager.fragments
        pages =
            if (fragments.isEmpty()) {
                createTabs(tabs)
            } else {
                // This is restored state. Reuse old references.
                if (currentFragment == null) {
                    // On restore the first non-hidden fragment is taken as the page that was
                    // showing.
                    currentFragment = fragments.firstOrNull { !it.isHidden }
                }
                fragments
            }

        // Make a note to restore the last selected fragment.
        val tabId = (currentFragment as? TabFragment)?.tabId
        // first throws NoSuchElementException if the restored tab id is not in tabs.
        if (tabId != null) {
            // Show the fragment without popping it back to its root.
            tabs.first { it.id == tabId }.let { showTab(it, false) }
        } else {
            // Reached on a fresh start, or when no visible TabFragment was found.
            showTab(defaultTab)
        }
    }

    private fun createTabs(tabs: List<ITab>): List<Fragment> {
        val fragmentManager = fragmentManager ?: return emptyList()
        val fragments =
            tabs.map {
                // create stores tab.id in the arguments, which is how configureTabs recovers the
                // tab after a restore.
                TabFragment.create(it.fragment(), it)
            }
        // Add every tab fragment hidden; the selected one is shown later.
        for (fragment in fragments) {
            val transaction = fragmentManager.beginTransaction()
            transaction.add(containerId, fragment)
            transaction.hide(fragment)
            transaction.commit()
        }
        return fragments
    }

    /**
     * Drops all references; afterwards switchToTab returns early and popAllTabsToRoot does
     * nothing.
     */
    fun onDestroyView() {
        currentFragment = null
        fragmentManager = null
        pages = null
    }

    /**
     * Returns false for an id not in tabs, without showing or notifying.
     */
    private fun selectTab(id: Int): Boolean {
        val tab = tabs.firstOrNull { it.id == id } ?: return false
        showTab(tab)
        tabSelectionListener?.onTabSelected(activity, tab)
        return true
    }

    private fun popCurrentTabToRoot() {
        (currentFragment as? TabFragment)?.popToRoot()
    }

    private fun showTab(
        tab: ITab,
        showOnReselect: Boolean = true,
    ) {
        // Picking the current tab again resets its stack; with showOnReselect false it is switched
        // to (re-shown) instead.
        if (tab == currentTab && showOnReselect) {
            popCurrentTabToRoot()
        } else {
            switchToTab(tab)
        }
    }

    fun switchToTab(current: ITab) {
        val fragmentManager = fragmentManager ?: return
        val currentFragment = currentFragment
        // For a tab not in tabs, indexOf gives -1, getOrNull returns null, and the call returns
        // early.
        val newTabIndex = tabs.indexOf(current)
        val newFragment = pages?.getOrNull(newTabIndex) ?: return
        val transaction = fragmentManager.beginTransaction()
        if (currentFragment != null) {
            transaction.hide(currentFragment)
        }
        transaction.show(newFragment)
        transaction.commit()
        this.currentFragment = newFragment
        currentTab = current
        // When switching from A to B, B is told it is visible before A is told it is hidden;
        // re-showing the same page sends only the visible call.
        if (newFragment is TabVisibility) {
            newFragment.onTabVisibilityChanged(true)
        }
        if (currentFragment is TabVisibility && currentFragment != newFragment) {
            currentFragment.onTabVisibilityChanged(false)
        }

        updateTabBarIfNeeded(newTabIndex)
    }

    /**
     * Pages that are not TabFragments are skipped.
     */
    fun popAllTabsToRoot() {
        pages?.forEach {
            val fragment = it as? TabFragment ?: return@forEach
            // Remove all nested fragments by popping the back stack.
            fragment.popToRoot()
        }
    }

    fun openFragment(f: Fragment) {
        // Throws ClassCastException when no page is current or it is not a TabFragment; f is
        // pushed onto the current tab's back stack.
        val fragment = currentFragment as TabFragment
        fragment.replaceFragment(f, true)
    }

    private fun updateTabBarIfNeeded(newTabIndex: Int) {
        // Update top tab bar.
        topTabBar?.let {
            // Top bar positions skip tabs without identifierInfo, so the position is found by tag.
            val tabId = tabs[newTabIndex].id
            // Example: tabs [A, B, C] with no top tab for B, so C is at position 1; a tab with no
            // top item gives -1, and getTabAt(-1) is null.
            val position = (0 until it.tabCount).firstOrNull { i -> it.getTabAt(i)?.tag == tabId } ?: -1
            if (it.selectedTabPosition != position) {
                it.getTabAt(position)?.let { tab ->
                    val tabLayout = tab.parent
                        ?: throw IllegalArgumentException("Tab not attached to a TabLayout")
                    // Detach the listener so this does not re-enter selectTab.
                    tabLayout.removeOnTabSelectedListener(onTopTabBarItemSelectedListener)
                    // The listener is removed around this call so the programmatic selection does
                    // not call selectTab again.
                    tabLayout.selectTab(tab, true)
                    tabLayout.addOnTabSelectedListener(onTopTabBarItemSelectedListener)
                }
            }
        }

        // Update bottom tab bar.
        bottomTabBar?.let {
            val itemId = tabs[newTabIndex].id
            // Setting selectedItemId would otherwise fire onItemSelectedListener and re-enter
            // selectTab.
            if (it.selectedItemId != itemId) {
                // Disable listener temporarily to avoid recursion.
                it.setOnItemSelectedListener(null)
                it.selectedItemId = itemId
                it.setOnItemSelectedListener(onItemSelectedListener)
            }
        }
    }

    /**
     * Checks whether the currently displayed tab bar item is in a valid state.
     *
     * Shows the tab that matches the item selected in the bottom tab bar.
     */
    fun checkTabBarState() {
        // Only the bottom bar is checked; with a top bar this does nothing.
        val tabBar = bottomTabBar ?: return
        // Throws NoSuchElementException if the selected item id matches no tab.
        val tab = tabs.first { it.id == tabBar.selectedItemId }
        if (tab != currentTab) showTab(tab)
    }

    fun hasTab(tab: ITab): Boolean = tabs.contains(tab)

    /**
     * Compares the fragment's parent with the page currently shown.
     */
    fun isFragmentInTabs(fragment: Fragment): Boolean = fragment.parentFragment == currentFragment
}
