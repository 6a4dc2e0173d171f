package fi.selbenix.common.interfaces

/** Hands out the attributes that analytics events currently carry. */
interface AnalyticsContextProvider {
    fun analyticsContext(): Map<String, Any>?
}
