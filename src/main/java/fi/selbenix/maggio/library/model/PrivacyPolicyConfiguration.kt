package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/** The app config's "privacy_policy": the app's own consent prompt and its defaults. */
data class PrivacyPolicyConfiguration(
    @SerializedName("prompt")
    val privacyPolicyPrompt: PrivacyPolicyPrompt?,
    @SerializedName("accepted_keys_by_default")
    val acceptedKeysByDefault: List<String>?,
    @SerializedName("skip_consent_modal_on_launch")
    val skipConsentModalOnLaunch: Boolean?,
)
