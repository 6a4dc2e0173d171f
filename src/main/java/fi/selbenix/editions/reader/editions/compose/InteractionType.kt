/*
 * A closed set of gesture kinds. Tap, double tap and fling carry no data, while zoom and pan carry
 * a centroid offset.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset

sealed class InteractionType {
    data object Tap : InteractionType()
    data object DoubleTap : InteractionType()
    data object Fling : InteractionType()
    data class Zoom(val centroid: Offset) : InteractionType()
    data class Pan(val centroid: Offset) : InteractionType()
}
