/*
 * Holds the meter's display texts, read by Gson from snake_case JSON keys; the get-access text may
 * be absent.
 */
package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.util.PluralFormatString

data class MeterDisplayConfig(
    @SerializedName("meter_free_articles_text")
    val freeArticlesText: PluralFormatString,
    @SerializedName("meter_get_access_text") val getAccessText: String?,
)
