package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.event.LibraryAnalytics
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the analytics data (a JSON object text) of the screen the user is on, and adds the data of
 * the screen before it to every event as "previous_screen.analytics_data.<key>" attributes.
 */
class PreviousScreenAnalyticsDataTracker(
    private val analytics: LibraryAnalytics,
) {
    /**
     * The analytics data of the section front last shown, so that closing an article can report
     * the section front as the screen the user returns to.
     */
    var currentSectionFrontAnalyticsData: String? = null

    private var currentScreenAnalyticsData: String? = null
    private var addedAttributeKeys: List<String> = emptyList()

    fun userDidNavigateToScreenWithAnalyticsData(analyticsData: String?) {
        val previous = currentScreenAnalyticsData
        currentScreenAnalyticsData = analyticsData

        addedAttributeKeys.forEach { analytics.removeExternalAttribute(it) }
        val attributes = previous?.let { attributesOf(it) } ?: emptyMap()
        addedAttributeKeys = attributes.keys.toList()
        if (attributes.isNotEmpty()) {
            analytics.addExternalAttributes(attributes)
        }
    }

    private fun attributesOf(analyticsData: String): Map<String, Any> =
        try {
            val json = JSONObject(analyticsData)
            json.keys().asSequence()
                .mapNotNull { key -> json.opt(key)?.takeIf { it != JSONObject.NULL }?.let { "$PREFIX$key" to it } }
                .toMap()
        } catch (e: JSONException) {
            Log.warn("Analytics data is not a JSON object: $analyticsData")
            emptyMap()
        }

    private companion object {
        const val PREFIX = "previous_screen.analytics_data."
    }
}
