/*
 * Gson-mapped news feed whose mixed items array is split lazily into articles, banner ads and
 * visible items. The article views tag each article and its nested children with this feed's url
 * as sourceFeedUrl.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

data class NewsFeed(
    val url: String? = null,
    val contentHash: String? = null,
    @SerializedName("articles") @JsonAdapter(NewsItemTypeArrayDeserializer::class) val items: List<NewsItem>? = null,
    @SerializedName("section") val section: NewsFeedSection? = null,
    val contentFilePath: String? = null,
    @SerializedName("asset") val asset: String? = null
) {

    /**
     * Computed once on first access. Tagging changes the article objects themselves, so the same
     * objects seen through visibleItems carry the same source URL.
     */
    val articles: List<NewsArticle>? by lazy {
        items?.filterIsInstance<NewsArticle>()?.onEach { injectUrlInArticle(it, url) }
    }

    val bannerAds: List<NewsBannerAd>? by lazy {
        items?.filterIsInstance<NewsBannerAd>()
    }

    /**
     * Keeps banner ads and any article whose list layout style is not NONE. Items of any other
     * type are dropped.
     */
    val visibleItems by lazy {
        items?.filter {
            it is NewsBannerAd || (it is NewsArticle && it.getListLayoutStyleType() != NewsListCellLayoutStyle.NONE)
        }?.onEach {
            if (it is NewsArticle) injectUrlInArticle(
                it,
                url
            )
        }
    }

    /**
     * Recurses through children, so articles at every nesting depth get the same source URL.
     */
    private fun injectUrlInArticle(article: NewsArticle, sourceUrl: String?) {
        article.sourceFeedUrl = sourceUrl
        article.children?.forEach {
            injectUrlInArticle(it, sourceUrl)
        }
    }
}
