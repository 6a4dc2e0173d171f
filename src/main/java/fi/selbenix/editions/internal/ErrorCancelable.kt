package fi.selbenix.editions.internal

import fi.selbenix.common.interfaces.Cancelable

/**
 * Handed back for a request that failed before it started: there is nothing to cancel.
 */
internal class ErrorCancelable : Cancelable {
    override val isCanceled: Boolean
        get() = false

    override fun cancel() = Unit
}
