/*
 * Acts as the process-wide event writer and sends every call to two sets of loggers: the global
 * ones fixed by configure and at most one activity-bound set keyed by a UUID. configure takes
 * effect only once until reset clears all state, and the session calls also notify the session id
 * coordinator before reaching the loggers. Every public call ends in mapFunctionToLoggers, which
 * visits the global loggers first and then the activity loggers.
 */
package fi.selbenix.maggio.library.event

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.rxjava.Single
import java.util.UUID

object LibraryAnalytics : EventWriter {
    private var eventLoggers: List<LibraryEventLogger>? = null
    private var activityLoggers: Pair<UUID, List<LibraryEventLogger>>? = null // Loggers associated with a specific Activity
    private var analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator? = null
    private var screenIdCoordinator: ScreenIdCoordinator? = null

    fun configure(eventLoggers: List<LibraryEventLogger>, analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator, screenIdCoordinator: ScreenIdCoordinator) {
        // A second configure is ignored with an error log, so the first loggers and coordinators
        // stay in place until reset is called.
        if (isEventLoggingConfigured()) {
            Log.error("Event logging has already been configured.")
            return
        }

        this.analyticsSessionIdCoordinator = analyticsSessionIdCoordinator
        this.screenIdCoordinator = screenIdCoordinator

        this.eventLoggers = eventLoggers
    }

    fun reset() {
        activityLoggers = null
        eventLoggers = null
        analyticsSessionIdCoordinator = null
        screenIdCoordinator = null
    }

    fun setSignedIn(signedIn: Boolean) {
        mapFunctionToLoggers { it.setSignedIn(signedIn) }
    }

    fun startSession() {
        // Without configure the coordinator is null and the elvis branch only warns; the loggers
        // are still called afterwards, including any activity loggers.
        analyticsSessionIdCoordinator?.onStartSession() ?: Log.warn("Use configure before using this class")

        mapFunctionToLoggers { it.startSession() }
    }

    fun resumeSession() {
        analyticsSessionIdCoordinator?.onResumeSession() ?: Log.warn("Use configure before using this class")

        mapFunctionToLoggers { it.resumeSession() }
    }

    fun endSession() {
        mapFunctionToLoggers { it.endSession() }
    }

    override fun write(event: Event) {
        // Each written event gets a fresh random EventId, put directly into its own attributes
        // map; nothing is added when attributes is null.
        event.attributes?.put("EventId", UUID.randomUUID().toString())
        mapFunctionToLoggers { it.onEvent(event) }
    }

    fun write(eventMaybe: Single<Event>) {
        eventMaybe.subscribeBy(
            { e: Throwable -> Log.warn("Failed to create event: $e") },
            { event: Event -> write(event) },
        )
    }

    fun addExternalAttributes(attributes: Map<String, Any>) {
        mapFunctionToLoggers { it.addExternalAttributes(attributes) }
    }

    fun removeExternalAttribute(key: String) {
        mapFunctionToLoggers { it.removeExternalAttribute(key) }
    }

    fun setActivityLoggers(activityId: UUID, loggers: List<LibraryEventLogger>) {
        // Only one activity's loggers are held at a time, so registering another activity replaces
        // the previous set.
        activityLoggers = Pair(activityId, loggers)
    }

    fun removeActivityLoggers(activityId: UUID) {
        // Removal happens only when the id matches, so a stale activity finishing after a newer
        // one was registered cannot drop the newer activity's loggers.
        if (activityLoggers?.first == activityId) {
            activityLoggers = null
        }
    }

    private fun isEventLoggingConfigured() = eventLoggers != null

    private fun mapFunctionToLoggers(function: (eventLogger: LibraryEventLogger) -> Any?) {
        // Missing global loggers produce only a warning, and the activity loggers below are still
        // called, so activity-bound logging works even before configure.
        eventLoggers?.map { function(it) } ?: Log.warn("No event loggers have been set!")
        activityLoggers?.second?.forEach { function(it) }
    }
}
