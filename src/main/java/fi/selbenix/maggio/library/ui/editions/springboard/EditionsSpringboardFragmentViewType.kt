package fi.selbenix.maggio.library.ui.editions.springboard

/**
 * The rows of the editions springboard; a row's view type is its ordinal, across all the adapters
 * the springboard joins.
 */
enum class EditionsSpringboardFragmentViewType {
    EDITORIAL_HEADER,
    EDITION,
    PRODUCT,
}
