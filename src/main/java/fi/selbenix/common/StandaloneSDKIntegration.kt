/*
 * Maps integration names to enum constants. parse matches exactly and case-sensitively, so
 * "Prebid" or any unknown name yields null.
 */
package fi.selbenix.common

/**
 * Standalone SDK integration type.
 */
public enum class StandaloneSDKIntegration {
    PREBID;

    public companion object {
        public fun parse(integration: String): StandaloneSDKIntegration? {
            return when (integration) {
                "prebid" -> PREBID
                else -> null
            }
        }
    }
}
