package fi.selbenix.editions.reader.editions.analytics.heatmap

import kotlinx.serialization.Serializable

/** Serializable screen dimensions. */
@Serializable
internal data class ScreenDimensions(
    val w: Int,
    val h: Int
)
