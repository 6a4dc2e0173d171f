package fi.selbenix.common.interfaces

/** Takes attributes that an outside analytics service reports, to be merged into the context. */
interface AnalyticsContextUpdater {
    fun update(values: Map<String, *>)
}
