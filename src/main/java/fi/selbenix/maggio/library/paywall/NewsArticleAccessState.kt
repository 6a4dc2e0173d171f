/*
 * Lists the access outcomes for an article: access with its source, no access, unknown, or one of
 * several paywall cases calling for metering, entitlements or premium access.
 */
package fi.selbenix.maggio.library.paywall

sealed class NewsArticleAccessState() {
    data class HasAccess(val source: NewsArticleAccessSource) : NewsArticleAccessState()
    object NoAccess : NewsArticleAccessState()
    object Unknown : NewsArticleAccessState()

    object MeteredPaywallNeedsEntitlements : NewsArticleAccessState()
    object MeteredPaywallFull : NewsArticleAccessState()
    object NeedsPremiumAccess : NewsArticleAccessState()
    object NeedsPremiumAccessWithPaywallOverlay : NewsArticleAccessState()
    object CanBeAccessedViaMeteredPaywall : NewsArticleAccessState()
}
