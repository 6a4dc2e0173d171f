package fi.selbenix.maggio.library.news

/** Formats the date line shown for an article in the news front. */
interface NewsArticleDateFormatting {
    fun formatDate(article: NewsArticle): String?
}
