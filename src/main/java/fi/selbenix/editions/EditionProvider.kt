/*
 * Declares lookups of editions: a single edition by UUID through a callback, nested string-keyed
 * counts through a callback, and paged listings filtered by tag and name or by tags and publish
 * dates.
 */
package fi.selbenix.editions

import java.util.Date
import java.util.UUID

/**
 * Edition Provider can gather editions and their metadata.
 */
interface EditionProvider {
    fun edition(uuid: UUID, callback: (Edition?) -> Unit)

    fun editionCounts(tags: List<String>? = null, callback: (Map<String, Map<String, Int>>) -> Unit)

    fun editions(
        tag: String,
        displayName: String,
        pageSize: Int? = null
    ): Paginator

    fun editions(
        tags: List<String>? = null,
        publishedAfter: Date? = null,
        publishedBefore: Date? = null,
        pageSize: Int? = null
    ): Paginator
}
