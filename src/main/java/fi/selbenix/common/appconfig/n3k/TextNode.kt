package fi.selbenix.common.appconfig.n3k

/**
 * A run of text in one text style. The text is the string that source evaluates to, or, with
 * join, the texts of each element of a collection joined by a separator.
 */
data class TextNode(
    val backgroundColor: ExpressionTreeNode?,
    val firstBaseline: ExpressionTreeNode?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val join: TextNodeJoin?,
    val midY: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val source: ExpressionTreeNode?,
    override val tapTarget: ExpressionTreeNode?,
    override val tapTargets: List<ExpressionTreeNode>?,
    val textStyle: TextStyle?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
) : TappableNode {

    /**
     * One positionSwitch entry: a required condition with optional position values; firstBaseline
     * places the text by its first baseline.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val firstBaseline: ExpressionTreeNode?,
        val midY: ExpressionTreeNode?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    )
}
