/*
 * Reports a failed name lookup, quoting the name and keeping its cause.
 */
package fi.selbenix.maggio.library.n3k

public data class NameLookupInContextFailed(
    val name: String,
    override val cause: Exception?,
) : Exception("Lookup of name '$name' failed", cause)
