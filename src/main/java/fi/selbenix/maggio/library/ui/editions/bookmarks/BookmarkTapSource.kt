package fi.selbenix.maggio.library.ui.editions.bookmarks

import fi.selbenix.maggio.library.bookmarks.Bookmark
import kotlinx.coroutines.flow.SharedFlow

/**
 * A view or adapter showing bookmarks that reports the bookmarks the user taps.
 */
interface BookmarkTapSource {
    val bookmarkTappedFlow: SharedFlow<Bookmark>
}
