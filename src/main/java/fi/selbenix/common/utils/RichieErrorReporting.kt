package fi.selbenix.common.utils

import fi.selbenix.common.Log

/**
 * Hands error reports and breadcrumbs to the reporter the app configures. Until one is
 * configured, reports are only logged and breadcrumbs dropped.
 */
object RichieErrorReporting {
    @Volatile
    private var reporter: ErrorReporting? = null

    fun configure(reporting: ErrorReporting) {
        reporter = reporting
    }

    fun addBreadcrumb(message: String) {
        reporter?.addBreadcrumb(message)
    }

    fun sendErrorReport(throwable: Throwable) {
        reporter?.sendErrorReport(throwable) ?: Log.error(throwable)
    }

    fun sendErrorReport(message: String) {
        reporter?.sendErrorReport(message) ?: Log.error(message)
    }

    fun sendErrorReport(message: String, contextKey: String, contextData: Any) {
        reporter?.sendErrorReport(message, contextKey, contextData) ?: Log.error("$message ($contextKey: $contextData)")
    }

    fun sendErrorReport(throwable: Throwable, contextKey: String, contextData: Any) {
        reporter?.sendErrorReport(throwable, contextKey, contextData) ?: Log.error("$contextKey: $contextData", throwable)
    }
}
