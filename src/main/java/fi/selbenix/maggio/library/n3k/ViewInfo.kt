/*
 * Mutable view state readable by property name; only "width" resolves, from bounds, and every
 * other name gives null.
 */
package fi.selbenix.maggio.library.n3k

data class ViewInfo(

    var colorMode: ColorMode,
    var scale: Double,
    var bounds: LayoutRect,

    ) : EvaluationNamespace {
    override fun get(property: String): Any? {
        return when(property) {
            "width" -> bounds.width
            else -> null
        }
    }
}
