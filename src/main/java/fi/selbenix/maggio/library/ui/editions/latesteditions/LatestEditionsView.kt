/*
 * Lays out a set of editions as a grid of cover images with titles, sizing each cover so that
 * covers in a row share one height and fill the available width. update() stores the editions,
 * provider and scope, re-subscribes to download progress and rebuilds one child view per edition.
 * onMeasure then derives columnCount, rowCount and coverSizes from the display width and the
 * chosen layout mode. onLayout positions the children using those values and loads covers that are
 * still missing or too small. editions, editionViews and coverSizes are parallel lists indexed by
 * the same edition index, so update must run before measuring, and measuring before layout.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import fi.selbenix.common.IntSize
import fi.selbenix.common.utils.displaySize
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.displayResolution
import fi.selbenix.maggio.library.ui.editions.configureCoverWithoutResizing
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Taps on child views arrive through onClick and are re-emitted as editions on editionTappedFlow.
 */
class LatestEditionsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs), View.OnClickListener, EditionTapSource {

    /**
     * Read only in createViews, so a new colour set through setIssuesTitleColor reaches the titles
     * only when the views are rebuilt by the next update.
     */
    private var editionsTitleColor: Int = context.getColor(R.color.m_card_issue_text_title)

    private var editions: List<Edition> = emptyList()
    private var coverProvider: EditionCoverBitmapProvider? = null
    private var downloadCoordinator: EditionsDownloadCoordinator? = null
    /**
     * Null until update runs, so taps before that emit nothing.
     */
    private var scope: CoroutineScope? = null
    /**
     * Collector of the download coordinator's flow; it is cancelled on each update so that only
     * one collector forwards progress at a time.
     */
    private var downloadsJob: Job? = null
    /**
     * CENTER_HORIZONTAL centres only rows that are not full; START indents every left-aligned row
     * by one spacing.
     */
    private var gravity: Int = Gravity.CENTER_HORIZONTAL
    /**
     * Screen sizes taken once at construction and passed to the column calculation as the
     * orientation-specific display size.
     */
    private val portraitSize: IntSize
    private val landscapeSize: IntSize
    private var layoutPriority: LatestEditionsViewLayoutMode = LatestEditionsViewLayoutMode.FILL_WIDTH

    private var editionViews = mutableListOf<MRecyclerGridItemIssueBinding>()
    /**
     * columnCount and rowCount stay zero until onMeasure sets them, and onLayout does nothing
     * while either is zero.
     */
    private var columnCount: Int = 0
    private var rowCount: Int = 0
    private var coverSizes: List<IntSize> = emptyList()
    /**
     * Keyed by edition id, so a repeated id keeps only the holder created last.
     */
    private val issueViewHolders = mutableMapOf<UUID, EditionViewHolder>()

    /**
     * Created with no replay and no extra buffer, so emit suspends until current collectors take
     * the value, and a value emitted with no collectors is dropped.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()

    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    init {
        val displayResolution = displayResolution(context)
        portraitSize = IntSize(displayResolution.portraitScreenWidth, displayResolution.portraitScreenHeight)
        landscapeSize = IntSize(displayResolution.landscapeScreenWidth, displayResolution.landscapeScreenHeight)
    }

    fun setIssuesTitleColor(color: Int) {
        editionsTitleColor = color
        invalidate()
    }

    /**
     * First finds one row height shared by all editions: the tallest cover when scaled to a
     * column's width. Each row's covers are then scaled to that height and shrunk together to fit
     * the row. Example: maxWidth 1000, spacing 20 and 3 columns give 960 px available and
     * columnWidth 320; covers of 100x140, 100x100 and 100x140 give a row height of 448 and scaled
     * widths of 320, 448 and 320, total 1088; the final widths are ceil(960*320/1088)=283 and
     * ceil(960*448/1088)=396, with heights 397 and 396.
     */
    private fun calculateCoverSizes(
        maxWidth: Int,
        numCols: Int,
        numRows: Int,
        editions: List<Edition>,
        context: Context
    ): List<IntSize> {
        if (editions.isEmpty()) return emptyList()
        val coverSizes = ArrayList<IntSize>(editions.size)

        val columnSpacing =
            context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt()
        // Spacing is subtracted only between columns, not at the outer edges.
        val availableWidthPx = maxWidth - (columnSpacing * (numCols - 1))
        val columnWidth = (availableWidthPx.toFloat() / numCols).toInt()

        var rowHeightPx = 0
        for (edition in editions) {
            rowHeightPx = Math.max(
                rowHeightPx,
                floor((edition.coverSize.height * columnWidth).toFloat() / edition.coverSize.width).toInt()
            )
        }

        for (row in 0..<numRows) {
            var nColsInRow = 0
            var totalRowScaledWidth = 0

            for (col in 0..<numCols) {
                val index = row * numCols + col
                if (index >= editions.size) break
                val edition = editions[index]
                val scaledWidth = ((edition.coverSize.width * rowHeightPx).toFloat() / edition.coverSize.height).toInt()
                totalRowScaledWidth += scaledWidth
                nColsInRow++
            }

            // A short last row reserves a full columnWidth for each empty slot, so its covers keep
            // roughly the size of covers in full rows; with one cover in a 3-column row it gets
            // 960-640=320 px.
            val missingColumns = numCols - nColsInRow
            val missingColumnSpace = missingColumns * columnWidth
            val availableSpaceForRow = availableWidthPx - missingColumnSpace

            for (col in 0..<numCols) {
                val index = row * numCols + col
                if (index >= editions.size) break

                val edition = editions[index]

                val scaledCoverWidth = ((edition.coverSize.width * rowHeightPx).toFloat() / edition.coverSize.height).toInt()

                // Rounding up can make a row exceed its available width by up to one pixel per
                // cover.
                val clientW = ceil((availableSpaceForRow * (scaledCoverWidth / totalRowScaledWidth.toFloat())).toDouble()).toInt()
                // The height comes from the rounded width and the edition's own aspect ratio, so
                // heights within a row can differ by a pixel or so.
                val clientH = ceil((clientW * edition.coverSize.height.toFloat() / edition.coverSize.width).toDouble()).toInt()

                coverSizes.add(IntSize(clientW, clientH))
            }
        }
        return coverSizes
    }

