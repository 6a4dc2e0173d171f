/*
 * Shows one header row followed by one grid cell per bookmark, reports taps on a cell's cover
 * through a shared flow, and keeps selection overlays in step with a selected set. Adapter
 * positions map to bookmarks by subtracting one for the header. Setting the bookmarks list sends
 * either removal notices or a full refresh. Setting the selected set changes only the on-screen
 * cells, using the RecyclerView reference held between attach and detach. Each bookmark holder
 * defers its cover and title setup to a posted runnable, and that runnable is skipped if the
 * holder has since been rebound or recycled.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.BookmarkCellBinding
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.ui.loadImageWithPlaceholders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * A recycler view adapter that displays a collection of [Bookmark]s together with a header.
 */
public class EditionBookmarksAdapter(
    private val context: Context,
    private val scope: CoroutineScope,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), BookmarkTapSource {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * This is set in onAttachedToRecyclerView and cleared on detach. While it is null, selection
     * changes only reach cells when they are bound or attached.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * This flow has no replay. When nothing is collecting, an emitted bookmark is dropped rather
     * than kept for later collectors.
     */
    private val mutableBookmarkTappedFlow: MutableSharedFlow<Bookmark> = MutableSharedFlow()
    public override val bookmarkTappedFlow: SharedFlow<Bookmark> = mutableBookmarkTappedFlow.asSharedFlow()

    public var bookmarks: List<Bookmark> = listOf()
        set(value) {
            val oldValue = field
            field = value
            if (oldValue != field) {
                // When bookmarks were only removed, notify the removals from the highest
                // position down so that the remaining positions stay valid.
                if (oldValue.size > field.size && oldValue.containsAll(field)) {
                    // Example: old [A, B, C, D] and new [A, C] give remove {B, D}, indexes [1, 3],
                    // and removal notices at positions 4 and then 2.
                    val remove = oldValue - field.toSet()
                    val indexes = remove.map { oldValue.indexOf(it) }
                    indexes.reversed().forEach {
                        // Adding one skips the header, which always occupies position 0.
                        notifyItemRemoved(it + 1)
                    }
                } else {
                    // Additions, reorders, replacements and equal-size edits all fall through to a
                    // full rebind.
                    notifyDataSetChanged()
                }
            }
        }

    public var selectedBookmarks: Set<Bookmark> = emptySet()
        set(value) {
            field = value
            // Only on-screen cells are refreshed here. Other cells pick up the selection when they
            // are next bound or attached.
            updateVisibleCells()
        }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    private fun updateVisibleCells() {
        val recyclerView = recyclerView ?: return
        // Only a GridLayoutManager can report visible positions here. With any other layout
        // manager, this method returns without updating any cell.
        val gridLayoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition()
        for (i in firstVisibleItemPosition..lastVisibleItemPosition) {
            (recyclerView.findViewHolderForAdapterPosition(i) as? BookmarkViewHolder)?.let { viewHolder ->
                val isSelected = viewHolder.bookmark?.let { selectedBookmarks.contains(it) } == true
                // A holder with no bookmark, such as one that was just recycled, is shown as
                // unselected.
                viewHolder.updateSelectedOverlay(isSelected)
            }
        }
    }

    override fun getItemCount(): Int {
        return bookmarks.size + 1 // Add one for the header row
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            // getItemViewType returns the ordinal, and onCreateViewHolder indexes values() with it
            // to get the enum back, so the two must stay paired.
            0 -> EditionBookmarksFragmentViewType.HEADER.ordinal
            else -> EditionBookmarksFragmentViewType.BOOKMARK.ordinal
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewType = EditionBookmarksFragmentViewType.values()[viewType]
        return when (viewType) {
            EditionBookmarksFragmentViewType.HEADER -> {
                val headerCellBinding = MEditionsSectionHeaderBinding.inflate(layoutInflater, parent, false)
                HeaderViewHolder(headerCellBinding)
            }
            EditionBookmarksFragmentViewType.BOOKMARK -> {
                val binding = BookmarkCellBinding.inflate(layoutInflater, parent, false)
                BookmarkViewHolder(binding, scope)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is BookmarkViewHolder -> {
                // Position 1 maps to bookmarks[0]. The header at position 0 never reaches this
                // branch because it is bound to a HeaderViewHolder.
                val bookmark = bookmarks[position - 1]
                holder.bind(bookmark, selectedBookmarks.contains(bookmark))
            }
            else -> Unit
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Once this is null, updateVisibleCells does nothing until the adapter is attached again.
        this@EditionBookmarksAdapter.recyclerView = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is BookmarkViewHolder -> holder.recycle()
            else -> Unit
        }
        super.onViewRecycled(holder)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        (holder as? BookmarkViewHolder)?.let { viewHolder ->
            val isSelected = viewHolder.bookmark?.let { selectedBookmarks.contains(it) } == true
            // A cell that comes onto the screen after a selection change picks up the current
            // selected set here without needing a rebind.
            viewHolder.updateSelectedOverlay(isSelected)
        }
    }

    public inner class BookmarkViewHolder(
        private val binding: BookmarkCellBinding,
        private val scope: CoroutineScope,
    ) : RecyclerView.ViewHolder(binding.root) {

        private var loadImageJob: Job? = null
        public var bookmark: Bookmark? = null

        private fun configureCover(bookmark: Bookmark) {
            bookmark.thumbnailUrl?.toString()?.let {
                // The width comes from the cell's current layout and the height is always 144 dp.
                // At a density of 2, for example, the height is 288 px.
                val imageSize = IntSize(
                    binding.root.width,
                    Helpers.convertDpToPixels(context, 144.0f).toInt()
                )
                val scaledImageUrl = ScaledImageUrlProvider.scaledImageUrl(
                    it,
                    imageSize,
                    1,
                    ScaledImageUrlProvider.ScaledImageMode.CROP,
                )
                loadImageWithPlaceholders(
                    binding.mImage.context,
                    scaledImageUrl,
                    imageSize,
                    binding.mImage,
                )
            }
        }

        public fun bind(bookmark: Bookmark, selected: Boolean) {
            this.bookmark = bookmark
            // The cover, title and layout request run in a later message instead of during bind.
            // configureCover therefore reads the cell width at that later time.
            binding.root.post {
                // Identity is compared because the holder may have been rebound to another
                // bookmark or recycled before this runnable runs. A stale runnable must not
                // overwrite the newer content.
                if (this.bookmark !== bookmark) return@post
                configureCover(bookmark)
                binding.mName.text = bookmark.description
                binding.root.requestLayout()
            }

            // The listener captures the bind parameter rather than the field, so a tap emits the
            // bookmark bound at that moment. Each bind replaces the previous listener.
            binding.mImage.setOnClickListener {
                // The emit is launched in the adapter's scope because emit is a suspending call
                // and the click callback is not.
                scope.launch {
                    mutableBookmarkTappedFlow.emit(bookmark)
                }
            }

            // The overlay is set at once, unlike the cover and title, so selection state appears
            // as soon as the cell is bound.
            updateSelectedOverlay(selected)
        }

        public fun updateSelectedOverlay(selected: Boolean) {
            binding.mSelectedIssueOverlay.visibility = if (selected) View.VISIBLE else View.GONE
        }

        public fun recycle() {
            // Clearing the bookmark makes any pending posted runnable skip its work. It also makes
            // selection refreshes treat this cell as unselected.
            bookmark = null
            loadImageJob?.cancel()
            // Removing the bitmap stops a reused cell from briefly showing the previous bookmark's
            // cover.
            binding.mImage.setImageBitmap(null)
        }
    }

    public inner class HeaderViewHolder(
        private val binding: MEditionsSectionHeaderBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        init {
            // The header content is fixed, so it is set once at creation. onBindViewHolder leaves
            // header holders untouched.
            binding.mSectionTitle.text = context.getString(R.string.ui_tab_title_bookmarks)
            binding.mSectionIndicator.visibility = View.GONE
        }
    }
}
