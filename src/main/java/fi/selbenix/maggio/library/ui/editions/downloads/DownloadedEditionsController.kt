/*
 * Wires up the downloaded-editions screen. It builds a deletion coordinator, a grid adapter and a
 * content provider from the given EditionsStandalone, then keeps them in step through flows
 * collected in the lifecycle scope. Each emitted edition list goes to both the coordinator and the
 * adapter, refreshes the delete toolbar and switches between the empty message and the grid.
 * Selection changes flow from the coordinator into the adapter. A tap either toggles selection in
 * edit mode or goes to the tap handler. Loading is launched last, after every collector is
 * attached.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.GridLayoutManager
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentDownloadedEditionsBinding
import fi.selbenix.maggio.library.ui.DeleteItemsToolbar
import fi.selbenix.maggio.library.ui.editions.product.DownloadedEditionsFragmentMarginDecoration
import fi.selbenix.maggio.library.ui.editions.product.EditionsGridLayoutManager
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class DownloadedEditionsController(
    private val context: Context,
    private val binding: FragmentDownloadedEditionsBinding,
    internal val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: LifecycleCoroutineScope,
) {

    /**
     * Stays null until the end of setup, so toolbar updates fired by emissions that arrive before
     * then are skipped by the safe call in updateDeletionUI.
     */
    private var deleteToolbar: DeleteItemsToolbar? = null

    /**
     * Constructing the controller is enough to wire the screen; callers only need to keep the
     * reference.
     */
    init {
        setup()
    }

    private fun setup() {
        binding.empty.text = context.getString(R.string.ui_no_downloads_message)

        val recyclerView = binding.recyclerView

        val deletionCoordinator = DeletionCoordinator(
            editionsStandalone.editionsDeleter,
            lifecycleScope,
        )
        val adapter = DownloadedEditionsAdapter(
            context,
            editionsStandalone.editions.editionCoverProvider,
            editionsStandalone.downloadCoordinator,
            lifecycleScope,
        )

        val contentProvider = DownloadedEditionsFragmentContentProvider(
            editionsStandalone, editionsStandalone.downloadCoordinator, editionsStandalone.editionsDeleter, lifecycleScope,
        )

        contentProvider.contentFlow.onEach {
            // The coordinator and the adapter get the same list before the toolbar and visibility
            // are refreshed.
            deletionCoordinator.allEditions = it
            adapter.editions = it
            // The toolbar state is read from the coordinator's current selection, not from this
            // emission, so a new list re-applies whatever selection is already held.
            updateDeletionUI(deletionCoordinator.selectedEditions.isNotEmpty())
            updateView(it)
        }.launchIn(lifecycleScope)

        deletionCoordinator.selectedEditionsFlow.onEach {
            adapter.selectedEditions = it
            updateDeletionUI(deletionCoordinator.selectedEditions.isNotEmpty())
        }.launchIn(lifecycleScope)

        val layoutManager = EditionsGridLayoutManager(context)
        // The span lookup consults both the adapter and the layout manager, so it is attached
        // before the adapter is set.
        layoutManager.spanSizeLookup = DownloadedEditionsSpanSizeLookup(adapter, layoutManager)
        layoutManager.orientation = GridLayoutManager.VERTICAL
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DownloadedEditionsFragmentMarginDecoration(layoutManager))
        adapter.editionTappedFlow.onEach {
            // In edit mode a tap only adds or removes the edition from the selection and never
            // opens it.
            if (deletionCoordinator.isInEditMode) {
                deletionCoordinator.toggleEditionSelection(it)
            } else {
                editionsStandalone.editionTapHandler.handleTap(it)
            }
        }.launchIn(lifecycleScope)

        deleteToolbar = DeleteItemsToolbar(
            binding.mDeleteItemsToolbar.mDeleteItemsToolbar,
            binding.mDeleteItemsToolbar.mToolbarDeleteItemsEditInactive,
            binding.mDeleteItemsToolbar.mToolbarDeleteItemsEditActive,
            context.getString(R.string.ui_delete_issues),
            DownloadedEditionsDeleteIssuesAction(deletionCoordinator, adapter),
        )

        // The load starts after all collectors and the toolbar exist, so its emissions reach every
        // consumer.
        lifecycleScope.launch { contentProvider.load() }
    }

    private fun updateDeletionUI(hasDeletionCandidates: Boolean) {
        deleteToolbar?.update(hasDeletionCandidates)
    }

    private fun updateView(editions: List<Edition>) {
        // With an empty list the grid is removed from layout (GONE) and only the message shows.
        if (editions.isEmpty()) {
            binding.empty.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
        } else {
            binding.empty.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
        }
    }
}
