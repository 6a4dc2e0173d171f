/*
 * Models the reader's analytics events as a sealed hierarchy, so a `when` over them must handle
 * every case. Most events carry the current orientation, and navigation toward a spread, page or
 * grid also carries the gesture that caused it. Page and spread events pair a page index with a
 * content page index.
 */
package fi.selbenix.editions.reader.editions.analytics

import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.analytics.heatmap.EditionsHeatmapPayload

sealed class EditionsReaderEvent {
    data class DidReadSpread(
        val heatmapPayload: EditionsHeatmapPayload,
    ) : EditionsReaderEvent()

    data class DidOpenLink(val link: EditionsLink) : EditionsReaderEvent()

    data class DidNavigateToSpread(
        val leftPageIndex: Int,
        val leftContentPageIndex: Int,
        val gesture: EditionsReaderGesture,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    /**
     * Unlike the spread and crossword events, the content page index here is nullable, so a page
     * navigation can be reported without one.
     */
    data class DidNavigateToPage(
        val pageIndex: Int,
        val contentPageIndex: Int?,
        val gesture: EditionsReaderGesture,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    data class DidNavigateToGridView(
        val gesture: EditionsReaderGesture,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    /**
     * This event holds no data, so every instance is the same value.
     */
    data object DidNavigateFromPageGridView : EditionsReaderEvent()

    data class DidStartFillingCrossword(
        val pageIndex: Int,
        val contentPageIndex: Int,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    data class DidRotateToOrientation(
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    data class DidOpenTOCList(
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    data class DidCloseTOCList(
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()
}
