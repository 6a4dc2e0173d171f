package fi.selbenix.firebaseanalytics

/**
 * Reads the "events" list of the app config's "firebase" section, in the same form as Braze's:
 * each entry a map with "trigger" (event names, comma-separated), "event" (the Firebase event
 * name), "parameters" (Firebase parameter name to template) and an optional
 * "required_privacy_policy_consent_key". Entries that are not maps are skipped.
 */
internal fun parseEventSpecs(rawEvents: List<*>): List<EventSpec> =
    rawEvents.mapNotNull { entry ->
        val rawEvent = entry as? Map<*, *> ?: return@mapNotNull null
        EventSpec(
            triggers = (rawEvent["trigger"] as String).split(",").map { it.trim() },
            event = rawEvent["event"] as String,
            parameters = (rawEvent["parameters"] as Map<*, *>).entries.associate { (k, v) -> k as String to v as String },
            requiredPrivacyPolicyConsentKey = rawEvent["required_privacy_policy_consent_key"] as? String,
        )
    }

/**
 * Reads "user_id" of the "firebase" section: a map with the "value" template and an optional
 * "required_privacy_policy_consent_key". Null when absent or without a value.
 */
internal fun parseUserIdSpec(externalConfig: Map<String, Any>?): UserIdSpec? {
    val rawUserId = externalConfig?.get("user_id") as? Map<*, *> ?: return null
    val value = rawUserId["value"] as? String ?: return null
    return UserIdSpec(value, rawUserId["required_privacy_policy_consent_key"] as? String)
}
