/*
 * Exposes a text style whose only readable name, font, yields a font-metrics namespace.
 */
package fi.selbenix.maggio.library.n3k

internal data class EvaluationNamespaceTextStyleWrapper(
    val textStyle: DisplayTextStyle,
) : EvaluationNamespace {

    /**
     * Created on the first font lookup and then reused by this wrapper.
     */
    val fontInfo: EvaluationNamespaceFontInfoWrapper by lazy {
        EvaluationNamespaceFontInfoWrapper(textStyle)
    }

    override fun get(name: String): Any? {
        return when (name) {
            "font" -> fontInfo
            else -> null
        }
    }
}
