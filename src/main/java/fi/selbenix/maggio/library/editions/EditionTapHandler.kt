/*
 * Decides what a tap on an edition does: open it, cancel its running download, or start a download
 * through the coordinator. The init block also opens any edition that arrives on the coordinator's
 * open-request flow. Opens from that flow record a breadcrumb on success, while direct opens from
 * handleTap do not.
 */
package fi.selbenix.maggio.library.editions

import android.content.Context

import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EditionTapHandler(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val editionsPresenter: EditionPresenter,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    scope: CoroutineScope,
) {

    init {
        // Collection runs in the given scope, so requests stop being handled once that scope is
        // cancelled.
        downloadCoordinator.openEditionRequestFlow
            .onEach { information ->
                val edition = information.edition
                val pageToOpen = information.pageToOpen
                // A breadcrumb is recorded only when opening succeeds; failure adds nothing.
                val callback = { openError: OpenError? ->
                    if (openError == null) {
                        RichieErrorReporting.addBreadcrumb(
                            "Opened edition, id: ${edition.id}, title: ${edition.productTag} / ${edition.title}",
                        )
                    }
                }
                // A null page calls the overload without a page argument instead of passing some
                // default page.
                if (pageToOpen != null) {
                    editionsPresenter.openEdition(edition, context, pageToOpen, callback)
                } else {
                    editionsPresenter.openEdition(edition, context, callback)
                }
            }
            .launchIn(scope)
    }

    fun handleTap(edition: Edition, pageToOpen: Int? = null) {
        when {
            downloadedEditionsProvider.isEditionDownloaded(edition.id) -> {
                // Clears the coordinator's pending open-after-download request before this edition
                // is opened directly.
                downloadCoordinator.cancelOpenEditionAfterDownload()
                if (pageToOpen != null) {
                    // Direct opens pass an empty callback, so they add no breadcrumb, unlike opens
                    // from the request flow.
                    editionsPresenter.openEdition(edition, context, pageToOpen) { }
                } else {
                    editionsPresenter.openEdition(edition, context) { }
                }
            }
            else -> {
                // Whether this edition's id has an entry here decides between cancelling a
                // download and starting one.
                val information = downloadCoordinator.activeDownloads[edition.id]
                if (information != null) {
                    // Tapping an edition that is being downloaded cancels the download.
                    information.cancelCallback()
                } else {
                    // The requested page is passed to the coordinator together with the edition.
                    downloadCoordinator.download(edition, pageToOpen)
                }
            }
        }
    }
}
