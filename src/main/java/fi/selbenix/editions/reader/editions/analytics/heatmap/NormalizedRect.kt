package fi.selbenix.editions.reader.editions.analytics.heatmap

import kotlinx.serialization.Serializable

/**
 * The visible part of a page as fractions of the page's size: origin [x], [y] and size [w], [h],
 * each in 0..1.
 */
@Serializable
@Suppress("ConstructorParameterNaming")
data class NormalizedRect(
    @Serializable(FourDecimalFloatSerializer::class) val x: Float,
    @Serializable(FourDecimalFloatSerializer::class) val y: Float,
    @Serializable(FourDecimalFloatSerializer::class) val w: Float,
    @Serializable(FourDecimalFloatSerializer::class) val h: Float,
)
