/*
 * Holds a source expression and the container content tied to it, plus an optional width,
 * alignment, child layout and inclusion condition.
 */
package fi.selbenix.common.appconfig.n3k

data class ForEachNode(
    val childLayout: ChildLayout?,
    val content: ContainerContentNode,
    val flowAlignment: FlowAlignment?,
    val includeIf: ExpressionTreeNode?,
    val source: ExpressionTreeNode,
    val width: ExpressionTreeNode?,
)
