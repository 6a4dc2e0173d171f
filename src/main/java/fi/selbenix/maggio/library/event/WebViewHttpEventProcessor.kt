/*
 * Turns function calls reported from a web view into analytics events and hands them to
 * LibraryAnalytics. Only the trigger function is acted on. Its parameters string is parsed as JSON
 * into a payload that holds an event name and a params map. When an article id is present, the
 * event is first enriched with article parameters.
 */
package fi.selbenix.maggio.library.event

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters

class WebViewHttpEventProcessor {
    fun processEvent(function: String?, parameters: String?, articleId: String?) {
        // Only handle function requests in a specific format
        if (function != null && shouldInterceptEvent(function)) {
            when (function) {
                "richie.triggerAnalyticsEvent" -> {
                    val event = eventFromParameters(parameters)
                    if (event != null) {
                        // If articleId is not null, then we add article parameters to the event
                        if (articleId != null) {
                            val eventWithParameters = libraryEventWithArticleParameters(event, articleId)

                            LibraryAnalytics.write(eventWithParameters)
                        } else {
                            LibraryAnalytics.write(event)
                        }
                    }
                }

                else -> Log.info("Function not supported: $function")
            }
        }
    }

    private fun shouldInterceptEvent(function: String): Boolean =
        function == "richie.triggerAnalyticsEvent"

    private fun eventFromParameters(parameters: String?): Event? {
        // For example, {"payload":{"name":"x","params":{"a":1}}} yields event x with attribute
        // a=1, while a missing payload, name or params returns null after an info log.
        parameters ?: return null
        val objectMapper = ObjectMapper()
        @Suppress("UNCHECKED_CAST")
        val deserializedObject: HashMap<String, Any> =
            objectMapper.readValue(parameters, HashMap::class.java) as HashMap<String, Any>

        if (!deserializedObject.containsKey("payload")) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parameters")
            return null
        }

        @Suppress("UNCHECKED_CAST")
        val payload = deserializedObject["payload"] as Map<String, Any>

        if (!payload.containsKey("name") || !payload.containsKey("params")) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parameters")
            return null
        }

        val name = payload["name"] as String

        @Suppress("UNCHECKED_CAST")
        val attributes = payload["params"] as Map<String, Any>

        // The result of withAttribute is reassigned to event on every pass, so the attributes
        // build up in the map's iteration order.
        var event = Event.create(name)
        for ((key, value) in attributes) {
            if (key is String) {
                event = event.withAttribute(key, value)
            }
        }

        return event
    }
}
