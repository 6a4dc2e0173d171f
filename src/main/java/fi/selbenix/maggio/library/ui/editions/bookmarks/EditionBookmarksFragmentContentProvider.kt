/*
 * Turns the callback-based BookmarksProvider.load into a SharedFlow. Each load call emits the
 * resulting list from a coroutine launched in the given scope.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class EditionBookmarksFragmentContentProvider(
    private val bookmarksProvider: BookmarksProvider,
    private val scope: CoroutineScope,
) {
    /**
     * With no replay configured, a collector that subscribes after an emission misses it and waits
     * for the next load.
     */
    internal val bookmarksMutableSharedFlow = MutableSharedFlow<List<Bookmark>>()
    val bookmarksFlow: SharedFlow<List<Bookmark>> = bookmarksMutableSharedFlow.asSharedFlow()

    fun load() {
        bookmarksProvider.load { bookmarks ->
            scope.launch {
                // A null result is emitted as an empty list.
                bookmarksMutableSharedFlow.emit(bookmarks ?: emptyList())
            }
        }
    }
}
