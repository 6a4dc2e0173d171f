package fi.selbenix.maggio.library.books

import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

/**
 * Gives the book library the entitlements JWT. When the library lacks access or entitlements for
 * some content, the entitlements are refreshed first, so that a purchase made meanwhile counts.
 * Without an entitlements provider there is no token.
 */
class BooksTokenProvider(
    private val entitlementsProvider: EntitlementsProvider?,
) : TokenProvider {
    override val hasToken: Boolean
        get() = entitlementsProvider?.jwt != null

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        callback: (token: String?) -> Unit,
    ) {
        val provider = entitlementsProvider ?: return callback(null)
        when (reason) {
            is TokenProvider.RequestReason.NoToken -> if (provider.jwt != null) {
                callback(provider.jwt)
            } else {
                refreshThenGive(provider, callback)
            }
            else -> refreshThenGive(provider, callback)
        }
    }

    private fun refreshThenGive(provider: EntitlementsProvider, callback: (token: String?) -> Unit) {
        provider.refreshEntitlementsIgnoringExpiryWithCallback().subscribeBy(
            onError = { callback(provider.jwt) },
            onSuccess = { callback(provider.jwt) },
        )
    }
}
