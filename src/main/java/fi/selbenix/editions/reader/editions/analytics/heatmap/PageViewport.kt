/*
 * Serializable value that groups two fields with a NormalizedRect, and RectData embeds it as its
 * left and right page entries.
 */
package fi.selbenix.editions.reader.editions.analytics.heatmap

import kotlinx.serialization.Serializable

/**
 * The field u is encoded through the custom LowercaseStringSerializer rather than the default
 * String serializer.
 */
@Serializable
@Suppress("MagicNumber", "ConstructorParameterNaming")
internal data class PageViewport(
    val p: Int,
    @Serializable(LowercaseStringSerializer::class) val u: String,
    val r: NormalizedRect,
)
