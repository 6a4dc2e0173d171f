// Stand-in for the app maker's Marfeel analytics module (fi.selbenix.marfeel), which no registry
// serves. No vendor SDK is called and nothing is sent: the logger keeps the session state, the
// attributes and the events it was given.
package fi.selbenix.marfeel

import android.content.Context
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration

class MarfeelEventLogger private constructor(val configuration: HttpAnalyticsConfiguration) : LibraryEventLogger {
    val events = mutableListOf<Event>()
    val externalAttributes = mutableMapOf<String, Any>()
    var isSessionActive = false
        private set
    var isSignedIn = false
        private set

    override fun addExternalAttributes(attributes: Map<String, Any>) {
        externalAttributes.putAll(attributes)
    }

    override fun endSession() {
        isSessionActive = false
    }

    override fun onCreate(context: Context) {}

    override fun onEvent(event: Event) {
        events.add(event)
    }

    override fun removeExternalAttribute(key: String) {
        externalAttributes.remove(key)
    }

    override fun resumeSession() {
        isSessionActive = true
    }

    override fun setSignedIn(signedIn: Boolean) {
        isSignedIn = signedIn
    }

    override fun startSession() {
        isSessionActive = true
    }

    companion object {
        /** Null when the analytics configuration names no such provider. */
        fun create(context: Context, configuration: HttpAnalyticsConfiguration): MarfeelEventLogger? =
            configuration.external?.get("marfeel")?.let { MarfeelEventLogger(configuration) }
    }
}
