/*
 * An expression is a binary tree where each operation applies an operator to exactly two child
 * nodes and each leaf wraps an atom.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ExpressionTreeNode {
    data class Operation(val op: ExpressionOperator, val p1: ExpressionTreeNode, val p2: ExpressionTreeNode) : ExpressionTreeNode()
    data class Atom(val atom: ExpressionTreeAtom) : ExpressionTreeNode()

    val asOperation get() = this as? Operation
    val asAtom get() = this as? Atom
}
