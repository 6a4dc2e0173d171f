/*
 * Shows one edition cell in the grid, with its cover, title and download progress overlay, and
 * passes taps on the cover into a flow shared with the adapter that created the holder. bind
 * records the edition at once but posts the view work to run later; that posted block does nothing
 * if bind or recycle has run again in the meantime. recycle clears the recorded edition, cancels
 * any pending cover load and blanks the image and progress. updateDownloadInformation can also be
 * called on its own to refresh only the progress overlay.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class EditionViewHolder(
    private val binding: MRecyclerGridItemIssueBinding,
    private val coverProvider: EditionCoverBitmapProvider,
    private val mutableEditionTappedFlow: MutableSharedFlow<Edition>,
    private val scope: CoroutineScope
) : RecyclerView.ViewHolder(binding.root) {
    /**
     * Holds the edition from the most recent bind, or null after recycle. The posted block in bind
     * compares it by reference to decide whether its work is still current.
     */
    var edition: Edition? = null

    private var loadCoverCancelable: Cancelable? = null

    fun bind(edition: Edition, downloadInformation: EditionDownloadInformation?) {
        this.edition = edition
        // The view work runs on a later main-thread pass. By then the holder may have been rebound
        // to another edition or recycled, and the reference check drops the stale block.
        binding.root.post {
            if (this.edition !== edition) return@post
            // Any cover load started by an earlier bind of this holder is cancelled before its
            // handle is replaced by the new one.
            loadCoverCancelable?.cancel()
            loadCoverCancelable = configureCover(edition, binding, coverProvider)
            binding.mName.text = edition.title
            binding.root.requestLayout()
            if (downloadInformation != null) {
                updateDownloadInformation(downloadInformation)
            }
        }

        binding.mImage.setOnClickListener {
            // Emitting to a MutableSharedFlow with no buffer suspends until its collectors take
            // the value, so the emit is launched in scope instead of running in the listener.
            scope.launch { mutableEditionTappedFlow.emit(edition) }
        }
    }

    fun recycle() {
        edition = null
        // Cancels the cover load but keeps the handle; the next bind cancels it again harmlessly
        // before replacing it.
        loadCoverCancelable?.cancel()
        binding.mImage.setImageBitmap(null)
        binding.mIssueLoadingProgress.visibility = View.GONE
    }

    fun updateDownloadInformation(information: EditionDownloadInformation) {
        binding.mPreparingSpinner.let {
            updateDownloadProgressView(binding.mImage, binding.mIssueLoadingProgress, it.root, information)
        }
    }
}
