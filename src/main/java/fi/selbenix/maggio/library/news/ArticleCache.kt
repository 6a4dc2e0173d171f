/*
 * Keeps articles in memory by publisher ID, and each entry records its cache time so entries can
 * be pruned by age or trimmed to a size.
 */
package fi.selbenix.maggio.library.news

internal class ArticleCache {
    data class CachedArticle(
        val cacheTime: Long,
        val article: NewsNetworkingArticleData
    )

    data class CacheKey(
        val publisherId: String
    )

    private var articles = mutableMapOf<CacheKey, CachedArticle>()

    fun article(key: CacheKey) = articles[key]

    fun limitSize(maxEntries: Int) {
        if (articles.size <= maxEntries) {
            return
        }

        val sortedKeys = articles.keys.sortedBy { key -> articles[key]!!.cacheTime }
        // sortedKeys runs oldest first, so dropping from the front keeps the maxEntries / 2 newest
        // entries; for example, 10 entries with maxEntries 6 drop 7 and keep 3.
        val oldestHalf = sortedKeys.drop(sortedKeys.size - maxEntries / 2)
        val limitedCache = mutableMapOf<CacheKey, CachedArticle>()
        for (key in oldestHalf) {
            limitedCache[key] = articles[key]!!
        }
        articles = limitedCache
    }

    fun removeArticlesCreatedBeforeCutoff(cutoff: Long) {
        val newCache = mutableMapOf<CacheKey, CachedArticle>()
        for ((key, value) in articles) {
            // Entries cached exactly at the cutoff are kept.
            if (value.cacheTime >= cutoff) {
                newCache[key] = value
            }
        }
        articles = newCache
    }

    fun removeArticlesOlderThan(age: Long, now: Long) {
        removeArticlesCreatedBeforeCutoff(now - age)
    }

    fun store(key: CacheKey, article: CachedArticle) {
        articles[key] = article
    }
}
