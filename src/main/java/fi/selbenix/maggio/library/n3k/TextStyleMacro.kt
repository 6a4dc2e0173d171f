/*
 * Builds a display text style from a template by binding call arguments to the template's
 * parameter names and evaluating each field in that scope. An optional base style supplies any
 * field the template leaves unset, and a field missing from both raises IncompleteValue. Family,
 * style, weight and size must be resolved before the font lookup, whose descriptor is then paired
 * with its metrics.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleTemplate

internal data class TextStyleMacro(
    val template: TextStyleTemplate,
    val templateParams: List<String>,
) : Macro {

    /**
     * Arguments are evaluated in the caller's context, so one argument cannot refer to another
     * template parameter.
     */
    override fun run(arguments: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        fun badType(node: ExpressionTreeNode, expectedTypeName: Any, actualTypeName: String): Nothing =
            throw EvaluationError.BadExpressionType(node, expectedTypeName.toString(), actualTypeName)

        fun incomplete(field: String): Nothing =
            throw EvaluationError.IncompleteValue(TextStyleTemplate::class, field)

        val argumentValues = arguments.map { evaluate(it, context) }
        // zip stops at the shorter list, so surplus arguments are dropped and unmatched parameters
        // get no binding; with duplicate names, the later pair wins.
        val paramNamesAndValues = mapOf(*templateParams.zip(argumentValues).toTypedArray())
        val contextWithArgs = context.withOverlayNamespace(MapNamespace(paramNamesAndValues))
        // This one-argument lambda shadows evaluate for single-argument calls, while two-argument
        // calls such as the alignment lookup still reach the outer function.
        val evaluate = { node: ExpressionTreeNode -> evaluate(node, contextWithArgs) }
        // Alignment names get their own namespace layered over the argument bindings, so only the
        // alignment expression sees them.
        val textAlignmentsContext = contextWithArgs.withOverlayNamespace(textAlignmentsNamespace.value)

        // Evaluates an optional template field; null when the template does not set it
        fun <T : Any> readTemplate(
            getter: (TextStyleTemplate) -> ExpressionTreeNode?,
            cast: (Any) -> T?,
            expectedTypeName: String
        ): T? {
            val node = getter(template) ?: return null
            val value = evaluate(node) ?: throw EvaluationError.MissingValue(node)
            val castValue = cast(value) ?: badType(node, expectedTypeName, value::class.toString())

            return castValue
        }

        // A wrapper contributes its source style, and that base's fields become the fallbacks used
        // below.
        val baseTextStyle = template.base?.let { base ->
            when (val value = evaluate(base) ?: throw EvaluationError.MissingValue(base)) {
                is TextStyle.Value -> value.value
                is EvaluationNamespaceTextStyleWrapper -> value.textStyle.source
                else -> badType(base, "TextStyle or wrapper", value::class.toString())
            }
        }

        val alignment = template.alignment?.let { node ->
            val value = evaluate(node, textAlignmentsContext) ?: throw EvaluationError.MissingValue(node)
            value as? TextAlignment ?: badType(node, "TextAlignment", value::class.toString())
        } ?: baseTextStyle?.alignment ?: incomplete("alignment")

        // Size falls back to the base's expression node rather than a value, so it is evaluated in
        // the argument scope, and forceAsDouble lets a numeric result be used as a double.
        val size = (template.size ?: baseTextStyle?.size ?: incomplete("size")).let { node ->
            forceAsDouble(evaluate(node) ?: throw EvaluationError.MissingValue(node))
        }

        val family = readTemplate(
            { it.family },
            { it as? String },
            String::class.toString()
        ) ?: baseTextStyle?.family ?: incomplete("family")

        val weight = readTemplate(
            { it.weight },
            { it as? Int },
            Int::class.toString()
        ) ?: baseTextStyle?.weight ?: incomplete("weight")

        val fontStyle = readTemplate(
            { it.style },
            { it as? FontStyle },
            FontStyle::class.toString()
        ) ?: baseTextStyle?.style ?: incomplete("style")

        // The error reports family, style and weight but not size.
        val loadedTypefaceDescriptor = context.fonts.fontDescriptor(family, fontStyle, weight, size)
            ?: throw EvaluationError.FontNotFound(family, fontStyle, weight)

        val measuredTypefaceDescriptor = MeasuredFontDescriptor(
            loadedTypefaceDescriptor,
            context.typefaceMetrics.metricsForFontDescriptor(loadedTypefaceDescriptor)
        )

        // A template colour may be raw ColorVariants (converted) or an already converted
        // DisplayColorVariants; the base may hold inline variants or a reference.
        val colorStyle = template.color?.let { node ->
            val value = evaluate(node) ?: throw EvaluationError.MissingValue(node)
            (value as? ColorVariants)?.let { colors -> DisplayColorVariants.specColors(colors) }
                ?: value as? DisplayColorVariants
                ?: badType(node, "ColorVariants or DisplayColorStyle", value::class.toString())
        } ?: baseTextStyle?.color?.let { color ->
            val colorVariants = color.asValue
            if (colorVariants != null) {
                DisplayColorVariants.specColors(colorVariants.variants)
            } else {
                // The reference is looked up in the caller's namespace, not the argument overlay;
                // a result that is not DisplayColorVariants becomes null and ends in
                // incomplete("color").
                color.asRef?.let { colorReference ->
                    context.namespace.value(colorReference.reference) as? DisplayColorVariants
                }
            }
        } ?: incomplete("color")

        // Spacing fields are optional: template values override the base, and when both are unset
        // the field stays null without error.
        return DisplayTextStyle(
            source = baseTextStyle,
            alignment = alignment,
            font = measuredTypefaceDescriptor,
            extraHeight = template.extraHeight ?: baseTextStyle?.extraHeight,
            letterSpacing = template.letterSpacing ?: baseTextStyle?.letterSpacing,
            lineHeightMultiplier = template.lineHeightMultiplier ?: baseTextStyle?.lineHeightMultiplier,
            lineSpacing = template.lineSpacing ?: baseTextStyle?.lineSpacing,

            color = colorStyle
        )
    }
}
