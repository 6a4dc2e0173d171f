package fi.selbenix.maggio.library.ui.editions.downloads

import fi.selbenix.maggio.library.ui.DeleteItemsToolbar

/**
 * What the delete toolbar of the downloaded editions does: deletion mode selects editions in the
 * grid, the select button selects all or none, and delete removes the selected editions.
 */
class DownloadedEditionsDeleteIssuesAction(
    private val deletionCoordinator: DeletionCoordinator,
    private val adapter: DownloadedEditionsAdapter,
) : DeleteItemsToolbar.Listener {
    override fun viewContainsItems(): Boolean = adapter.editions.isNotEmpty()

    override fun onSelectButton() {
        deletionCoordinator.toggleSelectAllEditions()
    }

    override fun onDeleteButton() {
        deletionCoordinator.deleteSelectedEditions()
    }

    override fun onDone() {
        deletionCoordinator.disableEditMode()
    }

    override fun onItemDeletionModeActivated() {
        deletionCoordinator.enableEditMode()
    }
}
