package fi.selbenix.maggio.library.ui.editions.latesteditions

/**
 * How a [LatestEditionsView] picks its column count for the available width: filling the width
 * with large covers (optionally taller), or with more columns for smaller covers.
 */
enum class LatestEditionsViewLayoutMode {
    FILL_WIDTH,
    FILL_WIDTH_EXTRA_HEIGHT,
    REDUCED_HEIGHT,
    LESS_REDUCED_HEIGHT,
}
