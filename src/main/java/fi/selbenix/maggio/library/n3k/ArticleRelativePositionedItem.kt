package fi.selbenix.maggio.library.n3k

/**
 * A positioned item's frame in article coordinates, with its text baselines (relative to the
 * frame's top) when it is a text.
 */
data class ArticleRelativePositionedItem(
    val frame: LayoutRect,
    val firstBaseline: Double?,
    val lastBaseline: Double?,
) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "x", "minX" -> frame.x
        "y", "minY" -> frame.y
        "width" -> frame.width
        "height" -> frame.height
        "maxX" -> frame.maxX
        "maxY" -> frame.maxY
        "midX" -> frame.midX
        "midY" -> frame.midY
        // Items that are no text use their bottom edge, as PositionedItem does.
        "baseline", "firstBaseline" -> firstBaseline?.let { frame.y + it } ?: frame.maxY
        "lastBaseline" -> lastBaseline?.let { frame.y + it } ?: frame.maxY
        else -> null
    }
}

/**
 * Empty space at the end of the feed, as tall as a bottom sticky item that reserves its space.
 */
data class PositionedEmptyVerticalSpace(
    val frame: LayoutRect,
    val id: String,
) {
    val positionedItem: PositionedItem = PositionedItem(
        frame = frame,
        parentInArticle = LayoutPoint.zero,
        displayItem = DisplayItem.Spacer,
        children = emptyList(),
    )
}
