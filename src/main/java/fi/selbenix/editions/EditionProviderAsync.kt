@file:JvmName("EditionProviderKt")

package fi.selbenix.editions

import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Async wrapper version of [EditionProvider.edition]
 * @see [EditionProvider]
 */
suspend fun EditionProvider.editionAsync(uuid: UUID) = suspendCoroutine<Edition?> { continuation ->
    edition(uuid) {
        // The caller resumes on whichever thread runs this callback and receives the Edition?
        // unchanged, including null.
        continuation.resume(it)
    }
}

/**
 * Async wrapper version of [EditionProvider.editionCounts]
 * @see [EditionProvider]
 */
suspend fun EditionProvider.editionCountsAsync(tags: List<String>? = null) =
    suspendCoroutine<Map<String, Map<String, Int>>> { continuation ->
        editionCounts(tags) { continuation.resume(it) }
    }

/**
 * Async wrapper version of [Paginator.next]
 * @see [Paginator]
 */
suspend fun Paginator.nextAsync(): Page = suspendCoroutine { continuation ->
    next { continuation.resumeWith(it) }
}
