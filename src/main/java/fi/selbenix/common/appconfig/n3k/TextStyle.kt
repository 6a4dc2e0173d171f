/*
 * A text style is either an expression or a concrete TextStyleValue.
 */
package fi.selbenix.common.appconfig.n3k

public sealed class TextStyle {
    /**
     * Each accessor returns null when the style is the other case.
     */
    public val asExpression: Expression? get() = this as? Expression
    public val asValue: Value? get() = this as? Value

    public data class Expression(public val expr: ExpressionTreeNode) : TextStyle()
    public data class Value(public val value: TextStyleValue) : TextStyle()
}
