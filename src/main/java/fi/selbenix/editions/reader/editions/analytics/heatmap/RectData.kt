/*
 * Serializable heatmap record whose serial names are one or two letters long; both page viewports
 * are optional and become null when missing from decoded input.
 */
package fi.selbenix.editions.reader.editions.analytics.heatmap

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * viewTime is the only var, so it can change after construction, and zoom is encoded through
 * FourDecimalFloatSerializer.
 */
@Serializable
@Suppress("MagicNumber", "ConstructorParameterNaming")
internal data class RectData(
    @SerialName("sc") val screenDimensions: ScreenDimensions,
    @SerialName("l") val leftPageViewport: PageViewport? = null,
    @SerialName("r") val rightPageViewport: PageViewport? = null,
    @SerialName("p") val pagePair: String,
    @SerialName("z") @Serializable(FourDecimalFloatSerializer::class) val zoom: Float,
    @SerialName("st") val snapshotTimestamp: Long,
    @SerialName("t") var viewTime: Long,
)
