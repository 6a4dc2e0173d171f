/*
 * One slot ad's UUID, flight id and download URL.
 */
package fi.selbenix.ads

import java.net.URL
import java.util.UUID

data class SlotAdInfo(
    val uuid: UUID,
    val flightId: String,
    val url: URL,
)
