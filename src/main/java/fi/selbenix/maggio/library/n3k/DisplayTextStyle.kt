/*
 * Builds a resolved text style for display from a config TextStyle, which is either a literal
 * value or an expression evaluated in the given context. On the expression path the result may be
 * a style that is already built, a namespace wrapper holding one, or a TextStyleValue, which is
 * then resolved through the value path. The value path resolves the color, evaluates the size to a
 * double, asks the context's fonts for a descriptor and pairs that descriptor with measured
 * metrics. Any missing piece, or any exception thrown along the way, is logged as a warning and
 * yields null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleValue

internal data class DisplayTextStyle(
    val source: TextStyleValue?,
    val alignment: TextAlignment,
    val font: MeasuredFontDescriptor,
    val extraHeight: ExpressionTreeNode?,
    val letterSpacing: ExpressionTreeNode?,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
    val color: DisplayColorVariants
) {
    companion object {
        /**
         * Dispatches on the form of the style. An expression result of any type other than the
         * three accepted ones is logged with "(null)" standing for a null result.
         */
        fun make(style: TextStyle, log: StylingLog, metrics: TypefaceMetrics, context: EvaluationContext): DisplayTextStyle? {
            return when (style) {
                is TextStyle.Value -> make(style.value, log, metrics, context)
                is TextStyle.Expression -> {
                    // An expression may already yield a built DisplayTextStyle (one of the spec's
                    // textStyles), which is returned as is without being measured again.
                    val value = evaluate(style.expr, context)
                    when {
                        value is DisplayTextStyle -> value
                        value is EvaluationNamespaceTextStyleWrapper -> value.textStyle
                        value is TextStyleValue -> make(value, log, metrics, context)
                        else -> {
                            log.warn("Text style expression value was not a TextStyleValue", null, mapOf("value" to (value ?: "(null)")))
                            null
                        }
                    }
                }
            }
        }

        /**
         * The steps run in order (color, then size, then font descriptor), and each returns null
         * early. Later steps therefore never see a missing input.
         */
        fun make(style: TextStyleValue, log: StylingLog, metrics: TypefaceMetrics, context: EvaluationContext): DisplayTextStyle? {
            log.addContextKey("textStyleValue", style)
            try {
                // Inline variants win. A reference is looked up only when its name is non-empty,
                // and a looked-up value that is not DisplayColorVariants counts as no color.
                val color = style.color.asValue?.let { DisplayColorVariants.specColors(it.variants) }
                    ?: style.color.asRef?.let { if (it.reference.isNotEmpty()) context.namespace.value(it.reference) else null }
                        as? DisplayColorVariants
                if (color == null) {
                    log.warn("Didn't find color in text style")
                    return null
                }

                // A null at either stage leaves size null, which ends the build with a warning.
                val size = evaluate(style.size, context)?.let { forceAsDouble(it) }
                if (size == null) {
                    log.warn("Didn't find valid size in text style")
                    return null
                }

                val fontDescriptor = context.fonts.fontDescriptor(style, size)
                if (fontDescriptor == null) {
                    log.warn("Could not create font descriptor from text style")
                    return null
                }

                val fontMetrics = metrics.metricsForFontDescriptor(fontDescriptor)

                // Spacing and height fields stay as unevaluated expressions here; only size has
                // been resolved at this point.
                return DisplayTextStyle(
                    source = style,
                    alignment = style.alignment,
                    font = MeasuredFontDescriptor(fontDescriptor, fontMetrics),
                    extraHeight = style.extraHeight,
                    letterSpacing = style.letterSpacing,
                    lineHeightMultiplier = style.lineHeightMultiplier,
                    lineSpacing = style.lineSpacing,
                    color = color
                )
            } catch (e: Exception) {
                log.warn("Caught an exception trying to create a DisplayTextStyle", e)
                return null
            } finally {
                // Runs on every exit, including the early null returns and the catch, so the key
                // added on entry is always removed.
                log.popContext()
            }
        }
    }
}
