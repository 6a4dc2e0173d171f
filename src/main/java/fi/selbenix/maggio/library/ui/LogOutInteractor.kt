package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.Provider

/**
 * Signs the user out: drops the stored legacy authorization and user name and the OAuth2 tokens,
 * and clears the entitlements that came with the sign-in.
 */
class LogOutInteractor {
    /**
     * @param refreshEntitlements whether entitlements are fetched again at once after the sign
     * out, so the ones that do not need a sign-in (such as purchases) come back.
     */
    fun logOut(refreshEntitlements: Boolean) {
        Provider.static.userProfile.clearAuthorization()
        val provider = Provider.async ?: return
        provider.oauth2LoginManager?.logOut()
        provider.entitlementsProvider?.let { entitlementsProvider ->
            entitlementsProvider.clearEntitlements()
            if (refreshEntitlements) {
                entitlementsProvider.refreshEntitlementsIgnoringExpiry()
            }
        }
    }
}
