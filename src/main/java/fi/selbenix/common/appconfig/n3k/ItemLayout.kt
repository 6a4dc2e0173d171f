/*
 * Pairs a conditional expression with the styled content it belongs to.
 */
package fi.selbenix.common.appconfig.n3k

data class ItemLayout(
    val conditional: ExpressionTreeNode,
    val content: StylingContentNode
)
