package fi.selbenix.editions.internal

import java.util.UUID

/**
 * Tells the cover cache which editions' covers must survive a purge. [prepare] is called once
 * before a purge asks [keepInCache] for each cached cover.
 */
interface KeepInCachePolicy {
    fun prepare()
    fun keepInCache(id: UUID): Boolean
}
