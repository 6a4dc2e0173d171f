/*
 * Holds an edition's catalog data; only this module can construct it or read the cover URL and
 * version numbers.
 */
package fi.selbenix.editions

import fi.selbenix.common.IntSize

import java.util.Date
import java.util.UUID

data class Edition internal constructor(
    val id: UUID,
    val coverSize: IntSize,
    val title: String,
    val description: String?,
    val date: Date,
    val featuredUntil: Date?,
    val isFree: Boolean,
    val productTag: String,
    val productName: String,
    internal val coverUrl: String,
    internal val metadataVersion: Int,
    internal val packageVersion: Int,
) {
    /**
     * The text before the first slash: "abc/def" gives "abc", and a tag with no slash gives the
     * whole tag.
     */
    val organizationTag = productTag.split("/")[0]
}
