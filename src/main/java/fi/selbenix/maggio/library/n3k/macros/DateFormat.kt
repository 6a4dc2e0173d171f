/*
 * Macro that formats a date with a pattern: it takes exactly two expression nodes, evaluates the
 * first to a Date and the second to a String, then passes both to the context's date formatters.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.evaluate
import java.util.Date

object DateFormat : Macro {
    sealed class Error : Exception() {
        class BadNumberOfArguments(val count: Int) : Error()
        class MissingArgumentValue(val index: Int) : Error()
        class BadArgumentType(val index: Int, expectedType: String, actualType: String) : Error()
    }

    /**
     * Argument problems throw an Error subtype, but any failure inside the formatter is only
     * logged and yields null, so callers must handle both outcomes.
     */
    override fun run(children: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (children.size != 2) {
            throw Error.BadNumberOfArguments(children.size)
        }

        // The date node is evaluated before the format node, so if the date check throws, the
        // format node is never evaluated.
        val dateArgument = evaluate(children[0], context) ?: throw Error.MissingArgumentValue(0)
        val date =
            (dateArgument as? Date) ?: throw Error.BadArgumentType(
                0,
                Date::class.simpleName ?: "(unnamed type)",
                dateArgument::class.simpleName ?: "(unnamed type)"
            )

        val formatArgument = evaluate(children[1], context) ?: throw Error.MissingArgumentValue(1)
        val format =
            (formatArgument as? String) ?: throw Error.BadArgumentType(
                1,
                String::class.simpleName ?: "(unnamed type)",
                formatArgument::class.simpleName ?: "(unnamed type)"
            )

        return try {
            context.dateFormatters.formatDate(date, false, format, context)
        } catch (error: Throwable) {
            Log.warn("Error formatting date: $error")
            null
        }
    }
}
