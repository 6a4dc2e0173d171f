/*
 * Forwards analytics events to the listener. It keeps only events whose name matches an
 * AnalyticsEventId id and turns every attribute value into a string.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener

internal class EventSink(
    private val analyticsListener: AnalyticsListener
) : EventWriter {
    override fun write(event: Event) {
        // Events with unknown names are dropped silently. Null attributes give an empty map.
        val eventId = AnalyticsEventId.entries.firstOrNull { it.id == event.name } ?: return
        val attributes = mutableMapOf<String, String>().apply {
            event.attributes?.forEach { entry ->
                put(entry.key, entry.value.toString())
            }
        }
        analyticsListener.onAnalyticsEvent(
            AnalyticsEvent(
                eventId,
                attributes,
                event.activity
            )
        )
    }
}
