/*
 * Errors thrown while running expression functions: a missing required value, a wrong argument
 * count, or an argument or return value that cannot be converted to the expected type.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

sealed class RunError: Exception() {
    data class MissingRequiredValue(
        val expression: ExpressionTreeNode,
    ) : RunError()

    data class BadNumberOfArguments(
        val expected: Int,
        val actual: Int,
    ) : RunError()

    data class ParameterConversionFailure(
        val index: Int,
        val value: Any?,
        val expectedType: String,
    ) : RunError()

    data class ReturnValueConversionFailure(
        val value: Any?,
        val expectedType: String,
    ) : RunError()
}
