package fi.selbenix.common.analytics.http

import android.net.Uri

/**
 * Renders the body of one HTTP analytics request from its template and the event context, in the
 * template's output mode: TEXT renders "body" as it is, JSON renders "body_json" with JSON-escaped
 * values, FORM renders each of "body_parameters" and joins them form-urlencoded.
 */
object HttpEventBodyRenderer {
    /** UTF-8 bytes of the rendered body; null when the template has no body or rendering failed. */
    @JvmStatic
    fun renderEventBody(httpEvent: HttpAnalyticsEvent, context: Map<String, Any>?): ByteArray? {
        val body = when (httpEvent.outputMode) {
            HttpAnalyticsEvent.OutputMode.TEXT ->
                HttpEventMustacheBodyRenderer.renderTemplate(httpEvent.body, context, false)
            HttpAnalyticsEvent.OutputMode.JSON ->
                HttpEventMustacheBodyRenderer.renderTemplate(httpEvent.bodyJson, context, true)
            HttpAnalyticsEvent.OutputMode.FORM -> {
                val builder = Uri.Builder()
                httpEvent.bodyParameters?.forEach { (key, template) ->
                    val value = HttpEventMustacheBodyRenderer.renderTemplate(template, context, false) ?: ""
                    builder.appendQueryParameter(key, value)
                }
                builder.build().encodedQuery ?: ""
            }
        }
        return body?.toByteArray(Charsets.UTF_8)
    }
}
