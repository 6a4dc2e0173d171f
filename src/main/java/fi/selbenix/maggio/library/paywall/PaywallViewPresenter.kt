/*
 * Declares one operation that takes an edition, optional string extras (empty by default) and an
 * optional RequestCompletable (null by default).
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.RequestCompletable

interface PaywallViewPresenter {
    fun showPaywallViewIfNeeded(
        edition: Edition,
        extras: Map<String, String?> = emptyMap(),
        deeplinkCompletable: RequestCompletable? = null,
    )
}
