/*
 * Feeds a RecyclerView grid with one fixed header row followed by one cell per downloaded edition,
 * so adapter positions run one ahead of indexes into editions. Replacing editions rebinds
 * everything, while replacing selectedEditions only toggles the overlay on cells now visible. A
 * coroutine started at construction collects the coordinator's active downloads and pushes each to
 * the attached RecyclerView. Taps on a cover are emitted on a shared flow from the given scope,
 * and cover loading is deferred to a posted runnable that is cancelled on rebind or recycle.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover
import fi.selbenix.maggio.library.ui.editions.updateDownloadInformation
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class DownloadedEditionsAdapter(
    private val context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val scope: CoroutineScope
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), EditionTapSource {
    private val layoutInflater = LayoutInflater.from(context)

    /**
     * Set only while attached to a RecyclerView; while null, the download collector and
     * updateVisibleCells do nothing.
     */
    private var recyclerView: RecyclerView? = null

    var selectedEditions: Set<Edition> = emptySet()
        set(value) {
            field = value
            // Avoids a full rebind; cells off screen pick up the new selection later when
            // onBindViewHolder runs for them.
            updateVisibleCells()
        }

    var editions: List<Edition> = emptyList()
        set(value) {
            field = value
            @Suppress("NotifyDataSetChanged")
            notifyDataSetChanged()
        }

    /**
     * With no replay or extra buffer, a tap emitted while nothing collects is dropped, and emit
     * suspends until every current collector has received it.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    init {
        // Push download progress updates to the currently displayed cells
        downloadCoordinator.activeDownloadsFlow.onEach { downloadsById ->
            val recyclerView = recyclerView ?: return@onEach
            // Map keys are ignored; each value goes to the RecyclerView extension
            // updateDownloadInformation, not to the holder's private method of the same name.
            downloadsById.forEach { (_, info) ->
                recyclerView.updateDownloadInformation(info)
            }
        }.launchIn(scope)
    }

    private fun updateVisibleCells() {
        // Works only with a GridLayoutManager; any other layout manager leaves the overlays
        // unchanged.
        recyclerView?.let { recyclerView ->
            val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return@let

            val firstVisibleIndex = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleIndex = layoutManager.findLastVisibleItemPosition()

            (firstVisibleIndex..lastVisibleIndex).forEach { index ->
                (recyclerView.findViewHolderForAdapterPosition(index) as? EditionViewHolder)?.let { holder ->
                    holder.updateSelectedOverlay(
                        holder.edition?.let { edition ->
                            selectedEditions.contains(edition)
                        } ?: false
                    )

                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with three editions getItemCount is 4; position 0 is the header and positions 1
        // to 3 are editions.
        return if (position == 0) {
            DownloadedEditionsFragmentViewType.HEADER.ordinal
        } else {
            DownloadedEditionsFragmentViewType.EDITION.ordinal
        }
    }

    override fun getItemCount(): Int {
        return 1 + editions.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is an ordinal produced by getItemViewType, so indexing values() maps it back to
        // the same enum entry.
        return when (DownloadedEditionsFragmentViewType.values()[viewType]) {
            DownloadedEditionsFragmentViewType.HEADER -> {
                HeaderViewHolder(
                    MEditionsSectionHeaderBinding.inflate(
                        layoutInflater,
                        parent,
                        false
                    )
                )
            }
            DownloadedEditionsFragmentViewType.EDITION -> {
                EditionViewHolder(
                    MRecyclerGridItemIssueBinding.inflate(
                        layoutInflater,
                        parent,
                        false
                    ),
                    scope
                )
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EditionViewHolder) {
            // Subtracting one skips the header, so position 1 binds editions[0].
            val edition = editions[position - 1]

            holder.bind(
                edition = edition,
                selected = selectedEditions.contains(edition),
                downloadInformation = downloadCoordinator.activeDownloads[edition.id]
            )
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? EditionViewHolder)?.recycle()

        super.onViewRecycled(holder)
    }

    inner class EditionViewHolder(
        private val binding: MRecyclerGridItemIssueBinding,
        private val scope: CoroutineScope
    ) : RecyclerView.ViewHolder(binding.root) {
        private var loadCoverCancelable: Cancelable? = null

        var edition: Edition? = null

        fun bind(
            edition: Edition,
            downloadInformation: EditionDownloadInformation?,
            selected: Boolean
        ) {
            this.edition = edition

            // The posted block may run after the holder has been rebound or recycled; recycle sets
            // edition to null and rebinding replaces it, so the identity check drops stale work.
            binding.root.post {
                if (this.edition !== edition) return@post
                // Cancels the previous load first so an older cover cannot land on top of this
                // edition's cover.
                loadCoverCancelable?.cancel()
                loadCoverCancelable = configureCover(edition, binding, coverProvider)
                binding.mName.text = edition.title

                binding.root.requestLayout()

                downloadInformation?.let {
                    updateDownloadInformation(it)
                }
            }

            // The listener captures this bind's edition and is replaced on every bind.
            binding.mImage.setOnClickListener {
                scope.launch {
                    mutableEditionTappedFlow.emit(edition)
                }
            }

            // Applied at once, not inside the posted block, so the overlay is right on the first
            // frame.
            updateSelectedOverlay(selected)
        }

        fun recycle() {
            edition = null
            loadCoverCancelable?.cancel()
            // Clears the bitmap so a reused cell does not briefly show the previous edition's
            // cover.
            binding.mImage.setImageBitmap(null)
        }

        fun updateSelectedOverlay(selected: Boolean) {
            binding.mSelectedIssueOverlay.isVisible = selected
        }

        private fun updateDownloadInformation(information: EditionDownloadInformation) =
            updateDownloadProgressView(
                binding.mImage,
                binding.mIssueLoadingProgress,
                binding.mPreparingSpinner.root,
                information
            )
    }

    inner class HeaderViewHolder(private val binding: MEditionsSectionHeaderBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * The header's content never changes, so it is set once at creation and onBindViewHolder
         * does nothing for it.
         */
        init {
            binding.mSectionTitle.text = context.getString(R.string.ui_tab_title_downloads)
            binding.mSectionIndicator.isVisible = false
        }
    }
}
