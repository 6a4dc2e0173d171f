package fi.selbenix.common

/**
 * Contains ad view provider options.
 */
data class AdViewProviderOptions(
    /**
     * The (optional) content URL representing associated content that ads should be displayed next to.
     */
    val contentUrl: String?,
)
