package fi.selbenix.maggio.library.editions

import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.editions.editionAsync
import fi.selbenix.editions.nextAsync
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import java.util.UUID

suspend fun getEditionUpdatingFeedIfNeeded(standalone: EditionsStandalone, info: EditionOpeningInfo): Edition? {
    val edition = findEdition(standalone, info)
    return if (edition != null) {
        edition
    } else {
        // The feed is refreshed only when the first lookup misses, and the lookup runs once more,
        // so null means not found even after a refresh.
        standalone.suspendUpdateFeed()
        findEdition(standalone, info)
    }
}

private suspend fun findEdition(standalone: EditionsStandalone, info: EditionOpeningInfo): Edition? = when (info) {
    is EditionOpeningInfo.Id -> standalone.editions.editionProvider.editionAsync(UUID.fromString(info.id))
    is EditionOpeningInfo.Title -> try {
        val editions = standalone.editions.editionProvider.editions(info.title, info.productTag)
        // Only the first page is read and its first match is used.
        editions.nextAsync().editions.firstOrNull()
    } catch (e: Throwable) {
        // a failed title lookup is logged and treated as not found
        Log.warn(e)
        null
    }
}
