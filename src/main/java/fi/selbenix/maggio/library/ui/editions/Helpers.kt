/*
 * Helpers for an edition grid that keep each cell's cover and download overlays in step with the
 * cell's width and an edition's download state. The cover helpers scale the cover to the cell's
 * root width while keeping the edition's cover aspect ratio, then request a bitmap of that size.
 * The progress helpers pass new download information only to the visible view holder showing that
 * edition. They also set which overlay shows and how wide the download overlay is.
 */
package fi.selbenix.maggio.library.ui.editions

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionDownloadState
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder
import kotlin.math.max

/**
 * Only positions currently visible in a GridLayoutManager are scanned, so off-screen cells are
 * left to pick up state when they are bound. Any other layout manager makes this a no-op. The scan
 * stops at the first holder whose edition id matches.
 */
internal fun RecyclerView.updateDownloadInformation(downloadInformation: EditionDownloadInformation) {
    val layoutManager = (this.layoutManager as? GridLayoutManager) ?: return
    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
    for (position in firstVisibleItemPosition..lastVisibleItemPosition) {
        val viewHolder = (findViewHolderForAdapterPosition(position) as? EditionViewHolder) ?: continue
        val viewHolderEdition = viewHolder.edition ?: continue
        if (viewHolderEdition.id == downloadInformation.edition.id) {
            viewHolder.updateDownloadInformation(downloadInformation)
            return
        }
    }
}

internal fun configureCover(
    edition: Edition,
    binding: MRecyclerGridItemIssueBinding,
    coverBitmapProvider: EditionCoverBitmapProvider,
): Cancelable {
    val view = binding.mImage
    val width = binding.root.width
    // Height follows the cover's aspect ratio using integer division, e.g. a 600x800 cover in a
    // 300-wide cell gives 800 * 300 / 600 = 400. A cell not yet laid out has width 0, which gives
    // height 0.
    val height = edition.coverSize.height * width / edition.coverSize.width

    view.layoutParams = FrameLayout.LayoutParams(width, height)
    // The selection overlay gets the same size as the image so it covers exactly the cover area.
    binding.mSelectedIssueOverlay.layoutParams = FrameLayout.LayoutParams(width, height)

    // The returned Cancelable lets the caller stop the pending bitmap request, for example when
    // the holder is rebound. The callback writes into the image view captured here.
    return coverBitmapProvider.coverBitmapForEdition(
        edition,
        IntSize(width, height)
    ) { bitmap, _ ->
        view.setImageBitmap(bitmap)
    }
}

/**
 * Same size calculation as configureCover, but the existing layout params of the image and overlay
 * are left untouched; only the requested bitmap size uses the computed height.
 */
internal fun configureCoverWithoutResizing(
    edition: Edition,
    binding: MRecyclerGridItemIssueBinding,
    coverBitmapProvider: EditionCoverBitmapProvider,
): Cancelable {
    val view = binding.mImage
    val width = binding.root.width
    val height = edition.coverSize.height * width / edition.coverSize.width

    return coverBitmapProvider.coverBitmapForEdition(
        edition,
        IntSize(width, height)
    ) { bitmap, _ ->
        view.setImageBitmap(bitmap)
    }
}

/**
 * Shows at most one of the download and preparing overlays, chosen by download state. It then
 * resizes the download overlay from the progress fraction, measured against containerView.
 */
internal fun updateDownloadProgressView(containerView: View,
                                        downloadView: View,
                                        preparingView: View,
                                        downloadInformation: EditionDownloadInformation) {
    when (downloadInformation.state) {
        EditionDownloadState.DOWNLOADING -> {
            downloadView.setVisibility(View.VISIBLE)
            preparingView.setVisibility(View.GONE)
        }

        EditionDownloadState.PREPARING_FOR_PRESENTATION -> {
            downloadView.setVisibility(View.GONE)
            preparingView.setVisibility(View.VISIBLE)

            val layoutParams = preparingView.getLayoutParams()
            // The preparing overlay is stretched to the container's current height so it covers
            // the whole cell.
            layoutParams.height = containerView.height

            preparingView.requestLayout()
        }

        EditionDownloadState.COMPLETED, EditionDownloadState.CANCELLED, EditionDownloadState.FAILED -> {
            downloadView.setVisibility(View.GONE)
            preparingView.setVisibility(View.GONE)
        }
    }

    // Negative progress is treated as zero.
    val progress = max(downloadInformation.progress.toDouble(), 0.0).toFloat()

    val layoutParams = downloadView.layoutParams
    // The overlay shrinks as progress grows, e.g. container width 200 with progress 0.25 gives 200
    // - 50 = 150, and progress 1 gives 0. This runs in every state, including when the overlay is
    // hidden.
    val width = containerView.width - (containerView.width * progress).toInt()

    // An unchanged width skips the relayout. The height is then also left as it was, even if the
    // container height has changed.
    if (width == layoutParams.width) {
        return
    }

    layoutParams.width = width
    layoutParams.height = containerView.height
    downloadView.requestLayout()
}
