/*
 * Supplies the fragments, titles and tab views for a tab pager whose pages come from an array of
 * tab configurations. setTabConfigurations replaces that array and the special-tab settings,
 * triggers a data-set refresh and tells the listener whether the set really changed. When the
 * pager asks for a page, createFragment decides its kind. Pages whose identifier is "_bookmarks_",
 * "_downloads_" or "_settings_" get fixed fragments, and every other page gets a fragment picked
 * by which fields its configuration sets. A tab title provider built on the same state hands the
 * tab bar each tab's group, title and view. Fragments created through getItem are remembered by
 * position until the pager destroys them.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import fi.selbenix.maggio.library.ui.editions.bookmarks.EditionBookmarksFragment
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragmentConfig
import fi.selbenix.maggio.library.ui.editions.product.EditionsProductFragment
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardFragment

/**
 * isEditionsEnabled is fixed at construction. When it is false, every edition-based page falls
 * back to an empty placeholder fragment.
 */
class LibraryPageAdapter(
    manager: FragmentManager,
    private val context: Context,
    private val listener: Callbacks,
    private val groupId: String,
    private var isEditionsEnabled: Boolean
) : FragmentStatePagerAdapter(manager) {

    interface Callbacks {
        /**
         * changed is false on the first configuration and whenever a new configuration equals the
         * current one.
         */
        fun onPagesChanged(changed: Boolean)
    }

    /**
     * This provider reads the same configuration state as the adapter, so its answers follow the
     * latest call to setTabConfigurations.
     */
    val tabTitleProvider: TabTitleProvider = object : TabTitleProvider {
        override fun getCount() = this@LibraryPageAdapter.getCount()

        override fun getTabGroup(position: Int) = when {
            // Special tabs with no pinning set default to 2, which is the right group, while
            // ordinary tabs default to 0, the centre.
            positionIsBookmarks(position) -> pinningToTabGroup(
                specialTabConfigurations?.bookmarks?.pinning
                        ?: 2
            )
            positionIsDownloads(position) -> pinningToTabGroup(
                specialTabConfigurations?.downloads?.pinning
                        ?: 2
            )
            positionIsSettings(position) -> pinningToTabGroup(
                specialTabConfigurations?.settings?.pinning
                        ?: 2
            )
            else -> pinningToTabGroup(tabConfigurations?.getOrNull(position)?.pinning ?: 0)
        }

        override fun getTitle(position: Int) = getPageTitle(position).toString()
        override fun getTitleView(position: Int) = getViewForIndex(position)
    }

    private var tabConfigurations: Array<TabConfiguration>? = null
    private var specialTabConfigurations: SpecialTabsConfiguration? = null
    /**
     * Keyed by pager position. It holds only fragments made by getItem that have not yet been
     * destroyed.
     */
    private val registeredFragments = SparseArray<Fragment>()
    private var itemIdentifierStart = 0
    /**
     * Keeps the very first configuration from being reported as a change to the listener.
     */
    private var firstTabsSet = true

    private val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.assetPack

    override fun getCount(): Int = tabConfigurations?.size ?: 0

    fun clear() {
        // A refresh that fails with IllegalStateException is swallowed, so clear never throws for
        // that reason.
        try {
            notifyDataSetChanged()
        } catch (ignore: IllegalStateException) {
        }
    }

    fun getFragmentAt(position: Int): Fragment? {
        // Returns null for positions whose fragment is not currently created, and for placeholder
        // pages, which are never registered.
        return registeredFragments.get(position)
    }

    fun getItemPosition(fragmentId: String): Int {
        // The match is on the configuration identifier; an unknown id maps to POSITION_NONE rather
        // than -1.
        return tabConfigurations?.indexOfFirst { config -> fragmentId == config.identifier }
            ?.takeIf { it != -1 }
            ?: POSITION_NONE
    }

    override fun getItem(position: Int): Fragment {
        // The tab group id is added to any arguments the fragment already has, keeping them. When
        // createFragment returns null, an unregistered empty Fragment fills the page.
        return createFragment(position)?.also {
            registeredFragments.put(position, it)
            it.arguments = (it.arguments ?: Bundle()).apply {
                putString("tab_group_id", groupId)
            }
        }
            ?: Fragment()
    }

    /**
     * The pager calls this after each data-set change; any result of POSITION_NONE makes it drop
     * that page and build a new one through getItem.
     */
    override fun getItemPosition(fragment: Any): Int {
        if (fragment is SettingsPageFragment) {
            // The settings page is found again by its identifier, so it keeps its page when the
            // tabs around it move.
            return indexOfFragmentById("_settings_")
        }

        val configs = tabConfigurations ?: return POSITION_NONE

        return when {
            configs.isEmpty() -> {
                Log.warn("asked for position of ProductsFragment when no products loaded?, fragment: $fragment")
                POSITION_NONE
            }
            // A fragment keeps its page only if its stored position is still in range and it
            // matches the configuration at that position. For example, a fragment at position 3
            // with three configurations left gets POSITION_NONE.
            fragment is TabConfigEquality -> {
                val position = fragment.position
                when {
                    position >= configs.size -> {
                        Log.warn("Fragment does not have an associated tab configuration")
                        POSITION_NONE
                    }
                    fragment.matches(configs[position]) -> position
                    else -> POSITION_NONE
                }
            }
            else -> {
                Log.warn("Fragment type not supported")
                POSITION_NONE
            }
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)
        // Unregisters the fragment, so getFragmentAt returns null for this position from now on.
        registeredFragments.remove(position)
    }

    override fun getPageTitle(position: Int): CharSequence {
        val configs = tabConfigurations
        return when {
            // Special tabs are checked before the bounds and empty checks. A configured title
            // wins; otherwise a string resource is used.
            positionIsBookmarks(position) -> {
                when (specialTabConfigurations?.bookmarks?.title) {
                    null -> context.getString(R.string.ui_tab_title_bookmarks)
                    else -> specialTabConfigurations?.bookmarks?.title as CharSequence
                }
            }
            positionIsDownloads(position) -> {
                when (specialTabConfigurations?.downloads?.title) {
                    null -> context.getString(R.string.ui_tab_title_downloads)
                    else -> specialTabConfigurations?.downloads?.title as CharSequence
                }
            }
            positionIsSettings(position) -> when (specialTabConfigurations?.settings?.title) {
                null -> context.getString(R.string.ui_menu_title_settings)
                else -> specialTabConfigurations?.settings?.title as CharSequence
            }
            configs == null -> ""
            position < 0 || position >= configs.size -> {
                Log.error("Postion out of tabConfigurations bound")
                ""
            }
            configs.isEmpty() -> ""
            else -> configs[position].name ?: ""
        }
    }

    fun setTabConfigurations(tabConfigs: Array<TabConfiguration>, specialTabConfigs: SpecialTabsConfiguration) {
        // The array is compared by content, and the special-tab settings with equals. A new array
        // with equal elements therefore counts as unchanged.
        val tabsChanged = !tabConfigurations.contentEquals(tabConfigs) || specialTabConfigurations != specialTabConfigs
        val count = getCount()
        if (tabsChanged) {
            itemIdentifierStart += count
        }
        tabConfigurations = tabConfigs
        specialTabConfigurations = specialTabConfigs
        // The pager is refreshed even when nothing changed, so it asks getItemPosition again for
        // every live page.
        notifyDataSetChanged()

        // With the first call, or with an identical configuration, the listener gets false. Only a
        // real change after the first call gives true.
        listener.onPagesChanged(tabsChanged && !firstTabsSet)
        firstTabsSet = false
    }

    private fun createFragment(position: Int): Fragment? {
        return when {
            positionIsBookmarks(position) -> {
                makeBookmarks()
            }
            positionIsDownloads(position) -> {
                makeDownloads()
            }
            positionIsSettings(position) -> {
                SettingsPageFragment.newInstance()
            }
            else -> {
                val configs = tabConfigurations ?: return null
                val config = configs[position]
                // The branches are checked in order, so a configuration with main product tags
                // becomes the latest-editions page even if it also sets news, URL, product or
                // springboard fields. When none of these is set the result is null, and that
                // becomes a placeholder page.
                when {
                    config.mainProductTags != null -> {
                        makeLatestIssuesFragment(position, config)
                    }
                    config.isNewsTab -> News3000Fragment.newInstance(
                        position,
                        config.newsFeedConfig!!,
                        groupId,
                        config.name!!
                    )
                    config.urlContent != null -> {
                        val content = config.urlContent!!
                        // The URL is passed through the analytics decorator when one is available;
                        // otherwise the raw URL string is used.
                        WebFragment.createWebFragment(
                            UrlAnalyticsDecoratorHolder.decorator()?.decorateUrl(content.url.toString())
                                ?: content.url.toString(),
                            position,
                            NavigationSource.SectionFront(config.name),
                            false,
                            content.tokenFragmentKey,
                            content.requestToken
                        )
                    }
                    config.productTags != null -> {
                        makeProductFragment(position, config.productTags!!)
                    }
                    config.springboardConfig != null -> {
                        makeSpringboardFragment(position, configs, config.springboardConfig!!)
                    }
                    else -> null
                }
            }
        }
    }

    private fun getSpringboardTabs(
        config: SpringboardConfig,
        tabs: Array<TabConfiguration>
    ): List<SpringboardTab> {
        // For each springboard product tag, in order, this finds the first tab whose product tags
        // contain it and adds that tab's identifier with all of its tags. Tags that no tab
        // contains are skipped. A tab can appear more than once: with springboard tags [a, b] and
        // a tab tagged [a, b], the list holds two entries for that tab.
        return config.productTags.fold(mutableListOf()) { acc, productTag ->
            tabs.find { tabConfig ->
                tabConfig.productTags?.contains(productTag) == true
            }?.let { tabConfig ->
                tabConfig.productTags?.let { prodTags ->
                    acc.add(SpringboardTab(tabConfig.identifier!!, prodTags))
                }
            }
            acc
        }
    }

    private fun getViewForIndex(position: Int): View {
        val resources = context.resources
        return when {
            // A special tab with a custom title gets a plain TextView. Without one it gets an
            // icon, taken from the asset pack when it has the file and otherwise from the bundled
            // drawable.
            positionIsBookmarks(position) -> when {
                specialTabConfigurations?.bookmarks?.title != null -> TextView(context)
                else -> ImageView(context).apply {
                    setImageDrawable(
                        assetPack?.getDrawable("bookmark-tabbar-icon.png")
                            ?: ResourcesCompat.getDrawable(resources, R.drawable.ic_bookmark_black_24dp, null)
                    )
                }
            }
            positionIsDownloads(position) -> when {
                specialTabConfigurations?.downloads?.title != null -> TextView(context)
                else -> ImageView(context).apply {
                    setImageDrawable(
                        assetPack?.getDrawable("archive-tabbar-icon.png")
                            ?: ResourcesCompat.getDrawable(resources, R.drawable.ic_archive_black_24dp, null)
                    )
                }
            }
            positionIsSettings(position) -> when {
                specialTabConfigurations?.settings?.title != null -> TextView(context)
                else -> ImageView(context).apply {
                    setImageDrawable(
                        assetPack?.getDrawable("settings-tabbar-icon.png")
                            ?: ResourcesCompat.getDrawable(resources, R.drawable.ic_settings_black_24dp, null)
                    )
                }
            }
            else -> TextView(context)
        }
    }

    private fun indexOfFragmentById(id: String): Int {
        return tabConfigurations?.indexOfFirst { it.identifier == id }
            ?.takeIf { it != -1 }
            ?: POSITION_NONE
    }

    /**
     * Returns null when editions are disabled, which getItem turns into an empty page.
     */
    private fun makeBookmarks() =
        if (isEditionsEnabled) EditionBookmarksFragment() else {
            Log.warn("Editions SDK is not enabled")
            null
        }

    private fun makeDownloads() =
        if (isEditionsEnabled) DownloadedEditionsFragment() else {
            Log.warn("Editions SDK is not enabled")
            null
        }

    private fun makeLatestIssuesFragment(
        position: Int,
        config: TabConfiguration
    ): Fragment? {
        return if (isEditionsEnabled) {
            LatestEditionsFragment.newInstance(
                LatestEditionsFragmentConfig(
                    config.mainProductTags!!.toList(),
                    config.secondaryProductTags?.toList(),
                    config.publishDateAdditionalSecondaryProductTags?.toList(),
                    config.publishDateTimezone
                ),
                position
            )
        } else {
            Log.warn("Editions SDK is not enabled")
            null
        }
    }

    private fun makeProductFragment(
        position: Int,
        productTags: Array<String>
    ): EditionsProductFragment? {
        return if (isEditionsEnabled) EditionsProductFragment.newInstance(
            productTags,
            position
        ) else {
            Log.warn("Editions SDK is not enabled")
            null
        }
    }

    private fun makeSpringboardFragment(
        position: Int,
        tabs: Array<TabConfiguration>,
        config: SpringboardConfig
    ): EditionsSpringboardFragment? {
        // The springboard tab list is built before the editions check, so it is computed even when
        // the result is null.
        val springboardTabs = getSpringboardTabs(config, tabs)
        return if (isEditionsEnabled) EditionsSpringboardFragment.newInstance(
            config,
            springboardTabs,
            position
        ) else {
            Log.warn("Editions SDK is not enabled")
            null
        }
    }

    private fun pinningToTabGroup(pinning: Int): TabGroup {
        // Pinning 1 maps to the left group and 2 to the right. 0, and any other value, maps to the
        // centre.
        return when (pinning) {
            1 -> TabGroup.TAB_GROUP_LEFT
            0 -> TabGroup.TAB_GROUP_CENTER
            2 -> TabGroup.TAB_GROUP_RIGHT
            else -> TabGroup.TAB_GROUP_CENTER
        }
    }

    private fun positionIsBookmarks(position: Int): Boolean {
        return positionIsId(position, "_bookmarks_")
    }

    private fun positionIsDownloads(position: Int): Boolean {
        return positionIsId(position, "_downloads_")
    }

    /**
     * Matches by the identifier of the configuration at the position. The result is false when no
     * configurations are set, or when the array is empty.
     */
    private fun positionIsId(position: Int, identifier: String): Boolean {
        val configs = tabConfigurations ?: return false
        return when {
            configs.isEmpty() -> false
            else -> identifier == configs[position].identifier
        }
    }

    private fun positionIsSettings(position: Int): Boolean {
        return positionIsId(position, "_settings_")
    }
}
