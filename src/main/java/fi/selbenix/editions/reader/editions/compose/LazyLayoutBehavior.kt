/*
 * Animates the editions reader's layout for flings, page snapping, vertical bounces in grid mode,
 * zoom toggles and bounce-backs, and switches between pages and grid. Each public entry point
 * reads an EditionsReaderPagesState and launches a coroutine in the given scope. That coroutine
 * writes offsets, or interpolated LayoutInfo, back into the state on every frame. Two job slots
 * are kept: currentJob for offset and zoom animations, and currentGridTransitionJob for mode
 * transitions; when either job finishes normally while neither is active, onBecameIdle fires. In
 * pages mode onFling only records a swipe direction, which moveToStablePosition consumes later, so
 * onFling must come first at the end of a gesture.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import fi.selbenix.common.Helpers
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.editions.reader.util.ZoomFactor
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds no layout data of its own, only jobs, the touch flag and a pending fling direction, and
 * applies them to whatever state is passed in. flingSpec drives both grid flings and zoomed-page
 * flings, and context supplies the display density and the accessibility zoom factor.
 */
class LazyLayoutBehavior(
    internal val flingSpec: DecayAnimationSpec<Offset>,
    private val scope: CoroutineScope,
    private val context: Context,
) {
    /**
     * Changed only through setTouchState; while it is true, isAtStablePosition reports false.
     */
    var isTouching: Boolean = false
        private set
    /**
     * Called from the job completion handlers; a cancelled job completes with a
     * CancellationException, so cancellation never triggers it.
     */
    var onBecameIdle: (() -> Unit)? = null

    /**
     * Holds the offset and zoom animations; the setter attaches an idle check to each non-null job
     * it is given.
     */
    private var currentJob: Job? = null
        set(value) {
            field = value
            // isRunning is read when the job completes, so a second job still active in the other
            // slot suppresses the callback.
            value?.invokeOnCompletion { exception ->
                if (exception == null && !isRunning) {
                    onBecameIdle?.invoke()
                }
            }
        }

    /**
     * Holds the grid/pages transition job, with the same idle check as currentJob.
     */
    private var currentGridTransitionJob: Job? = null
        set(value) {
            field = value
            value?.invokeOnCompletion { exception ->
                if (exception == null && !isRunning) {
                    onBecameIdle?.invoke()
                }
            }
        }

    /**
     * Set by onFling in pages mode when no zoomed content is being panned; moveToStablePosition
     * reads it and resets Left and Right back to None, and grid flings clear it.
     */
    private var fling: Fling = Fling.None

    /**
     * A null or completed job counts as not running.
     */
    val isRunning: Boolean
        get() = currentJob?.isActive == true || currentGridTransitionJob?.isActive == true

    fun setTouchState(isTouching: Boolean) {
        this.isTouching = isTouching
    }

    /**
     * It is at a stable position if nothing is animating or touching it and it doesn't require bouncing
     */
    fun isAtStablePosition(state: EditionsReaderPagesState): Boolean {
        if (isRunning || isTouching) {
            return false
        }

        // A layout left in the Running transition state is unstable even with no active job;
        // moveToStablePosition settles it by finishing the transition.
        if (state.mode == LayoutTransition.State.Running) {
            return false
        }

        if (needsToBounceFromZoom(state)) {
            return false
        }

        return true
    }

    /**
     * Uses 500 ms, shorter than the private method's own default.
     */
    fun animateToGrid(state: EditionsReaderPagesState) {
        animateTransitionToGrid(state, duration = 500)
    }

    /**
     * Uses 500 ms instead of the private method's default of 2000 ms.
     */
    fun animateToPages(state: EditionsReaderPagesState) {
        animateTransitionToPages(state, duration = 500)
    }

    /**
     * Moves the offset back to the current item's snap point
     */
    fun restoreCurrentItemPosition(state: EditionsReaderPagesState) {
        // Only pages mode moves; it jumps without animation and keeps the current vertical offset.
        when (state.mode) {
            LayoutTransition.State.Grid -> Unit
            LayoutTransition.State.Pages -> {
                val currentPositionOffset = state.snapPointForPosition(state.currentPosition)
                state.setOffset(Offset(currentPositionOffset, state.layoutOffset.y))

                // Zoom is cleared afterwards unless the current spread is zoomed.
                resetZoomIfNeeded(state)
            }
            LayoutTransition.State.Running -> {}
        }
    }

    /**
     * When the vertical offset is outside its bounds, animates it back to the nearest bound.
     */
    fun verticalBounceIfNeeded(state: EditionsReaderPagesState) {
        val currentOffset = state.layoutOffset
        // The allowed vertical range runs from minus the toolbar height to maxOffset.y.
        val min = -state.layoutInfo.value.toolbarHeight
        val max = state.layoutInfo.value.maxOffset.y
        val clamped = currentOffset.y.coerceIn(min, max)

        val distanceOutsideOffset = (currentOffset.y - clamped).absoluteValue
        val bounceDistance = state.layoutInfo.value.maxGridBounceDistance

        // Update the bounce duration to be between 250ms and 500ms depending on how far we bounce
        val bounceDurationRatio = (distanceOutsideOffset / bounceDistance).coerceIn(0f, 1f)
        // Worked example: 50 px outside with a maxGridBounceDistance of 100 gives a ratio of 0.5
        // and 250 + 250 * 0.25 = 312 ms; 100 px or more gives 500 ms.
        val bounceDuration = (250 + (250 * (bounceDurationRatio * bounceDurationRatio))).toInt()

        // Bounce back to the min or the max, whichever was crossed
        val clampTo = clamped.coerceIn(min, max)

        // Inside the range nothing is cancelled or launched, so a running job keeps going.
        if (currentOffset.y < min || currentOffset.y > max) {
            cancelCurrentJob()
            // Only y animates; x stays at the value captured when the call was made.
            val animatable = AnimationState(Float.VectorConverter, currentOffset.y)
            currentJob = scope.launch {
                animatable.animateTo(
                    clampTo,
                    animationSpec = tween(durationMillis = bounceDuration),
                    block = {
                        state.setOffset(Offset(x = currentOffset.x, y = value))
                    }
                )
            }
        }
    }

    fun onFling(velocity: Velocity, state: EditionsReaderPagesState) {
        when (state.mode) {
            LayoutTransition.State.Grid -> {
                cancelCurrentJob()
                // A grid fling drops any swipe direction left over from pages mode.
                fling = Fling.None
                val initialOffset = state.layoutOffset
                val velocityY = velocity.y.absoluteValue

                // A vertical speed below 0.1 returns here, after the running job was already
                // cancelled.
                if (velocityY < 0.1f) return

                // The decay starts from the negated gesture velocity, so a positive y fling lowers
                // the offset; the x velocity is zero, so the decay keeps x at its starting value.
                val yOrigin = -velocity.y

                val flingObject =
                    AnimationState(
                        Offset.VectorConverter,
                        initialOffset,
                        Offset(x = 0f, y = yOrigin)
                    )

                currentJob = scope.launch {
                    flingObject.animateDecay(
                        flingSpec,
                        block = {
                            state.setOffset(Offset(
                                x = value.x,
                                y = value.y
                            ))

                            // Calculating overscroll
                            val min = -state.layoutInfo.value.toolbarHeight
                            val max = state.layoutInfo.value.maxOffset.y
                            val overscrollDistance =
                                (value.y - value.y.coerceIn(min, max)).absoluteValue
                            val clampDistance = state.layoutInfo.value.maxGridBounceDistance

                            // Stop animating when we reach a distance in overscroll
                            if (overscrollDistance >= clampDistance) {
                                // When overscroll reaches maxGridBounceDistance, the decay is
                                // stopped from inside its own frame callback. moveToStablePosition
                                // then goes to verticalBounceIfNeeded in grid mode, which replaces
                                // currentJob with the bounce job.
                                cancelAnimation()
                                currentJob?.cancel()
                                moveToStablePosition(state)
                            }
                        }
                    )

                    // A decay that runs to its end is followed by a bounce back if it came to rest
                    // outside the bounds.
                    moveToStablePosition(state)
                }
            }

            LayoutTransition.State.Pages -> {
                cancelCurrentJob()
                // A zoomed page that sits within valid bounds is panned by a decay; otherwise the
                // fling only records a swipe direction.
                if (offsetIsWithingStableZoomedContent(state)) {
                    val velocityX = velocity.x.absoluteValue
                    val velocityY = velocity.y.absoluteValue

                    if (velocityY < 0.1f && velocityX < 0.1f) return

                    // Nothing animates without a zoomed item, and the earlier cancel still
                    // applies.
                    val itemAttribute =
                        state.layoutInfo.value.attributes.firstOrNull { it.zoom > 1f } ?: return

                    val itemWidth = state.layoutInfo.value.swiperSize.width
                    val initialOffset = state.layoutOffset

                    val flingObject =
                        AnimationState(
                            Offset.VectorConverter,
                            initialOffset,
                            Offset(x = -velocity.x, y = -velocity.y)
                        )

                    currentJob = scope.launch {
                        // x is written as an absolute value, but y is written as value.y minus the
                        // previous frame's value.y, and the first frame writes the full start
                        // value. For example, values of 100, 110 and 125 write 100, 10 and 15.
                        var previousOffset = 0f

                        flingObject.animateDecay(
                            flingSpec,
                            block = {
                                val newOffset = value.x
                                if (itemAttribute.rect.left < newOffset && itemAttribute.rect.right - itemWidth > newOffset) {
                                    state.setOffset(Offset(
                                        x = value.x,
                                        y = value.y - previousOffset
                                    ))
                                } else {
                                    // Clamping only X
                                    val clampedX = Helpers.clamp(
                                        newOffset.toInt(),
                                        itemAttribute.rect.left.toInt(),
                                        (itemAttribute.rect.right - itemWidth).toInt(),
                                    ).toFloat()
                                    state.setOffset(Offset(
                                        x = clampedX,
                                        y = value.y - previousOffset
                                    ))
                                }

                                previousOffset = value.y
                            }
                        )
                    }
                } else {
                    // A swipe counts as horizontal only when its x speed beats its y speed.
                    val horizontalGesture = velocity.x.absoluteValue > velocity.y.absoluteValue

                    when {
                        // Only horizontal swipes faster than 1000 set a direction. For example,
                        // (1500, 200) gives Left, (-1500, 200) gives Right, and (1500, 1600) gives
                        // None; the matching gesture is stored on the state.
                        velocity.x > 1000f && horizontalGesture -> {
                            fling = Fling.Left
                            state.latestGesture = EditionsReaderGesture.LeftSwipe
                        }

                        velocity.x < -1000f && horizontalGesture -> {
                            fling = Fling.Right
                            state.latestGesture = EditionsReaderGesture.RightSwipe
                        }

                        else -> {
                            fling = Fling.None
                            state.latestGesture = EditionsReaderGesture.None
                        }
                    }
                }
            }

            // During a transition the fling is ignored and the stored direction stays as it was.
            LayoutTransition.State.Running -> {}
        }
    }

    /**
     * offset is used only as the focal point for a zoom bounce; when it is null, a zoom at or
     * above 1 is not re-anchored.
     */
    fun moveToStablePosition(state: EditionsReaderPagesState, offset: Offset? = null) {
        // A half-finished transition is completed or reversed depending on its progress.
        if (state.mode == LayoutTransition.State.Running) {
            finishGridTransition(state)
            return
        }

        if (state.mode == LayoutTransition.State.Grid) {
            verticalBounceIfNeeded(state)
            return
        }

        // A stable zoomed page stays where it is and an out-of-bounds zoom animates back. Any
        // other pages-mode case falls through to page snapping below.
        if (state.mode == LayoutTransition.State.Pages) {
            // We are in a valid zoom position, there is nothing to do so return
            if (offsetIsWithingStableZoomedContent(state)) return
            // We need to bounce back to be within bounds
            if (needsToBounceFromZoom(state)) {
                bounceBackToStablePositionFromZoomIfNeeded(state, offset)
                return
            }
        }

        cancelCurrentJob()
        // The target is picked from the offset first, and a recorded fling then overrides it.
        val nextPosition = calculateNextPositionFromCurrentOffset(state)

        val currentIndex = state.indexForPosition(state.currentPosition)
        val nextIndex = state.indexForPosition(nextPosition)

        when (fling) {
            // A Left fling moves to the previous position unless the offset already points at a
            // later index. Example: currentIndex 5 with nextIndex 6 stays at 5, while nextIndex 5
            // or 4 goes to previousPosition.
            Fling.Left -> {
                state.currentPosition = when {
                    nextIndex < currentIndex -> state.previousPosition()
                    nextIndex > currentIndex -> state.currentPosition // Keep same position
                    else -> state.previousPosition()
                }

                snapToCurrentIndexWithAnimation(state)
                fling = Fling.None
            }

            // Mirrors Left: moves to nextPosition unless the offset already points at an earlier
            // index.
            Fling.Right -> {
                state.currentPosition = when {
                    nextIndex > currentIndex -> state.nextPosition()
                    nextIndex < currentIndex -> state.currentPosition // Keep same position
                    else -> state.nextPosition()
                }

                snapToCurrentIndexWithAnimation(state)
                fling = Fling.None
            }

            // Without a fling, the target comes only from the 20% threshold in
            // calculateNextPositionFromCurrentOffset.
            Fling.None -> {
                state.currentPosition = nextPosition
                snapToCurrentIndexWithAnimation(state)
            }
        }
    }

    /**
     * Calls state.resetZoom only when the current spread's zoom is exactly 1 or it has no
     * attribute; a zoomed current spread is left alone.
     */
    internal fun resetZoomIfNeeded(state: EditionsReaderPagesState) {
        if (currentPositionIsZoomed(state).not()) {
            state.resetZoom()
        }
    }

    /**
     * Touches only the offset/zoom slot; a running grid transition continues.
     */
    fun cancelCurrentJob() {
        currentJob?.cancel()
        currentJob = null
    }

    /**
     * Toggles zoom depending on how the user is currently zoomed
     */
    fun toggleZoomWithAnimation(point: Offset, state: EditionsReaderPagesState) {
        // If any item is zoomed above 1, the tap zooms back out; otherwise it zooms in to
        // defaultZoom.
        val currentlYZoomedIn = state.layoutInfo.value.attributes.firstOrNull { it.zoom > 1f }

        if (currentlYZoomedIn != null) {
            resetZoomTo1WithAnimation(point, state)
            return
        }

        zoomInToDefaultZoomLevelWithAnimation(point, state)
    }

    private fun resetZoomTo1WithAnimation(point: Offset, state: EditionsReaderPagesState) {
        val startZoomPoint = point.screenToLayoutCoordinates(state)
        // The tap is converted to layout coordinates first; a null result from resetZoom leaves
        // everything unchanged.
        val nextLayoutInfo = state.layoutInfo.value.resetZoom(startZoomPoint) ?: return

        // The current position becomes whatever lies under the tap before the zoom-out starts.
        state.currentPosition = state.positionAt(startZoomPoint)
        animateZoom(state.layoutInfo.value, nextLayoutInfo, state)
    }

    private fun zoomInToDefaultZoomLevelWithAnimation(point: Offset, state: EditionsReaderPagesState) {
        val finalZoomLevel = defaultZoom(state)
        val startZoomPoint = point
        val nextLayoutInfo =
            state.layoutInfo.value.layoutInfoWithZoomStable(startZoomPoint, finalZoomLevel)

        animateZoom(state.layoutInfo.value, nextLayoutInfo, state)
    }

    /**
     * Scales both sides and truncates them to Int; for example, 1000x1500 at 1.5 gives 1500x2250.
     */
    private fun defaultZoomScale(pageSize: IntSize, defaultZoomScale: Float): IntSize {
        val newWidth = (pageSize.width * defaultZoomScale).toInt()
        val newHeight = (pageSize.height * defaultZoomScale).toInt()

        return IntSize(newWidth, newHeight)
    }

    private fun defaultZoom(state: EditionsReaderPagesState): Float {
        val zoomScaleFactorForAccessibilityFeatures = ZoomFactor.zoomFactor(context)

        val displayDensity = context.resources.displayMetrics.densityDpi.toFloat()
        val displayWidth = state.layoutInfo.value.pageSize.width.toFloat()

        val currentItemAttr = state.layoutInfo.value.attributes.firstOrNull { it.zoom == 1f }

        // With no item at exactly zoom 1 the result is a fixed 4.
        if (currentItemAttr == null) {
            return 4f
        }

        // Any numItems other than 1 halves the width, so the zoom is measured against one page of
        // a spread.
        val normalSize = if (currentItemAttr.numItems == 1) {
            currentItemAttr.rect.size
        } else {
            Size(
                currentItemAttr.rect.size.width / 2,
                currentItemAttr.rect.size.height
            )
        }

        // Original page width in points (72 per inch) relative to the displayed width in inches
        val widthNeededToGetToMinimumZoom =
            (state.layoutInfo.value.originalPageSize.width.toFloat() / 72f) / (displayWidth / displayDensity)
        // A non-positive accessibility factor falls back to 1.
        val accessibilityZoomFactor =
            if (zoomScaleFactorForAccessibilityFeatures > 0f) zoomScaleFactorForAccessibilityFeatures else 1f
        val requiredWidth = widthNeededToGetToMinimumZoom * accessibilityZoomFactor

        // Never below maxZoomFactor. Example: a 612-point original (8.5 in) shown 1080 px wide at
        // 420 dpi (about 2.57 in) needs about 3.31; 1080 * 3.31 is about 3570, and divided by a
        // half-spread width of 540 that gives about 6.6.
        return max(
            state.layoutInfo.value.maxZoomFactor,
            defaultZoomScale(
                state.layoutInfo.value.pageSize,
                requiredWidth
            ).width / normalSize.width
        )
    }

    private fun calculateNextPositionFromCurrentOffset(state: EditionsReaderPagesState): Position {
        val current = state.layoutOffset.x
        val offsetSoFar = state.snapPointForPosition(state.currentPosition)

        // Example: width 1000 gives a threshold of 200. With a snap point of 3000, offset 3150
        // stays, 3250 goes to the next position and 2750 goes to the previous one.
        val distanceToTriggerSnap = state.layoutInfo.value.swiperSize.width * 0.2f
        val distanceToCurrent = offsetSoFar - current

        return when {
            distanceToCurrent.absoluteValue < distanceToTriggerSnap -> state.currentPosition
            distanceToCurrent > 0f -> state.previousPosition()
            else -> state.nextPosition()
        }
    }

    private fun currentPositionIsZoomed(state: EditionsReaderPagesState): Boolean {
        val attribute = state.layoutInfo.value.attributes.getOrNull(
            state.spreadIndexForPosition(
                state.currentPosition
            )
        )
        // A spread index with no attribute is treated as unzoomed, and the comparison with 1 is
        // exact.
        val currentZoom = attribute?.zoom ?: 1f

        return currentZoom != 1f
    }

    /**
     * Performs a transition to the pages mode.
     *
     * Captures the current layoutInfo at start, and compares it to the final one.
     * While this never updates the state of layoutInfo other than by calling an interpolation we can easily transition between two states.
     */
    private fun animateTransitionToPages(state: EditionsReaderPagesState, duration: Int = 2000) {
        cancelCurrentJob()
        currentGridTransitionJob?.cancel()

        // Progress already made shortens the run: progress 0.4 with 500 ms gives 300 ms, and
        // progress 1 gives 0 ms.
        val startPercentage = state.layoutInfo.value.transition.progress

        val sortedAttributes =
            state.layoutInfo.value.sortZIndex(
                state.currentPosition,
                state.layoutInfo.value.attributes
            )
        // The start layout is the current one with its attributes reordered by z-index around the
        // current position.
        val distance = state.layoutInfo.value.copy(attributes = sortedAttributes)

        val finalLayoutInfo = state.layoutInfo.value.stableLayoutInfo(state.currentPosition)
        val animatable = AnimationState(Float.VectorConverter, 0f)

        val duration2 = ((1 - startPercentage) * duration).toInt()

        currentGridTransitionJob = scope.launch {
            animatable.animateTo(
                1f,
                animationSpec = tween(durationMillis = duration2),
                block = {
                    state.layoutInfo.value =
                        interpolateLayoutInfo(distance, finalLayoutInfo, value, interpolateTransition = true)
                }
            )

            // After animation we need to ensure it's set to the correct value if it's otherwise not a nice number
            state.layoutInfo.value = finalLayoutInfo
            // The slot is cleared from inside the job once the final layout is written.
            currentGridTransitionJob = null
        }
    }

    /**
     * Performs a transition to the grid mode.
     *
     * Captures the current layoutInfo at start, and compares it to the final one.
     * While this never updates the state of layoutInfo other than by calling an interpolation we can easily transition between two states.
     */
    private fun animateTransitionToGrid(state: EditionsReaderPagesState, duration: Int = 1000) {
        cancelCurrentJob()
        currentGridTransitionJob?.cancel()

        val startPercentage = state.layoutInfo.value.transition.progress

        val firstLayoutInfo = state.layoutInfo.value
        val secondLayoutInfo = state.layoutInfo.value.layoutInfoGrid(state.currentPosition)

        val animatable = AnimationState(Float.VectorConverter, 0f)

        val min = 250
        val max = duration - min
        val x = startPercentage

        // Duration is (duration - 250) * progress^4 + 250. With 500 ms, progress 0 gives 250 ms,
        // 0.5 gives about 265 ms and 1 gives 500 ms.
        val duration2 = max * x.pow(4) + min

        currentGridTransitionJob = scope.launch {
            animatable.animateTo(
                1f,
                animationSpec = tween(durationMillis = duration2.toInt()),
                block = {
                    state.layoutInfo.value =
                        interpolateLayoutInfo(firstLayoutInfo, secondLayoutInfo, value, interpolateTransition = true)
                }
            )

            // After animation we need to ensure it's set to the correct value if it's otherwise not a nice number
            state.layoutInfo.value = secondLayoutInfo
            currentGridTransitionJob = null
        }
    }

    /**
     * Needs an item zoomed above 1 and no further than maxZoom, with the offset strictly inside
     * its horizontal span.
     */
    private fun offsetIsWithingStableZoomedContent(state: EditionsReaderPagesState): Boolean {
        if (state.layoutInfo.value.attributes.isEmpty()) return false

        val itemWidth = state.layoutInfo.value.swiperSize.width
        val totalOffsetX = state.layoutOffset.x

        val itemAttr = state.layoutInfo.value.attributes.firstOrNull { it.zoom > 1f && it.zoom <= maxZoom(state) }

        if (itemAttr == null) {
            return false
        }

        val withinXAxis =
            itemAttr.rect.left < totalOffsetX && (itemAttr.rect.right - itemWidth) > totalOffsetX

        // A page shorter than the viewport must be centred exactly, with float equality. A taller
        // page needs its top between viewport minus height and 0; for example, viewport 2000 and
        // height 3000 allow -1000 to 0.
        val withinYAxis =
            if (itemAttr.rect.size.height < state.layoutInfo.value.swiperSize.height) {
                itemAttr.rect.top == (state.layoutInfo.value.swiperSize.height - itemAttr.rect.size.height) / 2f
            } else {
                itemAttr.rect.top <= 0f && itemAttr.rect.top >= state.layoutInfo.value.swiperSize.height - itemAttr.rect.size.height
            }

        return withinXAxis && withinYAxis
    }

    /**
     * True for any zoom outside [1, maxZoom]; within that range only the vertical placement is
     * checked, not x.
     */
    private fun needsToBounceFromZoom(state: EditionsReaderPagesState): Boolean {
        if (zoomIsBelowMinZoom(state)) return true
        if (zoomIsAboveMaxZoom(state)) return true

        // check position is within bounds
        val itemAttr = state.layoutInfo.value.attributes.firstOrNull { it.zoom > 1f && it.zoom <= maxZoom(state) }

        if (itemAttr != null) {
            val height = itemAttr.rect.size.height
            val targetHeight = state.layoutInfo.value.swiperSize.height

            val insideYAxis = if (height < targetHeight) {
                // Unlike offsetIsWithingStableZoomedContent, the centred top is truncated to a
                // whole number before the exact comparison.
                itemAttr.rect.top == ((targetHeight - height) / 2f).toInt().toFloat()
            } else {
                itemAttr.rect.top <= 0f && itemAttr.rect.top >= targetHeight - height
            }

            return !insideYAxis
        }

        // No item zoomed within range means no bounce is needed.
        return false
    }

    private fun zoomIsBelowMinZoom(state: EditionsReaderPagesState): Boolean {
        // One item below 1 is enough.
        return state.layoutInfo.value.attributes.firstOrNull { it.zoom < 1f } != null
    }

    /**
     * One item above maxZoom is enough.
     */
    private fun zoomIsAboveMaxZoom(state: EditionsReaderPagesState): Boolean {
        return state.layoutInfo.value.attributes.firstOrNull { it.zoom > maxZoom(state) } != null
    }

    /**
     * Largest zoom that keeps the longest side of the biggest unzoomed item within 32000 pixels, but at least 1.
     */
    private fun maxZoom(state: EditionsReaderPagesState): Float {
        // Returns 4 when no item sits at exactly zoom 1. For example, a largest side of 2000 gives
        // 16, and 40000 gives 0.8, which becomes 1.
        val largestItem = state.layoutInfo.value.attributes.filter { it.zoom == 1f }
            .maxByOrNull { max(it.rect.width, it.rect.height) } ?: return 4f

        return max(32000f / max(largestItem.rect.width, largestItem.rect.height), 1f)
    }

    /**
     * Largest zoom that keeps the longest side of the biggest item within 32000 pixels, but at least 1.
     */
    fun maxZoomBeforeBounce(state: EditionsReaderPagesState): Float {
        // Zoomed items count here too, so a large zoomed rect lowers the result; with no items it
        // returns 4.
        val largestItem = state.layoutInfo.value.attributes
            .maxByOrNull { max(it.rect.width, it.rect.height) } ?: return 4f

        return max(32000f / max(largestItem.rect.width, largestItem.rect.height), 1f)
    }

    private fun bounceBackToStablePositionFromZoomIfNeeded(state: EditionsReaderPagesState, point: Offset?) {
        // Only the first item whose zoom is not 1 is examined.
        val zoomedItem = state.layoutInfo.value.attributes.firstOrNull { it.zoom != 1f } ?: return

        // Zoomed out below 1x, so reset it
        if (zoomedItem.zoom < 1f) {
            bounceZoomTo1(point, state)
            return
        }

        // Above maxZoom the zoom is clamped to maxZoom around the point; within range it is
        // re-anchored at its own zoom. Without a point, neither case animates.
        val isMoreThanMaxZoom = zoomedItem.zoom > maxZoom(state)

        if (isMoreThanMaxZoom && point != null) {
            bounceZoomToZoom(point, state, maxZoom(state))
            return
        }

        if (point != null) {
            bounceZoomToZoom(point, state, zoomedItem.zoom)
        }
    }

    private fun bounceZoomTo1(point: Offset?, state: EditionsReaderPagesState) {
        val currentPoint = state.centerPointForPosition(state.currentPosition)
        // Zooms out around the given screen point, or else around the centre of the current
        // position.
        val startZoomPoint = if (point != null) {
            point.screenToLayoutCoordinates(state)
        } else {
            currentPoint
        }

        // If resetZoom fails at the chosen point, it is retried at the current centre, while
        // currentPosition still comes from the chosen point.
        val nextLayoutInfo = state.layoutInfo.value.resetZoom(startZoomPoint)
            ?: state.layoutInfo.value.resetZoom(currentPoint) ?: return

        state.currentPosition = state.positionAt(startZoomPoint)
        animateZoom(state.layoutInfo.value, nextLayoutInfo, state)
    }

    private fun bounceZoomToZoom(point: Offset, state: EditionsReaderPagesState, targetZoom: Float) {
        val startZoomPoint = point
        val nextLayoutInfo =
            state.layoutInfo.value.layoutInfoWithZoomStable(startZoomPoint, targetZoom)

        animateZoom(state.layoutInfo.value, nextLayoutInfo, state)
    }

    private fun animateZoom(
        fromLayoutInfo: LayoutInfo,
        toLayoutInfo: LayoutInfo,
        state: EditionsReaderPagesState
    ) {
        // Runs a fixed 300 ms tween from 0 to 1 over the two layouts.
        val animatable = AnimationState(Float.VectorConverter, 0f)

        currentJob = scope.launch {
            animatable.animateTo(
                1f,
                animationSpec = tween(durationMillis = 300),
                block = {
                    state.layoutInfo.value =
                        interpolateLayoutInfo(fromLayoutInfo, toLayoutInfo, value)
                }
            )

            // After animation we need to ensure it's set to the correct value if it's otherwise not a nice number
            state.layoutInfo.value = toLayoutInfo
            // The current position is published only after the exact target layout is in place.
            state.publishCurrentPosition()
        }
    }

    /**
     * Springs the horizontal offset to the current position's snap point with medium stiffness and
     * no bounce.
     */
    private fun snapToCurrentIndexWithAnimation(state: EditionsReaderPagesState) {
        val nextItemPosition = state.snapPointForPosition(state.currentPosition)

        cancelCurrentJob()
        val currentPoint = state.layoutOffset.x

        val animatable = AnimationState(Float.VectorConverter, currentPoint)

        currentJob = launchWithOuterScope(scope) {
            animatable.animateTo(
                nextItemPosition,
                animationSpec = spring(
                    stiffness = Spring.StiffnessMedium,
                    dampingRatio = Spring.DampingRatioNoBouncy
                ),
                block = {
                    state.setOffset(Offset(
                        value,
                        state.layoutOffset.y
                    ))
                }
            )

            // Once settled, zoom is cleared if the current spread is not zoomed, and the position
            // is published.
            resetZoomIfNeeded(state)
            state.publishCurrentPosition()
        }
    }

    private fun finishGridTransition(state: EditionsReaderPagesState) {
        val lastTransition = state.layoutInfo.value.transition
        // Acts only when the transition's source is in pages mode. For example, progress 0.8 runs
        // to pages over up to 2000 ms, and 0.5 runs to grid over up to 1000 ms; any other source
        // leaves the layout in Running.
        if (lastTransition.progress > 0.75 && lastTransition.sourceInfo?.transition?.state == LayoutTransition.State.Pages) {
            animateTransitionToPages(state)
        } else if (lastTransition.progress <= 0.75 && lastTransition.sourceInfo?.transition?.state == LayoutTransition.State.Pages) {
            animateTransitionToGrid(state)
        }
    }

    /**
     * Left comes from a positive x velocity and leads to previousPosition; Right comes from a
     * negative one and leads to nextPosition.
     */
    enum class Fling {
        Left,
        Right,
        None
    }
}
