/*
 * Names a referenced value, with a specifier that may be null.
 */
package fi.selbenix.common.appconfig.n3k

data class ExpressionTreeReference(
    val name: String,
    val specifier: ExpressionTreeReferenceSpecifier?,
)
