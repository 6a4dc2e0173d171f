/*
 * Parses consent-management JSON into a CmpConfig, using the object's first key as the provider
 * name and that key's object for UI texts and raw provider settings. Null, empty, malformed or
 * incomplete input all yield null.
 */
package fi.selbenix.maggio.library.model

import fi.selbenix.common.extensions.StringKt
import org.json.JSONObject

data class CmpConfig(
    val provider: String,
    val uiConfig: PrivacyPolicyChangeConsentUIConfig,
    val providerConfigJson: String
) {
    companion object {
        fun fromConfig(configJson: String?): CmpConfig? {
            if (configJson == null) {
                return null
            }
            return try {
                val json = JSONObject(configJson)
                val keys = json.keys()
                if (!keys.hasNext()) {
                    return null
                }
                // only the first key is used as the provider
                keys.next()?.takeIf { !it.isBlank() }?.let { provider ->
                    val obj = json.getJSONObject(provider)
                    // Example: {"p":{"title":"T","change_button_title":"B","x":1}} gives provider
                    // "p", titles T and B, and the whole inner object as providerConfigJson.
                    val providerConfigJson = obj.toString()
                    // optString gives "" for a missing key; a null from the helper makes the whole
                    // parse return null.
                    val title = StringKt.ifNotNullOrBlank(obj.optString("title"))
                        ?: return null
                    val buttonTitle = StringKt.ifNotNullOrBlank(obj.optString("change_button_title"))
                        ?: return null
                    CmpConfig(
                        provider,
                        uiConfig = PrivacyPolicyChangeConsentUIConfig(
                            title = title,
                            changeButtonTitle = buttonTitle

                        ),
                        providerConfigJson = providerConfigJson
                    )
                }
            } catch (e: Exception) {
                null
            }
        }
    }
}
