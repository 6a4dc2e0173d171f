package fi.selbenix.maggio.library.ui.editions.bookmarks

/**
 * The rows of the bookmarks grid; a row's view type is its ordinal.
 */
enum class EditionBookmarksFragmentViewType {
    HEADER,
    BOOKMARK,
}
