/*
 * Holds one configured analytics event with its triggers, name, parameter templates and consent
 * key.
 */
package fi.selbenix.firebaseanalytics

internal data class EventSpec(
    val triggers: List<String>,
    val event: String,
    val parameters: Map<String, String>,
    val requiredPrivacyPolicyConsentKey: String?
)
