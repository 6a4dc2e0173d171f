/*
 * Shows one edition as a single-row list item and keeps that row up to date. At construction it
 * subscribes in the given scope to the active-downloads and deleted-edition flows, so progress
 * changes rebind the visible holder and a deletion of this edition triggers a full rebind. Taps on
 * the button or the cover emit the current edition into editionTappedFlow. The holder reads its
 * layout variant from the root view's tag and sizes the container and cover from the attached
 * RecyclerView's measured size.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Layout
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionsDeleter
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.EditionsLatestEditionViewBinding
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.ui.config.configureButtonStyle
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The edition is mutable, and the listeners and rebinds read it at the time they run, so replacing
 * it takes effect on the next event or bind.
 */
class LatestEditionAdapter internal constructor(
    private val context: Context,
    var edition: Edition,
    private val coverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val editionsDeleter: EditionsDeleter,
    private val scope: CoroutineScope,
    private val uiConfiguration: UiConfiguration,
    private val libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
    private val buttonTitleProvider: () -> CharSequence,
) : RecyclerView.Adapter<LatestEditionAdapter.LatestEditionViewHolder>(), EditionTapSource {
    /**
     * Set on attach and cleared on detach; every use treats it as optional and quietly does
     * nothing or falls back when it is null.
     */
    private var recyclerView: RecyclerView? = null
    private val layoutInflater = LayoutInflater.from(context)

    /**
     * With no replay or buffer, emit suspends until current collectors take the value, and a tap
     * with no collector is dropped, so emits run in launched coroutines rather than on the click
     * thread.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow: SharedFlow<Edition>

    init {
        editionTappedFlow = mutableEditionTappedFlow.asSharedFlow()

        // Updates for other editions are ignored; only an entry keyed by the current edition's id
        // reaches the view.
        downloadCoordinator
            .activeDownloadsFlow
            .onEach { downloads ->
                val downloadInformation = downloads[edition.id] ?: return@onEach
                updateDownloadInformation(downloadInformation)
            }.launchIn(scope)

        editionsDeleter
            .deletedEditionFlow
            .onEach { deletedEdition ->
                val latest = edition
                // Compares ids rather than whole objects, so a deleted copy with different fields
                // still matches.
                if (deletedEdition.id == latest.id) {
                    // Rebinding reads activeDownloads again, so the row drops any progress that no
                    // longer applies.
                    notifyDataSetChanged()
                }
            }.launchIn(scope)
    }

    private fun updateDownloadInformation(value: EditionDownloadInformation) {
        val recyclerView = recyclerView ?: return
        // Only a GridLayoutManager is accepted, then cast to LinearLayoutManager, its superclass,
        // to reach findFirstVisibleItemPosition. Any other manager, an empty list, or a first
        // visible holder of another type yields null and no update.
        val latestEditionViewHolder =
            recyclerView.layoutManager
                ?.takeIf { it is GridLayoutManager }
                ?.let { it as LinearLayoutManager }
                ?.findFirstVisibleItemPosition()
                ?.let { recyclerView.findViewHolderForAdapterPosition(it) }
                ?.takeIf { it is LatestEditionViewHolder }

        latestEditionViewHolder?.let {
            it as LatestEditionViewHolder
            it.bind(edition = edition, downloadInformation = value)
        }
    }

    /**
     * Every position reports the same view type from the shared EditionsProductFragmentViewType
     * enum.
     */
    override fun getItemViewType(position: Int): Int =
        EditionsProductFragmentViewType.LATEST_EDITION.ordinal

    /**
     * Always exactly one row, even before anything has loaded.
     */
    override fun getItemCount(): Int = 1

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): LatestEditionViewHolder {
        val binding = EditionsLatestEditionViewBinding.inflate(layoutInflater, parent, false)
        val colorsConfiguration = uiConfiguration.colorsConfiguration
        // The button first gets the app-wide normal style; a display config, when present, then
        // overrides it with the latest-issue default style.
        colorsConfiguration.setButtonStyleNormal(
            binding.latestEditionDownloadReadButton,
            uiConfiguration.getButtonStyle(false),
        )
        libraryEditionsDisplayConfig?.let {
            binding.latestEditionDownloadReadButton.configureButtonStyle(it.latestIssue.defaultButton)
        }

        // Picks the light or dark value according to the theme current when the holder is created,
        // so a later theme change needs new holders.
        val textConfiguration =
            ColorGroup(
                light = Color.WHITE,
                dark = 0xFF707070.toInt(),
            ).colorForCurrentTheme(context)

        binding.latestEditionTitle.setTextColor(textConfiguration)
        binding.latestEditionDescription.setTextColor(textConfiguration)

        binding.latestEditionDownloadReadButton.setOnClickListener {
            scope.launch { mutableEditionTappedFlow.emit(edition) }
        }

        binding.latestEditionCover.setOnClickListener {
            scope.launch { mutableEditionTappedFlow.emit(edition) }
        }

        return LatestEditionViewHolder(binding)
    }

    override fun onBindViewHolder(
        holder: LatestEditionViewHolder,
        position: Int,
    ) {
        // A missing entry gives null, and bind then leaves the progress views untouched.
        holder.bind(edition, downloadCoordinator.activeDownloads[edition.id])
    }

    override fun onDetachedFromRecyclerView(view: RecyclerView) {
        super.onDetachedFromRecyclerView(view)
        recyclerView = null
    }

    inner class LatestEditionViewHolder(
        private val binding: EditionsLatestEditionViewBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        private var loadCoverCancelable: Cancelable? = null

        @SuppressLint("ClickableViewAccessibility")
        fun bind(
            edition: Edition,
            downloadInformation: EditionDownloadInformation?,
        ) {
            // Deferred with post so it runs after layout, when the RecyclerView and root have
            // non-zero measured sizes; requestLayout then applies the changed layout params.
            binding.root.post {
                val layoutType = layoutType
                val targetHeight = targetHeight(layoutType)
                configureContainer(targetHeight)
                configureCover(edition, layoutType, targetHeight)
                binding.root.requestLayout()
            }

            binding.latestEditionTitle.text = edition.title

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                binding.latestEditionTitle.justificationMode =
                    Layout.JUSTIFICATION_MODE_INTER_WORD
            }

            binding.latestEditionDownloadReadButton.text = buttonTitleProvider()

            val latestEditionDescription = binding.latestEditionDescription
            if (!edition.description.isNullOrEmpty()) {
                latestEditionDescription.isVisible = true
                // The touch listener is only set for narrow and wide layouts; compact still
                // scrolls through the movement method.
                if (this.layoutType != LayoutType.COMPACT) {
                    // Keep the parent from stealing touches while the description can scroll
                    latestEditionDescription.setOnTouchListener { _, _ ->
                        val singleLineHeight =
                            latestEditionDescription.layout.getLineTop(0)
                        // Height of all text, from the top of the first line to the bottom of the
                        // last line.
                        val textHeight =
                            latestEditionDescription.layout.getLineBottom(
                                latestEditionDescription.lineCount - 1,
                            ) - singleLineHeight
                        // Only text taller than the view can scroll, so only then is the
                        // RecyclerView asked not to intercept the gesture.
                        if (textHeight > latestEditionDescription.height) {
                            recyclerView?.requestDisallowInterceptTouchEvent(true)
                        }
                        // Returning false lets the TextView still handle the event and scroll.
                        false
                    }
                }
                latestEditionDescription.movementMethod = ScrollingMovementMethod.getInstance()
                latestEditionDescription.text = edition.description
            } else {
                latestEditionDescription.isVisible = false
            }
            if (downloadInformation != null) {
                updateDownloadProgressView(
                    containerView = binding.latestEditionCover,
                    downloadView = binding.issueLoadingProgress,
                    preparingView = binding.issuePreparingSpinner.root,
                    downloadInformation = downloadInformation,
                )
            }
        }

        /**
         * The tag comes from the inflated layout variant; any other tag, including none, throws
         * IllegalStateException.
         */
        private val layoutType: LayoutType
            get() =
                when (binding.root.tag) {
                    "compact" -> LayoutType.COMPACT
                    "narrow" -> LayoutType.NARROW
                    "wide" -> LayoutType.WIDE
                    else -> error("Unknown layout type")
                }

        /**
         * MATCH_PARENT serves as a "leave unchanged" value for compact layouts, no attached
         * RecyclerView, or a not-yet-measured one. Landscape 2000x1000 gives 900 (90% of height);
         * portrait 1080x1920 gives 810 (75% of width).
         */
        private fun targetHeight(layoutType: LayoutType): Int {
            val recyclerView = recyclerView ?: return ViewGroup.LayoutParams.MATCH_PARENT
            if (layoutType == LayoutType.COMPACT) return ViewGroup.LayoutParams.MATCH_PARENT
            val viewWidth: Int = recyclerView.measuredWidth
            val viewHeight: Int = recyclerView.measuredHeight
            if (viewWidth == 0 || viewHeight == 0) {
                return ViewGroup.LayoutParams.MATCH_PARENT
            }
            return if (viewWidth > viewHeight) (viewHeight * 0.9).toInt() else (viewWidth * 0.75).toInt()
        }

        private fun configureContainer(height: Int) {
            if (height == ViewGroup.LayoutParams.MATCH_PARENT) return
            // Mutates the existing params in place; the posted requestLayout makes the change
            // visible.
            binding.root.layoutParams.height = height
        }

        private fun configureCover(
            edition: Edition,
            layoutType: LayoutType,
            targetHeight: Int,
        ) {
            when (layoutType) {
                LayoutType.COMPACT -> configureCoverCompact(edition)
                LayoutType.NARROW, LayoutType.WIDE -> configureCover(edition, targetHeight)
            }
        }

        /**
         * Width keeps the cover's aspect ratio at the target height: a 600x800 cover at height 900
         * gives 600*900/800 = 675. Multiplying before dividing keeps integer precision.
         */
        private fun configureCover(
            edition: Edition,
            targetHeight: Int,
        ) {
            if (targetHeight == ViewGroup.LayoutParams.MATCH_PARENT) return
            val imageView = binding.latestEditionCover
            val width = edition.coverSize.width * targetHeight / edition.coverSize.height
            imageView.layoutParams =
                FrameLayout.LayoutParams(width, targetHeight)

            // The cover is requested at exactly the displayed size, and the callback sets whatever
            // bitmap arrives on the same ImageView.
            loadCoverCancelable =
                coverProvider.coverBitmapForEdition(
                    edition,
                    IntSize(width = width, targetHeight),
                ) { bitmap, _ ->
                    imageView.setImageBitmap(bitmap)
                }
        }

        /**
         * Compact fills the row's width and derives height from the aspect ratio: root width 1000
         * and a 600x800 cover give 1000*800/600 = 1333.
         */
        private fun configureCoverCompact(edition: Edition) {
            val imageView = binding.latestEditionCover
            val width = binding.root.width
            val height = width * edition.coverSize.height / edition.coverSize.width
            imageView.layoutParams =
                FrameLayout.LayoutParams(width, height)

            loadCoverCancelable =
                coverProvider.coverBitmapForEdition(
                    edition,
                    IntSize(width, height),
                ) { bitmap, _ ->
                    imageView.setImageBitmap(bitmap)
                }
        }
    }

    /**
     * Chosen from the root view's tag: compact fills the width, while narrow and wide scale the
     * cover to a height taken from the RecyclerView's size.
     */
    enum class LayoutType {
        COMPACT,
        NARROW,
        WIDE,
    }
}
