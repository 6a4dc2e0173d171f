/*
 * Points to a fragment through a source expression, with an optional inclusion condition.
 */
package fi.selbenix.common.appconfig.n3k

data class FragmentNode(val includeIf: ExpressionTreeNode?, val source: ExpressionTreeNode)
