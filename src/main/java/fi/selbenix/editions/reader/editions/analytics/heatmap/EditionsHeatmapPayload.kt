package fi.selbenix.editions.reader.editions.analytics.heatmap

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The viewing record of one spread in one reading session, sent to analytics as JSON when the
 * reader leaves the spread.
 */
@Serializable
data class EditionsHeatmapPayload internal constructor(
    val sessionId: String,
    val sessionStart: Long,
    val editionId: String,
    val pagePair: String,
    internal val rectData: List<RectData>,
) {
    fun toJson(): String = Json.encodeToString(this)
}

/**
 * A new random id for each heatmap collector, so each reading session has its own.
 */
internal fun heatmapSessionIdFactory(): String = UUID.randomUUID().toString()
