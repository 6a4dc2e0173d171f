/*
 * Gson model for the title and change-button title shown when asking for consent to a privacy
 * policy change.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PrivacyPolicyChangeConsentUIConfig(
    @SerializedName("title")
    val title: String,
    @SerializedName("change_button_title")
    val changeButtonTitle: String,
)
