/*
 * Recognizes pan, pinch-zoom with rotation, fling, tap and double-tap from raw pointer events and
 * reports each through callbacks. Tap counting, the pending single-tap job and the zoom and fling
 * flags sit outside the per-gesture block, so they carry across gestures. Each gesture reads move
 * events until all pointers lift or the TouchConnection state cancels it. After release the code
 * chooses between fling and tap, then reports the interaction type.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.util.fastAny
import androidx.compose.ui.util.fastForEach
import kotlin.math.PI
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * coroutineScope lets a deferred single tap run as a child job that outlives the gesture that
 * launched it.
 */
suspend fun PointerInputScope.detectZoomGesturesAndFling(
    touchConnection: TouchConnection,
    config: DetectZoomGesturesAndFlingConfig = DetectZoomGesturesAndFlingConfig(),
    onZoom: (centroid: Offset, pan: Offset, zoom: Float, rotation: Float) -> Unit,
    onFling: (velocity: Velocity) -> Unit,
    onPan: (pan: Offset, centroid: Offset) -> Unit,
    onTap: (position: Offset) -> Unit,
    onDoubleTap: (position: Offset) -> Unit,
    onTouched: () -> Unit,
    onInteractionFinished: (InteractionType) -> Unit
) = coroutineScope {
    var tapCount = 0
    var lastTapTime = 0L
    var tapPosition = Offset.Zero
    var tapJob: Job? = null
    var skipFling = false
    var isZooming = false

    awaitEachGesture {
        // With double tap disabled the timeout is 0, so a single tap's deferred onTap fires
        // without waiting.
        val doubleTapTimeout = if (config.disableDoubleTap()) 0L else 250L
        var rotationError = 0f
        var zoomError = 1f
        var panError = Offset.Zero
        var zoomStarted = false
        val touchSlop = viewConfiguration.touchSlop
        var isPanZoomLocked = false
        var canceled = false
        val velocityTracker = VelocityTracker()
        var interaction: InteractionType? = null

        val firstDown = awaitFirstDown(requireUnconsumed = false)

        onTouched()

        do {
            val event = awaitPointerEvent()
            // VERTICAL_HANDLED aborts the gesture, NONE aborts only when another detector already
            // consumed a change, and UNHANDLED and PENDING keep reading.
            canceled = when (touchConnection.type) {
                TouchConnection.Type.VERTICAL_HANDLED -> true
                TouchConnection.Type.UNHANDLED -> false
                TouchConnection.Type.PENDING -> false
                TouchConnection.Type.NONE -> event.changes.fastAny { it.isConsumed }
            }
            if (!canceled) {
                val zoomChange = event.calculateZoom()
                val rotationChange = event.calculateRotation()
                val panChange = event.calculatePan()

                // While the connection is PENDING nothing accumulates, so no pan or zoom is
                // dispatched until it changes.
                if (!zoomStarted && touchConnection.type != TouchConnection.Type.PENDING) {
                    zoomError *= zoomChange
                    rotationError += rotationChange
                    panError += panChange

                    val centroidSize = event.calculateCentroidSize(useCurrent = false)
                    val errorX = abs(1 - zoomError) * centroidSize
                    // Turns accumulated rotation in degrees into arc length at the centroid
                    // radius, so all three errors compare against touchSlop in pixels; for
                    // example, 10 degrees at size 100 gives about 17.5.
                    val errorY = abs(PI.toFloat() * rotationError * centroidSize / 180f)
                    val error = panError.getDistance()

                    if (errorX > touchSlop || errorY > touchSlop || error > touchSlop) {
                        // Rotation is zeroed for the rest of the gesture only when the lock is
                        // enabled and zoom or pan, not rotation, crossed the slop.
                        isPanZoomLocked = config.panZoomLock && errorY < touchSlop
                        zoomStarted = true
                    }
                }

                if (zoomStarted) {
                    val centroid = event.calculateCentroid(useCurrent = false)
                    val rotationFinal = if (isPanZoomLocked) 0f else rotationChange
                    // Pure pan reaches onPan only until the first zoom of this gesture; after
                    // that, isZooming sends every movement, pan included, through onZoom.
                    if (!isZooming && rotationFinal == 0f && zoomChange == 1f && panChange != Offset.Zero) {
                        interaction = InteractionType.Pan(centroid)
                        onPan(panChange, centroid)
                        tapJob?.cancel()
                        tapCount = 0
                    } else if (rotationFinal != 0f || zoomChange != 1f || panChange != Offset.Zero) {
                        interaction = InteractionType.Zoom(centroid)
                        onZoom(centroid, panChange, zoomChange, rotationFinal)
                        isZooming = true
                        // Any zoom suppresses the fling at release.
                        skipFling = true
                        tapJob?.cancel()
                        tapCount = 0
                    }

                    // Moved changes are consumed and fed to the velocity tracker, and they cancel
                    // any pending single tap.
                    event.changes.fastForEach {
                        if (it.positionChange() != Offset.Zero) {
                            it.consume()
                            velocityTracker.addPosition(it.uptimeMillis, it.position)
                            tapJob?.cancel()
                            tapCount = 0
                        }
                    }
                }
            }
        } while (!canceled && event.changes.fastAny { it.pressed })

        // The maximum bound leaves the tracked velocity unclamped.
        val velocity = velocityTracker.calculateVelocity(Velocity(Float.MAX_VALUE, Float.MAX_VALUE))
        if (!skipFling && (velocity.x != 0f || velocity.y != 0f)) {
            interaction = InteractionType.Fling
            val velocityFinal = velocityTracker.calculateVelocity(Velocity(Float.MAX_VALUE, Float.MAX_VALUE))
            onFling(velocityFinal)
            tapJob?.cancel()
        }
        // Only a gesture that never dispatched movement counts as a tap. Timing uses the first
        // down, so with a 250 ms timeout, downs at 800 and 1000 ms give tapCount 2.
        if (interaction == null && !canceled) {
            val time = (firstDown.uptimeMillis)
            tapPosition = firstDown.position
            if (time - lastTapTime <= doubleTapTimeout) {
                tapCount++
            } else {
                tapCount = 1
            }
            lastTapTime = time

            // The second tap cancels the deferred first onTap and fires onDoubleTap at once;
            // resetting the count makes a third tap start anew.
            if (tapCount == 2) {
                skipFling = true
                tapJob?.cancel()
                interaction = InteractionType.DoubleTap
                onDoubleTap(tapPosition)
                tapCount = 0
            } else {
                interaction = InteractionType.Tap
                // Defer the single tap until the double tap timeout has passed
                tapJob = launch {
                    delay(doubleTapTimeout)
                    // tapPosition is read when the delay ends, not when the job is launched.
                    onTap(tapPosition)
                }
            }
        }

        // Reports the last assigned interaction, so a fling replaces the pan that produced it.
        interaction?.let(onInteractionFinished)
        // Resetting these flags keeps zoom state from one gesture out of the next.
        skipFling = false
        isZooming = false
    }
}
