package fi.selbenix.editions

import android.content.Context
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Async wrapper version of [EditionPresenter.openEdition] that returns the [OpenError] passed to its callback.
 */
suspend fun EditionPresenter.openEditionAsync(edition: Edition, context: Context, filterIssueId: Int? = null) =
    suspendCoroutine<OpenError?> { continuation ->
        filterIssueId?.let {
            // A null filterIssueId selects the overload without an issue id, rather than passing
            // null through.
            openEdition(edition, context, it) { continuation.resume(it) }
        } ?: run {
            openEdition(edition, context) { continuation.resume(it) }
        }
    }
