/*
 * Holds a padding either as an expression tree or as an amount with a size unit; being sealed, it
 * has only these two cases.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ParsedPadding {

    data class Expression(val expr: ExpressionTreeNode) : ParsedPadding()

    data class Value(val amount: Double, val unit: SizeUnit) : ParsedPadding()

    /**
     * Gives this instance only for the Expression case and null for Value, so callers can branch
     * with ?. or ?:.
     */
    val asExpression: Expression?
        get() {
            return if (this is Expression) {
                this
            } else {
                null
            }
        }

    /**
     * Counterpart of asExpression: not null only for the Value case.
     */
    val asValue: Value?
        get() {
            return if (this is Value) {
                this
            } else {
                null
            }
        }
}
