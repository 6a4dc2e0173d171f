/*
 * Holds the user id template and the consent key it requires.
 */
package fi.selbenix.firebaseanalytics

internal data class UserIdSpec(
    val value: String,
    val requiredPrivacyPolicyConsentKey: String?
)
