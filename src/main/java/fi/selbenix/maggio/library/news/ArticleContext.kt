/*
 * Pairs an article's identification with its navigation source and exposes its publisher ID.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.NavigationSource

data class ArticleContext(
    val id: NewsArticleIdentification,
    val source: NavigationSource
) {
    val publisherId: String
        get() = id.publisherId
}
