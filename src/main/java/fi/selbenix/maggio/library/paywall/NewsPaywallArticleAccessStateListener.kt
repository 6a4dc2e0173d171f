package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.news.NewsArticleIdentification

/**
 * Told when the access to one article changes, for example when it is opened through the meter.
 */
interface NewsPaywallArticleAccessStateListener {
    fun newsPaywallDidChangeAccessState(paywall: NewsPaywall, articleIdentification: NewsArticleIdentification)
}
