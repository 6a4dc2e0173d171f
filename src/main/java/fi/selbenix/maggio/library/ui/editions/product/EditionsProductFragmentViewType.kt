package fi.selbenix.maggio.library.ui.editions.product

/**
 * The rows of an editions product page; a row's view type is its ordinal, across all the adapters
 * the page joins.
 */
enum class EditionsProductFragmentViewType {
    LATEST_EDITION,
    HEADER,
    EDITION,
}
