package fi.selbenix.common.appconfig.n3k

/**
 * Both fields are required; neither has a default value.
 */
data class DateFormat(
    val pattern: String,
    /**
     * If the formatter should return a localized value.
     */
    val localize: Boolean,
)
