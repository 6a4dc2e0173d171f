package fi.selbenix.maggio.library.ui.editions.downloads

import androidx.recyclerview.widget.GridLayoutManager

/**
 * The header row spans the whole grid width; every edition takes one cell.
 */
class DownloadedEditionsSpanSizeLookup(
    private val adapter: DownloadedEditionsAdapter,
    private val layoutManager: GridLayoutManager,
) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int =
        when (DownloadedEditionsFragmentViewType.values()[adapter.getItemViewType(position)]) {
            DownloadedEditionsFragmentViewType.HEADER -> layoutManager.spanCount
            DownloadedEditionsFragmentViewType.EDITION -> 1
        }
}
