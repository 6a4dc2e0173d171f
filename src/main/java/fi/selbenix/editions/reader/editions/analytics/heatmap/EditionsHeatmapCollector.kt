/*
 * Turns page-visibility changes into per-spread lists of viewport snapshots with dwell times, and
 * emits each list as one payload when the reader moves to another spread or a session ends.
 * visibilityDidChange debounces changes by 150 ms, and processVisibilityChange then closes the
 * previous snapshot's view time and appends a new RectData. emitHeatmap copies the list into an
 * EditionsHeatmapPayload, emits it on heatmapPayloadFlow from the scope, and resets the per-spread
 * fields. These fields are read and written both by direct calls and by coroutines launched on
 * scope.
 */
package fi.selbenix.editions.reader.editions.analytics.heatmap

import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import java.util.Objects
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class EditionsHeatmapCollector @JvmOverloads constructor(
    private val sessionIdentifier: String = heatmapSessionIdFactory(),
    private val editionId: String,
    private val scope: CoroutineScope
) {
    companion object {
        private const val DEBOUNCE_DELAY_MS = 150L
    }

    private var debounceJob: Job? = null

    private var currentSpreadId: UUID? = null

    private var lastSnapshotTime: Long? = null

    private var currentSessionStartTime: Long? = System.currentTimeMillis()

    private var accumulatedRectData = mutableListOf<RectData>()

    /**
     * With no replay, a payload emitted while no collector is subscribed is dropped; the single
     * extra slot lets an emit finish while a collector is still busy.
     */
    private val _heatmapPayloadFlow = MutableSharedFlow<EditionsHeatmapPayload>(extraBufferCapacity = 1)
    val heatmapPayloadFlow: SharedFlow<EditionsHeatmapPayload> = _heatmapPayloadFlow.asSharedFlow()

    /**
     * Cancelling first stops a pending debounced change from starting a new list after the final
     * emit; endSpreadSession leaves such a change to run later.
     */
    fun endSession() {
        debounceJob?.cancel()
        emitHeatmap()
    }

    fun endSpreadSession() {
        emitHeatmap()
    }

    fun visibilityDidChange(change: SpreadVisibilityChange) {
        debounceJob?.cancel()
        // Debounce rapid visibility changes; only the last one within the delay is processed
        debounceJob = scope.launch {
            delay(DEBOUNCE_DELAY_MS)
            // Runs on the scope's dispatcher, not on the caller's thread.
            processVisibilityChange(change)
        }
    }

    private fun emitHeatmap() {
        val firstRectData = accumulatedRectData.firstOrNull()
        val pagePair = firstRectData?.pagePair
        val sessionStartTime = currentSessionStartTime

        // An empty list emits nothing; the page pair comes from the first entry because the list
        // is cleared whenever the spread changes.
        pagePair ?: return
        sessionStartTime ?: return

        // Closes the last snapshot's dwell time up to now before the list is copied.
        updateLastEntryViewTime()

        val payload = EditionsHeatmapPayload(
            sessionId = sessionIdentifier,
            sessionStart = sessionStartTime,
            editionId = editionId,
            pagePair = pagePair,
            rectData = accumulatedRectData.toList()
        )

        // Only the emit runs inside the coroutine; reset follows at once, which is fine because
        // toList already took a copy.
        scope.launch {
            _heatmapPayloadFlow.emit(payload)
        }

        reset()
    }

    private fun processVisibilityChange(change: SpreadVisibilityChange) {
        val spreadModel = change.spreadModel

        // Moving to a different spread flushes the previous spread's snapshots first.
        if (currentSpreadId != null && currentSpreadId != spreadModel.id) {
            emitHeatmap()
        }

        // After a flush currentSpreadId is null, so this branch also handles the very first
        // change.
        if (currentSpreadId != spreadModel.id) {
            currentSpreadId = spreadModel.id
            lastSnapshotTime = null
            accumulatedRectData = mutableListOf()
        }

        // Gives the previous snapshot its dwell time, e.g. a snapshot taken at 1000 and a change
        // processed at 4000 gets viewTime 3000.
        updateLastEntryViewTime()
        val newSnapshotTime = System.currentTimeMillis()
        lastSnapshotTime = newSnapshotTime

        val screenDimensions = ScreenDimensions(change.screenWidth, change.screenHeight)

        var leftPageId: String

        val  leftViewport: PageViewport?
        var rightViewport: PageViewport? = null

        when (spreadModel) {
            is EditionsSpreadModel.Cover -> {
                val pageNumber = spreadModel.page.pageNumber
                leftPageId = pageNumber.toString()

                leftViewport = change.leftPageVisibility?.let {
                    PageViewport(
                        it.page.pageNumber,
                        Objects.requireNonNull(it.page.id.toString()),
                        it.normalizedRect
                    )
                }
            }

            is EditionsSpreadModel.Back -> {
                val pageNumber = spreadModel.page.pageNumber
                leftPageId = pageNumber.toString()

                leftViewport = change.leftPageVisibility?.let {
                    PageViewport(
                        it.page.pageNumber,
                        Objects.requireNonNull(it.page.id.toString()),
                        it.normalizedRect
                    )
                }
            }

            is EditionsSpreadModel.Spread -> {
                // Two-page spreads use a pair such as "4-5"; cover and back use a single number
                // such as "1".
                leftPageId = "${spreadModel.left.pageNumber}-${spreadModel.right.pageNumber}"
                leftViewport = change.leftPageVisibility?.let {
                    PageViewport(
                        it.page.pageNumber,
                        Objects.requireNonNull(it.page.id.toString()),
                        it.normalizedRect
                    )
                }

                rightViewport = change.rightPageVisibility?.let {
                    PageViewport(
                        it.page.pageNumber,
                        Objects.requireNonNull(it.page.id.toString()),
                        it.normalizedRect
                    )
                }
            }

            is EditionsSpreadModel.Ad -> {
                // Ad spreads record no snapshot, though as a new spread they have already flushed
                // the previous one above.
                return
            }
        }

        val noVisibility = !(leftViewport != null || rightViewport != null)

        // Clearing the snapshot time stops time spent with nothing visible from being added to the
        // last entry on the next change.
        if (noVisibility) {
            lastSnapshotTime = null
            return
        }

        // Left page zoom wins, then right, and 1 if neither page is visible.
        val scale = change.leftPageVisibility?.zoomScale
            ?: change.rightPageVisibility?.zoomScale ?: 1f

        // viewTime starts at 0 and is filled in by the next change or emit.
        val rectData = RectData(
            screenDimensions = screenDimensions,
            leftPageViewport = leftViewport,
            rightPageViewport = rightViewport,
            pagePair = leftPageId,
            zoom = scale,
            snapshotTimestamp = newSnapshotTime,
            viewTime = 0
        )

        accumulatedRectData.add(rectData)
    }

    private fun reset() {
        accumulatedRectData.clear()
        currentSpreadId = null
        lastSnapshotTime = null
    }

    /**
     * Only the newest entry is updated; a second call before a new snapshot overwrites it with the
     * longer span.
     */
    private fun updateLastEntryViewTime() {
        if (accumulatedRectData.isEmpty()) {
            return
        }

        lastSnapshotTime?.let {
            val currentTime = System.currentTimeMillis()
            val viewTime = currentTime - it
            accumulatedRectData.last().viewTime = viewTime
        }
    }

}
