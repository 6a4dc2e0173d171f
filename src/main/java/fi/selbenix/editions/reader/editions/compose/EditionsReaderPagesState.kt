/*
 * Keeps the reading position, layout and gesture handling for a paged Compose reader. A LayoutInfo
 * held in a Compose MutableState is replaced with the result of its own update methods on every
 * drag, zoom, resize or padding change, while a LazyLayoutBehavior runs the animations, flings and
 * snapping. The current position is a page id that changes only by assignment;
 * publishCurrentPosition emits it on a shared flow, and a collector started in init maps it to a
 * spread index and emits that on a second flow. Next and previous positions, snap points and
 * centre points are all read from the layout's attributes, stepping per page in portrait and per
 * spread in landscape. rememberPagesState builds the first layout and position and attaches a
 * saver, so the state outlives recreation.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.editions.reader.editions.compose.layouts.LayoutUtils
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Reader state shared between gesture callbacks and the behavior. Every call passes `this` to the
 * behavior, and init already calls behavior.restoreCurrentItemPosition, so the behavior must be
 * ready to use before the state is built.
 */
class EditionsReaderPagesState(
    initialPosition: Position,
    beginLayoutInfo: LayoutInfo,
    private val behavior: LazyLayoutBehavior,
    private val scope: CoroutineScope,
    val imageProvider: EditionsReaderImageProvider,
) {
    /**
     * Signals that the viewport has settled. It is sent from the behavior's onBecameIdle and from
     * onInteractionFinished. tryEmit with one spare buffer slot never suspends, but with the
     * default overflow rule a signal is dropped when a subscriber still has one pending.
     */
    val viewportInteractionCompletedFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * A MutableState, so replacing the value recomposes readers. The getters below read it on each
     * access and so always see the latest replacement.
     */
    val layoutInfo: MutableState<LayoutInfo> = mutableStateOf(beginLayoutInfo)

    /**
     * No replay, one buffered slot and DROP_OLDEST mean emit never suspends. A slow collector only
     * sees the newest position, and a new subscriber gets nothing until the next publish.
     */
    private val currentPositionMutableSharedFlow =
        MutableSharedFlow<Position>(
            replay = 0,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )

    val currentPositionSharedFlow: SharedFlow<Position> = currentPositionMutableSharedFlow.asSharedFlow()

    private val currentSpreadIndexMutableSharedFlow =
        MutableSharedFlow<Int>(
            replay = 0,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )

    /**
     * Same buffering as the position flow; fed only by the collector in init.
     */
    val currentSpreadIndexSharedFlow: SharedFlow<Int> = currentSpreadIndexMutableSharedFlow.asSharedFlow()

    /**
     * A plain var that nothing observes. Collectors learn of a change only when
     * publishCurrentPosition is called after it.
     */
    var currentPosition: Position = initialPosition

    var latestGesture: EditionsReaderGesture = EditionsReaderGesture.None

    init {
        // Runs before onBecameIdle is set, so an idle callback caused by the restore itself does
        // not emit a completion signal.
        behavior.restoreCurrentItemPosition(this)
        behavior.onBecameIdle = {
            viewportInteractionCompletedFlow.tryEmit(Unit)
        }

        // distinctUntilChanged keeps repeated equal positions from emitting the spread index
        // again. The index comes from whichever layout is current when the position is collected.
        launchWithOuterScope(scope) {
            currentPositionSharedFlow
                .distinctUntilChanged()
                .collect { position ->
                    val spreadIndex = layoutInfo.value.attributes.indexOfFirst { it.ids.contains(position.modelItemId) }
                    // A position whose id is in no spread of the current layout is dropped
                    // silently.
                    if (spreadIndex != -1) {
                        currentSpreadIndexMutableSharedFlow.emit(spreadIndex)
                    }
                }
        }
    }

    val mode: LayoutTransition.State
        get() = layoutInfo.value.transition.state

    val numItems: Int
        get() = layoutInfo.value.spreads.size

    val spreads: List<EditionsSpreadModel>
        get() = layoutInfo.value.spreads

    val swiperSize: IntSize
        get() = layoutInfo.value.swiperSize

    val layoutOffset: Offset
        get() = layoutInfo.value.offsetState.value

    /**
     * Returns true when a drag was used as a zoom toward the grid, so onDrag must not also pan.
     * While in Pages mode, if the offset has moved away from the stable offset of the current
     * position, the page is mid-scroll and the drag pans normally.
     */
    private fun processGoToGridOnPanDown(
        pan: Offset,
        centroid: Offset,
    ): Boolean {
        val currentStable = layoutInfo.value.stableLayoutInfo(currentPosition)
        if (currentStable.offsetState.value != this.layoutInfo.value.offsetState.value &&
            mode == LayoutTransition.State.Pages
        ) {
            return false
        } else {
            val panPositive = pan.y > 0
            // Mostly vertical means y is more than twice |x|. Pan (3,10) qualifies because 10 > 6;
            // pan (6,10) does not because 10 < 12.
            val panPositiveAndVertical = panPositive && pan.y > abs(pan.x * 2)
            val anyZoomed = layoutInfo.value.attributes.firstOrNull { it.zoom > 1f } != null
            when {
                // 0.99 is below 1, so with nothing zoomed onZoom takes the grid-transition branch
                // and starts the switch to the grid.
                mode == LayoutTransition.State.Pages && panPositiveAndVertical && !anyZoomed -> {
                    onZoom(centroid, zoom = 0.99f, pan = Offset.Zero)
                    return true
                }
                else -> {
                    val startingZoom = 1f
                    // Turns the vertical drag into a scale for this event only. With a height of
                    // 1000 px the divisor is 400, so pan.y 40 gives 1 − 0.1 = 0.9, and an upward
                    // drag gives a scale above 1.
                    val deltaZoom = pan.y / (layoutInfo.value.swiperSize.height / 2.5f)
                    val newZoom = startingZoom - deltaZoom
                    when (mode) {
                        LayoutTransition.State.Running -> {
                            onZoom(centroid, newZoom, Offset.Zero)
                            return true
                        }
                        else -> {
                            return false
                        }
                    }
                }
            }
        }
    }

    /**
     * In layout coordinates. A one-page spread gives its rect centre. In a two-page spread, the
     * first page sits a quarter of the width in from the left and the second a quarter in from the
     * right: for a rect from 0 to 800 that is x 200 and x 600. An unknown id, or an index past 1,
     * falls back to the current layout offset.
     */
    fun centerPointForPosition(position: Position): Offset {
        val attributes = layoutInfo.value.attributes.firstOrNull { it.ids.contains(position.modelItemId) }
        if (attributes == null) {
            Log.error("No attributes found for position $position")
            return layoutOffset
        }

        if (attributes.ids.size == 1) {
            return attributes.rect.center
        }

        val index = attributes.ids.indexOf(position.modelItemId)
        when (index) {
            0 -> {
                val center = attributes.rect.centerLeft.x +
                    (attributes.rect.right - attributes.rect.left) / 4
                return Offset(center, attributes.rect.centerLeft.y)
            }

            1 -> {
                val center = attributes.rect.centerRight.x -
                    (attributes.rect.right - attributes.rect.left) / 4
                return Offset(center, attributes.rect.centerRight.y)
            }

            -1 -> {
                Log.error("Position $position not found in attributes")
                return layoutOffset
            }

            else -> {
                Log.error("Position $position not found in attributes")
                return layoutOffset
            }
        }
    }

    /**
     * Passes the page or spread index from indexForPosition through the model's content mapping.
     * An unknown position becomes index 0 before mapping.
     */
    fun contentIndexForPosition(position: Position): Int? {
        val modelIndex = indexForPosition(position)
        val contentIndex = layoutInfo.value.model.indexToContentIndex(modelIndex)
        return contentIndex
    }

    /**
     * The visible area in layout coordinates, widened to each side by the larger horizontal
     * content padding plus the buffer, and above and below by the buffer only. For offset x 1000,
     * width 400, padding 20/30 and buffer 50: maxPadding is 80, so x runs from 920 to 1480.
     */
    fun getBoundaries(
        viewport: Constraints,
        buffer: Int = 50,
    ): Rect {
        val maxPadding =
            maxOf(
                layoutInfo.value.contentPadding.left,
                layoutInfo.value.contentPadding.right,
            ).toInt() + buffer
        val horStart = layoutOffset.x - (maxPadding)
        val horEnd =
            layoutOffset.x + viewport.maxWidth.toFloat() + maxPadding
        val verStart = layoutOffset.y - buffer
        val verEnd =
            layoutOffset.y + viewport.maxHeight.toFloat() + buffer

        return Rect(
            horStart,
            verStart,
            horEnd,
            verEnd,
        )
    }

    fun goToGrid() {
        behavior.animateToGrid(this)
    }

    /**
     * The position and gesture are set and published before the animation starts. Publishing only
     * launches a coroutine, so collectors may receive the position after animateToPages has begun.
     */
    fun goToPositionFromTapOnGrid(position: Position) {
        currentPosition = position
        latestGesture = EditionsReaderGesture.Tap
        publishCurrentPosition()
        behavior.animateToPages(this)
    }

    /**
     * Returns 0, the same as the first item, when the id is missing from the ids or the
     * attributes.
     */
    fun indexForPosition(position: Position): Int {
        val ids = layoutInfo.value.ids
        val spreadAttributesIndex = layoutInfo.value.attributes.indexOfFirst { it.ids.contains(position.modelItemId) }
        val positionIndex = ids.indexOf(position.modelItemId)

        if (spreadAttributesIndex == -1 || positionIndex == -1) {
            Log.error("Position $position not found in attributes")
            return 0
        }

        // A spread can hold two pages, so its index differs from the page index;
        // with two snapping points per spread the page index is used.
        return when (numSnappingPointsPerSpread()) {
            2 -> positionIndex
            else -> spreadAttributesIndex
        }
    }

    fun isAtStablePosition(): Boolean = behavior.isAtStablePosition(this)

    fun moveToStablePosition(interactionType: InteractionType) {
        when (interactionType) {
            is InteractionType.Pan -> behavior.moveToStablePosition(this, interactionType.centroid)
            InteractionType.Tap -> {}
            is InteractionType.Zoom -> behavior.moveToStablePosition(this, interactionType.centroid)
            InteractionType.Fling -> behavior.moveToStablePosition(this)
            InteractionType.DoubleTap -> {}
        }
    }

    /**
     * Landscape steps by spread to the next spread's first page. Portrait steps by page, unless
     * the current spread is zoomed, in which case it jumps to the next spread's first page. Both
     * clamp at the end: with ids [a,b,c] and the current page c, the result is c. At the last
     * spread in landscape the result is that spread's first page, which may differ from the
     * current one.
     */
    fun nextPosition(): Position {
        val currentStable = layoutInfo.value
        val ids = currentStable.ids
        val spreadAttributesIndex = currentStable.attributes.indexOfFirst { it.ids.contains(currentPosition.modelItemId) }
        val positionIndex = ids.indexOf(currentPosition.modelItemId)

        if (spreadAttributesIndex == -1 || positionIndex == -1) {
            Log.error("Current position not found in attributes")
            return currentPosition
        }

        return when (numSnappingPointsPerSpread()) {
            1 -> {
                val nextIndex = spreadAttributesIndex + 1
                val minIdsSize = currentStable.attributes.size - 1
                val ongSpreadIndex = if (nextIndex > minIdsSize) minIdsSize else nextIndex
                Position(currentStable.attributes[ongSpreadIndex].ids.first())
            }
            else -> {
                if (currentStable.attributes[spreadAttributesIndex].zoom > 1f) {
                    val nextIndex = spreadAttributesIndex + 1
                    val minIdsSize = currentStable.attributes.size - 1
                    val index = if (nextIndex > minIdsSize) minIdsSize else nextIndex
                    // Zoomed on the last spread: stay on the current page instead of moving to the
                    // spread's first page.
                    if (spreadAttributesIndex == index) return currentPosition
                    Position(currentStable.attributes[index].ids.first())
                } else {
                    val nextIndex = positionIndex + 1
                    val minIdsSize = ids.size - 1
                    val index = if (nextIndex > minIdsSize) minIdsSize else nextIndex
                    Position(ids[index])
                }
            }
        }
    }

    /**
     * Counts ad spreads strictly before the given spread, matched with indexOf equality. A spread
     * not in the list gives index −1, an empty range and so 0.
     */
    fun numAdsBeforeSpread(model: EditionsSpreadModel): Int {
        var count = 0
        val index = layoutInfo.value.spreads.indexOf(model)
        for (i in 0..<index) {
            if (layoutInfo.value.spreads[i].isAd) {
                count += 1
            }
        }
        return count
    }

    /**
     * Acts only in Pages mode with no animation running, and only when the point lies inside an
     * item the layout reports as zoomable.
     */
    fun onDoubleTap(centroid: Offset) {
        if (mode != LayoutTransition.State.Pages || behavior.isRunning) return
        val someZoomItem = layoutInfo.value.offsetIsInAZoomableItem(centroid)
        if (!someZoomItem) return
        behavior.toggleZoomWithAnimation(centroid, this)
    }

    fun onDrag(
        pan: Offset,
        centroid: Offset,
    ) {
        if (processGoToGridOnPanDown(pan, centroid)) return
        layoutInfo.value = layoutInfo.value.layoutInfoWithPan(pan)
    }

    fun onFling(velocity: Velocity) {
        behavior.onFling(velocity, this)
    }

    /**
     * The touch flag is cleared before settling. The completion signal is sent here only for Pan,
     * Zoom and Fling, and only if settling started no animation; otherwise onBecameIdle sends it
     * when the animation ends.
     */
    fun onInteractionFinished(interactionType: InteractionType) {
        behavior.setTouchState(false)
        moveToStablePosition(interactionType)

        if (interactionType is InteractionType.Pan ||
            interactionType is InteractionType.Zoom ||
            interactionType is InteractionType.Fling
        ) {
            if (!behavior.isRunning) viewportInteractionCompletedFlow.tryEmit(Unit)
        }
    }

    /**
     * Handles only taps in Grid mode with nothing animating. The screen point is shifted into
     * layout coordinates first. A tap that misses every spread resolves to the current position,
     * so it still animates back to pages there.
     */
    fun onTap(pixels: Offset) {
        if (behavior.isRunning || mode != LayoutTransition.State.Grid) return
        val graphCoords =
            pixels.screenToLayoutCoordinates(
                this,
            )
        val tappedPosition = positionAt(graphCoords)
        goToPositionFromTapOnGrid(tappedPosition)
    }

    /**
     * Cancels any running animation so the finger takes over the layout right away.
     */
    fun onTouched() {
        behavior.setTouchState(true)
        behavior.cancelCurrentJob()
    }

    /**
     * The running job is cancelled even in Grid mode, before the early return. The scale is capped
     * only from above, by the behavior's limit. The zoomed item is the spread with zoom above 1
     * or, failing that, the one the transition records.
     */
    fun onZoom(
        centroid: Offset,
        zoom: Float,
        pan: Offset,
    ) {
        behavior.cancelCurrentJob()
        if (mode == LayoutTransition.State.Grid) return
        val maxZoom = behavior.maxZoomBeforeBounce(this)
        val cappedScale = minOf(zoom, maxZoom)
        val preZoomedItem = layoutInfo.value.attributes.firstOrNull { it.zoom > 1f }
        val preTransitionZoomedItem = layoutInfo.value.transition.zoomedItem
        val currentlyZoomed = preZoomedItem ?: preTransitionZoomedItem
        when {
            // && binds tighter than ||, so the grid transition is chosen when nothing is zoomed
            // and the gesture pinches in, when a transition is part way (progress below 1), or
            // when it has a source layout. For example, nothing zoomed with zoom 1.2 and no
            // transition zooms the item instead, with a null item.
            currentlyZoomed == null && zoom < 1f ||
                layoutInfo.value.transition.progress < 1f ||
                layoutInfo.value.transition.sourceInfo != null ->
                {
                    layoutInfo.value = layoutInfo.value.layoutInfoWithGridTransition(currentPosition, cappedScale, centroid, pan)
                }
            else -> {
                layoutInfo.value = layoutInfo.value.layoutInfoWithZoom(centroid, cappedScale, pan, currentlyZoomed)
            }
        }
    }

    /**
     * Unlike indexForPosition, returns −1 for an unknown id.
     */
    fun pageIndexForPosition(position: Position): Int = layoutInfo.value.ids.indexOf(position.modelItemId)

    /**
     * Expects layout coordinates. The first spread whose rect contains the point is used. The left
     * half maps to its first id and the right half to its last, so a one-page spread gives the
     * same id for both. A point outside every spread returns the current position.
     */
    fun positionAt(coordinates: Offset): Position {
        val currentStable = layoutInfo.value

        val spreadAttributesIndex = currentStable.attributes.indexOfFirst { it.rect.contains(coordinates) }
        if (spreadAttributesIndex == -1) {
            Log.error("No spread found at $coordinates")
            return currentPosition
        }

        val spreadAttributes = currentStable.attributes[spreadAttributesIndex]
        val isLeft = coordinates.x < spreadAttributes.rect.center.x
        if (isLeft) {
            return Position(spreadAttributes.ids.first())
        } else {
            return Position(spreadAttributes.ids.last())
        }
    }

    /**
     * Mirrors nextPosition and clamps at index 0. A zoomed portrait spread jumps to the previous
     * spread's last page, so stepping back lands on the facing page.
     */
    fun previousPosition(): Position {
        val currentStable = layoutInfo.value
        val ids = currentStable.ids
        val spreadAttributesIndex = currentStable.attributes.indexOfFirst { it.ids.contains(currentPosition.modelItemId) }
        val positionIndex = ids.indexOf(currentPosition.modelItemId)

        if (spreadAttributesIndex == -1 || positionIndex == -1) {
            Log.error("Current position not found in attributes")
            return currentPosition
        }

        return when (numSnappingPointsPerSpread()) {
            1 -> {
                val previousIndex = spreadAttributesIndex - 1
                val index = if (previousIndex >= 0) previousIndex else 0
                Position(currentStable.attributes[index].ids.first())
            }
            else -> {
                if (currentStable.attributes[spreadAttributesIndex].zoom > 1f) {
                    val previousIndex = spreadAttributesIndex - 1
                    val index = if (previousIndex >= 0) previousIndex else 0
                    if (spreadAttributesIndex == index) return currentPosition
                    Position(currentStable.attributes[index].ids.last())
                } else {
                    val previousIndex = positionIndex - 1
                    val index = if (previousIndex >= 0) previousIndex else 0
                    Position(ids[index])
                }
            }
        }
    }

    /**
     * Launched so callers never suspend. The flow's DROP_OLDEST buffer would also keep emit from
     * waiting.
     */
    fun publishCurrentPosition() {
        launchWithOuterScope(scope) {
            currentPositionMutableSharedFlow.emit(currentPosition)
        }
    }

    fun resetZoom() {
        layoutInfo.value = layoutInfo.value.resetZoom()
    }

    fun setOffset(offset: Offset) {
        layoutInfo.value = layoutInfo.value.layoutInfoWithOffset(offset)
    }

    /**
     * Returns the target horizontal offset for the position. Unknown ids, empty snapping points or
     * an id missing from the spread keep the current offset. A spread with a single snapping point
     * uses that point for both of its pages.
     */
    fun snapPointForPosition(position: Position): Float {
        val offsetX = layoutOffset.x

        val attributes = layoutInfo.value.attributes.firstOrNull { it.ids.contains(position.modelItemId) }
        if (attributes == null) {
            Log.error("No attributes found for position $position")
            return offsetX
        }

        if (attributes.zoom > 1 && attributes.padding.width == 0f) {
            // A zoomed spread without padding keeps the offset, clamped to the spread's edges.
            return when {
                // Clamps the offset into [left, right − width]: for a rect from 0 to 2000 and a
                // width of 800, an offset of 1500 becomes 1200.
                offsetX < attributes.rect.left -> attributes.rect.left
                offsetX > attributes.rect.right - layoutInfo.value.swiperSize.width -> (
                    attributes.rect.right -
                        layoutInfo.value.swiperSize.width
                ).toFloat()
                else -> offsetX
            }
        }

        val snapPoints = attributes.snappingPoints
        if (snapPoints.isEmpty()) {
            Log.error("No snapping points found for position $position")
            return offsetX
        }

        val index = attributes.ids.indexOf(position.modelItemId)
        if (index == -1) {
            Log.error("Position $position not found in attributes")
            return offsetX
        }

        if (snapPoints.size == 1) {
            return snapPoints[0].toFloat()
        }

        return snapPoints[index].toFloat()
    }

    /**
     * Returns 0 for an unknown id, which cannot be told apart from the first spread.
     */
    fun spreadIndexForPosition(position: Position): Int {
        val spreadAttributesIndex = layoutInfo.value.attributes.indexOfFirst { it.ids.contains(position.modelItemId) }
        if (spreadAttributesIndex == -1) {
            Log.error("Position $position not found in attributes")
            return 0
        }
        return spreadAttributesIndex
    }

    /**
     * Applied only when the padding differs. Grid and Pages rebuild their layout around the
     * current position. In any other state the new padding is neither applied nor stored, so it
     * takes effect only through a later change.
     */
    fun updateContentPadding(contentPadding: Padding) {
        if (layoutInfo.value.contentPadding != contentPadding) {
            when (mode) {
                LayoutTransition.State.Grid -> {
                    val copy = layoutInfo.value.copy(contentPadding = contentPadding)
                    layoutInfo.value = copy.layoutInfoGrid(currentPosition, swiperSize)
                }
                LayoutTransition.State.Pages -> {
                    val copy = layoutInfo.value.copy(contentPadding = contentPadding)
                    layoutInfo.value = copy.stableLayoutInfo(currentPosition)
                }
                else -> {}
            }
        }
    }

    /**
     * Updates the layout for the new model, keeping the current position.
     * */
    fun updateModel(model: EditionsReaderModel) {
        layoutInfo.value = layoutInfo.value.layoutWithUpdateModel(model, currentPosition)
    }

    /**
     * As with padding, a size arriving outside Grid or Pages is dropped, and swiperSize keeps its
     * old value.
     */
    fun updateSize(swiperSize: IntSize) {
        when (mode) {
            LayoutTransition.State.Grid -> {
                layoutInfo.value = layoutInfo.value.layoutInfoGrid(currentPosition, swiperSize)
            }
            LayoutTransition.State.Pages ->
                layoutInfo.value = layoutInfo.value.layoutWithSize(swiperSize, currentPosition)
            else -> {}
        }
    }

    /**
     * A portrait viewport shows one page per snap, so a two-page spread has two snapping points;
     * landscape snaps per spread.
     */
    private fun numSnappingPointsPerSpread(): Int = if (LayoutUtils.isPortrait(swiperSize)) 2 else 1
}

