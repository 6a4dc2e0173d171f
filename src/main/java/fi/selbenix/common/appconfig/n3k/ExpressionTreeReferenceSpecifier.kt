/*
 * Models one step of a reference chain (a member name, an index expression or a call with
 * arguments), each step linking to an optional next step until the chain ends at null.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ExpressionTreeReferenceSpecifier {
    data class Name(
        val name: String,
        val specifier: ExpressionTreeReferenceSpecifier?,
        val optional: Boolean = false
    ) : ExpressionTreeReferenceSpecifier()
    data class Index(
        val value: ExpressionTreeNode,
        val specifier: ExpressionTreeReferenceSpecifier?,
        val optional: Boolean = false
    ) : ExpressionTreeReferenceSpecifier()
    data class Call(
        val parameters: ArrayList<ExpressionTreeNode>,
        val specifier: ExpressionTreeReferenceSpecifier?,
        val optional: Boolean = false
    ) : ExpressionTreeReferenceSpecifier()

    val asName get() = (this as? Name)

    val asIndex get() = (this as? Index)

    val asCall get() = (this as? Call)

    /**
     * The when needs no else because the class is sealed, so any new subclass must add its own
     * branch here.
     */
    val isOptional get() =
        when (this) {
            is Name -> this.optional
            is Index -> this.optional
            is Call -> this.optional
        }
}
