package fi.selbenix.common.utils

/** Where the common library's error reports and breadcrumbs go. */
interface ErrorReporting {
    fun addBreadcrumb(message: String)

    fun sendErrorReport(throwable: Throwable)

    fun sendErrorReport(message: String)

    fun sendErrorReport(message: String, contextKey: String, contextData: Any)

    fun sendErrorReport(throwable: Throwable, contextKey: String, contextData: Any)
}
