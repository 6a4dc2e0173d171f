/*
 * Helpers over the swiper entries. articleIndex counts only Article entries and stops at the first
 * SlotAd, so any index it returns is that article's position in the list, and it returns null when
 * no article before the first ad matches. The suspend helpers turn an entry into the full feed
 * article by fetching it through the provider's news networking.
 */
@file:JvmName("NewsArticleFragmentArticlesKt")

package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider

fun NewsArticleFragmentArticles.articleIndex(articleUrl: NewsArticleIdentification): Int? {
    return articleIndex {
        it == articleUrl
    }
}

fun NewsArticleFragmentArticles.articleIndex(article: NewsArticle): Int? {
    return articleIndex {
        // Matches on publisherId alone, not on the whole identification.
        it.publisherId == article.publisherId
    }
}

fun NewsArticleFragmentArticles.articleIndex(matchArticle: (articleUrl: NewsArticleIdentification) -> Boolean): Int? {
    // Starts at -1 so the first Article gets index 0. For example, with entries [Article A,
    // Article B] and a match on B, the method returns 1.
    var index = -1
    for (entry in entries) {
        when (entry) {
            is NewsArticleFragmentArticles.SwiperEntry.Article -> {
                index += 1
                val match = matchArticle(entry.article)
                if (match) {
                    return index
                }
            }
            is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> {
                // the search stops at the first slot ad
                break
            }
        }
    }
    return null
}

/**
 * A slot ad yields null without any network call.
 */
suspend fun NewsArticleFragmentArticles.SwiperEntry.articleFeedArticle(): NewsArticleFeedArticle? {
    return getArticle()?.articleFeedArticle()
}

suspend fun NewsArticleFragmentArticles.SwiperEntry.Article.articleFeedArticle(): NewsArticleFeedArticle {
    // Looks up the feed article by publisherId, and valueOrThrow unwraps each asynchronous result,
    // so a failed lookup surfaces as an exception instead of null.
    return Provider.asyncOptionalSingle { it.newsNetworking }.valueOrThrow().require().articleFeedArticle(identifier = article.publisherId).map { it.article }.valueOrThrow()
}

fun NewsArticleFragmentArticles.SwiperEntry.getArticle(): NewsArticleFragmentArticles.SwiperEntry.Article? {
    return when (this) {
        is NewsArticleFragmentArticles.SwiperEntry.Article -> this
        is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> null
    }
}

/**
 * An entry is a slot ad exactly when getSlotAd yields a name.
 */
fun NewsArticleFragmentArticles.SwiperEntry.isSlotAd(): Boolean {
    return getSlotAd() != null
}

fun NewsArticleFragmentArticles.SwiperEntry.getSlotAd(): String? {
    return when (this) {
        is NewsArticleFragmentArticles.SwiperEntry.Article -> null
        is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> slotName
    }
}
