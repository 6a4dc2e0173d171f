/*
 * Gson maps the JSON keys times and period_days onto these two integers.
 */
package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

data class ReviewPromptAppLaunchesConfig(
    @SerializedName("times") val times: Int,
    @SerializedName("period_days") val periodDays: Int,
)
