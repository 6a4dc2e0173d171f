/*
 * Builds the bookmarks screen: a grid list, a deletion coordinator and a content provider, joined
 * by flows collected in the given scope. Each new bookmark list goes to the coordinator, the
 * adapter, the delete toolbar and the empty-versus-list visibility. Selection changes feed back
 * into the adapter and toolbar, and finished deletions trigger a reload. Taps toggle selection in
 * edit mode and otherwise open the edition at the bookmarked page. All wiring runs from the
 * constructor, which also requests the first load.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionBookmarksBinding
import fi.selbenix.maggio.library.ui.DeleteItemsToolbar
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import fi.selbenix.maggio.library.ui.editions.product.EditionBookmarksFragmentMarginDecoration
import fi.selbenix.maggio.library.ui.editions.product.EditionsGridLayoutManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EditionBookmarksController(
    private val context: Context,
    private val binding: FragmentEditionBookmarksBinding,
    private val bookmarksGateway: BookmarksGateway,
    private val bookmarksProvider: BookmarksProvider,
    private val editionOpener: EditionsInteractiveOpener,
    private val scope: CoroutineScope,
) {
    /**
     * These fields are nullable because they are assigned inside setup, so load and
     * onConfigurationChanged can reach the objects created there.
     */
    private var contentProvider: EditionBookmarksFragmentContentProvider? = null
    private var deleteToolbar: DeleteItemsToolbar? = null
    private var adapter: EditionBookmarksAdapter? = null

    init {
        setup()
    }

    private fun setup() {
        binding.empty.text = context.getString(R.string.ui_no_bookmarks_message)

        val recyclerView = binding.recyclerView
        val deletionController = DeletionCoordinator(bookmarksGateway, scope)
        // The local adapter shadows the field, and also stores the same instance in the field for
        // onConfigurationChanged.
        val adapter = EditionBookmarksAdapter(context, scope).also { adapter = it }
        val contentProvider = EditionBookmarksFragmentContentProvider(bookmarksProvider, scope).also { contentProvider = it }
        // The coordinator gets the full list before the adapter and toolbar update, so select-all
        // and viewContainsItems act on current data.
        contentProvider.bookmarksFlow.onEach { bookmarks ->
            deletionController.setAllBookmarks(bookmarks)
            adapter.bookmarks = bookmarks
            // The toolbar is told whether any bookmarks are selected, not whether edit mode is on.
            updateDeletionUI(deletionController.getSelectedBookmarks().isNotEmpty())
            updateView(bookmarks)
        }.launchIn(scope)

        deletionController.getSelectedBookmarksFlow().onEach { selectedBookmarks ->
            adapter.selectedBookmarks = selectedBookmarks
            updateDeletionUI(deletionController.getSelectedBookmarks().isNotEmpty())
        }.launchIn(scope)

        // After a deletion the list is reloaded from the provider, and the new list then flows
        // through the handler above.
        deletionController.getDeletedBookmarksSharedFlow().onEach {
            contentProvider.load()
        }.launchIn(scope)

        val layoutManager = EditionsGridLayoutManager(context)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Header rows take the full width of the grid
            override fun getSpanSize(position: Int): Int {
                // With a span count of 3, a header row covers all 3 columns while each bookmark
                // covers 1.
                return if (adapter.getItemViewType(position) == EditionBookmarksFragmentViewType.HEADER.ordinal) layoutManager.spanCount else 1
            }
        }
        layoutManager.orientation = RecyclerView.VERTICAL

        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(EditionBookmarksFragmentMarginDecoration(layoutManager))

        // Edit mode is checked at tap time, so the same tap either selects a bookmark or opens its
        // edition.
        adapter.bookmarkTappedFlow.onEach { bookmark: Bookmark ->
            if (deletionController.isInEditMode()) {
                deletionController.toggleBookmarkSelection(bookmark)
            } else {
                editionOpener.openEdition(EditionOpeningInfo.Id(bookmark.issueUuid, bookmark.pageNumber))
            }
        }.launchIn(scope)

        deleteToolbar = DeleteItemsToolbar(
            binding.mDeleteItemsToolbar.mDeleteItemsToolbar,
            binding.mDeleteItemsToolbar.mToolbarDeleteItemsEditInactive,
            binding.mDeleteItemsToolbar.mToolbarDeleteItemsEditActive,
            context.getString(R.string.ui_delete_bookmarks),
            object : DeleteItemsToolbar.Listener {
                // The toolbar uses the coordinator's full list to decide whether there is anything
                // to delete.
                override fun viewContainsItems(): Boolean = deletionController.getAllBookmarks().isNotEmpty()

                override fun onItemDeletionModeActivated() {
                    deletionController.enableEditMode()
                }

                override fun onDone() {
                    deletionController.disableEditMode()
                }

                override fun onDeleteButton() {
                    deletionController.deleteSelectedBookmarks()
                }

                override fun onSelectButton() {
                    deletionController.toggleSelectAllBookmarks()
                }
            },
        ).apply {
            // Select-all starts disabled when the toolbar is created.
            setSelectAllEnabled(false)
        }

        // The load is requested only after every collector and the list views are set up.
        contentProvider.load()
    }

    private fun updateDeletionUI(inEditMode: Boolean) {
        deleteToolbar?.update(inEditMode)
    }

    private fun updateView(bookmarks: List<Bookmark>) {
        val emptyView = binding.empty
        val recyclerView = binding.recyclerView
        if (bookmarks.isEmpty()) {
            emptyView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * This does nothing if the provider was never assigned. Because setup runs from init, the
     * provider is normally set.
     */
    fun load() {
        contentProvider?.load()
    }

    fun onConfigurationChanged() {
        val recyclerView = binding.recyclerView
        // The position falls back to 0 when the layout manager is missing or is not a
        // GridLayoutManager.
        val firstVisiblePosition =
            (recyclerView.layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition() ?: 0
        // Re-attaching the adapter forces a fresh layout; then restore the scroll position
        recyclerView.adapter = adapter
        recyclerView.layoutManager?.scrollToPosition(firstVisiblePosition)
    }
}
