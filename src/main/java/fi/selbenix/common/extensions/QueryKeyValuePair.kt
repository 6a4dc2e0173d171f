/*
 * Holds one query parameter; the value is null when absent.
 */
package fi.selbenix.common.extensions

data class QueryKeyValuePair(
    val key: String,
    val value: String?,
)
