package fi.selbenix.maggio.library.n3k

/**
 * An intermediary parsing result.
 */
internal data class PlacementOutput(
    /**
     * Non-sticky elements.
     */
    val rows: List<List<ListPositionedItem>>,
    /**
     * An optional sticky item.
     */
    val stickyItem: ListPositionedItem?,
)
