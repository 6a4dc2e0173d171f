// Stand-in for the book library UI module (fi.selbenix.booklibraryui), which no registry serves:
// its analytics interfaces.
package fi.selbenix.booklibraryui.analytics

import fi.selbenix.ads.AdManager
import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsListener

/** Told of the library's analytics events. */
interface BooksAnalyticsEventListener {
    fun onAnalyticsEvent(event: Event)
}


/** The editions events of editions opened from the library; kept for the ad manager's analytics. */
open class EditionsEventLogger(private val adManager: AdManager?) : AnalyticsListener {
    val events = mutableListOf<AnalyticsEvent>()

    override fun onAnalyticsEvent(event: AnalyticsEvent) {
        events.add(event)
    }
}