/**
 * The layout and initial position are computed on every composition, but rememberSaveable uses
 * them only on first creation; afterwards the saver restores the state. An initialPage out of
 * range falls back to the first id, so model.contentIds must not be empty, because first() throws
 * on an empty list.
 */
@Composable
fun rememberPagesState(
    model: EditionsReaderModel,
    windowSize: IntSize,
    initialPage: Int = 0,
    flingBehavior: LazyLayoutBehavior = lazyLayoutFlingBehavior(rememberCoroutineScope(), LocalContext.current),
    imageProvider: EditionsReaderImageProvider = EditionsReaderImageProvider(LocalDensity.current.density),
): MutableState<EditionsReaderPagesState> {
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    // The expanded top app bar height converted to pixels with the current density, given both to
    // the first layout and to the saver.
    val toolbarHeight = with(density) { TopAppBarDefaults.TopAppBarExpandedHeight.toPx() }

    val layoutInfo = LayoutInfo(
        swiperSize = windowSize,
        toolbarHeight = toolbarHeight,
        model = model,
    )

    val initialPosition = model.contentIds.getOrNull(initialPage)
        ?.let { Position(it) }
        ?: Position(model.contentIds.first())

    val saver = EditionsReaderPagesStateSaver(
        model = model,
        toolbarHeight = toolbarHeight,
        windowSize = windowSize,
        flingBehavior = flingBehavior,
        coroutineScope = coroutineScope,
        imageProvider = imageProvider,
    )

    // Returns the MutableState itself, so callers can swap in a new state object and recompose.
    return rememberSaveable(stateSaver = saver) {
        mutableStateOf(
            EditionsReaderPagesState(
                initialPosition = initialPosition,
                beginLayoutInfo = layoutInfo,
                behavior = flingBehavior,
                scope = coroutineScope,
                imageProvider = imageProvider,
            )
        )
    }
}

@Composable
fun lazyLayoutFlingBehavior(
    coroutineScope: CoroutineScope,
    context: Context,
): LazyLayoutBehavior {
    val decayAnimationSpec = rememberSplineBasedDecay<Offset>()
    // Keyed only on the decay spec, so a new coroutine scope or context passed later does not
    // rebuild the behavior.
    return remember(decayAnimationSpec) { LazyLayoutBehavior(decayAnimationSpec, coroutineScope, context) }
}

/**
 * Screen to layout coordinates means adding the layout offset. With offset (1200, 0), a tap at
 * (100, 300) becomes (1300, 300).
 */
fun Offset.screenToLayoutCoordinates(state: EditionsReaderPagesState): Offset {
    return Offset(
        x = state.layoutOffset.x + this.x,
        y = state.layoutOffset.y + this.y,
    )
}
