/*
 * Builds string URLs under an interception prefix for article pages, article assets and global app
 * assets. Each URL starts with the prefix plus a slash, and an optional segment is inserted raw
 * before "app-assets/".
 */
package fi.selbenix.maggio.library.news

import java.net.URI

class NewsArticleHttpUrlFactory(private val urlInterceptionPrefixProvider: () -> String) {
    /**
     * The provider is called on every access, so a changed prefix is picked up by the next URL
     * that gets built.
     */
    private val urlInterceptionPrefix get() = this.urlInterceptionPrefixProvider()

    // The interception prefix followed by a slash
    private fun prefix(): String = "$urlInterceptionPrefix/"

    // For example, {prefix}/article/UUID/
    fun articleBaseUrl(publisherId: String): String = prefix() + "article/" + LocalAssetUrlInterceptor.encode(publisherId) + "/"

    fun articleUrl(publisherId: String): String = articleBaseUrl(publisherId) + "article.html"

    // For example, {prefix}/global/app-assets/
    fun appAssets(segment: String? = null): String =
        buildString {
            append(prefix())
            append("global/")
            // The segment is appended without a separator, so the caller must include any trailing
            // slash. For example, with prefix P and segment "s/", the result is
            // "P/global/s/app-assets/".
            segment?.let { append(it) }
            append("app-assets/")
        }

    fun appAsset(
        path: String,
        segment: String? = null,
        hash: String? = null,
    ): String =
        buildString {
            append(appAssets(segment))
            append(path)

            // For example, appAsset("a.css", "s/", "h") gives "P/global/s/app-assets/a.css#h".
            hash?.let { append("#$it") }
        }

    // For example, {prefix}/article/UUID/app-assets/
    fun articleAssets(
        publisherId: String,
        segment: String? = null,
    ): String =
        buildString {
            append(articleBaseUrl(publisherId))
            segment?.let(::append)
            append("app-assets/")
        }

    /**
     * The URI is appended through its string form, with no hash parameter and no encoding applied
     * here.
     */
    fun appAsset(
        uri: URI,
        segment: String? = null,
    ): String = appAssets(segment) + uri

    fun articleUrl(article: NewsArticle): String = articleUrl(article.publisherId)
}
