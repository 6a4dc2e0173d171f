package fi.selbenix.editions

/**
 * Receives the reader's analytics events, given to the [Editions] constructor.
 */
interface AnalyticsListener {
    fun onAnalyticsEvent(event: AnalyticsEvent)
}
