package fi.selbenix.maggio.library.n3k

/**
 * The outside SDKs that expressions can reach, as `sdkIntegrations.blueConic`; null when the SDK
 * is not in the app.
 */
class SDKIntegrations(val blueConic: SDKBlueConic?) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "blueConic" -> blueConic
        else -> null
    }
}
