/*
 * Shows an editorial section as a grid: a header row with a colored title, followed by one row per
 * edition from editorialProductsContent. Edition rows are EditionViewHolder instances that get the
 * shared tap flow and scope, so taps come out through editionTappedFlow. Download state reaches
 * rows in two ways: at bind time from downloadCoordinator.activeDownloads, and later from the init
 * collector, which pushes each active download to the attached RecyclerView. The RecyclerView
 * reference is held only between onAttachedToRecyclerView and onDetachedFromRecyclerView.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.standalone.databinding.SpringboardEditorialProductsHeaderBinding
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder
import fi.selbenix.maggio.library.ui.editions.updateDownloadInformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EditionsEditorialProductsAdapter(
    context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val editorialProductsContent: EditorialProductsContent,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val scope: CoroutineScope,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), EditionTapSource {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    private var recyclerView: RecyclerView? = null
    /**
     * This flow has no replay or buffer, so an edition emitted while nothing collects
     * editionTappedFlow is dropped. Callers only see the read-only view below.
     */
    private val mutableEditionTappedFlow: MutableSharedFlow<Edition> = MutableSharedFlow()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()
    init {
        // The collector runs as long as scope lives, whether or not the adapter is attached. Each
        // emission re-applies every active download, not only the one that changed. If
        // recyclerView is null, that emission is skipped.
        downloadCoordinator.activeDownloadsFlow.onEach { activeDownloads ->
            recyclerView?.let { recyclerView ->
                activeDownloads.values.forEach { downloadInformation ->
                    recyclerView.updateDownloadInformation(downloadInformation)
                }
            }
        }.launchIn(scope)
    }

    /**
     * Only position 0 is the header. For example, with 3 editions, positions 1 to 3 map to
     * EDITION.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            EditionsSpringboardFragmentViewType.EDITORIAL_HEADER.ordinal
        } else {
            EditionsSpringboardFragmentViewType.EDITION.ordinal
        }
    }

    override fun getItemCount(): Int {
        // The +1 is for the header row, so an empty editions list still gives one item: the header
        // alone.
        return editorialProductsContent.editions.size + 1
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the ordinal returned by getItemViewType, so indexing values() recovers the
        // same enum constant.
        return when (EditionsSpringboardFragmentViewType.values()[viewType]) {
            EditionsSpringboardFragmentViewType.EDITORIAL_HEADER -> HeaderViewHolder(
                SpringboardEditorialProductsHeaderBinding.inflate(layoutInflater, parent, false),
            )
            EditionsSpringboardFragmentViewType.EDITION -> EditionViewHolder(
                MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false),
                coverProvider,
                mutableEditionTappedFlow,
                scope,
            )
            // getItemViewType never returns PRODUCT here, so this branch throws only if a PRODUCT
            // view type somehow reaches this adapter.
            EditionsSpringboardFragmentViewType.PRODUCT -> error("Latest edition should not be in a section")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind(
                editorialProductsContent.title,
                editorialProductsContent.titleColor,
            )
            is EditionViewHolder -> {
                // Shift by one for the header: position 1 binds editions[0].
                val edition = editorialProductsContent.editions[position - 1]
                // This is null when the edition has no active download. Passing the current state
                // lets the row show progress before the next flow emission arrives.
                val downloadInformation = downloadCoordinator.activeDownloads[edition.id]
                holder.bind(edition, downloadInformation)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Only edition rows have cleanup; the header holds nothing but text.
        if (holder is EditionViewHolder) {
            holder.recycle()
        }
        super.onViewRecycled(holder)
    }

    inner class HeaderViewHolder(
        private val binding: SpringboardEditorialProductsHeaderBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(title: String, titleColor: ColorGroup) {
            binding.title.text = title
            // The color is resolved through the view's context, so it matches the theme in effect
            // at bind time.
            binding.title.setTextColor(titleColor.colorForCurrentTheme(binding.root.context))
        }
    }
}
