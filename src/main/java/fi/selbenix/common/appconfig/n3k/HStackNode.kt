/*
 * Holds one stack element's settings as immutable data with generated equality and copy; most
 * settings are nullable ExpressionTreeNode values, and only bindings and content must always be
 * given.
 */
package fi.selbenix.common.appconfig.n3k

data class HStackNode(
    val backgroundColor: ExpressionTreeNode?,
    val bindings: List<Map<String, ExpressionTreeNode>>,
    val content: ContainerContentNode,
    val debug: ExpressionTreeNode?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val spacing: ExpressionTreeNode?,
    val stackAlignment: StackAlignment?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
) {
    /**
     * Pairs a required condition expression with optional x and y expressions, collected in
     * positionSwitch.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    )
}
