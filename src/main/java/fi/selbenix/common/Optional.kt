/*
 * Wraps a nullable value. hasValue is computed once at construction, and require throws
 * NullPointerException when empty.
 */
package fi.selbenix.common

//
// Optional container.
//

public data class Optional<T>(val value: T?) {
    public val hasValue: Boolean = value != null
    public companion object {
        public fun <T> empty(): Optional<T> = Optional(null)
    }

    public fun require(): T = value!!
}
