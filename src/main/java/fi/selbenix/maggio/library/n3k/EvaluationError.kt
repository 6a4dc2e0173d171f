/*
 * A sealed exception family whose cases carry the expression nodes, references, types, operands or
 * font details involved, so a when over them can be checked for exhaustiveness. EmptyName is the
 * one singleton and carries no data.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReferenceSpecifier
import fi.selbenix.common.appconfig.n3k.FontStyle

sealed class EvaluationError : Exception() {
    data class BadExpressionType(val expression: ExpressionTreeNode, val expected: String, val actual: String) : EvaluationError()
    data class BadType(val expected: String, val actual: String) : EvaluationError()
    object EmptyName : EvaluationError()
    data class FontNotFound(val familyName: String, val style: FontStyle, val weight: Int) : EvaluationError()
    data class IncompleteValue(val type: Any, val field: String) : EvaluationError()
    data class IndexOutOfBounds(val indexable: List<*>, val index: Int) : EvaluationError() {
        override fun toString(): String {
            // Reports the list size instead of its contents, which the generated data class
            // toString would print. For example, index 5 on a list of three items gives "Index 5
            // out of bounds on indexable of size 3".
            return "Index $index out of bounds on indexable of size ${indexable.size}"
        }
    }
    data class InvalidOperation(val operator: ExpressionOperator, val param1: Any, val param2: Any) : EvaluationError()
    data class MissingReferenceValue(val reference: ExpressionTreeReference) : EvaluationError()
    data class MissingSpecifierValue(val specifier: ExpressionTreeReferenceSpecifier) : EvaluationError()
    data class MissingValue(val node: ExpressionTreeNode) : EvaluationError()
}
