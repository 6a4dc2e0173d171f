/*
 * Models an alert made of a title, buttons that may carry an action URL, an optional identifier,
 * maximum version and modification date, and a nag type. Each field carries both Gson and
 * kotlinx.serialization names, so either library maps the same JSON keys. The nag type is stored
 * as raw text and converted to an enum each time nagType is read.
 */
package fi.selbenix.common.appconfig

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.DateSerializer
import fi.selbenix.common.Log
import fi.selbenix.common.OptionalUrlSerializer
import java.net.URL
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SuppressLint("UnsafeOptInUsageError")
data class AlertDescription(
    @SerializedName("title")
    val title: String,
    @SerializedName("buttons")
    val buttons: List<Button>,
    @SerializedName("identifier")
    val identifier: String?,
    @SerializedName("max_version")
    @SerialName("max_version")
    val maxVersion: Int?,
    @SerializedName("nag_type")
    @SerialName("nag_type")
    private val _nagType: String,
    @SerializedName("modified")
    @Serializable(DateSerializer::class)
    val modified: Date?,
) {
    /**
     * Converted on every read rather than at parse time, so unknown text does not reject the whole
     * alert.
     */
    val nagType: NagType
        get() {
            return NagType.fromString(_nagType)
        }

    @Serializable
    data class Button(
        @SerializedName("title")
        val title: String,
        @SerializedName("actionURL")
        @SerialName("actionURL")
        @Serializable(OptionalUrlSerializer::class)
        val actionUrl: URL?,
    )

    enum class NagType {
        ALWAYS,
        ALWAYS_QUIT,
        ONCE;

        companion object {
            fun fromString(string: String): NagType {
                return when (string) {
                    "always" -> ALWAYS
                    "always_quit" -> ALWAYS_QUIT
                    "once" -> ONCE
                    else -> {
                        Log.warn { "unknown nag type: $string" }
                        ONCE
                    }
                }
            }
        }
    }
}
