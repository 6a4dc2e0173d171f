/*
 * Holds an offset, zoom values, item rectangles, transition state and swiper size. Being a data
 * class, two instances are equal when all five fields match.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize

private data class HeatmapTrackingState(
    val offset: Offset,
    val zooms: List<Float>,
    val itemRects: List<Rect>,
    val transitionState: LayoutTransition.State,
    val swiperSize: IntSize,
)
