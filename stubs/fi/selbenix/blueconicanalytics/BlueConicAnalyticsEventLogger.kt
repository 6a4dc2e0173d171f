// Stand-in for the app maker's BlueConic analytics module (fi.selbenix.blueconicanalytics), which no registry
// serves. No vendor SDK is called and nothing is sent: the logger keeps the session state, the
// attributes and the events it was given.
package fi.selbenix.blueconicanalytics

import android.content.Context
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
class BlueConicAnalyticsEventLogger private constructor(val configuration: HttpAnalyticsConfiguration) : LibraryEventLogger {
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
        fun create(
            activity: android.app.Activity,
            configuration: HttpAnalyticsConfiguration,
            updater: AnalyticsContextUpdater,
            privacyPolicyConsent: PrivacyPolicyConsentInterface?,
        ): BlueConicAnalyticsEventLogger = BlueConicAnalyticsEventLogger(configuration)
    }
}
