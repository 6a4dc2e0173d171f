/*
 * Holds the edit mode, the current bookmark list and the selected subset for a bookmark screen. It
 * deletes the selection one bookmark at a time through the gateway. Every change to the selection
 * is published on a shared flow by launching on the given scope. After a deletion run, the whole
 * deleted set is published on a second flow. Both flows have no replay, so a collector only sees
 * emissions made after it subscribes.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.annotation.SuppressLint
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.library.bookmarks.Bookmark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class DeletionCoordinator(private val bookmarksGateway: BookmarksGateway, private val scope: CoroutineScope) {
    private var _isInEditMode = false
    /**
     * This mutable set is the object emitted on the selection flow, so collectors get the live
     * instance, not a snapshot.
     */
    private val selectedBookmarks = mutableSetOf<Bookmark>()
    private val _deletedBookmarksSharedFlow = MutableSharedFlow<Set<Bookmark>>()
    private val deletedBookmarksSharedFlow = _deletedBookmarksSharedFlow.asSharedFlow()
    private val selectedBookmarksMutableFlow = MutableSharedFlow<Set<Bookmark>>()
    private val selectedBookmarksFlow = selectedBookmarksMutableFlow.asSharedFlow()
    private var bookmarks: List<Bookmark> = listOf()

    @SuppressLint("ImplicitSamInstance")
    private suspend fun deleteBookmark(bookmark: Bookmark) {
        // Bridges the gateway's callback into a suspend call: the coroutine resumes only when
        // removeBookmark invokes its callback.
        suspendCoroutine<Unit> { continuation ->
            bookmarksGateway.removeBookmark(
                bookmark.pageNumber,
                bookmark.issueUuid
            ) {
                continuation.resume(Unit)
            }
        }
    }

    /**
     * Entering or leaving edit mode always starts from an empty selection and publishes it.
     */
    private fun setIsInEditMode(edit: Boolean) {
        _isInEditMode = edit
        selectedBookmarks.clear()
        scope.launch {
            selectedBookmarksMutableFlow.emit(selectedBookmarks)
        }
    }

    fun deleteSelectedBookmarks() {
        scope.launch {
            // The loop iterates over a copy so that removing items from selectedBookmarks inside
            // it does not disturb the iteration. Deletions run sequentially, and the shrinking
            // selection is emitted after each one.
            val bookmarksCopy: Set<Bookmark> = selectedBookmarks.toSet()
            for (b in bookmarksCopy) {
                deleteBookmark(b)
                selectedBookmarks.remove(b)
                selectedBookmarksMutableFlow.emit(selectedBookmarks)
            }
            _deletedBookmarksSharedFlow.emit(bookmarksCopy)
        }
    }

    fun disableEditMode() {
        setIsInEditMode(false)
    }

    fun enableEditMode() {
        setIsInEditMode(true)
    }

    fun getAllBookmarks(): List<Bookmark> = bookmarks

    fun getDeletedBookmarksSharedFlow(): SharedFlow<Set<Bookmark>> = deletedBookmarksSharedFlow

    fun getSelectedBookmarks(): Set<Bookmark> = selectedBookmarks

    fun getSelectedBookmarksFlow(): SharedFlow<Set<Bookmark>> = selectedBookmarksFlow

    fun isInEditMode(): Boolean = _isInEditMode

    /**
     * Only an empty list resets edit mode and the selection. A non-empty list leaves the current
     * mode and the selection unchanged.
     */
    fun setAllBookmarks(set: List<Bookmark>) {
        bookmarks = set
        if (set.isEmpty()) {
            _isInEditMode = false;
            selectedBookmarks.clear()
            scope.launch {
                selectedBookmarksMutableFlow.emit(selectedBookmarks)
            }
        }
    }

    /**
     * Selects every bookmark when none is selected, otherwise clears the selection.
     */
    fun toggleSelectAllBookmarks() {
        if (selectedBookmarks.isEmpty()) {
            selectedBookmarks.addAll(bookmarks)
        } else {
            selectedBookmarks.clear()
        }
        scope.launch {
            selectedBookmarksMutableFlow.emit(selectedBookmarks)
        }
    }

    fun toggleBookmarkSelection(bookmark: Bookmark) {
        // Membership uses Bookmark equality, so an equal instance toggles the same entry.
        if (selectedBookmarks.contains(bookmark)) {
            selectedBookmarks.remove(bookmark)
        } else {
            selectedBookmarks.add(bookmark)
        }
        scope.launch {
            selectedBookmarksMutableFlow.emit(selectedBookmarks)
        }
    }
}
