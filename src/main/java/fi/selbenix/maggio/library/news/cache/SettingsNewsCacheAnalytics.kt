/*
 * Watches a stream of caching statuses and writes one analytics event with the current cache size
 * each time IsCaching is followed by Inactive. listenTo folds each status into a (transition flag,
 * last status) pair and launches collection in the given scope.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.runningFold

class SettingsNewsCacheAnalytics(
    private val cacheSize: () -> Number,
    private val eventWriter: EventWriter,
    private val scope: CoroutineScope,
) {
    private fun sendAnalytics() {
        val cacheSize = cacheSize().toLong()
        val event = Event.create("Did Download Offline Content")
            .withAttribute("OfflineContentCacheSize", cacheSize)
        eventWriter.write(event)
    }

    // Sends the analytics event whenever caching goes from running to inactive.
    fun listenTo(flow: Flow<SettingsNewsCache.CachingStatus>) {
        // runningFold first emits its seed, whose flag is false, so no event is sent before a real
        // transition; IsCaching, Inactive, Inactive sends exactly one.
        flow
            .runningFold(false to (null as SettingsNewsCache.CachingStatus?)) { prev, current ->
                val didDownloadFirstItem = prev.second is SettingsNewsCache.CachingStatus.IsCaching &&
                    current is SettingsNewsCache.CachingStatus.Inactive
                didDownloadFirstItem to current
            }
            .map { (didDownloadFirstItem, _) -> didDownloadFirstItem }
            .onEach { didDownloadFirstItem ->
                if (didDownloadFirstItem) {
                    sendAnalytics()
                }
            }.launchIn(scope)
    }
}
