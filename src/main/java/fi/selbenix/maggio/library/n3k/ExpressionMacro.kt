/*
 * Macro that evaluates each argument in the caller's context, binds the values to the template
 * parameter names in an overlay namespace, then evaluates the stored expression there.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

internal data class ExpressionMacro(
    val expression: ExpressionTreeNode,
    val templateParams: List<String>,
) : Macro {
    override fun run(
        args: List<ExpressionTreeNode>,
        context: EvaluationContext,
    ): Any? {
        val argValues = args.map { evaluate(it, context) }
        // zip stops at the shorter list, so surplus arguments are evaluated but dropped, and
        // surplus parameters stay unbound.
        val paramsDictionary = templateParams.zip(argValues).toMap()
        val newContext = context.withOverlayNamespace(MapNamespace(paramsDictionary))
        return evaluate(expression, newContext)
    }
}
