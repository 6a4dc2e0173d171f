package fi.selbenix.maggio.library.model

import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.rxjava.disposables.Disposable
import java.lang.ref.WeakReference

/**
 * The configurations of a swiper's [tabs], in that order, from the current app config; tabs
 * that the config has no configuration for are left out. The listener hears of every config,
 * the current one first, until it is gone.
 */
class TabConfigurationProvider(
    private val userProfile: UserProfile,
    private val listener: WeakReference<UpdateListener>,
    private val tabs: List<String>,
) {
    interface UpdateListener {
        fun onTabConfigurationUpdated(configurations: Array<TabConfiguration>)
    }

    var currentTabConfigurations: Array<TabConfiguration>? = null
        private set

    private var subscription: Disposable? = null

    init {
        subscription = userProfile.appConfigObservable.subscribeBy(onNext = { appConfig ->
            val configurations = appConfig.tabConfigurations.orEmpty()
            // The parser keeps the special tabs out of the list, so they get a configuration of
            // their identifier only (LibraryPageAdapter takes their titles from the special config).
            val tabConfigurations = tabs.mapNotNull { tab ->
                configurations.firstOrNull { it.identifier == tab }
                    ?: TabConfiguration().takeIf { tab in SPECIAL_TABS }?.apply { identifier = tab; name = tab }
            }.toTypedArray()
            currentTabConfigurations = tabConfigurations
            val updateListener = listener.get()
            if (updateListener == null) {
                subscription?.dispose()
            } else {
                updateListener.onTabConfigurationUpdated(tabConfigurations)
            }
        })
    }
}

private val SPECIAL_TABS = listOf(SpecialTabsConfiguration.BOOKMARKS, SpecialTabsConfiguration.DOWNLOADS, SpecialTabsConfiguration.SETTINGS)
