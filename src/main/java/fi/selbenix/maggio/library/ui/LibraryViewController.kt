/*
 * Builds the library's bottom tab bar. Each configured tab group becomes one tab, and its fragment
 * depends on the group type. With no groups there is a single tab that swipes through all the
 * configured tab identifiers plus the bookmarks, downloads and settings entries. TabBarController
 * gets these tabs and reports selections back through onTabSelected, which stores the tab id in a
 * companion field. showProduct and showTab find the group that holds a tab identifier, select that
 * group in the bar, and pass the identifier to the swiper scroller registered under the group's id
 * in AutomaticNavigationController.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.books.BooksContainerFragment
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.groupIdOrDefault
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import java.util.UUID

/**
 * containsIssues gates both the bookmarks and the downloads entries of the single-tab layout.
 * Groups and configs are read as given and are never changed here.
 */
public class LibraryViewController(
    activity: Activity,
    manager: FragmentManager,
    private val bottomTabBar: BottomNavigationView,
    configuration: BottomTabBarConfiguration,
    private val tabConfigs: List<TabConfiguration>,
    private val tabGroups: List<TabGroupConfig>?,
    private val containsIssues: Boolean,
) : TabBarController.TabSelectionListener {
    private var tabBarController: TabBarController

    init {
        val tabs = tabsFromGroups()
        // tabIndex lives in the companion object, so a recreated controller reopens the group that
        // was last selected; when an updated config has fewer groups, the first one opens.
        tabBarController = TabBarController(activity, manager, bottomTabBar, null, R.id.m_library_content_view,
            tabs, tabs.getOrElse(tabIndex) { tabs[0] }, this, true)
        // Without groups there is only the single tab, so the bar is hidden rather than showing
        // one item. An empty group list counts as none, as in UserProfile's tab filtering.
        if (tabGroups.isNullOrEmpty()) {
            bottomTabBar.visibility = View.GONE
        } else {
            configuration.configureBottomTabBar(bottomTabBar)
        }
    }

    /**
     * Read from Provider on each access; when it is null, group icons fall back to a transparent
     * drawable.
     */
    public val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.assetPack

    private val bookmarksProvider: BookmarksProvider?
        get() {
            // A null async provider means no bookmarks entry, even when containsIssues is true.
            return Provider.async?.bookmarksProvider
        }

    private val fragmentPresenter: FragmentPresenter?
        get() {
            return Provider.fragmentPresenter.value
        }

    /**
     * Example: configs with identifiers "a", none and "b", with a bookmarks provider and
     * containsIssues true, give ["a", "b", "_bookmarks_", "_downloads_", "_settings_"]. Configs
     * without an identifier are dropped, and "_settings_" is always appended.
     */
    private fun singleTabFromTabConfigs(): List<ITab> {
        val tabIdentifiers = ArrayList(tabConfigs.mapNotNull { it.identifier })
        val hasBookmarks = bookmarksProvider != null && containsIssues
        val hasDownloads = containsIssues

        if (hasBookmarks) {
            tabIdentifiers.add("_bookmarks_")
        }
        if (hasDownloads) {
            tabIdentifiers.add("_downloads_")
        }
        tabIdentifiers.add("_settings_")
        // Without tab groups every tab is shown in a single swiper of the default group.
        return listOf(object : ITab {
            override fun fragment(): Fragment {
                return LibrarySwiperFragment.create(tabIdentifiers, null)
            }

            // An empty name and a transparent icon are enough, because init hides the bar in
            // exactly this case.
            override val localInfo: ITab.LocalInfo = ITab.LocalInfo("", ColorDrawable(Color.TRANSPARENT))

            override val identifierInfo: ITab.IdentifierInfo? = null

            // 0 matches the default tabIndex, so the getOrElse in init finds this tab.
            override val id: Int = 0
        })
    }

    private fun tabsFromGroups(): List<ITab> {
        // An empty list is treated like null, which matches the check in init.
        val localTabGroups = tabGroups?.takeIf { it.isNotEmpty() } ?: return singleTabFromTabConfigs()
        return localTabGroups.mapIndexed { index, tabGroup ->
            val name = tabGroup.name
            val icon = assetPack?.getDrawable(tabGroup.icon) ?: ColorDrawable(Color.TRANSPARENT)
            object : ITab {
                override val localInfo = ITab.LocalInfo(name, icon)

                // A new fragment is built on each call. A SEARCH group must carry a searchBaseUrl,
                // because the !! throws when it is null.
                override fun fragment(): Fragment {
                    return when (tabGroup.type) {
                        TabGroupConfig.Type.BOOKS -> BooksContainerFragment.create(tabGroup.booksTabs ?: emptyList())
                        TabGroupConfig.Type.SEARCH -> SearchNewsFragment.create(tabGroup.searchBaseUrl!!, tabGroup.name)
                        TabGroupConfig.Type.EDITABLE_FEED -> LocalNews3000Fragment.create(tabGroup.name)
                        TabGroupConfig.Type.GROUP -> LibrarySwiperFragment.create(tabGroup.tabs ?: arrayListOf(), tabGroup.name)
                    }
                }

                override val identifierInfo: ITab.IdentifierInfo? = null

                // The id is the group's index in tabGroups, the same value that showProduct and
                // showTab assign to selectedItemId.
                override val id: Int = index
            }
        }
    }

    public fun onDestroyView() {
        tabBarController.onDestroyView()
    }

    override fun onTabSelected(activity: Activity, tab: ITab) {
        // Remembered in the companion object so that the next controller built reopens this tab.
        tabIndex = tab.id
    }

    /**
     * Uses the first config whose productTag, productTags or secondaryProductTags contain the tag.
     * Completion gets false when no config matches or no scroller is registered; otherwise the
     * scroller reports the result.
     */
    public fun showProduct(productTag: String, queryId: UUID, completion: (Boolean) -> Unit) {
        val tabIdentifier = tabConfigs.find { config ->
            config.productTag == productTag ||
                config.productTags?.contains(productTag) == true ||
                config.secondaryProductTags?.contains(productTag) == true
        }?.identifier

        if (tabIdentifier == null) {
            completion(false)
            return
        }
        // A tab that is in no group, or a controller with no groups, leaves the bar selection
        // unchanged and falls through to the default group id.
        val tabsGroup = tabGroups?.find { group -> group.tabs?.contains(tabIdentifier) == true }
        if (tabsGroup != null) {
            // The !! holds because tabsGroup was found in tabGroups. indexOf returns the first
            // equal group.
            val index = tabGroups!!.indexOf(tabsGroup)
            bottomTabBar.selectedItemId = index
        }

        // The key must equal the one the group's swiper registered under in swiperScrollers, or
        // nothing scrolls.
        val groupId = tabsGroup?.name.groupIdOrDefault()
        val scroller = AutomaticNavigationController.swiperScrollers[groupId]
        if (scroller != null) {
            scroller.showTabFor(tabIdentifier, queryId, completion)
        } else {
            completion(false)
        }
    }

    public fun showTab(tabIdentifier: String) {
        // Unlike showProduct, this pops presented fragments first and gives no feedback when no
        // scroller is found.
        fragmentPresenter?.popToRoot()

        val tabsGroup = tabGroups?.find { group -> group.tabs?.contains(tabIdentifier) == true }
        if (tabsGroup != null) {
            val index = tabGroups!!.indexOf(tabsGroup)
            bottomTabBar.selectedItemId = index
        }
        val groupId = tabsGroup?.name.groupIdOrDefault()
        val scroller = AutomaticNavigationController.swiperScrollers[groupId]
        scroller?.showTabFor(tabIdentifier)
    }

    companion object {
        private var tabIndex: Int = 0
    }
}
