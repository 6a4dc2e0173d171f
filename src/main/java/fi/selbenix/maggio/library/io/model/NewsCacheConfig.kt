/*
 * Holds news caching settings read via Gson keys; default() gives manual caching off with no
 * explanation.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

data class NewsCacheConfig(
    @SerializedName("manual_enabled") private val manualEnabled: Boolean?,
    @SerializedName("manual_explanation") val manualCachingExplanation: String?,
) {
    /**
     * Gson can leave the field null when the key is absent, so null reads as false.
     */
    val isManualCachingEnabled: Boolean get() = manualEnabled ?: false

    companion object {
        fun default(): NewsCacheConfig {
            return NewsCacheConfig(false, null)
        }
    }
}
