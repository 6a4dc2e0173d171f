/*
 * Pairs a list of text nodes with separator and source expressions.
 */
package fi.selbenix.common.appconfig.n3k

public data class TextNodeJoin(
    public val each: List<TextNode>,
    public val separator: ExpressionTreeNode,
    public val source: ExpressionTreeNode,
)
