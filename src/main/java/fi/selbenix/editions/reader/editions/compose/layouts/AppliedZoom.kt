package fi.selbenix.editions.reader.editions.compose.layouts

/**
 * A zoom applied to the item at [index]: its zoom factor and the y position its rect keeps while
 * zoomed.
 */
data class AppliedZoom(
    val index: Int,
    val zoom: Float,
    val yPosition: Float,
)
