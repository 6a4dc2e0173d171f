/*
 * Resolves a requested edition, shows its cover and then either opens it at once if it is already
 * downloaded or starts or follows its download. While downloading, two flows collected in the
 * given scope update the cover's progress views and close the view when the coordinator asks to
 * open this same edition. The edition being downloaded is kept so that cancelDownload can cancel
 * it. Every route that finishes calls close, which resets the cover, shows the spinner and emits
 * on viewShouldClose.
 */
package fi.selbenix.maggio.library.ui.editions

import android.content.Context
import androidx.core.view.isVisible
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.editions.openEditionAsync
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.getEditionUpdatingFeedIfNeeded
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionOpenerBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EditionOpenerFragmentController(
    private val context: Context,
    private val editionsStandalone: EditionsStandalone,
    private val binding: MFragmentEditionOpenerBinding,
    private val scope: CoroutineScope,
) {
    /**
     * Has no replay or buffer, so a close event reaches only collectors already subscribed to
     * viewShouldClose; if none are subscribed, the event is lost.
     */
    private val closeFlow = MutableSharedFlow<Unit>()
    /**
     * Set only while a download started from openEdition is pending, and cleared when the
     * coordinator's open request arrives or cancelDownload runs.
     */
    private var downloadingEdition: Edition? = null

    val viewShouldClose: SharedFlow<Unit>
        get() = closeFlow.asSharedFlow()

    /**
     * Returns true when the edition opened or a download is being followed, and false when the
     * edition can't be resolved or opening failed.
     */
    suspend fun openEdition(info: EditionOpeningInfo): Boolean {
        val edition = getEditionUpdatingFeedIfNeeded(editionsStandalone, info) ?: return false

        val isDownloaded =
            editionsStandalone.editions.downloadedEditionsProvider.isEditionDownloaded(edition.id)

        configureCover(edition, binding.editionOpenerCover, editionsStandalone.editions.editionCoverProvider)

        if (isDownloaded) {
            val error = editionsStandalone.editions.editionPresenter.openEditionAsync(
                edition, context, info.page
            )

            if (error != null) {
                Log.warn { "Error opening edition: $error" }
            } else {
                close()
                return true
            }
        } else {
            downloadingEdition = edition

            // Checked before anything is collected so that an existing download is followed rather
            // than started twice.
            val isAlreadyDownloading = editionsStandalone.downloadCoordinator.activeDownloads[edition.id] != null

            editionsStandalone.downloadCoordinator.activeDownloadsFlow.onEach {
                val mImage = binding.editionOpenerCover.mImage
                val mIssueLoadingProgress = binding.editionOpenerCover.mIssueLoadingProgress
                val mPreparingSpinner = binding.editionOpenerCover.mPreparingSpinner.root

                // Only the entry keyed by this edition's id updates the views; emissions without
                // it are skipped.
                updateDownloadProgressView(
                    mImage,
                    mIssueLoadingProgress,
                    mPreparingSpinner,
                    it[edition.id] ?: return@onEach,
                )
            }.launchIn(scope)

            editionsStandalone.downloadCoordinator.openEditionRequestFlow.onEach {
                if (it.edition.id == edition.id) {
                    downloadingEdition = null

                    close()
                }
            }.launchIn(scope)

            if (!isAlreadyDownloading) {
                editionsStandalone.downloadCoordinator.download(edition, info.page)
            }

            return true
        }

        // Reached only when a downloaded edition failed to open, so the view is left open.
        return false
    }

    fun cancelDownload() {
        // Runs even when nothing is downloading, so a pending open-after-download request is
        // always dropped.
        editionsStandalone.downloadCoordinator.cancelOpenEditionAfterDownload()

        val edition = downloadingEdition ?: return
        downloadingEdition = null

        // Cancelling runs in a coroutine so that this non-suspending method can be called from UI
        // callbacks.
        launchWithOuterScope(scope) {
            editionsStandalone.downloadCoordinator.cancel(edition)
        }
    }

    suspend fun close() {
        with(binding) {
            editionOpenerCover.mImage.setImageDrawable(null)
            editionOpenerCover.mImage.isVisible = false

            editionOpenerSpinner.isVisible = true
        }

        closeFlow.emit(Unit)
    }
}
