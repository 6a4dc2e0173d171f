/*
 * Gson model for a privacy policy prompt: the file to show, its version, and text reachable only
 * through getConsentUIConfig.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PrivacyPolicyPrompt(
    @SerializedName("title")
    private val title: String,

    @SerializedName("change_button_title")
    private val changeButtonTitle: String,

    @SerializedName("file_name")
    val fileName: String,

    @SerializedName("version")
    val version: Int,
) {
    /**
     * Builds a new config from the private title fields.
     */
    fun getConsentUIConfig(): PrivacyPolicyChangeConsentUIConfig {
        return PrivacyPolicyChangeConsentUIConfig(title, changeButtonTitle)
    }
}
