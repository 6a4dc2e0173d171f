package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager

/**
 * Refreshes the feeds of the news tabs (those of the tab groups and the feeds picked for the
 * local news tab), as the app does after launch and on coming to the foreground.
 */
class NewsFeedsUpdater(
    private val userProfile: UserProfile,
    sharedPreferences: SharedPreferences,
) {
    private val localNewsFeedIdListManager = LocalNewsFeedIdListManager(sharedPreferences)

    /**
     * Starts a refresh of every news tab's feed (refreshes that the feed's rules skip report the
     * feed they hold) and calls [completion] once each feed has reported, or at once when there
     * is no feed to refresh.
     */
    fun updateNewsFeeds(completion: () -> Unit) {
        val factory = Provider.async?.newsFeedProviderFactory
        val tabs = userProfile.tabConfigurationsFilteredWithTabGroups.orEmpty().toList() +
            localNewsFeedIdListManager.ids.mapNotNull { id ->
                userProfile.tabConfigurations?.firstOrNull { it.identifier == id }
            }
        val providers = tabs
            .mapNotNull { tab -> tab.newsFeedConfig?.let { factory?.getNewsFeedProvider(it) } }
            .distinct()
        if (providers.isEmpty()) {
            completion()
            return
        }
        val pending = providers.toMutableSet()
        providers.forEach { provider ->
            val listener = object : NewsFeedProviderImpl.NewsFeedUpdateListener {
                override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
                    provider.removeListener(this)
                    // Results come on the main thread, or on the caller's when a refresh is skipped.
                    val done = synchronized(pending) { pending.remove(provider) && pending.isEmpty() }
                    if (done) {
                        completion()
                    }
                }
            }
            provider.addListener(listener)
        }
        providers.forEach { it.update(false) }
    }
}
