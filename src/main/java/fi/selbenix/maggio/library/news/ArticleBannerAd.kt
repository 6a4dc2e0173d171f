/*
 * Holds one banner ad as a provider string, its ad data and a JSON string.
 */
package fi.selbenix.maggio.library.news

data class ArticleBannerAd(
    val provider: String,
    val adData: String,
    val json: String
)
