/*
 * Wraps a sized item with its grid placement, meaning column, span, row, the new-row flag and
 * sticky setting, and passes the item's display and grouping flags through.
 */
package fi.selbenix.maggio.library.n3k

data class ColumnPositionedItem(
    val item: SizedItem,
    val startsNewRow: Boolean,
    val column: Int,
    val columnSpan: Int,
    val row: Int,
    val sticky: Sticky?,
) {
    val displayItem: DisplayItem
        get() = item.displayItem

    val isFirstInGroup: Boolean
        get() =
            item.isFirstInGroup

    val isInsideCarousel: Boolean
        get() =
            item.isInsideCarousel
}
