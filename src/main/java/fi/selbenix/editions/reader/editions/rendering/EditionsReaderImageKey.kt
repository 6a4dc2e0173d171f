/*
 * Identifies an image by its UUID together with an integer size.
 */
package fi.selbenix.editions.reader.editions.rendering

import fi.selbenix.common.IntSize
import java.util.UUID

data class EditionsReaderImageKey(
    val id: UUID,
    val size: IntSize
)
