/*
 * Pairs a product tag with its display name, compared by value.
 */
package fi.selbenix.editions

data class EditionsProduct(
    val tag: String,
    val displayName: String
)
