/*
 * Suspending callable that returns the entitlements provider's jwt, or null when no provider is
 * supplied.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

internal class StandaloneAppEntitlementsJwt(private val entitlementsProvider: EntitlementsProvider?) {
    suspend operator fun invoke() = entitlementsProvider?.jwt
}
