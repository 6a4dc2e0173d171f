/*
 * Assigns each styling item a row and a starting column on the screen layouter's column grid, and
 * skips all other display items. A set of column indices taken in the current row carries over
 * from item to item. Floating items look for a free run from the left or right, plain items open a
 * fresh row, and carousel and sticky items are placed at column 0. Items must arrive in display
 * order, because the previous item's float side and the grid decide where the next item goes.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.FloatSide

internal class ColumnPositionCalculator(
    private val screenLayouter: ScreenLayouter,
) {
    /**
     * Marks the half-open range from index up to index + range as taken; a range of zero or less
     * adds nothing.
     */
    private fun markColumns(
        columns: MutableSet<Int>,
        index: Int,
        range: Int,
    ) {
        columns.addAll(index until (index + range))
    }

    /**
     * Returns the leftmost index of the first run of columnSpan free columns. LEFT scans from
     * column 0 upward and RIGHT scans from the last column downward. With 4 columns, columns 0 and
     * 1 taken and a span of 2, both sides pick 2. If no run fits, it returns ColumnPick.starting,
     * which is column 0 with newRow set.
     */
    private fun pickColumn(
        grid: MutableSet<Int>,
        side: FloatSide,
        columnSpan: Int,
    ): ColumnPick {
        // A span of zero or less throws IllegalArgumentException, so callers replace non-positive
        // spans before calling.
        require(columnSpan > 0)

        val totalColumns = screenLayouter.numberOfColumns

        when (side) {
            FloatSide.LEFT -> {
                for (column in 0 until totalColumns) {
                    if (canFitLeft(columnSpan, totalColumns, grid, column)) {
                        return ColumnPick(column, newRow = false)
                    }
                }
                return ColumnPick.starting
            }

            FloatSide.RIGHT -> {
                for (column in (0 until totalColumns).reversed()) {
                    if (canFitRight(columnSpan, grid, column)) {
                        return ColumnPick(column - columnSpan + 1, newRow = false)
                    }
                }
                return ColumnPick.starting
            }
        }
    }

    /**
     * Fails when the run would pass the last column or overlap a taken one.
     */
    private fun canFitLeft(
        columnSpan: Int,
        totalColumns: Int,
        grid: Set<Int>,
        column: Int,
    ): Boolean {
        for (i in column until column + columnSpan) {
            if (i >= totalColumns) {
                return false
            } else if (grid.contains(i)) {
                return false
            }
        }
        return true
    }

    /**
     * Checks the run that ends at column, and fails if that run would start before column 0.
     */
    private fun canFitRight(
        columnSpan: Int,
        grid: Set<Int>,
        column: Int,
    ): Boolean {
        for (i in (column - columnSpan + 1)..column) {
            if (i < 0) {
                return false
            } else if (grid.contains(i)) {
                return false
            }
        }

        return true
    }

    fun position(items: List<SizedItem>): List<ColumnPositionedItem> {
        val totalColumns = screenLayouter.numberOfColumns
        // Holds the float side of the last styling item handled and decides whether the next item
        // continues a floating group.
        var previousFloat: FloatSide? = null
        val grid = mutableSetOf<Int>()
        val relativeItems = mutableListOf<ColumnPositionedItem>()
        // Starts at -1 so that the first call to startNewRow yields row 0.
        var startsRow = -1

        // Clears the taken columns and advances the row together, so every row begins with an
        // empty grid.
        fun startNewRow() {
            grid.clear()
            startsRow++
        }

        items.forEach { item ->
            val stylingItem = item.displayItem as? DisplayItem.Styling ?: return@forEach

            val initialColumnSpan = stylingItem.columnSpan
            val float = stylingItem.float
            val sticky = stylingItem.sticky

            val firstInGroup = item.isFirstInGroup

            // Carousel items all sit at column 0 with span 0; only the first of a group opens a
            // row, and no columns are marked.
            if (item.isInsideCarousel) {
                if (firstInGroup) startNewRow()
                relativeItems += ColumnPositionedItem(
                    item = item,
                    startsNewRow = firstInGroup,
                    column = 0,
                    columnSpan = 0,
                    row = startsRow,
                    sticky = null
                )
            } else if (previousFloat != null && !firstInGroup && initialColumnSpan > 0) {
                // Continue floating logic
                val side = stylingItem.float ?: previousFloat ?: FloatSide.LEFT
                // When nothing fits, newRow opens a fresh row at column 0. For example, with 3
                // columns, 0 and 1 taken and a LEFT span of 2, no run fits, so a new row starts
                // and columns 0 and 1 are marked.
                val pick = pickColumn(grid, side, initialColumnSpan)
                if (pick.newRow) startNewRow()
                markColumns(grid, pick.index, initialColumnSpan)
                relativeItems += ColumnPositionedItem(
                    item = item,
                    startsNewRow = pick.newRow,
                    column = pick.index,
                    columnSpan = initialColumnSpan,
                    row = startsRow,
                    sticky = null
                )
            } else if (float != null) {
                // New floating group
                startNewRow()
                // A non-positive span floats across all columns for picking and marking, but the
                // recorded columnSpan keeps the original value. With 4 columns, a RIGHT float of
                // span 1 on the cleared grid lands at column 3.
                val floatColumnSpan = if (initialColumnSpan <= 0) totalColumns else initialColumnSpan
                val pick = pickColumn(grid, float, floatColumnSpan)
                markColumns(grid, pick.index, floatColumnSpan)
                relativeItems += ColumnPositionedItem(
                    item = item,
                    startsNewRow = true,
                    column = pick.index,
                    columnSpan = initialColumnSpan,
                    row = startsRow,
                    sticky = null
                )
            } else if (sticky != null) {
                // New sticky group
                relativeItems += ColumnPositionedItem(
                    item = item,
                    startsNewRow = true,
                    column = 0,
                    columnSpan = initialColumnSpan,
                    row = startsRow,
                    sticky = sticky
                )
            } else {
                // New row
                startNewRow()
                relativeItems += ColumnPositionedItem(
                    item = item,
                    startsNewRow = true,
                    column = 0,
                    columnSpan = initialColumnSpan,
                    row = startsRow,
                    sticky = null
                )
                val markColumnSpan = if (initialColumnSpan <= 0) totalColumns else initialColumnSpan
                markColumns(grid, 0, markColumnSpan)
            }
            // Set for every styling item, including carousel and sticky ones, so any item without
            // a float ends a floating group.
            previousFloat = stylingItem.float
        }
        return relativeItems
    }
}
