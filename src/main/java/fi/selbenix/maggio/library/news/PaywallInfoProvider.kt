package fi.selbenix.maggio.library.news

/**
 * Asks the news paywall to open an article through the paywall meter, on behalf of the paywall
 * overlays shown over articles.
 */
interface PaywallInfoProvider {
    fun requestMeteredAccessToArticle(newsArticle: NewsArticleFeedArticle)
}
