/*
 * Holds an article's publisher id as a value type, buildable from either article class.
 */
package fi.selbenix.maggio.library.news

data class NewsArticleIdentification(
    val publisherId: String,
) {
    constructor(article: NewsArticle) : this(article.publisherId)
    constructor(article: NewsArticleFeedArticle) : this(article.publisherId)
}
