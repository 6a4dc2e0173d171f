/*
 * Lists the reasons an article can be readable, carried by the has-access state.
 */
package fi.selbenix.maggio.library.paywall

sealed class NewsArticleAccessSource {
    object AccessToEverything : NewsArticleAccessSource()
    object Free : NewsArticleAccessSource()
    object Meter : NewsArticleAccessSource()
    object Entitlements : NewsArticleAccessSource()
}