    private fun calculateNumColumnsForEffectiveWidth(
        effectiveWidthDp: Int,
        layoutMode: LatestEditionsViewLayoutMode,
        displaySize: IntSize?
    ): Int {
        return when (layoutMode) {
            LatestEditionsViewLayoutMode.FILL_WIDTH -> calculateNumColumnsForFillWidthMode(loadedWidthDp = effectiveWidthDp)
            LatestEditionsViewLayoutMode.REDUCED_HEIGHT -> calculateNumColumnsForReducedHeightMode(effectiveWidthDp)
            LatestEditionsViewLayoutMode.FILL_WIDTH_EXTRA_HEIGHT -> calculateNumColumnsForFillWidthModeExtraHeight(
                effectiveWidthDp,
                displaySize
            )

            LatestEditionsViewLayoutMode.LESS_REDUCED_HEIGHT -> calculateNumColumnsForLessReducedHeightMode(
                effectiveWidthDp,
                displaySize
            )
        }
    }

    /**
     * Thresholds are in dp; for example, 600 dp gives 3 columns and 1200 dp gives 5.
     */
    private fun calculateNumColumnsForFillWidthMode(loadedWidthDp: Int) =
        when {
            loadedWidthDp < 450 -> 2
            loadedWidthDp < 800 -> 3
            loadedWidthDp < 1100 -> 4
            else -> 5
        }

    /**
     * On portrait displays at 450 dp or wider this mode forces 2 columns, which makes covers
     * larger and taller than fill-width would.
     */
    private fun calculateNumColumnsForFillWidthModeExtraHeight(
        loadedWidthDp: Int,
        displaySize: IntSize?
    ): Int =
        when {
            displaySize == null -> calculateNumColumnsForFillWidthMode(loadedWidthDp)
            loadedWidthDp < 450 -> calculateNumColumnsForFillWidthMode(loadedWidthDp)
            else -> {
                // A square display counts as portrait here.
                if (displaySize.width > displaySize.height) {
                    // landscape
                    calculateNumColumnsForFillWidthMode(loadedWidthDp)
                } else {
                    // portrait mode
                    2
                }
            }
        }

    private fun calculateNumColumnsForLessReducedHeightMode(
        loadedWidthDp: Int,
        displaySize: IntSize?
    ): Int =
        when {
            displaySize == null -> calculateNumColumnsForReducedHeightMode(loadedWidthDp)
            loadedWidthDp < 450 -> calculateNumColumnsForReducedHeightMode(loadedWidthDp)
            displaySize.width > displaySize.height -> calculateNumColumnsForReducedHeightMode(loadedWidthDp)
            else -> {
                // Example: 1080x2340 gives a ratio of about 2.17 and 3 columns, while 1600x2000
                // gives 1.25 and 5 columns.
                val sizeRatio: Float = displaySize.height.toFloat() / displaySize.width
                if (sizeRatio > 1.4f) {
                    // narrow
                    3
                } else {
                    5
                }
            }
        }

    /**
     * Uses more columns than fill-width at every threshold, giving smaller covers and a shorter
     * grid.
     */
    private fun calculateNumColumnsForReducedHeightMode(loadedWidthDp: Int) =
        when {
            loadedWidthDp < 450 -> 3
            loadedWidthDp < 800 -> 5
            loadedWidthDp < 1100 -> 6
            else -> 7
        }

