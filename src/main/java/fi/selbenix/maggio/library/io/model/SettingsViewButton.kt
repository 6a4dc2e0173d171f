/*
 * Holds one settings-screen button as read by Gson from JSON. Its raw type string and optional
 * logged-in flag are turned into typed values by computed properties.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

data class SettingsViewButton(
    val title: String,
    @SerializedName(value = "type")
    private val _type: String,
    val url: String?,
    @SerializedName(value = "url_template")
    val urlTemplate: String?,
    val asset: String?,
    @SerializedName(value = "logged_in_only")
    private val _loggedInOnly: Boolean?,
) {
    /**
     * If the JSON has no logged_in_only key, the button counts as not restricted (false).
     */
    val loggedInOnly: Boolean
        get() = _loggedInOnly ?: false

    /**
     * The value is worked out again on each access. It is case-sensitive, so "HTML_ASSET" or any
     * new string maps to UNKNOWN.
     */
    val type: Type
        get() = when (_type) {
            "html_asset" -> Type.HTML_ASSET
            "external_url" -> Type.EXTERNAL_URL
            "delete_account" -> Type.DELETE_ACCOUNT
            else -> Type.UNKNOWN
        }

    enum class Type {
        DELETE_ACCOUNT,
        EXTERNAL_URL,
        HTML_ASSET,
        UNKNOWN,
    }
}
