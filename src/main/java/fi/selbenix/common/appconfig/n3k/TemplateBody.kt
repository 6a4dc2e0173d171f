/*
 * A template body is either an expression tree or a text style template.
 */
package fi.selbenix.common.appconfig.n3k

sealed class TemplateBody {
    data class Expression(
        val expr: ExpressionTreeNode,
    ) : TemplateBody()

    data class TextStyle(
        val textStyleTemplate: TextStyleTemplate,
    ) : TemplateBody()

    /**
     * Yields null instead of throwing when this is the other variant.
     */
    val asExpression: Expression?
        get() = if (this is Expression) this else null

    val asTextStyle: TextStyle?
        get() = if (this is TextStyle) this else null
}
