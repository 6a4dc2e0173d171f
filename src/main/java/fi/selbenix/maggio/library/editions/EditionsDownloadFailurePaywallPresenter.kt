/*
 * Decides whether a failed edition download can be answered with UI, and returns true only when a
 * paywall or sign-in screen was shown. The exception is first turned into an error id, and if the
 * optional asset mapping has an HTML file for that id, the paywall is shown with that file.
 * Otherwise entitlement failures lead to the plain paywall, a missing token leads to modal
 * sign-in, and network or unknown failures return false.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.EditionsErrorAssetMapping
import fi.selbenix.maggio.library.ui.NavigationCoordinator

class EditionsDownloadFailurePaywallPresenter(
    private val editionsErrorAssetMapping: EditionsErrorAssetMapping?,
) {
    /**
     * Read from Provider on every access, so the value can be null and can change between calls;
     * each branch below reads it again rather than caching it.
     */
    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value

    fun handleEditionDidFailLoading(
        edition: Edition,
        failureReason: DownloadInfoException,
    ): Boolean {
        val errorId = EditionsErrorAssetMapping.ErrorId.fromException(failureReason)

        // A configured error asset takes precedence over the default handling below
        val handled =
            editionsErrorAssetMapping?.let { it.mapping[errorId] }?.let { htmlfile ->
                navigationCoordinator?.showPaywallWithInitialAsset(
                    edition,
                    htmlfile,
                )
            }

        // handled is null when there is no mapping, no asset for this id or no coordinator, and
        // anything other than true falls through to the default handling.
        if (handled == true) {
            return true
        }

        when (failureReason) {
            DownloadInfoException.NoEntitlements,
            DownloadInfoException.EntitlementsExpired,
            DownloadInfoException.InvalidEntitlements,
            -> {
                val manager = navigationCoordinator ?: return false
                // Returning false when the paywall cannot be displayed leaves the failure for the
                // caller to handle.
                if (manager.canDisplayPaywall) {
                    manager.showPaywallViewIfNeeded(edition)
                    return true
                } else {
                    return false
                }
            }
            // A missing token asks for sign-in instead of the paywall, with no extra parameters
            // and a null third argument.
            DownloadInfoException.NoToken -> {
                val manager = navigationCoordinator ?: return false
                if (manager.canDisplaySignIn) {
                    manager.showModalSignInView(
                        edition,
                        emptyMap(),
                        null,
                    )
                    return true
                } else {
                    return false
                }
            }
            // These failures are never handled here, even when a coordinator exists.
            DownloadInfoException.Network,
            DownloadInfoException.Unknown,
            -> {
                return false
            }
        }
    }
}
