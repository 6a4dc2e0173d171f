/*
 * Padding takes one of three shapes: four separate sides, a vertical and horizontal pair, or one
 * value for everything.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ElementPadding {
    data class AllSides(val top: ParsedPadding, val right: ParsedPadding, val bottom: ParsedPadding, val left: ParsedPadding) : ElementPadding()
    data class Directional(val vertical: ParsedPadding, val horizontal: ParsedPadding) : ElementPadding()
    data class Single(val padding: ParsedPadding) : ElementPadding()

    /**
     * Each accessor returns this padding cast to its shape, or null when it is a different shape.
     */
    val asAllSides get() = this as? AllSides
    val asDirectional get() = this as? Directional
    val asSingle get() = this as? Single
}