    /**
     * Takes each row's height from the first cover in that row, so coverSizes must hold an entry
     * at index row*numColumns for every row. Each row adds a title strip 23 dp high, and twice the
     * item spacing is added between rows only. Example: row covers of 397 and 300 px, a 69 px
     * title at density 3, and spacing 20 give 397+69+300+69+40=875.
     */
    private fun calculateTotalHeight(
        numRows: Int,
        numColumns: Int,
        coverSizes: List<IntSize>,
        context: Context
    ): Int {
        val itemSpacing =
            context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt()
        val verticalSpacing = itemSpacing * 2
        val titleHeight: Int =
            (23 * context.resources.displayMetrics.density).toInt()

        var height = 0
        for (rowIndex in 0..<numRows) {
            val managedIndex = rowIndex * numColumns
            val cellSize: IntSize = coverSizes[managedIndex]
            height += cellSize.height + titleHeight
        }
        return (numRows - 1) * verticalSpacing + height
    }

    /**
     * A non-bitmap drawable counts as loaded, and a bitmap counts only if it is at least as wide
     * as the target cover, so onLayout reloads covers that are missing or too small.
     */
    private fun coverIsLoaded(image: ImageView, minimumCoverWidthPx: Int): Boolean {
        val isNonNull = image.drawable != null
        return if (isNonNull && image.drawable is BitmapDrawable) {
            val bitmap = (image.drawable as BitmapDrawable).bitmap
            bitmap != null && bitmap.width >= minimumCoverWidthPx
        } else {
            isNonNull
        }
    }

    /**
     * Builds nothing if editions is empty or no provider is set; onMeasure then reports zero
     * height.
     */
    private fun createViews(scope: CoroutineScope) {
        if (editions.isNotEmpty() && coverProvider != null) {
            val coverProvider = coverProvider!!
            val numIssues = editions.size
            editionViews = ArrayList()
            for (editionIdx in 0..<numIssues) {
                val edition = editions[editionIdx]

                // Inflated without attaching, then added explicitly so the child order matches the
                // edition index.
                val editionViewBinding = MRecyclerGridItemIssueBinding.inflate(inflater, this, false)
                editionViewBinding.mName.text = edition.title
                editionViewBinding.mName.setTextColor(editionsTitleColor)
                editionViewBinding.mImage.scaleType = ImageView.ScaleType.FIT_CENTER

                editionViews.add(editionViewBinding)
                addView(editionViewBinding.root)

                issueViewHolders[edition.id] =
                    EditionViewHolder(editionViewBinding, coverProvider, mutableEditionTappedFlow, scope)
                // The index stored in the tag is what onClick uses to find the edition.
                editionViewBinding.root.tag = editionIdx
                editionViewBinding.root.isClickable = true
                editionViewBinding.root.setOnClickListener(this)
            }
        }
    }

    override fun onClick(v: View) {
        val editionIdx = v.tag as Int
        // The bounds check guards against a tag that no longer fits after editions is replaced.
        if (editionIdx < editions.size) {
            // emit suspends, so it is launched in the scope given to update.
            scope?.launch { mutableEditionTappedFlow.emit(editions[editionIdx]) }
        }
    }

