/*
 * Defines the swiper's entry list, where each entry is either an article with its top section name
 * or a named slot ad, plus events that describe changes to that list.
 */
package fi.selbenix.maggio.library.news

interface NewsArticleFragmentArticles {
    fun didShowEntryAt(index: Int)

    fun removeEntry(index: Int)

    fun tabIdForArticle(article: NewsArticleFeedArticle): String?

    val entries: List<SwiperEntry>

    sealed class Event {
        object StateUpdated : Event()

        data class EntryRemoved(val index: Int) : Event()

        // Several entries can be added at once, and they cover a contiguous range of indexes.
        data class EntriesAdded(val indexes: IntRange) : Event()
    }

    sealed class SwiperEntry {
        data class Article(
            val article: NewsArticleIdentification,
            val topSectionName: String,
        ) : SwiperEntry()

        data class SlotAd(val slotName: String) : SwiperEntry()
    }
}
