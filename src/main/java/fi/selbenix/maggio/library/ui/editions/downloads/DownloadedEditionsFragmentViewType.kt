package fi.selbenix.maggio.library.ui.editions.downloads

/**
 * The rows of the downloaded editions grid; a row's view type is its ordinal.
 */
enum class DownloadedEditionsFragmentViewType {
    HEADER,
    EDITION,
}
