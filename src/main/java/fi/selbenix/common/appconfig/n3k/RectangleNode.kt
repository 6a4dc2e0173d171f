package fi.selbenix.common.appconfig.n3k

/**
 * A filled rectangle: a background colour, or a gradient when one is given. Only the fields the
 * config sets are non-null.
 */
data class RectangleNode(
    val backgroundColor: ExpressionTreeNode?,
    val gradient: ParsedGradient?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val positionSwitch: List<ConditionalPositionNode>?,
    override val tapTarget: ExpressionTreeNode?,
    override val tapTargets: List<ExpressionTreeNode>?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
) : TappableNode {

    /**
     * One positionSwitch entry: a required condition with optional position values.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val midY: ExpressionTreeNode?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    )
}
