package fi.selbenix.editions.reader.crosswords

/**
 * Direction of a crossword word: along a row (HORIZONTAL) or down a column (VERTICAL).
 */
enum class CrosswordsOrientation {
    HORIZONTAL,
    VERTICAL
}
