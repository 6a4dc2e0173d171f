/*
 * Builds the analytics loggers tied to one Activity from the optional HTTP analytics
 * configuration, checking each key of its external-provider map and acting only on "blueconic". A
 * recognised provider's logger is created, given the activity's onCreate and collected. A failure
 * while creating one is logged and leaves the rest of the returned list intact.
 */
package fi.selbenix.maggio.library.event

import android.app.Activity
import fi.selbenix.blueconicanalytics.BlueConicAnalyticsEventLogger
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.Dependencies

/**
 * Creates the activity-bound loggers - for now, this just means
 * [BlueConicAnalyticsEventLogger].
 */
internal class ActivityLoggersCreator(
    val httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
    val privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface,
) {
    fun createExternalLoggers(
        activity: Activity,
        updater: AnalyticsContextUpdater,
    ): List<LibraryEventLogger> {
        // A missing configuration or a missing external-provider map gives an empty list rather
        // than null, so callers can always iterate the result.
        val config = httpAnalyticsConfiguration ?: return emptyList()
        val providers = config.external ?: return emptyList()

        val loggers = mutableListOf<LibraryEventLogger>()

        // Only the keys of the external map are read here, never their values, and any key other
        // than "blueconic" falls through the when without adding a logger.
        for (provider in providers.keys) {
            when (provider) {
                "blueconic" -> {
                    // Only add the BlueConic provider if the Dependencies report
                    // that the required module has been included.

                    @Suppress("SwallowedException", "TooGenericExceptionCaught")
                    try {
                        if (Dependencies.hasBlueConicAnalytics) {
                            // The consent provider is invoked at this point, so the logger
                            // receives the consent object as it stands when the logger is created.
                            val logger = BlueConicAnalyticsEventLogger.create(
                                activity,
                                config,
                                updater,
                                privacyPolicyConsentProvider(),
                            )
                            // onCreate is called before the logger is returned, so callers receive
                            // loggers that have already been through that step.
                            logger.onCreate(activity)
                            loggers += logger
                        }
                    } catch (e: Exception) {
                        Log.error("Unable to create BlueConicAnalyticsEventLogger: ${e.localizedMessage}")
                    }
                }
            }
        }

        return loggers
    }
}
