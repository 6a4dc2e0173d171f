/*
 * Exposes a text style's font metrics to expressions; other names give null.
 */
package fi.selbenix.maggio.library.n3k

internal data class EvaluationNamespaceFontInfoWrapper(
    val textStyle: DisplayTextStyle,
) : EvaluationNamespace {

    override fun get(name: String): Any? {
        return when (name) {
            "lineHeight" -> {
                val metrics = textStyle.font.metrics
                // Span from top to bottom plus leading; for example, top -10, bottom 3 and leading
                // 2 give 15.
                metrics.bottom - metrics.top + metrics.leading
            }
            "capHeight" -> -textStyle.font.metrics.top
            "pointSize" -> textStyle.font.fontDescriptor.size
            else -> null
        }
    }
}
