/*
 * Holds an analytics event's id, string parameters and an optional Activity.
 */
package fi.selbenix.editions

import android.app.Activity

data class AnalyticsEvent(
    val name: AnalyticsEventId,
    val parameters: Map<String, String>,
    val activity: Activity?
)
