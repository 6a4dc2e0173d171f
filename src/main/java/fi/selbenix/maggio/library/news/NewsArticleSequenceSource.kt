package fi.selbenix.maggio.library.news

/**
 * Supplies the articles to swipe through, one batch at a time; an empty batch means no more.
 */
interface NewsArticleSequenceSource {
    suspend fun nextBatch(): List<NewsArticleSequenceMember>
}
