/*
 * Pairs a display item with its frame, which is relative to its parent, and with the parent's
 * origin in article coordinates, then exposes both to expression evaluation by member name. get
 * maps geometry names to frame values. Baseline names map to text baselines offset by top padding,
 * falling back to the bottom edge for non-text items. articleFrame yields the frame shifted into
 * article coordinates.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedItem(
    /** The size and position of the item relative to parent. */
    val frame: LayoutRect,

    /** The origin of the parent in the article coordinate space. */
    val parentInArticle: LayoutPoint,

    /** The item to position. */
    val displayItem: DisplayItem,

    /** The positioned children of this item. */
    val children: List<PositionedItem>,
) : EvaluationNamespace {

    val nodeId: String?
        get() = displayItem.nodeId

    /**
     * Text, image, rectangle and video items report true, while styling, spacer and HStack items
     * report false. The when has no else branch, so any new DisplayItem subtype must be classified
     * here before this compiles.
     */
    val isSqueezable: Boolean
        get() = when (displayItem) {
            is DisplayItem.Text, is DisplayItem.Image, is DisplayItem.Rectangle, is DisplayItem.Video -> true
            is DisplayItem.Styling, is DisplayItem.Spacer, is DisplayItem.HStack -> false
        }

    /**
     * Unknown member names return null rather than throwing.
     */
    override fun get(member: String): Any? {
        // Frame members
        return when (member) {
            "x" -> frame.x
            "y" -> frame.y
            "width" -> frame.width
            "height" -> frame.height
            "minX" -> frame.x
            "minY" -> frame.y
            "maxX" -> frame.maxX
            "maxY" -> frame.maxY
            "midX" -> frame.midX
            "midY" -> frame.midY
            "baseline" -> {
                // Example: a text item at y = 10 with top padding 4 and first baseline 12 yields
                // 26. firstBaseline below gives the same result.
                when (val text = displayItem as? DisplayItem.Text) {
                    null -> frame.maxY
                    else -> frame.y + text.padding.top + text.textFirstBaseline
                }
            }
            "firstBaseline" -> {
                when (val text = displayItem as? DisplayItem.Text) {
                    null -> frame.maxY
                    else -> frame.y + text.padding.top + text.textFirstBaseline
                }
            }
            "lastBaseline" -> {
                when (val text = displayItem as? DisplayItem.Text) {
                    null -> frame.maxY
                    else -> frame.y + text.padding.top + text.textLastBaseline
                }
            }

            // The frame of the item in article coordinates.
            "articleFrame" -> {
                // Example: frame x = 5 inside a parent at article x = 100 gives article x = 105,
                // with width and height unchanged.
                val articleFrame = LayoutRect(
                    frame.x + parentInArticle.x,
                    frame.y + parentInArticle.y,
                    frame.width,
                    frame.height,
                )

                val displayItem = displayItem

                // Text baselines passed on are measured from the item's top edge, not in article
                // coordinates; other items pass null for both.
                when (displayItem) {
                    is DisplayItem.Text -> ArticleRelativePositionedItem(
                        articleFrame,
                        displayItem.padding.top + displayItem.textFirstBaseline,
                        displayItem.padding.top + displayItem.textLastBaseline
                    )
                    else -> ArticleRelativePositionedItem(articleFrame, null, null)
                }
            }

            else -> null
        }
    }
}
