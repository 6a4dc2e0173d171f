package fi.selbenix.common.analytics

/** Takes analytics events: LibraryAnalytics, the editions SDK's sinks and their combinations. */
interface EventWriter {
    fun write(event: Event)
}
