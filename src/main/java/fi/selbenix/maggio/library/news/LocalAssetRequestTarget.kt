/*
 * Lists the kinds of target a local asset request can name: a whole article, a path inside an
 * article, an MRAID request with an optional article and injection context id, or an app asset
 * path.
 */
package fi.selbenix.maggio.library.news

sealed interface LocalAssetRequestTarget {
    data class Article(val articleId: NewsArticleIdentification) : LocalAssetRequestTarget

    data class ArticleAsset(
        val articleId: NewsArticleIdentification,
        val path: String,
    ) : LocalAssetRequestTarget

    data class Mraid(
        val articleId: NewsArticleIdentification?,
        val injectionContextGuid: String?,
    ) : LocalAssetRequestTarget

    data class AppAsset(val path: String) : LocalAssetRequestTarget
}
