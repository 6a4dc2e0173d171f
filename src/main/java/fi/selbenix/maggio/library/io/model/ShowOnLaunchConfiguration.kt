package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * Absent JSON booleans may leave the backing fields null, so the getters below default them to
 * false.
 */
data class ShowOnLaunchConfiguration(
    @SerializedName("asset")
    val asset: String,
    @SerializedName("identifier")
    val identifier: String,
    @SerializedName("accept_legacy_welcome_screen_flag")
    private val _acceptLegacyFlag: Boolean?,
    @SerializedName("trigger_js")
    val triggerJs: String?,
    @SerializedName("display_always")
    private val _alwaysDisplay: Boolean?,
) {
    // Whether to accept the legacy welcome screen flag value
    val acceptLegacyFlag: Boolean
        get() = _acceptLegacyFlag ?: false

    // Whether this should be displayed on every launch
    val alwaysDisplay: Boolean
        get() = _alwaysDisplay ?: false

    /**
     * The shown flag is persisted only when no trigger_js is set.
     */
    val shouldPersistShownFlagInPreferences: Boolean
        get() = triggerJs == null
}
