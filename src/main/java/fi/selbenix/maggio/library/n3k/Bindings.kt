/*
 * Turns layout-specification expressions into named values that later evaluations can read.
 * Conditional bindings are filtered by their conditionals and flattened in order. They are then
 * evaluated one name at a time, with each result stored in a map that later expressions read
 * through a context layered over the caller's. The try variants log a failure and fall back to an
 * empty name set over EmptyNamespace. run layers these values under a caller's namespace and
 * copies whatever the callback defines locally back into it.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ConditionalBindings
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

internal class Bindings(context: BindingsEvaluationContext) {
    private val context: BindingsEvaluationContext

    init {
        this.context = context
    }

    val values: Map<String, Any?>
        get() = context.splitNamespace.allLocalValues

    /**
     * Wraps the caller's namespace and these values in a BindingsNamespace, calls f in a fresh
     * SplitNamespace over it, then merges f's local definitions into the caller's namespace. The
     * cast to T is unchecked, so a wrong type only fails where the caller uses the result.
     */
    fun <T> run(namespace: SplitNamespace, f: (SplitNamespace) -> Any?): T {
        val bindingsNamespace = BindingsNamespace(namespace, MapNamespace(values))
        val callNamespace = SplitNamespace(bindingsNamespace, emptyMap())
        val result = f(callNamespace)
        namespace.putAll(callNamespace.allLocalValues)
        return result as T
    }

    companion object {
        fun makeWithConditionalBindings(bindings: List<ConditionalBindings>, context: EvaluationContext): Bindings {
            // Only bindings whose conditional evaluates true contribute; their content lists are
            // concatenated in declaration order, so a later binding of the same name overwrites an
            // earlier one.
            val matchingBindings = bindings
                .filter { binding -> evaluateConditional(node = binding.conditional, context = context) }
                .map { binding -> binding.content }
                .flatten()
            return makeWithSpecBidings(matchingBindings, context)
        }

        fun makeWithNames(names: Map<String, Any?>, context: EvaluationContext): Bindings {
            val overlayContext = BindingsEvaluationContext.makeWithOverlayNames(context, names)
            return Bindings(overlayContext)
        }

        fun makeWithSpecBidings(bindings: List<Map<String, ExpressionTreeNode>>, context: EvaluationContext): Bindings {
            val valuesMap = mutableMapOf<String, Any?>()
            // The context is rebuilt after every assignment so each expression is evaluated with
            // all earlier results stored: with a = 1 followed by b = a + 1, b is evaluated only
            // after a is in valuesMap.
            var currentContext = BindingsEvaluationContext.makeWithOverlayNames(context, valuesMap)
            bindings.forEach { partialBindings ->
                partialBindings.forEach { (name, expression) ->
                    val result = evaluate(expression, currentContext)
                    valuesMap[name] = result
                    currentContext = BindingsEvaluationContext.makeWithOverlayNames(context, valuesMap)
                }
            }
            return Bindings(currentContext)
        }

        fun tryWithConditionalBindings(bindings: List<ConditionalBindings>, log: StylingLog, context: EvaluationContext): Bindings {
            return try {
                makeWithConditionalBindings(bindings, context)
            } catch (e: Exception) {
                log.warn("Failed to add conditional bindings", e)
                // The fallback sits on EmptyNamespace instead of the caller's namespace, and any
                // values evaluated before the failure are dropped.
                val fallbackContext = BindingsEvaluationContext.makeWithOnlyNames(context, emptyMap())
                Bindings(fallbackContext)
            }
        }

        fun tryWithSpec(specification: LayoutSpecification, log: StylingLog, context: EvaluationContext): Bindings {
            return tryWithConditionalBindings(specification.bindings, log, context)
        }

        fun tryWithSpecBindings(bindings: List<Map<String, ExpressionTreeNode>>, log: StylingLog, context: EvaluationContext): Bindings {
            return try {
                makeWithSpecBidings(bindings, context)
            } catch (e: Exception) {
                log.warn("Failed to add spec bindings", e)
                // Same fallback as the conditional variant: the error is logged and no partial
                // bindings are kept.
                val fallbackContext = BindingsEvaluationContext.makeWithOnlyNames(context, emptyMap())
                Bindings(fallbackContext)
            }
        }
    }
}
