package fi.selbenix.common.appconfig.n3k

/**
 * A node that can be tapped. Each target is an expression (a URL, an article, an action);
 * tapTarget is a single one and tapTargets a list of them.
 */
interface TappableNode {
    val tapTarget: ExpressionTreeNode?
    val tapTargets: List<ExpressionTreeNode>?
}
