/*
 * Holds a service name, a message and an optional context value of any type.
 */
package fi.selbenix.common.appconfig

data class RemoteReportingEvent(
    val service: String,
    val message: String,
    val context: Any?,
)
