/*
 * Adapter for one collapsible section inside a larger grid. Position 0 is always the section
 * header, and when the section is expanded positions 1 to n map to the section's editions. Tapping
 * the header flips the collapsed state and sends range insert or remove notifications. Expanding a
 * section that has no editions instead emits the section on sectionExpandedFlow so it can be
 * loaded. Edition taps from the holders surface on editionTappedFlow. Download progress from the
 * coordinator is pushed into visible views only while the adapter is attached to a RecyclerView
 * and expanded.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.updateDownloadInformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EditionsCollapsibleSectionAdapter(
    context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val scope: CoroutineScope,
    var sectionModel: EditionsSection,
    private var isCollapsed: Boolean = true,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    EditionTapSource {

    /**
     * Set only between onAttachedToRecyclerView and onDetachedFromRecyclerView. The download
     * collector ignores updates while it is null.
     */
    private var recyclerView: RecyclerView? = null
    private val layoutInflater = LayoutInflater.from(context)

    /**
     * The same flow is passed to every EditionViewHolder this adapter creates, so taps from all
     * its cells arrive on editionTappedFlow.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow = mutableEditionTappedFlow.asSharedFlow()

    private val mutableSectionExpandedFlow = MutableSharedFlow<EditionsSection>()
    val sectionExpandedFlow = mutableSectionExpandedFlow.asSharedFlow()

    init {
        // The collector lives as long as scope does, not only while the adapter is attached. In a
        // collapsed section no edition views are shown, so updates are skipped.
        downloadCoordinator.activeDownloadsFlow
            .onEach {
                val recyclerView = recyclerView
                if (recyclerView != null) {
                    if (isCollapsed) return@onEach

                    it.values.forEach { information ->
                        recyclerView.updateDownloadInformation(information)
                    }
                }
            }.launchIn(scope)
    }

    /**
     * For example, a section with 5 editions reports 1 item when collapsed and 6 when expanded. An
     * empty section reports 1 item in either state.
     */
    override fun getItemCount(): Int {
        return if (isCollapsed) {
            1
        } else {
            sectionModel.editions.size + 1
        }
    }

    override fun getItemViewType(position: Int) = if (position == 0) {
        // The ordinals are shared with the sibling adapters because the controller's ConcatAdapter
        // does not isolate view types, and its span lookup reads them.
        EditionsProductFragmentViewType.HEADER.ordinal
    } else {
        EditionsProductFragmentViewType.EDITION.ordinal
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.bind(sectionModel.title, isCollapsed)
            holder.itemView.setOnClickListener { toggle() }
        } else if (holder is EditionViewHolder) {
            // Position 0 is the header, so position 3 binds editions[2].
            val edition = sectionModel.editions[position - 1]
            // The initial progress comes from the coordinator's current snapshot. Later changes
            // arrive through the collector started in init.
            val downloadInfo = downloadCoordinator.activeDownloads[edition.id]
            holder.bind(edition, downloadInfo)
        }
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Relies on viewType being an enum ordinal. This adapter only produces HEADER and EDITION,
        // so LATEST_EDITION is treated as an error.
        return when (EditionsProductFragmentViewType.values()[viewType]) {
            EditionsProductFragmentViewType.LATEST_EDITION -> throw IllegalStateException("Latest edition should not be in a section")
            EditionsProductFragmentViewType.HEADER -> HeaderViewHolder(
                MEditionsSectionHeaderBinding.inflate(
                    layoutInflater,
                    group,
                    false
                )
            )

            EditionsProductFragmentViewType.EDITION -> EditionViewHolder(
                MRecyclerGridItemIssueBinding.inflate(layoutInflater, group, false),
                coverProvider,
                mutableEditionTappedFlow,
                scope
            )
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? EditionViewHolder)?.recycle()
        super.onViewRecycled(holder)
    }

    private fun toggle() {
        // Example: collapsing a section with 4 editions removes positions 1 to 4, and expanding it
        // inserts them again.
        isCollapsed = !isCollapsed
        if (sectionModel.editions.isNotEmpty()) {
            if (isCollapsed) {
                notifyItemRangeRemoved(1, sectionModel.editions.size)
            } else {
                notifyItemRangeInserted(1, sectionModel.editions.size)
            }
        } else if (!isCollapsed) {
            // An empty section being expanded asks for its editions to be loaded
            launchWithOuterScope(scope) {
                mutableSectionExpandedFlow.emit(sectionModel)
            }
        }
        // Rebinds the header so its indicator rotation follows the new state.
        notifyItemChanged(0)
    }

    /**
     * Forces the expanded state after sectionModel has been replaced. The animated path inserts
     * every edition at position 1, which matches the display only if no editions were shown
     * before; otherwise the whole adapter is refreshed.
     */
    fun updateVisibleItems(animated: Boolean) {
        isCollapsed = false
        if (animated) {
            notifyItemRangeInserted(1, sectionModel.editions.size)
        } else {
            notifyDataSetChanged()
        }
    }

    inner class HeaderViewHolder(
        private val binding: MEditionsSectionHeaderBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(title: String, collapsed: Boolean) {
            binding.mSectionTitle.text = title
            // The indicator is rotated 90 degrees when the section is expanded and 0 when it is
            // collapsed.
            binding.mSectionIndicator.rotation = if (collapsed) 0.toFloat() else 90f
        }
    }
}
