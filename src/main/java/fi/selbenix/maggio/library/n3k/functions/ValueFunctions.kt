package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.ColorParseKt
import fi.selbenix.maggio.library.n3k.DisplayColorVariants
import fi.selbenix.maggio.library.n3k.EvaluationNamespaceCollectionWrapper
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asDouble
import fi.selbenix.maggio.library.n3k.asNamespace
import kotlin.math.roundToInt

/**
 * isNil(value): true when the value is nil.
 */
internal fun isNilFunc(): AnyFunc = object : AnyFunc {
    override fun run(parameters: List<Any?>): Any? {
        if (parameters.size != 1) {
            throw RunError.BadNumberOfArguments(1, parameters.size)
        }
        return parameters[0] == null
    }
}

/**
 * isEmpty(value): true for nil and for an empty string, list or map.
 */
internal fun isEmptyFunc(): AnyFunc = object : AnyFunc {
    override fun run(parameters: List<Any?>): Any? {
        if (parameters.size != 1) {
            throw RunError.BadNumberOfArguments(1, parameters.size)
        }
        return when (val value = parameters[0]) {
            null -> true
            is String -> value.isEmpty()
            is Collection<*> -> value.isEmpty()
            is Map<*, *> -> value.isEmpty()
            is EvaluationNamespaceCollectionWrapper -> value.collection.isEmpty()
            else -> throw RunError.ParameterConversionFailure(0, value, "String, List or Map")
        }
    }
}

/**
 * length(value): the number of characters of a string or of elements of a list; nil for nil.
 */
internal val lengthFunc: AnyFunc = object : AnyFunc {
    override fun run(parameters: List<Any?>): Any? {
        if (parameters.size != 1) {
            throw RunError.BadNumberOfArguments(1, parameters.size)
        }
        return when (val value = parameters[0]) {
            null -> null
            is String -> value.length
            is Collection<*> -> value.size
            is EvaluationNamespaceCollectionWrapper -> value.collection.size
            else -> throw RunError.ParameterConversionFailure(0, value, "String or List")
        }
    }
}

/**
 * zeroPad(number, width): the number as a whole number padded with zeros to the width, e.g.
 * zeroPad(7, 2) gives "07".
 */
internal val zeroPadFunc: AnyFunc = makeFunc2(
    { it?.numberAsInt() },
    { it?.numberAsInt() },
) { number: Int, width: Int ->
    val digits = kotlin.math.abs(number).toString().padStart(width - if (number < 0) 1 else 0, '0')
    if (number < 0) "-$digits" else digits
}

/**
 * getAttr(namespace, name): the value of a name given as a string, e.g. getAttr(article.raw,
 * "video_url").
 */
internal val getAttrFunc: AnyFunc = object : AnyFunc {
    override fun run(parameters: List<Any?>): Any? {
        if (parameters.size != 2) {
            throw RunError.BadNumberOfArguments(2, parameters.size)
        }
        val target = parameters[0] ?: return null
        val namespace = target.asNamespace()
            ?: throw RunError.ParameterConversionFailure(0, target, "EvaluationNamespace")
        val name = parameters[1] as? String
            ?: throw RunError.ParameterConversionFailure(1, parameters[1], String::class.toString())
        return namespace[name]
    }
}

/**
 * textAlignment(name): "left", "center", "right" or "justified" as a text alignment.
 */
internal val textAlignmentFunc: AnyFunc = makeFunc1(
    { value -> (value as? String)?.let { name -> TextAlignment.values().firstOrNull { it.name.equals(name, ignoreCase = true) } } },
) { alignment: TextAlignment -> alignment }

/**
 * color(hex): one colour for both light and dark mode, from "#rgb", "#rgba", "#rrggbb" or
 * "#rrggbbaa".
 */
internal val colorSingleFunc: AnyFunc = makeFunc1(::parseColorInt) { color: Int ->
    DisplayColorVariants.single(color)
}

/**
 * colorLightDark(lightHex, darkHex): a colour for light mode and one for dark mode.
 */
internal val colorLightDarkFunc: AnyFunc = makeFunc2(::parseColorInt, ::parseColorInt) { light: Int, dark: Int ->
    DisplayColorVariants(light, dark)
}

/**
 * colorWithAlpha(color, alpha): the colour with its alpha (0..1) replaced in both variants.
 */
internal val colorWithAlphaFunc: AnyFunc = makeFunc2(
    { it as? DisplayColorVariants },
    { it?.asDouble() },
) { color: DisplayColorVariants, alpha: Double ->
    val alphaByte = (alpha.coerceIn(0.0, 1.0) * 255).roundToInt()
    DisplayColorVariants(
        light = withAlpha(color.light, alphaByte),
        dark = withAlpha(color.dark, alphaByte),
    )
}

private fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha shl 24)

private fun parseColorInt(value: Any?): Int? = (value as? String)?.let { ColorParseKt.parseColor(it) }?.asColorInt