    /**
     * Lays out rows from top to bottom using the values computed in onMeasure; coordinates are
     * relative to this view.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (editionViews.isEmpty()) return
        if (columnCount == 0 || rowCount == 0) return

        val totalWidth = r - l

        val horizontalSpacing = context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt()
        val verticalSpacing = horizontalSpacing * 2
        val titleHeight = (23 * context.resources.displayMetrics.density).toInt()

        var y = 0
        for (row in 0..<rowCount) {
            // Number of views in this row; only the last row can be shorter than columnCount.
            val nRowViews = min(editionViews.size - row * columnCount, columnCount)
            var effectiveXSpacing: Int

            var x: Int
            if (gravity == Gravity.CENTER_HORIZONTAL && nRowViews < columnCount) {
                val firstViewIndex = row * columnCount
                val lastViewIndex = firstViewIndex + nRowViews

                var widthOfCovers = 0
                for (i in firstViewIndex..<lastViewIndex) {
                    widthOfCovers += coverSizes[i].width
                }
                // Example: width 1000, two covers of 300 and spacing 20 give remainingWidth 380, a
                // gap of min(300, 126)=126 and a start x of 127. A single cover gets gap 0 and is
                // centred by x = remainingWidth/2.
                val remainingWidth = totalWidth - (widthOfCovers + (nRowViews - 1) * horizontalSpacing)
                effectiveXSpacing = if (nRowViews > 1) {
                    min(
                        (widthOfCovers / nRowViews.toFloat()).toDouble(),
                        (remainingWidth / (nRowViews + 1).toFloat()).toDouble()
                    ).toInt()
                } else {
                    0
                }

                x = (remainingWidth - effectiveXSpacing) / 2
            } else {
                // Full rows and non-centred gravity use the plain spacing between covers.
                x = if (gravity == Gravity.START) horizontalSpacing else 0
                effectiveXSpacing = horizontalSpacing
            }

            for (col in 0..<columnCount) {
                val viewIndex = row * columnCount + col
                if (viewIndex >= editionViews.size) break

                val coverSize = coverSizes[viewIndex]
                val editionViewBinding = editionViews[viewIndex]

                val image = editionViewBinding.mImage
                // Sets the image and title to the computed cover size before measuring, so the
                // child's contents match the slot it is laid into.
                val lp = image.layoutParams
                lp.width = coverSize.width
                lp.height = coverSize.height
                image.layoutParams = lp
                editionViewBinding.mName.setWidth(coverSize.width)

                editionViewBinding.root.measure(coverSize.width, coverSize.height + titleHeight)
                editionViewBinding.root.layout(x, y, x + coverSize.width, y + coverSize.height + titleHeight)
                x += coverSize.width + effectiveXSpacing

                val edition = editions[viewIndex]
                // only configure the cover if a large enough one has not been set already
                if (!coverIsLoaded(image, coverSize.width)) coverProvider?.let {
                    configureCoverWithoutResizing(edition, editionViewBinding, it)
                }
            }
            // Advances by the first cover's height in the row, the same rule calculateTotalHeight
            // uses, so the measured height matches the layout.
            y += coverSizes[row * columnCount].height + titleHeight + verticalSpacing
        }
    }

    /**
     * With an UNSPECIFIED height (as inside a scrolling parent), the grid wraps into rows sized
     * from the display width. Any other height mode puts every edition in one row within the given
     * width and height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        if (editions.isEmpty() || editionViews.isEmpty()) {
            setMeasuredDimension(width, 0)
            return
        }
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            val size = displaySize(context)
            var horizontalMarginDp =
                context.resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt()
            // getDimension returns pixels; the margin is doubled to cover both sides.
            horizontalMarginDp *= 2
            val landscapeWidth = max(size.width, size.height) - horizontalMarginDp
            val portraitWidth = min(size.width, size.height) - horizontalMarginDp
            val isPortrait = size.width < size.height
            val width1 = if (isPortrait) portraitWidth else landscapeWidth
            // Converted to dp for the column thresholds. For example, 996 px at density 2.625 is
            // 379 dp, which fill-width mode maps to 2 columns.
            val effectiveWidth = (width1 / context.resources.displayMetrics.density).toInt()

            val screenSize = if (isPortrait) portraitSize else landscapeSize
            columnCount =
                calculateNumColumnsForEffectiveWidth(effectiveWidth, layoutPriority, screenSize)
            // Rounded up so a partial last row counts; 7 editions in 3 columns give 3 rows.
            rowCount = ceil((editions.size / columnCount.toFloat()).toDouble()).toInt()

            // Covers are sized to the display-derived width, not to the width in the measure spec.
            coverSizes =
                calculateCoverSizes(width1, columnCount, rowCount, editions, context)

            setMeasuredDimension(
                width,
                calculateTotalHeight(rowCount, columnCount, coverSizes, context)
            )
        } else {
            columnCount = editions.size
            rowCount = 1
            coverSizes = calculateCoverSizes(width, columnCount, rowCount, editions, context)
            setMeasuredDimension(width, height)
        }
    }

    /**
     * Order matters: state is stored first, the download collector is replaced, then old holders
     * and views are discarded and new ones built before a new measure and layout is requested.
     */
    fun update(
        editions: List<Edition>,
        coverProvider: EditionCoverBitmapProvider,
        downloadCoordinator: EditionsDownloadCoordinator,
        gravity: Int,
        layoutPriority: LatestEditionsViewLayoutMode,
        scope: CoroutineScope,
    ) {
        this.editions = editions
        this.coverProvider = coverProvider
        this.downloadCoordinator = downloadCoordinator
        this.gravity = gravity
        this.layoutPriority = layoutPriority
        this.scope = scope

        downloadsJob?.cancel()
        // The collector looks up holders by edition id at each emission, so it reaches the holders
        // rebuilt below; downloads for editions without a holder are ignored.
        downloadsJob = downloadCoordinator.activeDownloadsFlow.onEach {
            it.values.forEach { downloadInformation ->
                issueViewHolders[downloadInformation.edition.id]?.updateDownloadInformation(
                    downloadInformation
                )
            }

        }.launchIn(scope)

        // Cleared before createViews so holders of editions that are no longer shown stop
        // receiving updates.
        issueViewHolders.clear()

        removeAllViews()
        createViews(scope)
        // Triggers onMeasure, which recomputes columns, rows and cover sizes for the new editions.
        requestLayout()
    }
}
